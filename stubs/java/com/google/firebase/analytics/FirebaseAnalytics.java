// Stand-in for Firebase Analytics, an outside service that is not served here: the app only
// obtains the instance, which is logged.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            Log.d("FirebaseAnalytics", "instance for " + context.getPackageName());
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
