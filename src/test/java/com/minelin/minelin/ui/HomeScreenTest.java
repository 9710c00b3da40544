/*
 * Drives HomeActivity under Robolectric against the local stub server, signing in a new account
 * and then clicking categories, side-menu entries, cards and dialogs as a user would. Replies
 * arrive on other threads, so every check goes through TestServer.await with a supplier that
 * returns null until the expected state is there. The helpers shows, started and dialog wrap the
 * usual waits. Some tests first seed this account's data on the server with post, then check what
 * the screen shows or what the server logged. The controller and home fields hold the open screen,
 * so close can tear it down after each test.
 */
package com.minelin.minelin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.R;
import com.minelin.minelin.TestServer;
import com.minelin.minelin.models.MenuData;
import com.minelin.minelin.network.HttpClientUtil;
import com.minelin.minelin.network.PrefsTokenStore;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.LocalServer;

/** The home screen's jobs as a signed-in user works them, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Shared stub server; its request log and data map are read to see what the app sent.
     */
    private final LocalServer server = TestServer.get();
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    /** Stopped, so it leaves EventBus: the bus outlives each test. */
    @After
    public void close() {
        // Skipped when no screen was opened or it is already destroyed, so the lifecycle is driven
        // down only once.
        if (controller != null && !home.isDestroyed()) controller.pause().stop().destroy();
    }

    /** A fresh account, signed in. */
    private static void signIn() throws Exception {
        // A new account per test keeps favourites, history and tokens apart from other tests.
        TestServer.signIn(TestServer.newAccount(), "secret123");
    }

    /** Opens the home screen; waits for the categories and the first titles. */
    private RecyclerView open() {
        // setup runs create through resume, so the screen starts its requests at once.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        RecyclerView submenu = home.findViewById(R.id.Rv_submenu);
        // The category row gets an adapter only once its reply is in; waiting here stops later
        // clicks from racing the load.
        TestServer.await(() -> submenu.getAdapter() != null && submenu.getAdapter().getItemCount() > 0 ? true : null);
        // The first page of movie titles holds 10.
        return shows(10);
    }

    private RecyclerView rv(int id) {
        return home.findViewById(id);
    }

    /** Waits until the title list holds count items, then returns it laid out. */
    private RecyclerView shows(int count) {
        RecyclerView list = rv(R.id.Rv_movies);
        // getChildCount() > 0 also waits for layout, because item and titles read bound child
        // views, not adapter data.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && list.getChildCount() > 0 ? true : null);
        return list;
    }

    /** The titles of the laid-out cards, in order. */
    private static List<String> titles(RecyclerView list) {
        // Reads the rows currently laid out; rows without item_movie_title are read through
        // item_submenu.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_movie_title);
            if (title == null) title = list.getChildAt(i).findViewById(R.id.item_submenu);
            out.add(title.getText().toString());
        }
        return out;
    }

    private static View item(RecyclerView list, int position) {
        // Only positions that are laid out have a view holder; any other position makes this throw
        // on null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Clicks (or long-presses) the side menu's item of that type. */
    private void menu(String type, boolean longPress) {
        // Finds the row by MenuData type rather than position. The row view comes from the
        // adapter's getView, and a long press goes straight to the registered long-click listener.
        ListView menu = home.findViewById(R.id.listMenu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuData) menu.getAdapter().getItem(i)).getType().equals(type)) {
                View row = menu.getAdapter().getView(i, null, menu);
                if (longPress) menu.getOnItemLongClickListener().onItemLongClick(menu, row, i, i);
                else menu.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + type);
    }

    private Intent started() {
        // Each started intent is consumed once, so calls must match the screen's activity starts
        // in order.
        return TestServer.await(() -> shadowOf(home).getNextStartedActivity());
    }

    private DialogFragment dialog(String tag) {
        // Returns once the fragment manager holds a fragment under that tag.
        return TestServer.await(() -> (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /**
     * Sends through the app's own HttpClientUtil, so the data lands under the signed-in account.
     * form picks the form-encoded call for key=value bodies. Any code other than 200 fails with
     * the reply body as the message.
     */
    private static void post(String url, String body, boolean form) {
        TestServer.Reply r = TestServer.call(cb -> {
            if (form) HttpClientUtil.postForm(url, body, cb); else HttpClientUtil.post(url, body, cb);
        });
        assertEquals(r.body, 200, r.code);
    }

    private int requests(String path) {
        // The search check passes "/api/v3/search " with a trailing space, so a longer path
        // starting the same way is not counted.
        return (int) server.log().stream().filter(l -> l.contains(path)).count();
    }

    @Test
    public void categoriesAndSubCategoriesLoadTheirPagedTitles() throws Exception {
        signIn();
        RecyclerView list = open();
        // Row 1: the movie categories; row 2: the first one's sub-categories; then 317's first page.
        assertEquals(2, rv(R.id.Rv_submenu).getAdapter().getItemCount());
        assertEquals(3, rv(R.id.Rv_submenu2).getAdapter().getItemCount());
        // Scrolling down loads page 2 (12 titles in all).
        list.scrollBy(0, 2000);
        shows(12);

        // A sub-category: its titles.
        item(rv(R.id.Rv_submenu2), 2).performClick();
        assertEquals(Arrays.asList("Paper Lanterns", "Little Tugboat", "Storm Kites"), titles(shows(3)));
        // A category: its titles.
        item(rv(R.id.Rv_submenu), 1).performClick();
        assertEquals(Arrays.asList("Silent Orchard", "Blue Monsoon"), titles(shows(2)));

        // The series menu: series categories and 362's titles (its sub-categories' titles).
        menu("series", false);
        assertEquals("Harbour Lights", titles(shows(3)).get(0));
        assertEquals(2, rv(R.id.Rv_submenu).getAdapter().getItemCount());
        item(rv(R.id.Rv_submenu), 1).performClick();
        assertEquals(Arrays.asList("ตามรอยมังกร", "Moon Station"), titles(shows(2)));
        // Back to movies; top-up and settings open theirs.
        menu("movie", false);
        // Going back to movies reloads the first page of 10, not the 12 scrolled to before.
        assertEquals("River of Stars", titles(shows(10)).get(0));
        menu("topup", false);
        assertNotNull(dialog("TopupDialog"));
        menu("setting", false);
        // Settings is an activity, unlike top-up's dialog, so it shows up as a started intent.
        assertEquals(SettingActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void titlesOpenByTheirType() throws Exception {
        signIn();
        // One favourite of each kind: a movie, a series, a karaoke title and two av titles.
        for (String id : new String[]{"101", "201", "301", "401", "402"}) post(ApiNetwork.MOVIE_FAVORITE, "id=" + id, true);
        open();
        // Favourites: this account's marked titles, newest first.
        home.findViewById(R.id.favorite_btn).performClick();
        RecyclerView list = shows(5);
        assertEquals(Arrays.asList("VIP Feature Two", "VIP Feature One", "ลมหนาว (Karaoke)", "Harbour Lights", "River of Stars"),
                titles(list));

        // The list runs newest first, so position 4 is 101, the first favourited, and position 0
        // is 402.
        item(list, 4).performClick();
        Intent movie = started();
        assertEquals(MovieDetailActivity.class.getName(), movie.getComponent().getClassName());
        // Detail screens get the title id as "id", while karaoke and av titles go straight to a
        // player with a sound_id.
        assertEquals("101", movie.getStringExtra("id"));
        item(list, 3).performClick();
        Intent series = started();
        assertEquals(SeriesDetailActivity.class.getName(), series.getComponent().getClassName());
        assertEquals("201", series.getStringExtra("id"));
        item(list, 2).performClick();
        Intent karaoke = started();
        assertEquals(PlayerKaraokeActivity.class.getName(), karaoke.getComponent().getClassName());
        assertEquals("Karaoke", karaoke.getStringExtra("sound_id"));
        // An av title with one sound plays it; with several, the sound dialog offers them.
        item(list, 1).performClick();
        Intent av = started();
        assertEquals(PlayerActivity.class.getName(), av.getComponent().getClassName());
        assertEquals("TH", av.getStringExtra("sound_id"));
        item(list, 0).performClick();
        // 402 has several sounds, so no activity starts; the dialog gets the title id in its
        // arguments.
        assertEquals("402", dialog("sound dialog").requireArguments().getString("movie_id"));
    }

    @Test
    public void anExpiredAccountGetsTheExpiryPromptThatLeadsToTopUp() throws Exception {
        // A fixed seeded account rather than a new one, so its VIP dates are already set.
        TestServer.signIn("0822222222", "secret456");
        RecyclerView list = open();
        // The card click is checked against the stored expiry, so the test waits for the profile
        // reply to write it to Prefs.
        TestServer.await(() -> "2020-01-31".equals(Prefs.getString("vip_av", "")) ? true : null);
        item(list, 0).performClick();
        // Runs pending main-thread work, so a player start would have been recorded before the
        // check that none was.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        dialog("ExpireDialog").getDialog().findViewById(R.id.btn_topup).performClick();
        assertNotNull(dialog("TopupDialog"));
    }

    @Test
    public void liveTvAndFootballListsOpenTheirChannels() throws Exception {
        signIn();
        open();
        menu("tv", false);
        // The TV grid lists 9 channels.
        RecyclerView list = shows(9);
        assertEquals("Channel 3 HD", titles(list).get(0));
        assertEquals(3, rv(R.id.Rv_submenu).getAdapter().getItemCount());
        item(rv(R.id.Rv_submenu), 2).performClick(); // news
        assertEquals(Arrays.asList("News 24", "Off Air News"), titles(shows(2)));
        item(shows(2), 0).performClick();
        Intent channel = started();
        assertEquals(PlayerTvActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals("16", channel.getStringExtra("tv_id"));

        menu("football", false);
        list = shows(4);
        assertEquals(2, rv(R.id.Rv_submenu).getAdapter().getItemCount());
        // Matches by kick-off: teams, logos, the Thai date (Buddhist year) and time, channel logos.
        View match = item(list, 2);
        // Dates show in Bangkok time with the Gregorian year plus 543. Split on spaces, the date
        // text gives the day as token 0 and the year as token 2. The last field counts the channel
        // logos.
        LocalDate tomorrow = LocalDate.now(ZoneId.of("Asia/Bangkok")).plusDays(1);
        assertEquals("Riverside Rovers|Kingsmoor City|" + tomorrow.getDayOfMonth() + "|" + (tomorrow.getYear() + 543) + "|02:00 น.|1",
                text(match, R.id.hometeam) + "|" + text(match, R.id.awayteam) + "|" + text(match, R.id.date).split(" ")[0] + "|"
                        + text(match, R.id.date).split(" ")[2] + "|" + text(match, R.id.time) + "|"
                        + ((ViewGroup) match.findViewById(R.id.lstChannel)).getChildCount());
        // A league: its matches; one channel opens the player, several the channel dialog.
        item(rv(R.id.Rv_submenu), 0).performClick();
        // The league's two matches; 7002 has one channel and starts PlayerTvActivity directly.
        list = shows(2);
        item(list, 1).performClick(); // 7002, one channel
        assertEquals("12", started().getStringExtra("tv_id"));
        item(list, 0).performClick(); // 7001, two
        // 7001's two channels go into the dialog's "tvs" list instead of starting a player.
        assertEquals(2, dialog("ChannelDialog").requireArguments().getParcelableArrayList("tvs").size());
    }

    @Test
    public void theVipSectionOpensWithTheAccountsVipPasswordAndLocksAgain() throws Exception {
        signIn();
        open();
        menu("vip", false);
        DialogFragment vip = dialog("vipDialog");
        ((EditText) vip.getDialog().findViewById(R.id.vip)).setText("9999");
        // A wrong password brings the toast and leaves the vip pref at CLOSE.
        vip.getDialog().findViewById(R.id.submitVip).performClick();
        // The server checks the account's own VIP password.
        assertEquals("รหัส VIP ไม่ถูกต้อง", TestServer.await(ShadowToast::getTextOfLatestToast));
        assertEquals("CLOSE", Prefs.getString("vip", "CLOSE"));
        ((EditText) vip.getDialog().findViewById(R.id.vip)).setText("1234");
        vip.getDialog().findViewById(R.id.submitVip).performClick();
        RecyclerView list = shows(3);
        assertEquals("OPEN", Prefs.getString("vip", "CLOSE"));
        assertEquals(Arrays.asList("VIP Feature Two", "VIP Feature One", "VIP Feature Three"), titles(list));
        assertEquals(2, rv(R.id.Rv_submenu).getAdapter().getItemCount());

        // A long press on the VIP entry locks it again, and the list falls back to the 10 regular
        // titles.
        menu("vip", true);
        assertEquals("CLOSE", Prefs.getString("vip", "CLOSE"));
        shows(10);
    }

    @Test
    public void searchFiltersTheCatalogueByTheKeyword() throws Exception {
        signIn();
        open();
        EditText search = home.findViewById(R.id.search);
        search.setText("river");
        // IME_ACTION_SEARCH stands in for the keyboard's search key.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("River of Stars"), titles(shows(1)));
        // Nothing found: the toast, the list stays.
        search.setText("zzz");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("ไม่พบหนังที่ค้นหา", TestServer.await(ShadowToast::getTextOfLatestToast));
        // A hardware Enter (down and up) searches once.
        int before = requests("/api/v3/search ");
        search.setText("river");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Cleared so that a toast from this search would show up; null afterwards means the
        // results raised none.
        ShadowToast.reset();
        TestServer.await(() -> requests("/api/v3/search ") > before ? true : null);
        // The sleep and idle give a duplicate request time to arrive before the count is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, requests("/api/v3/search "));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Voice: the recogniser's text goes into the field and is searched (actor "hana").
        home.findViewById(R.id.search_voice_btn).performClick();
        // The voice button starts the recogniser for a result. The test answers as it would, with
        // a list of candidates, and the first one becomes the keyword.
        Intent voice = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        ArrayList<String> said = new ArrayList<>(Arrays.asList("hana"));
        shadowOf(home).receiveResult(voice, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, said));
        assertEquals("hana", search.getText().toString());
        assertEquals(Arrays.asList("Paper Lanterns", "Little Tugboat", "Storm Kites"), titles(shows(3)));

        // In the TV menu the search finds channels.
        menu("tv", false);
        shows(9);
        search.setText("sport");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Sport One", "Sport Two"), titles(shows(2)));
    }

    @Test
    public void continueWatchingListsThisAccountsHistoryAndForgetsRemovedEntries() throws Exception {
        signIn();
        // Watch positions for 101 and then 104; the later one lists first.
        post(ApiNetwork.KEEPALIVE, "{\"movie_id\":\"101\",\"last_time\":\"125\"}", false);
        post(ApiNetwork.KEEPALIVE, "{\"movie_id\":\"104\",\"last_time\":\"30\"}", false);
        open();
        home.findViewById(R.id.continue_watch_btn).performClick();
        RecyclerView list = shows(2);
        assertEquals(Arrays.asList("Paper Lanterns", "River of Stars"), titles(list));

        // A long press asks, and the confirmed removal goes for good.
        item(list, 1).performLongClick();
        // The removal only happens once the dialog's confirm button is pressed.
        dialog("ConfirmDialog").getDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals(Arrays.asList("Paper Lanterns"), titles(shows(1)));
        assertEquals(home.getString(R.string.remove_history_success), ShadowToast.getTextOfLatestToast());

        // Back on the screen (after singing a karaoke song) the list reloads from the server, each row with its own type and tag.
        controller.pause().stop();
        // While the screen is stopped, 301 joins the history on the server. The restart fetches
        // the history again, so the new row appears without reopening the screen.
        post(ApiNetwork.KEEPALIVE, "{\"movie_id\":\"301\",\"last_time\":\"10\"}", false);
        controller.restart().resume();
        // titles is re-read on each poll because the reload replaces the list asynchronously.
        TestServer.await(() -> titles(shows(2)).equals(Arrays.asList("ลมหนาว (Karaoke)", "Paper Lanterns")) ? true : null);
        assertEquals("HD", text(item(rv(R.id.Rv_movies), 1), R.id.tag));
        // Drains earlier starts, so started() returns the karaoke player opened by the next click.
        while (shadowOf(home).getNextStartedActivity() != null) { }
        item(rv(R.id.Rv_movies), 0).performClick();
        assertEquals(PlayerKaraokeActivity.class.getName(), started().getComponent().getClassName());
        item(rv(R.id.Rv_movies), 1).performLongClick();
        dialog("ConfirmDialog").getDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals(Arrays.asList("ลมหนาว (Karaoke)"), titles(shows(1)));
    }

    @Test
    public void theAccountLineShowsTheExpiryAndTheMeasuredSpeed() throws Exception {
        signIn();
        // Bank details seeded on the server come back in the profile and are written to Prefs.
        post(ApiNetwork.ADD_BANK, "{\"account_name\":\"Somchai Jaidee\",\"account_no\":\"1234567890\",\"bank_id\":1}", false);
        open();
        TextView speed = home.findViewById(R.id.speed);
        // The speed line appears once a measurement is done, as "Speed: " and a Mbps value with
        // two decimals.
        TestServer.await(() -> speed.getText().toString().matches("Speed: \\d+\\.\\d\\d Mbps") ? true : null);
        // The count includes today and the expiry day, hence + 1: an expiry tomorrow gives 2.
        long days = java.time.temporal.ChronoUnit.DAYS.between(LocalDate.now(ZoneId.of("Asia/Bangkok")), LocalDate.of(2030, 12, 31)) + 1;
        assertEquals("2030-12-31(" + days + " " + home.getString(R.string.days) + ")", text(home.getWindow().getDecorView(), R.id.expire));
        assertEquals("150|Somchai Jaidee|1234567890", Prefs.getString("point", "") + "|" + Prefs.getString("account_name", "")
                + "|" + Prefs.getString("account_no", ""));
        // substring(7) drops the 7 characters of "Speed: ", leaving for example "12.34 Mbps", the
        // message the app logs to the server.
        String mbps = speed.getText().toString().substring(7);
        TestServer.await(() -> {
            // Locks server.data() while reading, since the server thread writes it. "applogs" is
            // absent until the first log, hence getOrDefault.
            synchronized (server.data()) {
                for (Object log : (List<?>) server.data().getOrDefault("applogs", List.of())) {
                    if (mbps.equals(((Map<?, ?>) log).get("message"))) return true;
                }
            }
            return null;
        });
    }

    @Test
    public void logoutRevokesTheSessionAndReturnsToSignIn() throws Exception {
        signIn();
        open();
        String access = new PrefsTokenStore().accessToken(), refresh = new PrefsTokenStore().refreshToken();
        menu("logout", false);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertEquals("", new PrefsTokenStore().accessToken());
        // The server no longer takes the old pair.
        new PrefsTokenStore().save(access, refresh);
        // The old pair is put back in the local store first, so a 401 here means the server no
        // longer accepts it, not that the app just forgot it.
        assertEquals(401, TestServer.call(cb -> HttpClientUtil.get(ApiNetwork.USER, cb)).code);
    }

    @Test
    public void aRefusedSessionEndsOnTheSignInScreen() throws Exception {
        signIn();
        // Calling logout through the API before the screen exists leaves it a refused session from
        // its first requests, and it sends the user to MainActivity.
        assertEquals(200, TestServer.call(cb -> HttpClientUtil.get(ApiNetwork.AUTH_LOGOUT, cb)).code);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
