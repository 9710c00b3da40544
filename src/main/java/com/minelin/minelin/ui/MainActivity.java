/*
 * Runs the login screen. On start it restores saved credentials and tries either a saved token or
 * a login by the device's wlan0 MAC address; otherwise it posts the typed email and password. Each
 * successful path stores the returned token and account fields in Prefs, opens HomeActivity and
 * finishes. It also asks the server for the latest app version and offers to download other APKs,
 * including a four-part split APK installed through a PackageInstaller session. All download flows
 * share mProgressDialog, which resetDownload dismisses and clears. Prefs is built in onCreate,
 * before any other method reads or writes it.
 */
package com.minelin.minelin.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.BuildConfig;
import com.minelin.minelin.R;
import com.minelin.minelin.Util;
import com.minelin.minelin.dialog.ForgetPasswordDialog;
import com.minelin.minelin.dialog.RegisterDialog;
import com.minelin.minelin.models.ApkItem;
import com.minelin.minelin.network.HttpClientUtil;
import com.minelin.minelin.vpn.TunnelController;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Every successful login path calls finish() after starting HomeActivity, so Back from the home
 * screen does not return to this form.
 */
public class MainActivity extends AppCompatActivity {
    private final String TAG = "MainActivity";

    private Button submitLogin;
    private EditText username;
    private EditText password;
    private ProgressBar loading;
    private Button register;
    private Button forgetPassword;
    private TextView updateTextView;
    private ImageView teamImageView;
    private TextView versionTextView;
    private ImageView supportQrCode;
    private String version;
    /**
     * Written by the check_version response and read when download_apk builds its message, so it
     * holds the server's version name only after that request has answered.
     */
    private String latestVersionName;
    /**
     * Shared by the update download, the single-APK downloads and the split-APK chain. It is null
     * when no download dialog is showing, and every progress callback checks for null before
     * touching it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Holds the update dialog built in download_apk; the helper download methods use their own
     * local dialogs instead.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, which is why this
        // comes first in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideNavigationBar();

        // Prefs must be initialised before its first read on the username field below and before
        // autoLogin and loginEvent use it. The builder is told to use the default shared
        // preferences.
        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        setContentView(R.layout.activity_main);

        forgetPassword = findViewById(R.id.forgetpass);
        username = findViewById(R.id.Username);
        // Prefills the username and password fields with the values stored by a previous login, or
        // with empty text when none are stored.
        username.setText(Prefs.getString("username",""));
        password = findViewById(R.id.Password);
        password.setText(Prefs.getString("password",""));
        loading = findViewById(R.id.loading);
        submitLogin = findViewById(R.id.submitLogin);
        updateTextView = findViewById(R.id.update);

        teamImageView = findViewById(R.id.teamviewers);
        versionTextView = findViewById(R.id.app_version);
        supportQrCode = findViewById(R.id.supportQrCode);

        CheckBox vpnToggle = findViewById(R.id.vpn_toggle);
        // The checkbox starts in the controller's current state, and each click passes the new
        // checked state to TunnelController.
        vpnToggle.setChecked(TunnelController.get().isEnabled());
        vpnToggle.setOnClickListener(v -> TunnelController.get().setEnabled(vpnToggle.isChecked()));
        // start() is called after the toggle is wired, so the checkbox already reflects
        // isEnabled() when the controller starts.
        TunnelController.get().start();

        // Runs after supportQrCode has been looked up, because generateSupportQrCode returns early
        // when that view is null.
        generateSupportQrCode();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        versionTextView.setText(BuildConfig.VERSION_NAME);

        // Initial focus goes to the login button rather than to the username field.
        submitLogin.requestFocus();
        // The network calls are started last. autoLogin may finish this activity before
        // check_version answers, which is why check_version's callback checks isFinishing() first.
        runtime_permisstion();
        loginEvent();
        registerEvent();
        forgetPasswordEvent();
        autoLogin();
        check_version();
        Util.announcementEvent(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Opens ForgetPasswordDialog as a fragment through the support fragment manager; this screen
     * does nothing with the dialog's result.
     */
    private void forgetPasswordEvent(){
        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ForgetPasswordDialog().show(getSupportFragmentManager(), "Forgetpassword Diaglog");
            }
        });


    }

    /**
     * Encodes a fixed URL as a 512 by 512 QR matrix and copies it pixel by pixel into a bitmap.
     * Set modules become black and clear modules become white.
     */
    private void generateSupportQrCode() {
        if (supportQrCode == null) return;
        try {
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(
                    "https://links.example/supports",
                    BarcodeFormat.QR_CODE,
                    512,
                    512
            );
            // RGB_565 has no alpha channel, which is enough here because each pixel is either
            // black or white.
            Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565);
            // matrix.get(x, y) uses the same column and row order as setPixel, so the image is not
            // transposed.
            for (int x = 0; x < 512; x++) {
                for (int y = 0; y < 512; y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            supportQrCode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Log.e(TAG, "Failed to generate support QR code", e);
        }
    }

    /**
     * Asks for storage access and the install-packages permission through Dexter.
     * BaseMultiplePermissionsListener takes no action on the result, so a denial is not reported
     * here. onSameThread makes Dexter deliver its callbacks on the calling thread.
     */
    public void runtime_permisstion() {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.REQUEST_INSTALL_PACKAGES)
                .withListener(new BaseMultiplePermissionsListener()).onSameThread().check();
    }

    /**
     * With IMMERSIVE_STICKY, the status and navigation bars reappear only briefly after a swipe
     * from the screen edge and then hide again.
     */
    private void hideNavigationBar() {
            getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Fetches the latest-version record. When a newer build exists it opens the update dialog at
     * once, and in every successful case it shows a download link in updateTextView.
     */
    public void check_version() {
        String userAgent = Build.MANUFACTURER + " " + Build.MODEL +
                " Android " + Build.VERSION.RELEASE;

        String[] headers = {
            "X-App", "1",
            "X-App-Version", BuildConfig.VERSION_NAME,
            "X-Type", "app",
            "User-Agent", userAgent,
            "X-Requested-With", "XMLHttpRequest"
        };

        HttpClientUtil.get(ApiNetwork.DOWNLOAD_APK_INFO, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // The activity may already be finishing because autoLogin succeeded; updating
                // views or showing a dialog then would act on a dead window.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                Gson gson = new Gson();
                // Gson.fromJson throws on a body that is not a JSON object, and JsonObject.get
                // returns null for a missing key. A response without any of the three keys
                // therefore throws inside this callback.
                JsonObject jsonObject = gson.fromJson(response, JsonObject.class);

                // The integer under "latestVersion" is compared with the build's version code, and
                // the string under "latestVersionCode" is kept only as the name shown in the
                // dialog text.
                int latestVersionCode = jsonObject.get("latestVersion").getAsInt();
                latestVersionName = jsonObject.get("latestVersionCode").getAsString();
                String url = jsonObject.get("url").getAsString();

                // When Util.isUpdateAvailable accepts the installed and latest codes, the update
                // dialog opens immediately, before the link below is set.
                if (Util.isUpdateAvailable(BuildConfig.VERSION_CODE, latestVersionCode)) {
                    Log.d("download","Update-version: "+ latestVersionCode);
                    Log.d("download","App-onSuccess: "+ version);
                    download_apk(url);
                }

                // The link is set whether or not an update was found. LinkMovementMethod makes the
                // anchor tappable, so a tap opens the URL outside the app.
                String download = "<a href='" + url + "'> Download lastest update </a>";
                updateTextView.setText(Html.fromHtml(download));
                updateTextView.setClickable(true);
                updateTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            @Override
            public void onFailure(int code, String message) {
                Log.d(TAG, "Version check fail");
            }
        });
    }

    /**
     * Builds a non-cancelable dialog that compares the installed version name with
     * latestVersionName. If the user confirms, it downloads the APK to the app's download folder
     * and passes the file to ApkInstaller.
     */
    public void download_apk(final String url) {
        // A dialog needs a live activity window, so nothing is shown once the activity is going
        // away.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        // With cancelable set to false, Back and outside taps are ignored; only the two buttons
        // close the dialog.
        builder.setCancelable(false);
        builder.setTitle(R.string.update_message);

        builder.setMessage(
                getString(R.string.update_message_3) +
                        " " + BuildConfig.VERSION_NAME + " " + getString(R.string.update_message_4) +
                        " " + latestVersionName + "\n" +
                        getString(R.string.update_message_2)
        );

        builder.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // getExternalFilesDir returns null when shared storage is unavailable; the user
                // then gets a toast and no download starts.
                File dir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

                if (dir == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_storage), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The file name comes from app_name, so each update download overwrites the
                // previous file at the same path.
                final String path = dir.getPath() + '/' + getString(R.string.app_name) + ".apk";

                mProgressDialog = new ProgressDialog(MainActivity.this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                Log.d("download","download_apk: "+ url);

                // The download callbacks post their work with runOnUiThread so that the dialog and
                // the toasts are touched only on the main thread.
                HttpClientUtil.downloadFile(url, path, new HttpClientUtil.DownloadCallback() {
                    @Override
                    public void onProgress(long total, long current) {
                        runOnUiThread(() -> {
                            // resetDownload may already have cleared the dialog, for example after
                            // a failure, so late progress events must not dereference it.
                            if (mProgressDialog != null) {
                                mProgressDialog.setMax((int) total);
                                mProgressDialog.setProgress((int) current);
                            }
                            Log.d("download","onProgress: "+ current + " / " +  total);
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        runOnUiThread(() -> {
                            resetDownload();
                            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                        });
                    }

                    @Override
                    public void onSuccess() {
                        runOnUiThread(() -> {
                            resetDownload();
                            Toast.makeText(getApplicationContext(), "Download Complete", Toast.LENGTH_LONG).show();
                            // The install starts after resetDownload so that the progress dialog
                            // is gone before the installer takes the screen.
                            ApkInstaller.installApplication(getApplication(), path);
                        });
                    }
                });
            }
        });

        // AlertDialog buttons dismiss the dialog on their own, so the empty handler is enough to
        // close it.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Ends any download's progress UI. It dismisses mProgressDialog only while that dialog is
     * showing and the activity is alive, and it always sets the field to null afterwards.
     */
    void resetDownload() {
        if (mProgressDialog != null &&
                mProgressDialog.isShowing() &&
                !isFinishing() &&
                !isDestroyed()) {
            // dismiss() can throw IllegalArgumentException when the dialog's window is no longer
            // attached; the exception is swallowed because the field is cleared next anyway.
            try {
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
        }
        // Clearing the field makes later onProgress events skip their updates instead of driving a
        // dismissed dialog.
        mProgressDialog = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Chooses between two silent logins. A stored token (anything other than the "0" default) is
     * checked against AUTH_CHECK. When no token is stored, the device MAC is posted to
     * AUTH_LOGIN_MAC. Either route opens HomeActivity on success and leaves the form in place
     * otherwise.
     */
    public void autoLogin() {
        // "0" is the default returned when no token has ever been stored, so it marks the absence
        // of a saved session.
        String token = Prefs.getString("token", "0");
        if (!token.equals("0")) {
            String userAgent = Build.MANUFACTURER + " " + Build.MODEL +
                    " Android " + Build.VERSION.RELEASE;

            String[] headers = {
                "X-App", "1",
                "X-App-Version", BuildConfig.VERSION_NAME,
                "X-Type", "app",
                "User-Agent", userAgent,
                "Content-Type", "application/json",
                "Authorization", "Bearer " + Prefs.getString("token", "")
            };

            HttpClientUtil.get(ApiNetwork.AUTH_CHECK, new HttpClientUtil.HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    // Any body that contains the text "message" or "error", even inside a value,
                    // counts as a rejected session. The announcement is shown again and the user
                    // stays on the login form.
                    if (response.contains("message") || response.contains("error")) {
                        Util.announcementEvent(MainActivity.this);
                    } else {
                        Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }

                // A network failure is ignored, so the user can still log in by hand.
                @Override
                public void onFailure(int code, String message) {
                }
            });
            // A saved session is checked alone: the MAC login below would open the home screen a
            // second time and replace the saved token.
            return;
        }

        String userAgent = Build.MANUFACTURER + " " + Build.MODEL +
                " Android " + Build.VERSION.RELEASE;

        String[] headers = {
            "X-App", "1",
            "X-App-Version", BuildConfig.VERSION_NAME,
            "X-Type", "app",
            "User-Agent", userAgent,
            "Content-Type", "application/json",
            "X-Requested-With", "XMLHttpRequest"
        };

        // getMacAddr returns an empty string when no wlan0 interface or hardware address is found,
        // and that empty value is posted as it is.
        final String MACAddress = getMacAddr();
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("mac_addr", MACAddress);

        HttpClientUtil.post(ApiNetwork.AUTH_LOGIN_MAC, jsonBody.toString(), new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // A rejected MAC login is dropped silently, and the manual form stays usable.
                if (response.contains("message") || response.contains("error")) {
                } else {
                    Gson gson = new Gson();
                    JsonObject jsonObject = gson.fromJson(response, JsonObject.class);

                    String access_token = jsonObject.get("access_token").getAsString();
                    String point = jsonObject.get("point").getAsString();
                    String ip_address = jsonObject.get("ip_address").getAsString();
                    String vip_av = jsonObject.get("vip_movie").getAsString();
                    String vip_movie = jsonObject.get("vip_movie").getAsString();
                    String vip_tv = jsonObject.get("vip_tv").getAsString();

                    // The MAC address is stored as the username, so the next launch prefills the
                    // username field with it.
                    Prefs.putString("username", MACAddress);
                    Prefs.putString("token", access_token);
                    // A missing refresh_token removes any older one, so a stale refresh token
                    // never outlives the session it belonged to.
                    if (jsonObject.has("refresh_token")) {
                        Prefs.putString("refresh_token", jsonObject.get("refresh_token").getAsString());
                    } else {
                        Prefs.remove("refresh_token");
                    }
                    Prefs.putString("point", point);
                    Prefs.putString("ip_address", ip_address);
                    Prefs.putString("vip_av", vip_av);
                    Prefs.putString("vip_movie", vip_movie);
                    Prefs.putString("vip_tv", vip_tv);

                    Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(int code, String message) {
            }
        });
    }

    private void registerEvent() {
        register = findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialog();
            }
        });
    }
    /**
     * Shows RegisterDialog through the support fragment manager under a fixed tag; the result is
     * handled by the dialog itself.
     */
    private void openDialog(){
        RegisterDialog registerDialog = new RegisterDialog();
        registerDialog.show(getSupportFragmentManager(), "Register Diaglog");
    }

    private void loginEvent() {
        submitLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner is shown before validation and hidden again in the empty-field
                // branch.
                loading.setVisibility(View.VISIBLE);
                String emailStr = username.getText().toString().trim();
                String passwordStr = password.getText().toString().trim();
                // Values are trimmed first, so an input of only spaces counts as empty. Both
                // fields must be non-empty before any request is sent.
                if (emailStr.isEmpty() || passwordStr.isEmpty()) {
                    Toast.makeText(MainActivity.this, "กรุณากรอกข้อมูลให้ครบ", Toast.LENGTH_SHORT).show();
                    loading.setVisibility(View.GONE);

                } else {
                    // The credentials are stored before the server answers, so they are prefilled
                    // on the next launch even when this login fails.
                    Prefs.putString("username", emailStr);
                    Prefs.putString("password", passwordStr);
                    Login(emailStr, passwordStr);
                }
            }
        });
    }

    /**
     * Posts email, password and the WifiManager MAC to AUTH_LOGIN. The button stays disabled until
     * one of the callbacks or the outer catch restores it, which blocks duplicate submissions.
     */
    private void Login(String emailStr, String passwordStr) {

        loading.setVisibility(View.VISIBLE);
        submitLogin.setEnabled(false);

        try {
            // Any exception while reading the MAC or starting the request lands in the outer
            // catch, which restores the button and hides the spinner without showing a message.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String macAddress = wm.getConnectionInfo().getMacAddress();

            JsonObject jsonBody = new JsonObject();
            jsonBody.addProperty("email", emailStr);
            jsonBody.addProperty("password", passwordStr);
            jsonBody.addProperty("mac_address", macAddress);

            HttpClientUtil.post(ApiNetwork.AUTH_LOGIN, jsonBody.toString(), new HttpClientUtil.HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    loading.setVisibility(View.GONE);
                    submitLogin.setEnabled(true);

                    // The same substring test as autoLogin: a body containing "message" or "error"
                    // gets an error toast and the form stays open.
                    if (response.contains("message") || response.contains("error")) {
                        Toast.makeText(MainActivity.this, "ERROR !", Toast.LENGTH_SHORT).show();
                    } else {
                        Gson gson = new Gson();
                        JsonObject jsonObject = gson.fromJson(response, JsonObject.class);

                        String username = jsonObject.get("username").getAsString();
                        String access_token = jsonObject.get("access_token").getAsString();
                        String point = jsonObject.get("point").getAsString();
                        String ip_address = jsonObject.get("ip_address").getAsString();
                        String vip_av = jsonObject.get("vip_movie").getAsString();
                        String vip_movie = jsonObject.get("vip_movie").getAsString();
                        String vip_tv = jsonObject.get("vip_tv").getAsString();

                        // The typed email was already stored by loginEvent, so only the token and
                        // account fields are written here.
                        Prefs.putString("token", access_token);
                        if (jsonObject.has("refresh_token")) {
                            Prefs.putString("refresh_token", jsonObject.get("refresh_token").getAsString());
                        } else {
                            Prefs.remove("refresh_token");
                        }
                        Prefs.putString("point", point);
                        Prefs.putString("ip_address", ip_address);
                        Prefs.putString("vip_av", vip_av);
                        Prefs.putString("vip_movie", vip_movie);
                        Prefs.putString("vip_tv", vip_tv);

                        // HomeActivity is started and this screen finishes, so Back does not
                        // return to the login form.
                        Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    loading.setVisibility(View.GONE);
                    submitLogin.setEnabled(true);

                    // The failure text is tested in order. For example, a body containing both
                    // "error" and "message" takes the first branch and shows the wrong-credentials
                    // toast. A body with neither shows the network error.
                    try {
                        if (message.contains("error")) {
                            Toast.makeText(MainActivity.this, "Username หรือ Password ผิดพลาด", Toast.LENGTH_SHORT).show();
                        } else if (message.contains("message")) {
                            Gson gson = new Gson();
                            JsonObject jsonObject = gson.fromJson(message, JsonObject.class);
                            // A body that contains "message" but is not valid JSON, or that lacks
                            // that key, throws here and falls through to the network-error toast
                            // below.
                            Toast.makeText(MainActivity.this, jsonObject.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MainActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            // The button and spinner are reset even when the request was never sent.
            loading.setVisibility(View.GONE);
            submitLogin.setEnabled(true);
        }
    }

    /**
     * Reuses the update dialog with a fixed download URL instead of the one returned by
     * check_version.
     */
    public void onMinelinClick(View view) {
        download_apk("https://links.example/app");
    }

    /**
     * Opens the split-APK VPN app when it is installed. Otherwise it makes sure this app may
     * install packages and then downloads and installs all four APK parts.
     */
    public void onVPNClick(View view) {
        try {
            PackageManager pm = getPackageManager();
            // getPackageInfo throws NameNotFoundException when the package is absent, which sends
            // control to the install branch below.
            pm.getPackageInfo("com.cloudflare.onedotonedotonedotone", 0);
            Intent launchIntent = pm.getLaunchIntentForPackage("com.cloudflare.onedotonedotonedotone");
            // An installed app that has no launcher activity is left alone without a message.
            if (launchIntent != null) {
                startActivity(launchIntent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // From Android O, installing needs the per-app unknown-sources grant. The user is sent
            // to that settings screen and this method returns, so the user must tap again after
            // granting.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (!getPackageManager().canRequestPackageInstalls()) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    try {
                        startActivity(intent);
                        return;
                    } catch (ActivityNotFoundException activityNotFoundException) {
                        Log.w(TAG, "No activity for MANAGE_UNKNOWN_APP_SOURCES, proceeding with download");
                    }
                }
            }
            downloadAndInstallWarpSplitApks();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When com.wireguard.android is installed, the instructions dialog is shown instead of
     * launching the app directly. Otherwise the app is downloaded after the same unknown-sources
     * check as onVPNClick.
     */
    public void onWireGuardClick(View view) {
        try {
            PackageManager pm = getPackageManager();
            pm.getPackageInfo("com.wireguard.android", 0);
            Log.d(TAG, "WireGuard app installed. Showing instructions and launching app...");

            showWireGuardInstructions();

        } catch (PackageManager.NameNotFoundException e) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (!getPackageManager().canRequestPackageInstalls()) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    try {
                        startActivity(intent);
                        return;
                    } catch (ActivityNotFoundException activityNotFoundException) {
                        Log.w(TAG, "No activity for MANAGE_UNKNOWN_APP_SOURCES, proceeding with download");
                    }
                }
            }
            downloadAndInstallWireGuard();
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike onVPNClick, an unexpected failure here also shows a toast.
            Toast.makeText(this, "Error checking WireGuard installation", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The instructions are queued to appear two seconds after the installer is handed the file.
     * runOnUiThread keeps the dialog on the main thread even if the Runnable is run elsewhere.
     */
    private void downloadAndInstallWireGuard() {
        downloadAndInstallApkWithCallback("https://links.example/wgcf", "wgdf.apk", new Runnable() {
            @Override
            public void run() {
                runOnUiThread(() -> showWireGuardInstructions());
            }
        });
    }

    /**
     * The positive button launches the package through its launch intent. A null intent, or any
     * exception, shows the same toast. The negative button only closes the dialog.
     */
    private void showWireGuardInstructions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("WireGuard Installed");
        builder.setMessage(
                "WireGuard ติดตั้งเรียบร้อยแล้ว.\n\n" +
                "ขั้นตอนการเปิด/ปิด VPN:\n" +
                "1. เปิดแอป WireGuard\n" +
                "2. กด Enable VPN เพื่อเชื่อมต่อ\n"
        );

        builder.setPositiveButton("Open WireGuard", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.wireguard.android");
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(MainActivity.this, "Cannot open WireGuard app", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to open WireGuard: " + e.getMessage());
                    Toast.makeText(MainActivity.this, "Cannot open WireGuard app", Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Unlike the download dialogs, this one can be closed with Back or an outside tap.
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Uses the plain download-and-install flow with a fixed URL and file name.
     */
    public void onCxfxClick(View view) {
        downloadAndInstallApk("https://links.example/cxfx", "CxFileExplorer.apk");
    }

    /**
     * Same flow as downloadAndInstallApk, plus an optional Runnable that runs after the installer
     * is started. The title drops ".apk" from the file name: "wgdf.apk" gives "Download wgdf".
     */
    private void downloadAndInstallApkWithCallback(final String url, final String filename, final Runnable onInstallCallback) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Download " + filename.replace(".apk", ""));
        builder.setMessage("Do you want to download and install this application?");

        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                File dir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

                if (dir == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_storage), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The file name is fixed per call, so a repeated download overwrites the earlier
                // file.
                final String path = dir.getPath() + '/' + filename;

                mProgressDialog = new ProgressDialog(MainActivity.this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setTitle("Downloading...");
                mProgressDialog.setMessage(filename);
                mProgressDialog.show();

                Log.d(TAG, "download_apk: " + url);

                HttpClientUtil.downloadFile(url, path, new HttpClientUtil.DownloadCallback() {
                    @Override
                    public void onProgress(long total, long current) {
                        runOnUiThread(() -> {
                            if (mProgressDialog != null) {
                                mProgressDialog.setMax((int) total);
                                mProgressDialog.setProgress((int) current);
                            }
                            Log.d(TAG, "onProgress: " + current + " / " + total);
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        runOnUiThread(() -> {
                            resetDownload();
                            Toast.makeText(getApplicationContext(), "Download failed: " + error, Toast.LENGTH_LONG).show();
                        });
                    }

                    @Override
                    public void onSuccess() {
                        runOnUiThread(() -> {
                            resetDownload();
                            Toast.makeText(getApplicationContext(), "Download Complete", Toast.LENGTH_LONG).show();
                            ApkInstaller.installApplication(getApplication(), path);

                            // A null callback simply skips the delayed step, so this method also
                            // works as a plain download.
                            if (onInstallCallback != null) {
                                // new Handler() binds to the looper of the current thread, which
                                // is the main thread inside runOnUiThread. The 2000 ms delay is
                                // fixed and does not wait for the installer's result.
                                Handler handler = new Handler();
                                handler.postDelayed(onInstallCallback, 2000);
                            }
                        });
                    }
                });
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Downloads a fixed APK through the same confirm, download and install flow as onCxfxClick.
     */
    public void onTeamQSClick(View view) {
        downloadAndInstallApk("https://files.videoapp.example/assets/apk/TeamViewerQS.apk", "TeamViewerQS.apk");
    }

    /**
     * Asks for confirmation, downloads the URL into the app's download folder under the given
     * name, and hands the file to ApkInstaller. For example, "CxFileExplorer.apk" gives the title
     * "Download CxFileExplorer".
     */
    private void downloadAndInstallApk(final String url, final String filename) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Download " + filename.replace(".apk", ""));
        builder.setMessage("Do you want to download and install this application?");

        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                File dir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

                if (dir == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_storage), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The path is built only after the null check on dir, so a missing storage
                // directory never reaches the download.
                final String path = dir.getPath() + '/' + filename;

                mProgressDialog = new ProgressDialog(MainActivity.this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setTitle("Downloading...");
                mProgressDialog.setMessage(filename);
                mProgressDialog.show();

                Log.d(TAG, "download_apk: " + url);

                HttpClientUtil.downloadFile(url, path, new HttpClientUtil.DownloadCallback() {
                    @Override
                    public void onProgress(long total, long current) {
                        runOnUiThread(() -> {
                            if (mProgressDialog != null) {
                                mProgressDialog.setMax((int) total);
                                mProgressDialog.setProgress((int) current);
                            }
                            Log.d(TAG, "onProgress: " + current + " / " + total);
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        runOnUiThread(() -> {
                            resetDownload();
                            Toast.makeText(getApplicationContext(), "Download failed: " + error, Toast.LENGTH_LONG).show();
                        });
                    }

                    @Override
                    public void onSuccess() {
                        runOnUiThread(() -> {
                            resetDownload();
                            Toast.makeText(getApplicationContext(), "Download Complete", Toast.LENGTH_LONG).show();
                            ApkInstaller.installApplication(getApplication(), path);
                        });
                    }
                });
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Lists the base APK and three configuration splits that must all be downloaded into one
     * folder before installWarpSplitApks can stage them. The progress dialog is set to a 0 to 100
     * scale covering all four files together.
     */
    private void downloadAndInstallWarpSplitApks() {
        ApkItem[] apkFiles = {
            new ApkItem("https://links.example/dlwarp", "com.cloudflare.onedotonedotonedotone.apk"),
            new ApkItem("https://links.example/config-arm64", "config.arm64_v8a_com.cloudflare.onedotonedotonedotone.apk"),
            new ApkItem("https://links.example/config-encom", "config.en_com.cloudflare.onedotonedotonedotone.apk"),
            new ApkItem("https://links.example/config-xxhdpi", "config.xxhdpi_com.cloudflare.onedotonedotonedotone.apk")
        };

        File dir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        // Without shared storage there is nowhere to stage the parts, so nothing is downloaded.
        if (dir == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_storage), Toast.LENGTH_SHORT).show();
            return;
        }
        final String downloadPath = dir.getPath();

        mProgressDialog = new ProgressDialog(MainActivity.this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setTitle("Downloading WARP APKs");
        mProgressDialog.setMax(100);
        mProgressDialog.show();

        // Starts the chain at the first part; each success then starts the next one.
        downloadWarpApkFiles(apkFiles, downloadPath, 0);
    }

    /**
     * Downloads the parts one at a time. Each onSuccess calls this method again with index + 1,
     * and once the index passes the last part the install starts. A failure ends the chain, and
     * the parts already saved stay on disk.
     */
    private void downloadWarpApkFiles(ApkItem[] apkFiles, String downloadPath, int index) {
        if (index >= apkFiles.length) {
            installWarpSplitApks(downloadPath);
            return;
        }

        ApkItem item = apkFiles[index];
        String url = item.getUrl();
        String filename = item.getFilename();
        final String path = downloadPath + '/' + filename;

        Log.d(TAG, "Downloading: " + filename + " from " + url);

        HttpClientUtil.downloadFile(url, path, new HttpClientUtil.DownloadCallback() {
            @Override
            public void onProgress(long total, long current) {
                runOnUiThread(() -> {
                    if (mProgressDialog != null) {
                        // Overall progress weights each file equally. For example, with index 2 of
                        // 4 files and a quarter of the current file done, currentProgress is 25
                        // and totalProgress is (200 + 25) / 4 = 56.
                        int currentProgress = (int) (current * 100 / total);
                        int totalProgress = (index * 100 + currentProgress) / apkFiles.length;
                        mProgressDialog.setProgress(totalProgress);
                        // The message shows a one-based counter, such as "(3/4)" while index is 2.
                        mProgressDialog.setMessage("Downloading " + filename + " (" + (index + 1) + "/" + apkFiles.length + ")");
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> {
                    // A failure dismisses the shared dialog and does not recurse, so
                    // installWarpSplitApks is never reached.
                    resetDownload();
                    Toast.makeText(getApplicationContext(), "Download failed: " + error, Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    Log.d(TAG, "Successfully downloaded: " + filename);
                    // The next download starts from the main thread, after this file's callback
                    // has finished.
                    downloadWarpApkFiles(apkFiles, downloadPath, index + 1);
                });
            }
        });
    }

    /**
     * Stages all four downloaded files into one PackageInstaller session and commits it. The
     * result is delivered as a broadcast to PackageInstallReceiver.
     */
    private void installWarpSplitApks(String downloadPath) {
        runOnUiThread(() -> {
            // The progress dialog is dismissed before staging begins, so the installer's
            // confirmation is not covered by it.
            resetDownload();

            try {
                PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
                );
                // The session is tied to this package name, so every staged APK must belong to
                // that package for the install to succeed.
                sessionParams.setAppPackageName("com.cloudflare.onedotonedotonedotone");

                int sessionId = packageInstaller.createSession(sessionParams);
                PackageInstaller.Session session = packageInstaller.openSession(sessionId);

                Log.d(TAG, "Session created with ID: " + sessionId);

                // These names must match the file names in downloadAndInstallWarpSplitApks; a
                // mismatch lands in the missing-file branch below.
                String[] apkFileNames = {
                    "com.cloudflare.onedotonedotonedotone.apk",
                    "config.arm64_v8a_com.cloudflare.onedotonedotonedotone.apk",
                    "config.en_com.cloudflare.onedotonedotonedotone.apk",
                    "config.xxhdpi_com.cloudflare.onedotonedotonedotone.apk"
                };

                for (String apkFileName : apkFileNames) {
                    File apkFile = new File(downloadPath, apkFileName);

                    // A missing part abandons the session, so no half-filled session is left
                    // behind.
                    if (!apkFile.exists()) {
                        Log.e(TAG, "APK file not found: " + apkFile.getAbsolutePath());
                        Toast.makeText(this, "APK file missing: " + apkFileName, Toast.LENGTH_LONG).show();
                        session.abandon();
                        return;
                    }

                    Log.d(TAG, "Adding APK: " + apkFileName + " (size: " + apkFile.length() + " bytes)");

                    // openWrite reserves the file's exact length in the session under its own
                    // name. The try-with-resources block closes both streams even when a write
                    // throws.
                    try (InputStream in = new FileInputStream(apkFile);
                         OutputStream out = session.openWrite(apkFileName, 0, apkFile.length())) {

                        // Copies in 64 KiB chunks. The byte total is used only in the log line.
                        byte[] buffer = new byte[65536];
                        int len;
                        long total = 0;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            total += len;
                        }

                        // fsync makes sure the staged bytes reach storage before the session is
                        // committed.
                        session.fsync(out);
                        Log.d(TAG, "Successfully added to session: " + apkFileName + " (" + total + " bytes)");
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to add file to session: " + apkFileName, e);
                        Toast.makeText(this, "Failed to prepare: " + apkFileName, Toast.LENGTH_LONG).show();
                        session.abandon();
                        return;
                    }
                }

                Log.d(TAG, "All APK files added to session successfully");

                // The action string identifies this install result for PackageInstallReceiver.
                Intent intent = new Intent(this, PackageInstallReceiver.class);
                intent.setAction("com.minelin.minelin.INSTALL_ACTION");

                // From Android S every PendingIntent must declare its mutability. It is mutable
                // here because the installer adds status extras to it when it reports back.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags |= PendingIntent.FLAG_MUTABLE;
                }

                // Using the session id as the request code gives each session its own
                // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras when a code is
                // reused.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    this,
                    sessionId,
                    intent,
                    flags
                );

                // commit hands the staged files to the system installer, and close releases this
                // process's handle on the session.
                session.commit(pendingIntent.getIntentSender());
                session.close();

                Log.d(TAG, "Session committed successfully - installation dialog should appear now");

            } catch (Exception e) {
                Log.e(TAG, "Installation error: " + e.getMessage(), e);
                Toast.makeText(this, "Installation failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns the hardware address of the first interface named wlan0, compared without case, as
     * upper-case hex pairs joined by colons. No such interface, a null address or any exception
     * gives an empty string.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Formatter prints a negative Byte as its unsigned value. For example, the
                    // bytes 0x0A and -1 produce "0A:FF:", and the trailing colon is removed next,
                    // leaving "0A:FF".
                    mac.append(String.format("%02X:", b));
                }

                // The guard covers an empty address array, which leaves an empty string instead of
                // failing on deleteCharAt.
                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception ex) {
        }
        return "";
    }
}
