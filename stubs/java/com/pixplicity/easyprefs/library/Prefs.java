// Stand-in for EasyPrefs (com.pixplicity.easyprefs:library), which no registry here serves: a small
// working replacement over SharedPreferences with only the members the app calls.
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class Prefs {
    private static SharedPreferences prefs;

    private Prefs() {}

    private static SharedPreferences get() {
        if (prefs == null) throw new IllegalStateException("Prefs.Builder().build() was not called");
        return prefs;
    }

    public static String getString(String key, String defValue) { return get().getString(key, defValue); }
    public static int getInt(String key, int defValue) { return get().getInt(key, defValue); }
    public static long getLong(String key, long defValue) { return get().getLong(key, defValue); }
    public static boolean getBoolean(String key, boolean defValue) { return get().getBoolean(key, defValue); }
    public static void putString(String key, String value) { get().edit().putString(key, value).apply(); }
    public static void putInt(String key, int value) { get().edit().putInt(key, value).apply(); }
    public static void putBoolean(String key, boolean value) { get().edit().putBoolean(key, value).apply(); }
    public static void remove(String key) { get().edit().remove(key).apply(); }
    public static SharedPreferences.Editor edit() { return get().edit(); }

    public static final class Builder {
        private Context context;
        private int mode = Context.MODE_PRIVATE;
        private String name;
        private boolean useDefault;

        public Builder setContext(Context context) { this.context = context; return this; }
        public Builder setMode(int mode) { this.mode = mode; return this; }
        public Builder setPrefsName(String name) { this.name = name; return this; }
        public Builder setUseDefaultSharedPreference(boolean useDefault) { this.useDefault = useDefault; return this; }

        public void build() {
            if (context == null) throw new IllegalStateException("context not set");
            // A missing name gives the default preferences file in this stub, whereas EasyPrefs
            // itself uses a file named after the package when no name is set, and adds
            // "_preferences" to the name only when the default is asked for.
            prefs = useDefault || name == null
                    ? PreferenceManager.getDefaultSharedPreferences(context)
                    : context.getSharedPreferences(name, mode);
        }
    }
}
