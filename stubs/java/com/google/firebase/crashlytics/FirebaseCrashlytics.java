// Stand-in for Firebase Crashlytics, an outside service that is not served here: it accepts the
// calls the app makes and logs them, nothing more.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void setCustomKey(String key, String value) { Log.d(TAG, key + "=" + value); }
    public void setCustomKey(String key, boolean value) { Log.d(TAG, key + "=" + value); }
    public void recordException(Throwable t) { Log.w(TAG, "recorded", t); }
}
