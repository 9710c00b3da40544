/*
 * Drives the launcher activity, MainActivity, under Robolectric against a local stub server that
 * these tests share. Each test clicks views and types into fields as a user would, then checks
 * toasts, started intents, saved Prefs values and the server's request log. Because the server
 * keeps its state from test to test, tests create fresh accounts and note the log size before they
 * act, so that only later requests count. Polling helpers wait for a matching log line, a started
 * intent or the latest toast. The update test changes the server's data map under its lock and
 * puts the old values back in a finally block.
 */
package com.minelin.minelin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.R;
import com.minelin.minelin.TestServer;
import com.minelin.minelin.network.HttpClientUtil;
import com.minelin.minelin.vpn.TunnelController;
import com.minelin.minelin.vpn.TunnelState;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.ZipInputStream;

import stubserver.LocalServer;

/** The sign-in screen (the launcher) and what it offers, worked as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Every test here works against this one server: its log is read to check requests, and its
     * data and tokens are changed directly to set up cases.
     */
    private final LocalServer server = TestServer.get();

    /**
     * setup() takes the activity through create, start and resume before returning, so whatever
     * the launcher starts in those callbacks (update check, saved-session sign-in, announcement
     * fetch) is already under way when a test gets the activity.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Skips the first `from` log entries, so only requests made after the caller's snapshot can
     * match; the result is the whole log line, which callers test for a trailing status code.
     * While no line matches it returns null, which the await callers here treat as not yet.
     */
    private String awaitRequest(String request, int from) {
        return TestServer.await(() -> server.log().stream().skip(from).filter(l -> l.contains(request)).findFirst().orElse(null));
    }

    /**
     * Only the latest toast is compared, so a matching toast that a later one has replaced does
     * not count.
     */
    private static void awaitToast(String text) {
        TestServer.await(() -> text.equals(ShadowToast.getTextOfLatestToast()) ? text : null);
    }

    /** The next started activity that matches, skipping others (Dexter's permission screen). */
    private static Intent awaitStarted(Predicate<Intent> wanted) {
        return TestServer.await(() -> {
            // Each call pops intents off the application's started-activity queue, and intents
            // that don't match are consumed, so a later await never sees them.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (wanted.test(i)) return i;
            }
            return null;
        });
    }

    /**
     * Only explicit intents can match; an intent with no component, such as the install
     * ACTION_VIEW, gives false instead of throwing.
     */
    private static boolean opens(Intent intent, Class<?> screen) {
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName());
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The click only commits the fragment transaction, so the main looper is idled before the
     * lookup. The tag must match the activity's own tag string exactly, spelling included, or the
     * cast fragment is null.
     */
    private static Dialog dialog(MainActivity activity, int button, String tag) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Calls the login API directly, bypassing the screen, so tests can check what register and
     * reset did on the server; callers look only at the reply code (200 or 401).
     */
    private static TestServer.Reply login(String user, String password) throws Exception {
        String body = new JSONObject().put("email", user).put("password", password).toString();
        return TestServer.call(cb -> HttpClientUtil.post(ApiNetwork.AUTH_LOGIN, body, cb));
    }

    @Test
    public void passwordSignInOpensHomeAndIsFilledInOnTheNextStart() {
        String user = TestServer.newAccount();
        MainActivity activity = start();
        View screen = activity.getWindow().getDecorView();
        // With both fields empty the click raises its toast at once, with no request, so the check
        // needs no wait.
        activity.findViewById(R.id.submitLogin).performClick();
        assertEquals("กรุณากรอกข้อมูลให้ครบ", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.Username, user);
        type(screen, R.id.Password, "not-the-password");
        activity.findViewById(R.id.submitLogin).performClick();
        // A wrong password must keep the launcher open and store no token.
        awaitToast("Username หรือ Password ผิดพลาด");
        assertFalse(activity.isFinishing());
        assertEquals("", Prefs.getString("token", ""));

        type(screen, R.id.Password, "secret123");
        activity.findViewById(R.id.submitLogin).performClick();
        awaitStarted(i -> opens(i, HomeActivity.class));
        assertTrue(activity.isFinishing());
        assertNotEquals("", Prefs.getString("token", ""));
        assertNotEquals("", Prefs.getString("refresh_token", ""));
        // The point and VIP dates come from the account the server created, so they show the
        // sign-in reply being copied into Prefs.
        assertEquals("150", Prefs.getString("point", ""));
        assertEquals("2030-12-31T23:59:59+07:00", Prefs.getString("vip_movie", ""));
        assertEquals("2030-06-30T23:59:59+07:00", Prefs.getString("vip_tv", ""));

        // A second launch must refill both fields from what the successful sign-in saved.
        View next = start().getWindow().getDecorView();
        assertEquals(user, text(next, R.id.Username));
        assertEquals("secret123", text(next, R.id.Password));
    }

    @Test
    public void aSavedSessionSignsInAgainRefreshingAnExpiredToken() throws Exception {
        TestServer.signIn(TestServer.newAccount(), "secret123");
        String expired = Prefs.getString("token", "");
        // The server now rejects the saved access token, so a launch can reach home only by
        // refreshing it first.
        server.expireAccessToken(expired);
        int from = server.log().size();
        start();
        awaitStarted(i -> opens(i, HomeActivity.class));
        // Log lines end with the response status, so this checks that the refresh call itself
        // succeeded.
        assertTrue(awaitRequest("POST /api/v3/refresh", from).endsWith(" 200"));
        awaitRequest("GET /api/auth/member/check/vip 200", from);
        assertNotEquals(expired, Prefs.getString("token", ""));
        // The saved session is checked alone: no device (MAC) sign-in opens home again.
        assertFalse(server.log().stream().skip(from).anyMatch(l -> l.contains("/api/v3/loginmac")));
    }

    /**
     * MainActivity reads the MAC of wlan0, which this machine lacks, so the launcher sends "" and is
     * told it is not known (ScreensTest). Its request with a registered and an unknown MAC:
     */
    @Test
    public void onlyARegisteredMacSignsIn() throws Exception {
        // Map.of gives no iteration order, but each entry is checked on its own, so order does not
        // matter. Both MACs get status 200; only the body differs: a token for the registered one,
        // a message for the other.
        for (Map.Entry<String, Boolean> mac : Map.of("02:00:00:00:00:01", true, "02:00:00:00:00:99", false).entrySet()) {
            String body = new JSONObject().put("mac_addr", mac.getKey()).toString();
            TestServer.Reply reply = TestServer.call(cb -> HttpClientUtil.post(ApiNetwork.AUTH_LOGIN_MAC, body, cb));
            assertEquals(reply.body, 200, reply.code);
            assertEquals(mac.getValue(), reply.body.contains("access_token"));
            assertEquals(!mac.getValue(), reply.body.contains("message"));
        }
    }

    @Test
    public void registerByMobileAndOtp() throws Exception {
        String mobile = "0870000001", code;
        Dialog dialog = dialog(start(), R.id.register, "Register Diaglog");
        View form = dialog.findViewById(R.id.submitOtp).getRootView();
        type(form, R.id.email_register, mobile);
        form.findViewById(R.id.submitOtp).performClick();
        // The OTP reference shows only after the server answers, so the field is polled until it
        // is not empty; server.otp then gives the code the server issued for that reference.
        String ref = TestServer.await(() -> text(form, R.id.otpRef).isEmpty() ? null : text(form, R.id.otpRef));
        code = server.otp(ref);

        type(form, R.id.password_register, "newpass1");
        // The confirmation differs by one character, and the mismatch is caught on the device
        // before any request, so the toast is checked at once.
        type(form, R.id.passwordConfirm_register, "newpass2");
        form.findViewById(R.id.submitForget).performClick();
        assertEquals("รหัสผ่านไม่ตรงกัน", ShadowToast.getTextOfLatestToast());

        type(form, R.id.passwordConfirm_register, "newpass1");
        // Picks a code sure to be wrong: 111111 when the real code is 000000, else 000000.
        type(form, R.id.otp, code.equals("000000") ? "111111" : "000000");
        form.findViewById(R.id.submitForget).performClick();
        awaitToast("รหัส OTP ไม่ถูกต้อง");
        // A rejected OTP must not create the account, so the new password still fails with 401.
        assertEquals(401, login(mobile, "newpass1").code);

        type(form, R.id.otp, code);
        form.findViewById(R.id.submitForget).performClick();
        awaitToast("สมัครสมาชิกสำเร็จ");
        assertEquals(200, login(mobile, "newpass1").code);
    }

    @Test
    public void resetAPasswordByOtp() throws Exception {
        String user = TestServer.newAccount();
        MainActivity activity = start();
        Dialog dialog = dialog(activity, R.id.forgetpass, "Forgetpassword Diaglog");
        View form = dialog.findViewById(R.id.submit_otp).getRootView();
        type(form, R.id.email_forget, user);
        form.findViewById(R.id.submit_otp).performClick();
        String ref = TestServer.await(() -> text(form, R.id.otp_ref).isEmpty() ? null : text(form, R.id.otp_ref));

        type(form, R.id.otp, server.otp(ref));
        type(form, R.id.password_register, "fresh-pass");
        // One character short of the password, to trigger the local mismatch check.
        type(form, R.id.passwordConfirm_register, "fresh-pas");
        form.findViewById(R.id.submit_reset_password).performClick();
        assertEquals("รหัสผ่านไม่ตรงกัน", ShadowToast.getTextOfLatestToast());

        type(form, R.id.passwordConfirm_register, "fresh-pass");
        form.findViewById(R.id.submit_reset_password).performClick();
        awaitToast("เปลี่ยนรหัสผ่านสำเร็จ");
        // A successful reset closes the dialog; after it the new password must work and the old
        // one must not.
        assertFalse(dialog.isShowing());
        assertEquals(200, login(user, "fresh-pass").code);
        assertEquals(401, login(user, "secret123").code);
    }

    /**
     * The stand-in text inside the APK an install intent hands over. FileProvider keeps its roots in
     * a static cache, which would outlive Robolectric's per-test directories: emptied first.
     */
    @Before
    public void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Checks the install intent's MIME type and provider authority, then opens the downloaded file
     * from the app's external Downloads directory, using the content URI's last path segment as
     * its file name. It returns the first zip entry's bytes as UTF-8 text, which tells which
     * download was handed over.
     */
    private static String apkContent(Intent install) throws Exception {
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.minelin.minelin.provider", install.getData().getAuthority());
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(dir, install.getData().getLastPathSegment())))) {
            zip.getNextEntry();
            return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Any started ACTION_VIEW intent counts as the install; apkContent then checks its type and
     * authority.
     */
    private static Intent awaitInstall() {
        return awaitStarted(i -> Intent.ACTION_VIEW.equals(i.getAction()));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        int from = server.log().size();
        start();
        // The launcher checks for updates on every start; the log line must show that call
        // succeeding before the dialog check can mean anything.
        assertTrue(awaitRequest("GET /api/v1/download/apk", from).endsWith(" 200"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("229 is this version: nothing offered", ShadowAlertDialog.getLatestAlertDialog());

        // The live map the server answers from; the writes below take its lock so the server never
        // sees a half-changed offer.
        Map<String, Object> update = (Map<String, Object>) server.data().get("update");
        synchronized (server.data()) {
            update.put("latestVersion", 230);
            update.put("latestVersionCode", "9.00");
            update.put("file", "minelin-9.00.apk");
        }
        // The finally block puts back the original offer, so tests that start the launcher later
        // see nothing offered.
        try {
            start();
            AlertDialog offer = TestServer.await(ShadowAlertDialog::getLatestAlertDialog);
            assertTrue(shadowOf(offer).getMessage().toString().contains("9.00"));
            // The positive button starts the download, and an install intent for the new file must
            // follow.
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(apkContent(awaitInstall()).startsWith("Stand-in for minelin-9.00.apk"));
        } finally {
            synchronized (server.data()) {
                update.put("latestVersion", 229);
                update.put("latestVersionCode", "8.98");
                update.put("file", "minelin-8.98.apk");
            }
        }
    }

    /**
     * Depth-first search of the view tree in child order for a TextView whose text equals the
     * label exactly; returns the first hit or null. Buttons match because they are TextViews.
     */
    private static View button(View root, String label) {
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = button(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void helperAppsAreDownloadedAndInstalled() throws Exception {
        MainActivity activity = start();
        View screen = activity.getWindow().getDecorView();
        // The user has allowed this app to install others (else each button opens that setting).
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pairs of button label and expected file name. The null label marks a button found by id
        // instead of by text.
        String[][] helpers = {{"ดาวน์โหลดแอป", "minelin-8.98.apk"}, {"WireGuard", "wgcf.apk"},
                {"ตัวจัดการไฟล์", "cxfx.apk"}, {null, "TeamViewerQS.apk"}};
        for (String[] helper : helpers) {
            (helper[0] == null ? activity.findViewById(R.id.teamviewers) : button(screen, helper[0])).performClick();
            // Each button first shows a confirmation dialog; its positive button starts the
            // download and then the install.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(apkContent(awaitInstall()).startsWith("Stand-in for " + helper[1]));
        }
        // WireGuard's instructions follow its install.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of main-looper time let the delayed dialog appear after the installs.
        assertEquals("WireGuard Installed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // 1.1.1.1 comes as split APKs, installed in one PackageInstaller session.
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        button(screen, "1.1.1.1").performClick();
        // The session is created off the main thread, so the installer is polled until one exists.
        PackageInstaller.SessionInfo session = TestServer.await(() ->
                installer.getAllSessions().isEmpty() ? null : installer.getAllSessions().get(0));
        assertEquals("com.cloudflare.onedotonedotonedotone", session.getAppPackageName());
        // The system answers on the IntentSender the session was committed with: first the user's
        // confirmation (ShadowPackageInstaller sends no status), then the outcome.
        Map<Integer, Object> sessions = ReflectionHelpers.getField(shadowOf(installer), "sessions");
        // Reaches into the shadow's private "sessions" map and the session's "statusReceiver"
        // field by reflection, so these lines depend on those field names.
        IntentSender status = ReflectionHelpers.getField(Shadow.extract(sessions.get(session.getSessionId())), "statusReceiver");
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // STATUS_PENDING_USER_ACTION carries the confirmation intent in EXTRA_INTENT, and the app
        // is expected to start it; STATUS_SUCCESS afterwards must end in the completion toast.
        status.sendIntent(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        awaitStarted(i -> confirm.getAction().equals(i.getAction()));
        status.sendIntent(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        awaitToast("Installation complete");
    }

    @Test
    public void theTunnelCheckboxTurnsTheTunnelOnAndOff() {
        MainActivity activity = start();
        View toggle = activity.findViewById(R.id.vpn_toggle);
        // The process-wide controller is used, so the checkbox and this test observe the same
        // tunnel and its state.
        TunnelController tunnel = TunnelController.get();
        toggle.performClick();
        TestServer.await(() -> tunnel.getState() == TunnelState.CONNECTED ? true : null);
        assertTrue(tunnel.isEnabled());
        toggle.performClick();
        TestServer.await(() -> tunnel.getState() == TunnelState.OFF ? true : null);
        // Turning off must reach OFF and also clear the enabled flag, not only stop the
        // connection.
        assertFalse(tunnel.isEnabled());
    }

    @Test
    public void theSupportQrCodeAndTheAnnouncementShow() throws Exception {
        MainActivity activity = start();
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.supportQrCode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // The ImageView's bitmap is read back into ARGB pixels so ZXing can decode it: luminance
        // source, then hybrid binarizer, then QR reader. This checks the encoded text, not how the
        // image looks.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals("https://links.example/supports", new QRCodeReader().decode(image).getText());

        DialogFragment shown = TestServer.await(() ->
                (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AnnouncementDialog"));
        shadowOf(Looper.getMainLooper()).idle();
        View view = shown.getDialog().findViewById(R.id.title).getRootView();
        assertEquals("ประกาศ", text(view, R.id.title));
        assertEquals("ปิดปรับปรุงระบบทุกวันอังคาร 02:00-04:00 น.", text(view, R.id.message));
    }
}
