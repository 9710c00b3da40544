package com.minelin.minelin;

import android.app.Application;
import android.content.ContextWrapper;

import com.minelin.minelin.vpn.TunnelRuntime;
import com.pixplicity.easyprefs.library.Prefs;

/** The app's process start: builds Prefs as MainActivity does, then installs the tunnel runtime. */
public class MinelinApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
        TunnelRuntime.install(this);
    }
}
