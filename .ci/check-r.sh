#!/usr/bin/env bash
# Every R.<type>.<name> that the Java under src/main/java names (the files the build still excludes
# too) must be in the R that aapt generated; run after the Maven build. Lists what is missing.
set -e
cd "$(dirname "$0")/.."
r=target/generated-sources/r/com/minelin/minelin/R.java
[ -f "$r" ] || { echo "check-r: no $r (run the Maven build first)" >&2; exit 1; }
used=$(grep -rhoE '(^|[^.A-Za-z0-9_])R\.[a-z]+\.[A-Za-z0-9_]+' --include='*.java' src/main/java \
    | grep -oE 'R\.[a-z]+\.[A-Za-z0-9_]+$' | sort -u)
have=$(awk '/public static final class/ {c=$5} /public static final int / {sub(/=.*/, "", $5); print "R." c "." $5}' "$r" | sort -u)
missing=$(comm -23 <(echo "$used") <(echo "$have"))
if [ -n "$missing" ]; then
    echo "check-r: R lacks these names used under src/main/java:" >&2
    echo "$missing" >&2
    exit 1
fi
echo "check-r: all $(echo "$used" | wc -l) R names used under src/main/java exist"
