/*
 * Launches the system package installer for an APK file, exposing the file through a FileProvider
 * content URI, and turns launch failures and download I/O errors into short user-facing text.
 */
package com.minelin.minelin.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class ApkInstaller {
    public static void installApplication(Context context, String fileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File apkFile = new File(fileName);
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI, and
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
        intent.setDataAndType(uriFromFile(context, apkFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A RuntimeException from startActivity, such as when no activity handles the intent, is
        // logged by tryStart and shown as a toast.
        if (!tryStart(() -> context.startActivity(intent))) {
            Toast.makeText(context, "Cannot open installer", Toast.LENGTH_LONG).show();
        }
    }

    /** Runs a launch action, logging failures instead of crashing. */
    static boolean tryStart(Runnable action) {
        try {
            action.run();
            return true;
        } catch (RuntimeException e) {
            Log.e("TAG","Error in opening the file!",e);
            return false;
        }
    }


    /**
     * A null message becomes "Download failed", and any message containing "Permission denied" is
     * replaced; all others are returned unchanged.
     */
    static String downloadErrorMessage(IOException e) {
        String message = e.getMessage();
        if (message == null) return "Download failed";
        if (message.contains("Permission denied")) return "Save file fail permission denied";
        return message;
    }

    private static Uri uriFromFile(Context context, File file) {
        return FileProvider.getUriForFile(context,"com.minelin.minelin.provider", file);
    }
}
