package com.minelin.minelin.ui;

import android.app.Activity;
import android.view.KeyEvent;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.minelin.minelin.AESCrpyto.Decrypt;
import com.minelin.minelin.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * VOD-player helpers: the session-keepalive timer, the last-watched resume
 * value, the enc-unwrapping JSON decode, the media-key dispatch and the
 * stream-fetch error messaging.
 */
final class VodPlayback {
    private static final int MEDIA_KEY_SEEK_MS = 3000;

    private VodPlayback() {}

    /** Restart the keepalive timer (cancel prior, fresh one, fire now). */
    static Timer restartKeepalive(Timer previous, TimerTask task, long periodMs) {
        // Cancelling first keeps only one keepalive running. The task must be new: a TimerTask
        // already scheduled on any Timer throws IllegalStateException.
        if (previous != null) previous.cancel();
        Timer timer = new Timer();
        // Delay 0 fires the task immediately, on the Timer's own thread, not the UI thread.
        timer.schedule(task, 0, periodMs);
        return timer;
    }

    /** Returns current when mediaItemCount is 0, otherwise the position in seconds. */
    static String resumeLastTime(String current, int mediaItemCount, long positionMs) {
        // Milliseconds are truncated, so 125900 gives "125".
        return mediaItemCount == 0 ? current : String.valueOf(positionMs / 1000);
    }

    /**
     * Unwrap an "enc"-wrapped response into T, or decode the plain body.
     * Returns null if the body is absent or cannot be decoded.
     */
    static <T> T decodeResponse(String bodyNullable, Class<T> type) {
        try {
            JsonObject root = new Gson().fromJson(bodyNullable, JsonObject.class);
            // Gson yields null for a null or empty body, and malformed JSON lands in the catch, so
            // callers must handle null.
            if (root == null) return null;
            if (root.has("enc") && root.has("code") && root.has("xapp")) {
                return new Gson().fromJson(Decrypt.ldecrypt(root.get("enc").toString()), type);
            }
            return new Gson().fromJson(root, type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Media keys go to the screen's own key handler (onKeyDown) before the focused player view's
     * controller, which would otherwise take them; true when the handler used the key.
     */
    static boolean mediaKeyToScreen(Activity screen, KeyEvent event) {
        return event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.isMediaSessionKey(event.getKeyCode())
                && screen.onKeyDown(event.getKeyCode(), event);
    }

    /** TV/hardware media keys on the player view. Returns whether handled. */
    static boolean handleMediaKey(Player player, int keyCode) {
        if (player == null) return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                player.play();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                player.pause();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (player.isPlaying()) player.pause(); else player.play();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                // Previous and next seek 3 s within the current item instead of switching items.
                // Going back is clamped at 0, so 1200 ms goes to 0.
                player.seekTo(player.getCurrentMediaItemIndex(),
                    Math.max(0, player.getCurrentPosition() - MEDIA_KEY_SEEK_MS));
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                player.seekTo(player.getCurrentMediaItemIndex(),
                    player.getCurrentPosition() + MEDIA_KEY_SEEK_MS);
                return true;
            default:
                return false;
        }
    }

    /** Message for a PlaybackException (cause if present, else null). */
    static String causeMessage(PlaybackException exception) {
        // Also null when the cause exists but has no message.
        return exception.getCause() != null ? exception.getCause().getMessage() : null;
    }

    /** R.string id for a stream-fetch failure code. */
    static int streamFailureMessage(int responseCode) {
        if (responseCode == 403) return R.string.error_expire;
        if (responseCode == 406) return R.string.error_geolocation;
        // Every other code, 401 and 0 included, maps to the generic message.
        return R.string.playback_unknown_error;
    }
}
