package com.minelin.minelin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.minelin.minelin.AESCrpyto.Decrypt;
import com.minelin.minelin.dialog.AnnouncementDialog;
import com.minelin.minelin.network.HttpClientUtil;
import com.minelin.minelin.network.PrefsTokenStore;
import com.minelin.minelin.ui.MainActivity;
import com.pixplicity.easyprefs.library.Prefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Session, date and reply helpers shared by the screens. Every date shown is in Bangkok time.
 */
public class Util {
    private static final String TAG = "Util";
    private static final TimeZone BANGKOK = TimeZone.getTimeZone("Asia/Bangkok");
    private static final String[] THAI_MONTHS = {"ม.ค.", "ก.พ.", "มี.ค.", "เม.ย.", "พ.ค.", "มิ.ย.",
            "ก.ค.", "ส.ค.", "ก.ย.", "ต.ค.", "พ.ย.", "ธ.ค."};

    /** Drops the token pair, so MainActivity's auto login ("token" absent) starts signed out. */
    public static void clearSession() {
        new PrefsTokenStore().clear();
    }

    /**
     * The server refused the session (401): clear it and return to the login screen. The activity
     * may be null (a dialog already detached): the session is still cleared.
     */
    public static void forceLogout(Activity activity) {
        clearSession();
        if (activity == null || activity.isFinishing()) return;
        Toast.makeText(activity.getApplicationContext(), R.string.error_session, Toast.LENGTH_SHORT).show();
        backToLogin(activity);
    }

    /** The menu's logout: tells the server, then clears the session whatever it answers. */
    public static void logout(Activity activity) {
        HttpClientUtil.get(ApiNetwork.AUTH_LOGOUT, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String body) {
                clearSession();
                backToLogin(activity);
            }

            @Override
            public void onFailure(int code, String error) {
                clearSession();
                backToLogin(activity);
            }
        });
    }

    private static void backToLogin(Activity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
        // The screens behind the one that logged out go too, so back cannot return into them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** True once page is beyond lastPage, so no further page is requested. */
    public static boolean isPastLastPage(int page, int lastPage) {
        return page > lastPage;
    }

    /**
     * The VIP gate: true when the expiry date ("yyyy-MM-dd", or an ISO date-time whose first ten
     * characters are that) is before today in Bangkok. The expiry day itself still counts, as the
     * home screen's day count does. Empty or unreadable means expired.
     */
    public static boolean isExpireDate(String date) {
        if (date == null || date.length() < 10) return true;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(BANGKOK);
        day.setLenient(false);
        try {
            Date expiry = day.parse(date.substring(0, 10));
            Date today = day.parse(day.format(new Date()));
            return expiry.before(today);
        } catch (ParseException e) {
            return true;
        }
    }

    /** "yyyy-MM-dd'T'HH:mm:ssZ" → "31 ธ.ค. 2568" (Thai month, Buddhist year). */
    public static String ThaiDate(String dateTime) throws ParseException {
        java.util.Calendar c = java.util.Calendar.getInstance(BANGKOK, Locale.US);
        c.setTime(parseApiDate(dateTime));
        return c.get(java.util.Calendar.DAY_OF_MONTH) + " " + THAI_MONTHS[c.get(java.util.Calendar.MONTH)]
                + " " + (c.get(java.util.Calendar.YEAR) + 543);
    }

    /** "yyyy-MM-dd'T'HH:mm:ssZ" → "19:30 น." */
    public static String ThaiTime(String dateTime) throws ParseException {
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        time.setTimeZone(BANGKOK);
        return time.format(parseApiDate(dateTime)) + " น.";
    }

    private static Date parseApiDate(String dateTime) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(dateTime);
    }

    /** The string value of key, or "" when it is absent or JSON null. */
    public static String jsonString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** The "message" (else "error") text of a reply, enveloped or plain; null when it has none. */
    public static String apiMessage(String body) {
        try {
            JsonObject reply = unwrap(JsonParser.parseString(body)).getAsJsonObject();
            for (String key : new String[]{"message", "error"}) {
                if (reply.has(key) && reply.get(key).isJsonPrimitive()) return reply.get(key).getAsString();
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "no message in reply: " + e.getMessage());
        }
        return null;
    }

    /**
     * Fetches the announcements ({"data": [{title, message}, ...]}, enveloped or plain) and shows the
     * first one with a message.
     */
    public static void announcementEvent(Activity activity) {
        HttpClientUtil.get(ApiNetwork.ANNOUNCEMENT, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String body) {
                if (!(activity instanceof AppCompatActivity) || activity.isFinishing() || activity.isDestroyed()) return;
                try {
                    JsonArray list = unwrap(JsonParser.parseString(body)).getAsJsonObject().getAsJsonArray("data");
                    for (JsonElement item : list) {
                        String message = jsonString(item.getAsJsonObject(), "message");
                        if (message.isEmpty()) continue;
                        AnnouncementDialog.newInstance(jsonString(item.getAsJsonObject(), "title"), message)
                                .show(((AppCompatActivity) activity).getSupportFragmentManager(), "AnnouncementDialog");
                        return;
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "announcements unreadable: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int code, String error) {
                Log.d(TAG, "announcements failed: " + code);
            }
        });
    }

    /** True when the server's latest version code is newer than the running one. */
    public static boolean isUpdateAvailable(int currentVersion, int latestVersion) {
        return latestVersion > currentVersion;
    }

    private static JsonElement unwrap(JsonElement reply) {
        if (reply.isJsonObject()) {
            JsonObject o = reply.getAsJsonObject();
            if (o.has("enc") && o.has("code") && o.has("xapp")) {
                return JsonParser.parseString(Decrypt.ldecrypt(o.get("enc").toString()));
            }
        }
        return reply;
    }
}
