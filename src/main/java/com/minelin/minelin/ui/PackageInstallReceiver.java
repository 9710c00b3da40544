package com.minelin.minelin.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;
import android.widget.Toast;

/**
 * Receives the outcome of MainActivity's PackageInstaller session (the split WARP APKs). The
 * system first asks for the user's confirmation, which is started from here; then it reports
 * success or failure, which is shown as a toast.
 */
public class PackageInstallReceiver extends BroadcastReceiver {
    private static final String TAG = "PackageInstallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.d(TAG, "install status " + status + " " + message);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // Started from a receiver, so it needs a task of its own.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ApkInstaller.tryStart(() -> context.startActivity(confirm));
                }
                break;
            case PackageInstaller.STATUS_SUCCESS:
                Toast.makeText(context, "Installation complete", Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(context, "Installation failed: " + (message != null ? message : status), Toast.LENGTH_LONG).show();
                break;
        }
    }
}
