/*
 * Drives the movie screens against a local test server under Robolectric: the detail page, the
 * genre, year and actor grids, the player, favourites, resume history, duplicate sign-ins and
 * problem reports. Each test signs in a fresh account, starts activities with the intents a click
 * would send, and then waits on the server's request log or on the server's data. Lines in that
 * log read as method, path and status, so tests note the log size before acting and search only
 * what came after. Any change to the shared server data happens under a lock on server.data() and
 * is undone in a finally block.
 */
package com.minelin.minelin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.R;
import com.minelin.minelin.TestServer;
import com.minelin.minelin.network.HttpClientUtil;
import com.minelin.minelin.network.PrefsTokenStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.LocalServer;

/** Movies from the detail page to the player, as a signed-in user works them, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class MoviesTest {
    /**
     * One server serves every test. The tests read its request log and its data map, and change
     * that data under the map's lock.
     */
    private final LocalServer server = TestServer.get();
    /**
     * Null until account() runs. JUnit builds a new instance for each test, so every test starts
     * without an account.
     */
    private String user;

    @Test
    public void detailPageFillsItsRowsAndARecommendationOpensThatMovie() throws Exception {
        // Movie 104 is used because it has three sounds, one actor, two genres and four
        // recommendations.
        MovieDetailActivity detail = detail("104");
        assertEquals("2021", text(detail, R.id.detail_year));
        assertEquals("8.1", text(detail, R.id.detail_score));
        assertTrue(text(detail, R.id.detail_description).startsWith("A lantern maker"));
        assertEquals(List.of("TH", "EN", "TH2"), texts(detail.findViewById(R.id.Rv_ep), R.id.item_sound));
        assertEquals(List.of("Hana Kim"), texts(detail.findViewById(R.id.Rv_Actor), R.id.name));
        assertEquals(List.of("แอนิเมชัน", "ตลก"), texts(detail.findViewById(R.id.genres_layout), R.id.item_genres_title));
        // The others sharing a genre with it; no history yet, so no continue dialog.
        RecyclerView recommended = detail.findViewById(R.id.Rv_Recommend);
        // Four titles share one of 104's genres, and each gets a row.
        assertEquals(4, recommended.getAdapter().getItemCount());
        assertNull(ShadowDialog.getLatestDialog());

        // The first recommendation is movie 106. Clicking it starts another detail page rather
        // than changing this one.
        click(recommended, 0);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(MovieDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("106", next.getStringExtra("id"));
    }

    @Test
    public void favouriteButtonAddsThenRemovesTheMovie() throws Exception {
        MovieDetailActivity detail = detail("101");
        Button favorite = detail.findViewById(R.id.detail_button_favorite);
        assertEquals(R.drawable.btn_favorite_border, icon(favorite));

        favorite.performClick();
        // The lambdas passed to await return null until their condition holds, so this waits for
        // the success toast before checking the icon.
        TestServer.await(() -> "เพิ่มหนังโปรดสำเร็จ".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertEquals(R.drawable.btn_favorite, icon(favorite));
        // favourites() reads the server's own record, so this confirms the change was stored on
        // the server and not only shown on the button.
        assertEquals("[101]", favourites());

        favorite.performClick();
        TestServer.await(() -> "ลบออกสำเร็จ".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertEquals(R.drawable.btn_favorite_border, icon(favorite));
        assertEquals("[]", favourites());
    }

    @Test
    public void genreYearAndActorOpenTheirGridsWhoseItemsOpenTheirDetail() throws Exception {
        MovieDetailActivity detail = detail("104");

        // The first genre chip carries genre id 6, and the grid's request path is built from that
        // id.
        click(detail.findViewById(R.id.genres_layout), 0);
        Intent genre = shadowOf(detail).getNextStartedActivity();
        assertEquals(6, genre.getIntExtra("genres_id", 0));
        Activity grid = grid(MovieGenresActivity.class, genre, "GET /api/v3/genre/movies/6");
        assertEquals(List.of("Paper Lanterns", "Little Tugboat", "Storm Kites"), texts(grid.findViewById(R.id.Rv_Movies), R.id.item_movie_title));
        // Row 1 of the genre grid is "Little Tugboat", which opens detail 109.
        assertEquals("109", opened(grid, 1, MovieDetailActivity.class).getStringExtra("id"));

        // The year label is clickable and opens the grid of the movie's year, here 2021.
        detail.findViewById(R.id.detail_year).performClick();
        grid = grid(MovieYearActivity.class, shadowOf(detail).getNextStartedActivity(), "GET /api/v3/movie/year/movie/2021");
        assertEquals(List.of("Paper Lanterns", "The Last Tram"), texts(grid.findViewById(R.id.Rv_Movies), R.id.item_movie_title));
        // Row 1 of the year grid is "The Last Tram", id 110.
        assertEquals("110", opened(grid, 1, MovieDetailActivity.class).getStringExtra("id"));

        // Hana Kim also plays in a series: that item opens the series page.
        click(detail.findViewById(R.id.Rv_Actor), 0);
        grid = grid(MoviePersonActivity.class, shadowOf(detail).getNextStartedActivity(), "GET /api/v3/actor/movies/504");
        assertEquals(List.of("Paper Lanterns", "Little Tugboat", "Storm Kites", "Seoul Kitchen Nights"),
                texts(grid.findViewById(R.id.Rv_Movies), R.id.item_movie_title));
        // Row 3 is the series, so the same grid opens SeriesDetailActivity with id 202.
        assertEquals("202", opened(grid, 3, SeriesDetailActivity.class).getStringExtra("id"));
    }

    /** Twelve titles of their own genre, year and actor: two pages of ten; scrolling stops after the last. */
    @Test
    @SuppressWarnings("unchecked")
    public void gridsPageOnScrollUntilTheirLastPage() throws Exception {
        // The account is created first, because the paging titles are added directly and no detail
        // page is opened.
        account();
        // Each added title uses the same genre 90, year 1990 and actor 590, so all three grids
        // return exactly these twelve.
        List<Object> titles = (List<Object>) ((Map<String, Object>) server.data().get("catalogue")).get("titles");
        List<Object> added = new ArrayList<>();
        // The local server reads this same map, so the list is only changed while holding the
        // map's lock.
        synchronized (server.data()) {
            for (int i = 1; i <= 12; i++) {
                added.add(new java.util.LinkedHashMap<>(Map.of("id", 9000 + i, "type", "movie", "title", "Paging " + i,
                        "year", "1990", "poster_tag", "", "genres", List.of(90), "actors", List.of(List.of(590, "Extra")),
                        "categories", List.of(), "sounds", List.of("TH"))));
            }
            titles.addAll(added);
        }
        try {
            Intent genre = new Intent().putExtra("genres_id", 90).putExtra("genres_title", "x").putExtra("genres_image", "").putExtra("type", "movie");
            pages(MovieGenresActivity.class, genre, "GET /api/v3/genre/movies/90");
            pages(MovieYearActivity.class, new Intent().putExtra("year", "1990"), "GET /api/v3/movie/year/movie/1990");
            Intent actor = new Intent().putExtra("id", "590").putExtra("title", "x").putExtra("image", "").putExtra("type", "ACTOR");
            pages(MoviePersonActivity.class, actor, "GET /api/v3/actor/movies/590");
        } finally {
            synchronized (server.data()) {
                titles.removeAll(added);
            }
        }
    }

    @Test
    public void soundButtonPlaysItsStreamUntilTheMovieDateHasPassed() throws Exception {
        MovieDetailActivity detail = detail("104");
        // Only log lines after this index count, so requests from opening the page cannot satisfy
        // the waits below.
        int from = server.log().size();
        // Position 2 in the sound list TH, EN, TH2 is TH2.
        click(detail.findViewById(R.id.Rv_ep), 2);
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals("TH2", play.getStringExtra("sound_id"));
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        // The trailing space ends the path there, so "TH2" cannot match a longer sound name.
        assertTrue(awaitRequest("GET /api/v3/stream/104/0/0/TH2 ", from).endsWith(" 200"));
        assertTrue(awaitRequest("GET /media/title/104/0/0/TH2.wav", from).endsWith(" 200"));
        Player exo = exo(player.get());
        assertTrue(exo.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/media/title/104/0/0/TH2.wav"));
        // Any state other than STATE_IDLE means the player has been given the media and prepared
        // it.
        assertTrue(exo.getPlaybackState() != Player.STATE_IDLE);
        // The keep-alive from the start records the place and the sound's position.
        assertEquals("10420", TestServer.await(() -> history("104")));
        // The player is torn down so its keep-alives stop before the expiry case begins.
        player.pause().stop().destroy();

        synchronized (server.data()) {
            // An expiry time in the past makes the stream request return 403.
            server.user(user).put("vip_movie", "2024-01-31T23:59:59+07:00");
        }
        from = server.log().size();
        // Row 0 is TH. The player should show error_expire and then close.
        click(detail.findViewById(R.id.Rv_ep), 0);
        player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        String expired = player.get().getString(R.string.error_expire);
        TestServer.await(() -> expired.equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        // The space after TH makes this match the TH stream only, not TH2.
        assertTrue(awaitRequest("GET /api/v3/stream/104/0/0/TH ", from).endsWith(" 403"));
        assertTrue(player.get().isFinishing());
    }

    /** Watched up to 95 s with EN: continue resumes there with EN, and the next resume keeps both. */
    @Test
    public void continueResumesAtTheLastTimeWithTheSameSound() throws Exception {
        account();
        synchronized (server.data()) {
            List<Object> history = new ArrayList<>();
            // sound_id holds the sound's index, not its name: 1 is EN in TH, EN, TH2.
            history.add(new java.util.LinkedHashMap<>(Map.of("movie_id", 104, "last_time", "95", "sound_id", "1")));
            server.user(user).put("history", history);
        }
        // On the first visit this holds 95. On the second it holds whatever the first playback's
        // keep-alive recorded.
        String lastTime = "95";
        MovieDetailActivity detail = null;
        // Two visits show that a resume which is itself resumed keeps both the time and the sound.
        for (int visit = 0; visit < 2; visit++) {
            detail = detail("104");
            // The continue dialog only appears once the history request has come back.
            TestServer.await(() -> ShadowDialog.getLatestDialog().isShowing() ? true : null);
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_continue).performClick();
            Intent play = shadowOf(detail).getNextStartedActivity();
            // The intent carries the sound's name, its index and the resume time as strings.
            assertEquals("EN 1 " + lastTime, play.getStringExtra("sound_id") + " " + play.getStringExtra("sound_idx") + " " + play.getStringExtra("last_time"));
            int from = server.log().size();
            ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, play).setup();
            assertTrue(awaitRequest("GET /api/v3/stream/104/0/0/EN ", from).endsWith(" 200"));
            // The first keep-alive must have gone through before history() can show the resume
            // point.
            awaitRequest("POST /api/v3/keepalive 200", from);
            // The keep-alive from the start records the resume point and the same sound.
            String recorded = TestServer.await(() -> history("104"));
            // "1041" is movie 104 followed by sound index 1. Whatever follows is the recorded
            // last_time.
            assertEquals("1041", recorded.substring(0, 4));
            lastTime = recorded.substring(4);
            player.pause().stop().destroy();
        }
        // Back on the page, a sound button offers the same choice; "start over" plays that sound from 0.
        click(detail.findViewById(R.id.Rv_ep), 0);
        TestServer.await(() -> ShadowDialog.getLatestDialog().isShowing() ? true : null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start).performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        // String concatenation turns the missing last_time extra into "null".
        assertEquals("TH 0 null", play.getStringExtra("sound_id") + " " + play.getStringExtra("sound_idx") + " " + play.getStringExtra("last_time"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void keepAliveAfterAnotherSignInOfTheAccountPlayedReturnsToSignIn() throws Exception {
        account();
        // A long clip, so the player is still open (not closed at the clip's end) when it returns.
        Map<String, Object> movie = null;
        synchronized (server.data()) {
            // Finds title 101 in the catalogue so that its clip length can be set.
            for (Object t : (List<Object>) ((Map<String, Object>) server.data().get("catalogue")).get("titles")) {
                if (((Number) ((Map<String, Object>) t).get("id")).intValue() == 101) movie = (Map<String, Object>) t;
            }
            // With seconds set to 120, the player is still open when it is brought back to the
            // foreground.
            movie.put("seconds", 120);
        }
        try {
            duplicateSession();
        } finally {
            synchronized (server.data()) {
                // Removes the length again, even when duplicateSession fails.
                movie.remove("seconds");
            }
        }
    }

    private void duplicateSession() throws Exception {
        PrefsTokenStore tokens = new PrefsTokenStore();
        // This device's tokens are read before the second sign-in replaces them.
        String access = tokens.accessToken(), refresh = tokens.refreshToken();
        int from = server.log().size();
        Intent play = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("id", "101").putExtra("title", "River of Stars").putExtra("image", "")
                .putExtra("sound_id", "TH").putExtra("sound_idx", "0");
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        // Waits until this player's session has sent a keep-alive that the server accepted.
        awaitRequest("POST /api/v3/keepalive 200", from);

        // The same account signs in and plays on another device...
        TestServer.signIn(user, "secret123");
        // The other device's keep-alive is for movie 102, from 0, with sound 0.
        String other = "{\"movie_id\":\"102\",\"last_time\":\"0\",\"sound_id\":\"0\"}";
        assertTrue(TestServer.call(cb -> HttpClientUtil.post(ApiNetwork.KEEPALIVE, other, cb)).body.contains("\"OK\""));
        // Puts back the tokens read above, so the player's next keep-alive is sent as the first
        // session.
        tokens.save(access, refresh);

        // ...so this player's next keep-alive (here on its return to the foreground) is refused.
        player.pause().stop().start().resume();
        assertTrue(TestServer.await(ShadowToast::getTextOfLatestToast).startsWith("มีผู้ใช้งานซ้อน"));
        assertTrue(player.get().isFinishing());
        // After the refusal, the stored access token is cleared to an empty string, and
        // MainActivity is started.
        assertEquals("", tokens.accessToken());
        assertEquals(MainActivity.class.getName(), shadowOf(player.get()).getNextStartedActivity().getComponent().getClassName());
        player.pause().stop().destroy();
    }

    @Test
    public void playerOptionsSwitchTheAudioTrackAndReportAProblem() throws Exception {
        account();
        int from = server.log().size();
        Intent play = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("id", "104").putExtra("title", "Paper Lanterns").putExtra("image", "")
                .putExtra("sound_id", "TH").putExtra("sound_idx", "0");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        PlayerActivity player = controller.get();
        awaitRequest("GET /media/title/104/", from);
        Player exo = exo(player);
        // The audio option only makes sense once the player has found an audio track, so this
        // waits for one.
        TestServer.await(() -> exo.getCurrentTracks().isTypeSupported(C.TRACK_TYPE_AUDIO) ? true : null);

        button(player, "เสียง").performClick();
        RecyclerView options = dialog(player, "Player Option").findViewById(R.id.rv_option);
        // The option list has one row, which is the audio track.
        assertEquals(1, options.getAdapter().getItemCount());
        click(options, 0);
        // Picking that row adds a track selection override whose type is audio.
        assertEquals(C.TRACK_TYPE_AUDIO, exo.getTrackSelectionParameters().overrides.keySet().iterator().next().type);

        button(player, "แจ้งปัญหา").performClick();
        RecyclerView reasons = dialog(player, "Report Option").findViewById(R.id.Rv_report);
        // The fragment is looked up before the click, so its removal can be waited on.
        DialogFragment report = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("Report Option");
        click(reasons, 2);
        // The reason dialog goes away after the report is sent, and isAdded() turns false at that
        // point.
        TestServer.await(() -> report.isAdded() ? null : true);
        assertEquals("รับเรื่องแล้วค่ะ", ShadowToast.getTextOfLatestToast());
        List<?> reports = (List<?>) server.data().get("reports");
        Map<?, ?> last = (Map<?, ?>) reports.get(reports.size() - 1);
        // The last stored report carries the movie id, the chosen reason text and the signed-in
        // user's id.
        assertEquals("104 ไฟล์ไม่มี " + server.user(user).get("id"), last.get("movie_id") + " " + last.get("reason") + " " + last.get("user_id"));
        controller.pause().stop().destroy();
    }

    // -- helpers ----------------------------------------------------------------------------------

    private void account() throws Exception {
        // Each call makes a new account on the server and signs it in, which replaces the user
        // field.
        user = TestServer.newAccount();
        TestServer.signIn(user, "secret123");
    }

    /** A fresh account opens the movie's page, as a poster click does, and waits for its three requests. */
    private MovieDetailActivity detail(String id) throws Exception {
        // Only makes an account when the test has none yet, so a test can set up its account
        // first.
        if (user == null) account();
        int from = server.log().size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetailActivity.class)
                .putExtra("id", id).putExtra("title", "Movie " + id).putExtra("imgRes", "");
        MovieDetailActivity detail = Robolectric.buildActivity(MovieDetailActivity.class, intent).setup().get();
        // The history request is awaited by its full log line including 200, because history is
        // what decides the continue dialog.
        awaitRequest("GET /api/v3/history/" + id + " 200", from);
        // Both lists get adapters only after their data arrives, so waiting on the adapters waits
        // on the data.
        TestServer.await(() -> ((RecyclerView) detail.findViewById(R.id.Rv_ep)).getAdapter());
        TestServer.await(() -> ((RecyclerView) detail.findViewById(R.id.Rv_Recommend)).getAdapter());
        // Lets the lists lay out their rows, which texts() and click() need.
        idle();
        return detail;
    }

    /** Starts a grid screen with the intent its caller built, and waits for its first page. */
    private <T extends Activity> T grid(Class<T> screen, Intent intent, String request) {
        int from = server.log().size();
        // Retargets the caller's intent to this screen in the app context. This changes the
        // caller's intent object.
        T grid = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        // " 200" is appended, so only a successful first page counts.
        awaitRequest(request + " 200", from);
        TestServer.await(() -> ((RecyclerView) grid.findViewById(R.id.Rv_Movies)).getAdapter());
        idle();
        return grid;
    }

    private static Intent opened(Activity grid, int position, Class<?> screen) {
        // Clicking a grid row should start the screen given, and that intent is returned for its
        // extras.
        click(grid.findViewById(R.id.Rv_Movies), position);
        Intent next = shadowOf(grid).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Scrolling the grid down brings page 2 (of 2); further scrolls ask for no page 3. */
    private <T extends Activity> void pages(Class<T> screen, Intent intent, String request) {
        int from = server.log().size();
        RecyclerView rv = grid(screen, intent, request).findViewById(R.id.Rv_Movies);
        // The first page holds ten of the twelve titles.
        assertEquals(10, rv.getAdapter().getItemCount());
        // A 400 px scroll reaches the end of the list and asks for page 2.
        rv.scrollBy(0, 400);
        TestServer.await(() -> rv.getAdapter().getItemCount() == 12 ? true : null);
        // Three more scrolls at the end check that no page 3 is requested after the last page.
        for (int i = 0; i < 3; i++) {
            rv.scrollBy(0, 400);
            idle();
        }
        // The server logs paths alone: the first page and page 2.
        assertEquals(2, server.log().stream().skip(from).filter(l -> l.contains(request + " ")).count());
    }

    /** The account's history entry for the movie as movie_id + sound_id + last_time, or null. */
    private String history(String movieId) {
        synchronized (server.data()) {
            // An account with no history gives an empty list, and the method returns null so that
            // await keeps waiting.
            for (Object o : (List<?>) server.user(user).getOrDefault("history", List.of())) {
                Map<?, ?> h = (Map<?, ?>) o;
                // movie_id may be stored as a number, so it is compared through String.valueOf.
                if (String.valueOf(h.get("movie_id")).equals(movieId)) return "" + h.get("movie_id") + h.get("sound_id") + h.get("last_time");
            }
            return null;
        }
    }

    private String favourites() {
        List<String> ids = new ArrayList<>();
        // Builds the ids as strings, so the list prints as "[101]", or "[]" when empty.
        for (Object o : (List<?>) server.user(user).getOrDefault("favorites", List.of())) ids.add(String.valueOf(((Map<?, ?>) o).get("id")));
        return ids.toString();
    }

    private String awaitRequest(String request, int from) {
        // Returns the first log line after index from that contains this text, or null so that
        // await keeps polling.
        return TestServer.await(() -> server.log().stream().skip(from).filter(l -> l.contains(request)).findFirst().orElse(null));
    }

    private static Player exo(PlayerActivity player) {
        // The ExoPlayer instance behind the activity's PlayerView.
        return ((PlayerView) player.findViewById(R.id.playerview)).getPlayer();
    }

    private static Dialog dialog(PlayerActivity player, String tag) {
        // Lets the fragment transaction finish first, so findFragmentByTag can find the dialog.
        idle();
        return ((DialogFragment) player.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The player's control with this label, after OK (D-pad centre) shows the controls. */
    private static View button(PlayerActivity activity, String label) {
        // The labelled controls can only be found once the key press has shown them.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text matches. The label must be on screen, or get(0) throws.
        return found.get(0);
    }

    private static int icon(Button button) {
        // Index 0 is the button's left drawable. The shadow gives the resource it was made from.
        return shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of each laid-out row's view with this id. */
    private static List<String> texts(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition gives null for a row that is not laid out, so every
            // row must be on screen.
            out.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        }
        return out;
    }

    private static void click(RecyclerView rv, int position) {
        // The row must be laid out. idle() afterwards lets the click's posted work run.
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static void idle() {
        // Five rounds of draining the main looper with 20 ms pauses between them. Work finished on
        // background threads can post back to the main thread during a pause, and the next round
        // runs it.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
