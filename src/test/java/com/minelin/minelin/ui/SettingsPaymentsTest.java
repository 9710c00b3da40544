/*
 * Robolectric tests that sign a fresh account in through the login screen and then drive the
 * settings, top-up, bank transfer, redeem and promotion screens against an in-process local
 * server. Each test checks both what the screens show and what the server stored or logged. The
 * helpers poll through TestServer.await, which repeats a lambda until it returns non-null, so they
 * wait for asynchronous replies, started activities and shown dialogs. State shared across tests
 * is the server singleton's data (locked on server.data() while read or changed), Prefs,
 * ShadowToast and the static list of home screens that is torn down after each test.
 */
package com.minelin.minelin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.minelin.minelin.R;
import com.minelin.minelin.TestServer;
import com.minelin.minelin.models.MenuData;
import com.minelin.minelin.vpn.TunnelController;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.LocalServer;

/** Settings, top-ups, transfers, redeem and promotions, from the home screen against the local server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPaymentsTest {
    /**
     * One server instance serves every test; the helpers and tests lock server.data() whenever
     * they read or change its user records or payment settings.
     */
    private final LocalServer server = TestServer.get();

    // -- helpers: the user's path through the screens ----------------------------------------------

    /** Signs user in on the login screen and returns the home screen it opens. */
    private static HomeActivity home(String user) {
        // setup() takes the login screen through create, start and resume, so its fields exist
        // before the credentials are typed.
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.Username)).setText(user);
        ((EditText) login.findViewById(R.id.Password)).setText("secret123");
        // The sign-in may start the home screen only after the server replies, so started() polls
        // for the intent instead of reading it at once.
        login.findViewById(R.id.submitLogin).performClick();
        // The home screen is built from the intent that login actually started, so it gets
        // whatever extras login put there.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, started(login, HomeActivity.class)).setup();
        // Recorded so closeHomeScreens can shut it down when the test ends.
        homes.add(home);
        return home.get();
    }

    /** Home screens left started keep their EventBus subscriptions into later tests: close them. */
    private static final List<ActivityController<HomeActivity>> homes = new ArrayList<>();

    /**
     * Runs after every test and drives each still-live home screen through pause, stop and
     * destroy; screens already destroyed are skipped.
     */
    @After
    public void closeHomeScreens() {
        for (ActivityController<HomeActivity> c : homes) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        // The list is static, so without clearing it would keep the controllers of earlier tests.
        homes.clear();
    }

    /** The next activity of class cls that from started. */
    private static Intent started(Activity from, Class<?> cls) {
        // Each pass drains the shadow's queue of started intents; intents for other classes are
        // consumed and dropped, so a later call cannot find them.
        return TestServer.await(() -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                // Intents without a component are skipped rather than failing on getClassName.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
            }
            // Returning null makes await try again until the activity has been started.
            return null;
        });
    }

    /** Taps the home menu's entry of that type. */
    private static void menu(HomeActivity home, String type) {
        // Entries are matched by their MenuData type rather than by position, so the menu's order
        // does not matter.
        ListView list = home.findViewById(R.id.listMenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuData) list.getAdapter().getItem(i)).getType().equals(type)) {
                // getView with a null convertView builds a fresh row to pass as the clicked view;
                // the position doubles as the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Fails with the missing type named, instead of doing nothing.
        throw new AssertionError("no menu entry " + type);
    }

    /**
     * Returns the controller, not the activity, so a caller can see when the screen is recreated.
     */
    private static ActivityController<SettingActivity> settings(HomeActivity home) {
        menu(home, "setting");
        return Robolectric.buildActivity(SettingActivity.class, started(home, SettingActivity.class)).setup();
    }

    /** The dialog of the fragment shown under tag, once it is showing. */
    private static Dialog dialog(AppCompatActivity host, String tag) {
        // Yields null until the fragment exists and its dialog has been created and is showing, so
        // await waits for all three.
        return TestServer.await(() -> {
            DialogFragment f = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f.getDialog() : null;
        });
    }

    private static void awaitGone(AppCompatActivity host, String tag) {
        // Returns the tag, which is non-null, only once the fragment has left the manager, so
        // await blocks while it is still attached.
        TestServer.await(() -> host.getSupportFragmentManager().findFragmentByTag(tag) == null ? tag : null);
    }

    /** The item view at position of a list the screen fills from the server. */
    private static View item(RecyclerView list, int position) {
        // A holder exists only after the list has been filled from the server's reply and laid
        // out, so the position is polled.
        return TestServer.await(() -> {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
            return h == null ? null : h.itemView;
        });
    }

    /** Waits for a toast starting with prefix, then forgets the toasts shown so far. */
    private static void awaitToast(String prefix) {
        // Only the latest toast is checked, so an earlier matching toast followed by another does
        // not count.
        TestServer.await(() -> {
            String t = ShadowToast.getTextOfLatestToast();
            return t != null && t.startsWith(prefix) ? t : null;
        });
        // Reset so that a later wait for the same prefix cannot match this toast again; the
        // password test waits for the same success message three times.
        ShadowToast.reset();
    }

    /**
     * Takes Object so findViewById results can be passed without a cast at the call site.
     */
    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /** The n-th view whose text contains text (the layout's buttons without ids). */
    private static View withText(Activity a, String text, int n) {
        // findViewsWithText matches substrings without regard to case; several buttons share a
        // label, and n picks between them, failing with an index error if fewer exist.
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out.get(n);
    }

    private String awaitRequest(String request, int from) {
        // skip(from) ignores lines logged before the action; the first later line containing the
        // request is returned, and callers check that it ends with " 200".
        return TestServer.await(() -> server.log().stream().skip(from).filter(l -> l.contains(request)).findFirst().orElse(null));
    }

    private Object stored(String user, String key) {
        // Locked so the read does not overlap the server changing the same record.
        synchronized (server.data()) {
            return server.user(user).get(key);
        }
    }

    /** The server's VIP date moved by days, in its own format. */
    private static String plusDays(Object date, int days) {
        // For example "2025-01-01T00:00:00+07:00" plus 30 days formats as
        // "2025-01-31T00:00:00+07:00"; the xxx pattern writes the offset with a colon.
        return OffsetDateTime.parse((String) date).plusDays(days).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
    }

    private static int drawable(ImageView view) {
        // Yields the resource id the drawable was inflated from, so it can be compared with
        // R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    // -- 1. settings -------------------------------------------------------------------------------

    @Test
    public void settingsShowTheAccountAndAddAndDeleteItsBankAccount() {
        // A new account per test keeps server state from leaking between tests; home() signs it in
        // with the password "secret123".
        String user = TestServer.newAccount();
        SettingActivity s = settings(home(user)).get();
        assertEquals(user, text(s.findViewById(R.id.username)));
        assertEquals("01 Mar 2024", text(s.findViewById(R.id.member_since)));
        // A new account has no bank account, so the bank row is hidden.
        assertEquals(View.GONE, s.findViewById(R.id.bank).getVisibility());

        s.findViewById(R.id.add_bank).performClick();
        Dialog add = dialog(s, "addBankDialog");
        // The dialog's own checks come first: first and last name, 10-12 digits, a bank.
        String[][] refused = {{"Somchai", "1234567890", "กรอกชื่อ"}, {"Somchai Jaidee", "12345", "กรอกเลขบัญชี"},
                {"Somchai Jaidee", "1234567890", "กรุณาเลือกธนาคาร"}};
        // Each row gives the name, the account number and the toast prefix expected; each fails on
        // the first check it breaks, and nothing is sent to the server.
        for (String[] r : refused) {
            type(add, R.id.add_bank_name, r[0]);
            type(add, R.id.add_bank_account, r[1]);
            add.findViewById(R.id.add_bank_button).performClick();
            awaitToast(r[2]);
        }
        ((Spinner) add.findViewById(R.id.add_bank_spinner)).setSelection(2);
        // The log size is taken before the click so awaitRequest sees only the request this click
        // makes.
        int from = server.log().size();
        add.findViewById(R.id.add_bank_button).performClick();
        assertTrue(awaitRequest("POST /api/v3/bank_accounts", from).endsWith(" 200"));

        // The dialog restarts the screen, which now shows the stored account.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, started(s, SettingActivity.class)).setup().get();
        // The dialog finished the old screen after starting the new one.
        assertTrue(s.isFinishing());
        assertEquals("กสิกรไทย", text(again.findViewById(R.id.bank)));
        assertEquals("1234567890", text(again.findViewById(R.id.bank_account)));
        assertEquals("Somchai Jaidee", text(again.findViewById(R.id.bank_name)));
        // Exactly one account is stored, so the refused attempts left nothing behind.
        assertEquals(1, ((List<?>) stored(user, "bank_accounts")).size());

        again.findViewById(R.id.del_bank).performClick();
        // The add button reappearing marks the end of the delete round trip, so the checks after
        // it see the final state.
        TestServer.await(() -> again.findViewById(R.id.add_bank).getVisibility() == View.VISIBLE ? true : null);
        assertEquals(View.GONE, again.findViewById(R.id.bank).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.del_bank).getVisibility());
        assertEquals(0, ((List<?>) stored(user, "bank_accounts")).size());
    }

    @Test
    public void passwordsChangeOnlyWithTheOldOneAndTheVipPasswordUnlocksVip() {
        String user = TestServer.newAccount();
        SettingActivity s = settings(home(user)).get();

        // Each row: old password typed, new password, toast expected, and stored password
        // afterwards; the wrong old password leaves "secret123" in place, the right one stores
        // "newpass1".
        String[][] changes = {{"wrong", "newpass1", s.getString(R.string.unknow_error), "secret123"},
                {"secret123", "newpass1", "เปลี่ยนรหัสผ่านสำเร็จ", "newpass1"}};
        for (String[] c : changes) {
            withText(s, "เปลี่ยนรหัสผ่าน", 0).performClick();
            // This dialog is not found by a fragment tag, so the latest dialog is taken.
            Dialog d = ShadowDialog.getLatestDialog();
            type(d, R.id.oldpassword, c[0]);
            type(d, R.id.newpassword, c[1]);
            d.findViewById(R.id.btn_ok).performClick();
            awaitToast(c[2]);
            assertEquals(c[3], stored(user, "password"));
        }
        withText(s, "เปลี่ยนรหัสผ่าน", 1).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The second button changes the VIP password; the new account's VIP password is accepted
        // here as "1234".
        type(d, R.id.oldpassword, "1234");
        type(d, R.id.newpassword, "5+6&8");
        d.findViewById(R.id.btn_ok).performClick();
        awaitToast("เปลี่ยนรหัสผ่านสำเร็จ");
        assertEquals("5+6&8", stored(user, "vip_password"));

        // VIP on: the dialog checks the VIP password, then the button shows the new state.
        TextView vip = s.findViewById(R.id.vip);
        // VIP starts closed for a new account.
        assertEquals("VIP CLOSE", text(vip));
        vip.performClick();
        Dialog unlock = dialog(s, "vipDialog");
        type(unlock, R.id.vip, "5+6&8");
        unlock.findViewById(R.id.submitVip).performClick();
        // The label changes only after the VIP password check replies, so it is polled.
        TestServer.await(() -> text(vip).contains("OPEN") ? true : null);
        assertEquals("OPEN", Prefs.getString("vip", ""));
        // Turning VIP off needs no dialog, and the label changes at once, so it is checked without
        // waiting.
        vip.performClick();
        assertEquals("VIP CLOSE", text(vip));
        // The default "CLOSE" lets this pass whether the pref is written as "CLOSE" or removed.
        assertEquals("CLOSE", Prefs.getString("vip", "CLOSE"));
    }

    @Test
    public void changingTheLanguageRecreatesTheScreenInIt() {
        String user = TestServer.newAccount();
        ActivityController<SettingActivity> controller = settings(home(user));
        SettingActivity s = controller.get();
        s.findViewById(R.id.change_language).performClick();
        // The language chooser is an AlertDialog list, so its ListView is clicked directly.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0); // ภาษาไทย
        // controller.get() returns a new instance once the screen is recreated; await waits until
        // it differs from s.
        SettingActivity thai = TestServer.await(() -> controller.get() != s ? controller.get() : null);
        assertEquals("th", thai.getResources().getConfiguration().locale.getLanguage());
        // In the Thai locale the date uses the full month name and the Buddhist-era year, 2024 +
        // 543 = 2567.
        assertEquals("01 มีนาคม 2567", text(thai.findViewById(R.id.member_since)));
    }

    // -- 2. top-up history -------------------------------------------------------------------------

    @Test
    @SuppressWarnings("unchecked")
    public void settingsListTheAccountsTopUps() {
        String user = TestServer.newAccount();
        synchronized (server.data()) {
            List<Object> topups = (List<Object>) server.user(user).get("topups");
            // The price is given once as a string and once as a number, so the list must show both
            // forms.
            topups.add(Map.of("tmpay_price", "300", "created_at", "2025-01-15T12:30:00+0700"));
            topups.add(Map.of("tmpay_price", 150, "created_at", "2025-02-01T12:05:00+0700"));
        }
        SettingActivity s = settings(home(user)).get();
        ListView list = s.findViewById(R.id.list_history);
        TestServer.await(list::getAdapter);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 holds the second top-up added, the 150 one.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("150 บาท", text(row.findViewById(R.id.history_amount)));
        // Only the date prefix is checked; the time that follows is not asserted.
        assertTrue(text(row.findViewById(R.id.history_date)).startsWith("01 Feb 25 "));
    }

    // -- 3. logout and the tunnel checkbox ---------------------------------------------------------

    @Test
    public void logoutClearsTheSessionAndReturnsToSignIn() {
        String user = TestServer.newAccount();
        SettingActivity s = settings(home(user)).get();
        CheckBox tunnel = s.findViewById(R.id.vpn_toggle);
        // The checkbox starts unchecked, and one click turns the tunnel on.
        assertFalse(tunnel.isChecked());
        tunnel.performClick();
        assertTrue(TunnelController.get().isEnabled());

        int from = server.log().size();
        s.findViewById(R.id.logout).performClick();
        // Logout starts the sign-in screen; it is built so its views and checkbox exist.
        MainActivity login = Robolectric.buildActivity(MainActivity.class, started(s, MainActivity.class)).setup().get();
        assertTrue(awaitRequest("GET /api/auth/logout", from).endsWith(" 200"));
        // The stored session token is emptied.
        assertEquals("", Prefs.getString("token", ""));
        // The sign-in screen's announcement shows here, not in the next test's setup.
        TestServer.await(() -> login.getSupportFragmentManager().findFragmentByTag("AnnouncementDialog"));
        // The sign-in screen's checkbox shows the same setting and turns it off again.
        CheckBox loginTunnel = login.findViewById(R.id.vpn_toggle);
        // The sign-in checkbox reflects the setting turned on in settings; clicking it turns the
        // tunnel off so later tests start with it off.
        assertTrue(loginTunnel.isChecked());
        loginTunnel.performClick();
        assertFalse(TunnelController.get().isEnabled());
    }

    // -- 4. top-up by PIN and TrueMoney ------------------------------------------------------------

    private Dialog topup(HomeActivity home) {
        // Opens the top-up dialog from the home menu entry "topup".
        menu(home, "topup");
        Dialog topup = dialog(home, "TopupDialog");
        // PAYMENT_INFO's reply shows the PIN method (offered in the server's data) and sets the bank's icon.
        TestServer.await(() -> topup.findViewById(R.id.pincode).getVisibility() == View.VISIBLE ? true : null);
        return topup;
    }

    @Test
    public void pinAndTrueMoneyTopUpsAreRecordedUnpaidAndLeaveVipAsItWas() {
        String user = TestServer.newAccount();
        // Kept so the test can show that unpaid top-ups leave VIP unchanged.
        Object vipMovie = stored(user, "vip_movie");
        HomeActivity home = home(user);
        Dialog topup = topup(home);
        assertEquals(View.GONE, topup.findViewById(R.id.outofservice).getVisibility());

        // Each row: method button in the top-up dialog, tag of the method's dialog, input field,
        // submit button and the code typed.
        Object[][] methods = {{R.id.pincode, "PINCODE", R.id.pincode, R.id.submitPincode, "12345678"},
                {R.id.truemoney, "TRUEMONEY", R.id.tm, R.id.submitTm, "98765432101234"}};
        for (Object[] m : methods) {
            assertEquals(View.VISIBLE, topup.findViewById((int) m[0]).getVisibility());
            topup.findViewById((int) m[0]).performClick();
            Dialog d = dialog(home, (String) m[1]);
            type(d, (int) m[2], (String) m[4]);
            int from = server.log().size();
            d.findViewById((int) m[3]).performClick();
            // The server leaves these payments unpaid, so the app reports that no payment arrived.
            awaitToast("ยังไม่ได้รับการชำระเงิน");
            // The app checks VIP after submitting; waiting for that request keeps it inside this
            // iteration.
            awaitRequest("GET /api/auth/member/check/vip", from);
            // Closing the method dialog returns to the top-up dialog for the next method.
            d.dismiss();
        }
        List<?> payments = (List<?>) stored(user, "payments");
        assertEquals(2, payments.size());
        // Both payments are recorded and stay unpaid.
        for (Object p : payments) assertEquals("unpaid", ((Map<?, ?>) p).get("status"));
        assertEquals(vipMovie, stored(user, "vip_movie"));
        // The stored pref still shows the old date too.
        assertEquals(vipMovie, Prefs.getString("vip_movie", ""));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theBankIsRefusedInsideItsClosingWindow() {
        String user = TestServer.newAccount();
        HomeActivity home = home(user);
        // The closing window runs from 30 minutes before to 30 minutes after now, written as
        // HH:mm, for example 14:05 gives "13:35-14:35".
        LocalTime now = LocalTime.now();
        // The payment settings are shared by all accounts, not kept per user.
        Map<String, Object> payments = (Map<String, Object>) server.data().get("payments");
        Object window;
        synchronized (server.data()) {
            // put returns the previous window, which the finally block puts back so later tests
            // see the bank open.
            window = payments.put("transfer_closed", now.minusMinutes(30).toString().substring(0, 5) + "-"
                    + now.plusMinutes(30).toString().substring(0, 5));
        }
        try {
            Dialog topup = topup(home);
            // Inside the window the bank shows the closed icon.
            assertEquals(R.drawable.bank_close, drawable(topup.findViewById(R.id.bank)));
            topup.findViewById(R.id.bank).performClick();
            awaitToast("ปิดให้บริการชั่วคราว");
            // Tapping it gives a toast but never opens the bank dialog.
            assertNull(home.getSupportFragmentManager().findFragmentByTag("BANK"));
        } finally {
            synchronized (server.data()) {
                payments.put("transfer_closed", window);
            }
        }
    }

    // -- 5. bank transfer --------------------------------------------------------------------------

    private Dialog bank(HomeActivity home) {
        // The bank icon is asserted open before clicking, so a leftover closing window fails here.
        Dialog topup = topup(home);
        assertEquals(R.drawable.bank, drawable(topup.findViewById(R.id.bank)));
        topup.findViewById(R.id.bank).performClick();
        return dialog(home, "BANK");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aTransferShowsWhereToPayAndCompletesOnceMarkedPaid() {
        String user = TestServer.newAccount();
        Object vipMovie = stored(user, "vip_movie"), vipTv = stored(user, "vip_tv");
        // A bank account is added directly in the server's data so the transfer can proceed.
        synchronized (server.data()) {
            ((List<Object>) server.user(user).get("bank_accounts")).add(Map.of("id", 1, "bank_id", 2,
                    "bank", Map.of("id", 2, "name_th", "กสิกรไทย"), "account_name", "Somchai Jaidee", "account_no", "1234567890"));
        }
        HomeActivity home = home(user);
        Dialog bank = bank(home);
        int from = server.log().size();
        item(bank.findViewById(R.id.Rv_topup_package), 0).performClick(); // 150 baht, 30 days
        TestServer.await(() -> bank.findViewById(R.id.payment_form).getVisibility() == View.VISIBLE ? true : null);
        assertEquals("150 บาท", text(bank.findViewById(R.id.amount)));
        assertTrue(text(bank.findViewById(R.id.qr_detail)).contains("0481234567"));
        assertEquals(View.VISIBLE, bank.findViewById(R.id.qr).getVisibility());
        assertEquals("1234567890", text(bank.findViewById(R.id.acc_no)));
        assertTrue(awaitRequest("GET /api/v1/qr/", from).endsWith(" 200"));

        // Unpaid, the polls find it pending and the dialog stays.
        // The countdown polls every 11 s of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(awaitRequest("GET /api/auth/member/transfer/", from).endsWith(" 200"));
        // This is the server's own map, so it reflects later changes made by the server.
        Map<String, Object> transfer = (Map<String, Object>) ((List<?>) stored(user, "payments")).get(0);
        assertEquals("pending", transfer.get("status"));
        assertTrue(bank.isShowing());

        // Marked paid under the lock; the next poll should find it complete.
        synchronized (server.data()) {
            transfer.put("paid", true);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Once the poll sees the payment complete, the bank dialog goes away.
        awaitGone(home, "BANK");
        // The 150 baht package adds 30 days to the previous date.
        String movie = plusDays(vipMovie, 30);
        assertEquals(movie, stored(user, "vip_movie"));
        assertEquals("complete", transfer.get("status"));
        // The refreshed dates reach the home screen in PackageEvent's own order.
        TestServer.await(() -> movie.equals(Prefs.getString("vip_movie", "")) ? true : null);
        // The av date is set to the same value as the movie date.
        assertEquals(movie, Prefs.getString("vip_av", ""));
        assertEquals(plusDays(vipTv, 30), Prefs.getString("vip_tv", ""));
    }

    @Test
    public void aTransferWithoutABankAccountOpensTheSettings() {
        HomeActivity home = home(TestServer.newAccount());
        Dialog bank = bank(home);
        item(bank.findViewById(R.id.Rv_topup_package), 0).performClick();
        // With no bank account on file, picking a package opens settings instead of a payment
        // form.
        started(home, SettingActivity.class);
        awaitToast("กรุณาเพิ่มบัญชีธนาคาร");
        awaitGone(home, "BANK");
    }

    // -- 6. redeem points --------------------------------------------------------------------------

    @Test
    public void redeemingTakesThePointsAndAddsTheDays() {
        String user = TestServer.newAccount();
        Object vipMovie = stored(user, "vip_movie"), vipTv = stored(user, "vip_tv");
        HomeActivity home = home(user);
        // The redeem dialog is opened directly rather than through the menu.
        home.packageDialog();
        Dialog d = dialog(home, "packageDialog");
        // A new account starts with 150 points.
        assertEquals("POINT คงเหลือ: 150", text(d.findViewById(R.id.point)));
        RecyclerView packages = d.findViewById(R.id.Rv_package);

        int from = server.log().size();
        // 500 points exceeds 150, so the app refuses before sending anything.
        item(packages, 2).performClick(); // 500 points
        awaitToast("คุณมี Point ไม่เพียงพอ");
        // 50 points for 7 days leaves 150 - 50 = 100 points.
        item(packages, 0).performClick(); // 50 points, 7 days
        awaitToast("แลก VIP 7 วัน สำเร็จ");
        // Exactly one redeem request since the start, so the refused tap sent none.
        assertEquals(1, server.log().stream().skip(from).filter(l -> l.contains("POST /api/v3/redeem")).count());
        TestServer.await(() -> "100".equals(Prefs.getString("point", "")) ? true : null);
        awaitGone(home, "packageDialog");
        // The stored number's type may vary, so it is compared as a long.
        assertEquals(100L, ((Number) stored(user, "point")).longValue());
        String movie = plusDays(vipMovie, 7);
        assertEquals(movie, stored(user, "vip_movie"));
        TestServer.await(() -> movie.equals(Prefs.getString("vip_movie", "")) ? true : null);
        assertEquals(movie, Prefs.getString("vip_av", ""));
        assertEquals(plusDays(vipTv, 7), Prefs.getString("vip_tv", ""));
    }

    // -- 7. promotions -----------------------------------------------------------------------------

    @Test
    public void promotionsShowTheirImagesInAStrip() throws Exception {
        String user = TestServer.newAccount();
        // Signs in directly without the login screen, then opens promotions with a plain intent.
        TestServer.signIn(user, "secret123");
        int from = server.log().size();
        PromotionActivity p = Robolectric.buildActivity(PromotionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PromotionActivity.class)).setup().get();
        RecyclerView strip = p.findViewById(R.id.Rv_promotion);
        // Waits until both promotions from the server are in the strip.
        TestServer.await(() -> strip.getAdapter().getItemCount() == 2 ? true : null);
        // Waiting for position 0 to be bound makes its image load start.
        item(strip, 0);
        // The first promotion's image was fetched from the server successfully.
        assertTrue(awaitRequest("promo-1.jpg", from).endsWith(" 200"));
    }
}
