/*
 * Walks series 201 through the app as its screens link together: the detail page, a season's
 * episode screen, and the episode player, each built from the intent the previous screen started.
 * Helpers build the next screen from getNextStartedActivity, scroll RecyclerViews so an item's
 * view is bound, and poll with TestServer.await, moving the main looper's clock where playback
 * must progress. Server-side state (history, views, reports) is read under a lock on
 * server.data(). The played and playing fields keep the last player intent and controller, so a
 * test can return the player's result to the season screen or drive the player's lifecycle.
 */
package com.minelin.minelin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.R;
import com.minelin.minelin.TestServer;
import com.minelin.minelin.network.HttpClientUtil;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import stubserver.LocalServer;

/**
 * Series 201 from its detail page through seasons, sounds and episodes to the episode player, against the
 * server. The served media is a two-second WAV that Robolectric's audio track takes in at once, so an
 * episode ends as soon as the clock moves: frames move it by 1 ms (not 15), animations take none, and
 * playUntil moves it on.
 */
@RunWith(RobolectricTestRunner.class)
public class SeriesTest {
    /**
     * The stub server shared through TestServer; its log is searched from offsets taken before
     * each action.
     */
    private final LocalServer server = TestServer.get();
    /**
     * Account signed in before each test, whose server record holds the history entries checked
     * below.
     */
    private String user;
    /**
     * The intent the current player was built from; receiveResult needs it to match the player's
     * result to the season screen's request.
     */
    private Intent played;
    /**
     * Controller of the current player, kept so tests can pause, restart or destroy it after the
     * helper returns.
     */
    private ActivityController<PlayerSeriesActivity> playing;

    @Before
    public void signIn() throws Exception {
        // Set before each test and before any screen is built, so every screen's frames and
        // animations use these settings.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        ValueAnimator.setDurationScale(0f);
        user = TestServer.newAccount();
        TestServer.signIn(user, "secret123");
    }

    // -- the screens as the app joins them ------------------------------------------------------

    /** Series 201 as the home screen's series menu opens it. */
    private SeriesDetailActivity detail() {
        // Sets the type pref the way the series menu leaves it, then opens the details with the
        // poster, id and title extras.
        Prefs.putString("type", "series");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesDetailActivity.class)
                .putExtra("imgRes", "https://cdn.media-app.example/assets/images/poster-201.jpg")
                .putExtra("id", "201").putExtra("title", "Harbour Lights");
        SeriesDetailActivity detail = Robolectric.buildActivity(SeriesDetailActivity.class, intent).setup().get();
        // Returns once the season list has an adapter, meaning the series details came back from
        // the server.
        TestServer.await(() -> ((RecyclerView) detail.findViewById(R.id.Rv_ep)).getAdapter());
        return detail;
    }

    /**
     * Clicks the season at position and builds the episode screen from the intent that click
     * started.
     */
    private static SeriesEpisodeActivity season(SeriesDetailActivity detail, int position) {
        item(detail.findViewById(R.id.Rv_ep), position).performClick();
        return Robolectric.buildActivity(SeriesEpisodeActivity.class, next(detail)).setup().get();
    }

    /** An episode of the chosen sound, in the player, once the server served its stream and media. */
    private PlayerSeriesActivity episode(SeriesEpisodeActivity season, int position) {
        // Clicks the episode, then builds the player from the intent the season screen started.
        item(season.findViewById(R.id.Rv_ep), position).performClick();
        return player(next(season));
    }

    /**
     * Records the intent and controller in the fields, then waits until ExoPlayer has requested
     * title 201's media, so the returned player already has its item.
     */
    private PlayerSeriesActivity player(Intent intent) {
        played = intent;
        int from = server.log().size();
        playing = Robolectric.buildActivity(PlayerSeriesActivity.class, intent).setup();
        awaitRequest("GET /media/title/201/", from);
        return playing.get();
    }

    /**
     * Takes the oldest started activity intent, and fails here if none was started instead of
     * failing later on a null.
     */
    private static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** The list's item at position, scrolled to. */
    private static View item(RecyclerView list, int position) {
        // Waits until the list has more than position items, scrolls so a holder is bound, then
        // waits for that holder; findViewHolderForAdapterPosition returns null until layout has
        // run.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position ? true : null);
        list.scrollToPosition(position);
        return TestServer.await(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }

    private static Player exo(PlayerSeriesActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.playerview)).getPlayer();
    }

    /** A control of the player's bar, found by its label once the bar shows. */
    private static View control(PlayerSeriesActivity activity, String label) {
        // Exactly one view may match label, by text or by content description, so a label shared
        // by two controls fails the test by name.
        PlayerView view = activity.findViewById(R.id.playerview);
        view.showController();
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(label, 1, found.size());
        return found.get(0);
    }

    private static Dialog dialog(PlayerSeriesActivity activity, String tag) {
        // Polls the fragment manager by tag until the fragment exists and has created its dialog.
        return TestServer.await(() -> {
            DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f == null ? null : f.getDialog();
        });
    }

    private static String title(PlayerSeriesActivity activity) {
        return ((TextView) activity.findViewById(R.id.title_play)).getText().toString();
    }

    /**
     * First log line past the first from lines that contains request, polled until it appears.
     */
    private String awaitRequest(String request, int from) {
        return TestServer.await(() -> server.log().stream().skip(from).filter(l -> l.contains(request)).findFirst().orElse(null));
    }

    /** Lets the media play on, moving the clock, until the player's state is state. */
    private static void playUntil(PlayerSeriesActivity activity, int state) {
        // Each poll moves the paused main looper on by 50 ms and runs what came due, so playback
        // advances until the player reaches state.
        TestServer.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return exo(activity).getPlaybackState() == state ? true : null;
        });
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> history() {
        // A copy of the newest history entry, taken under the lock so it can be read once the lock
        // is released; with no history it is an empty map, so get() returns null and awaiting
        // callers keep polling.
        synchronized (server.data()) {
            List<Object> history = (List<Object>) server.user(user).get("history");
            return history.isEmpty() ? Map.of() : Map.copyOf((Map<String, Object>) history.get(0));
        }
    }

    @SuppressWarnings("unchecked")
    private int views() {
        synchronized (server.data()) {
            for (Object t : (List<Object>) ((Map<String, Object>) server.data().get("catalogue")).get("titles")) {
                Map<String, Object> title = (Map<String, Object>) t;
                if (String.valueOf(title.get("id")).equals("201")) return ((Number) title.getOrDefault("views", 0)).intValue();
            }
        }
        throw new AssertionError("no title 201");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Resource id the view's background was created from, used to tell the highlighted sound chip
     * (button_bg_press) from the others.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    // -- jobs -------------------------------------------------------------------------------------

    @Test
    public void detailShowsTheSeriesAndKeepsItAsAFavourite() {
        // Details of series 201 as served: two seasons, two genres and four cast; the favourite is
        // then confirmed by a toast, by the server's series favourites list, and by the button's
        // icon.
        SeriesDetailActivity detail = detail();
        View page = detail.getWindow().getDecorView();
        assertEquals(2, ((RecyclerView) detail.findViewById(R.id.Rv_ep)).getAdapter().getItemCount());
        assertEquals("SEASON 2", text(item(detail.findViewById(R.id.Rv_ep), 1), R.id.item_movie_title));
        assertEquals("2023", text(page, R.id.detail_year));
        assertEquals("8.2", text(page, R.id.detail_score));
        assertEquals("TH , Soundtrack", text(page, R.id.detail_sound));
        assertEquals("A harbour town where every light has a keeper.", text(page, R.id.detail_description).trim());
        assertEquals(2, ((RecyclerView) detail.findViewById(R.id.Rv_genres)).getAdapter().getItemCount());
        assertEquals(4, ((RecyclerView) detail.findViewById(R.id.Rv_Actor)).getAdapter().getItemCount());

        detail.findViewById(R.id.detail_button_favorite).performClick();
        assertEquals("เพิ่มหนังโปรดสำเร็จ", TestServer.await(ShadowToast::getTextOfLatestToast));
        TestServer.Reply favourites = TestServer.call(cb -> HttpClientUtil.get(ApiNetwork.MOVIE_FAVORITE + "/series", cb));
        assertTrue(favourites.body, favourites.body.contains("\"id\":201"));
        // The favourite button's left compound drawable becomes btn_favorite.
        assertEquals(R.drawable.btn_favorite, shadowOf(((TextView) detail.findViewById(R.id.detail_button_favorite))
                .getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void aSeasonShowsItsSoundsAndTheChosenSoundsEpisodes() {
        SeriesDetailActivity detail = detail();
        SeriesEpisodeActivity first = season(detail, 0);
        RecyclerView sounds = first.findViewById(R.id.Rv_sound), episodes = first.findViewById(R.id.Rv_ep);
        assertEquals("Harbour Lights season 1", text(first.getWindow().getDecorView(), R.id.detail_title));
        // The sound list arrives with the season's data, so its adapter is awaited before
        // counting.
        assertEquals(2, TestServer.await(sounds::getAdapter).getItemCount());
        // The season opens on its first sound, and that chip is the highlighted one.
        assertEquals("TH", text(item(sounds, 0), R.id.item_sound));
        assertEquals(R.drawable.button_bg_press, background(item(sounds, 0)));
        assertFalse(background(item(sounds, 1)) == R.drawable.button_bg_press);
        assertEquals(6, episodes.getAdapter().getItemCount());

        // Picking the second sound moves the highlight to it; episode index 3 then starts the
        // player with sound_id "1", the sound's position and not its name, and a one-based
        // episode_num of "4".
        item(sounds, 1).performClick();
        assertEquals(R.drawable.button_bg_press, background(item(sounds, 1)));
        item(episodes, 3).performClick();
        Intent play = next(first);
        assertEquals("Soundtrack", play.getStringExtra("sound"));
        assertEquals("1", play.getStringExtra("sound_id"));
        assertEquals("4", play.getStringExtra("episode_num"));
        assertEquals(6, play.getIntExtra("episode_total", 0));

        // Season 2 has TH (3 episodes) and EN with none: EN is left out.
        SeriesEpisodeActivity second = season(detail, 1);
        RecyclerView sounds2 = second.findViewById(R.id.Rv_sound);
        assertEquals(1, TestServer.await(sounds2::getAdapter).getItemCount());
        assertEquals("TH", text(item(sounds2, 0), R.id.item_sound));
        assertEquals(3, ((RecyclerView) second.findViewById(R.id.Rv_ep)).getAdapter().getItemCount());
    }

    @Test
    public void thePlayerMovesBetweenEpisodesAndReturnsItsPlace() {
        // Episode index 1 is episode 2, so the stream path is /201/2011/2/TH: series, season 2011,
        // episode number, then sound name.
        SeriesEpisodeActivity season = season(detail(), 0);
        PlayerSeriesActivity player = episode(season, 1);
        assertTrue(server.log().stream().anyMatch(l -> l.endsWith("GET /api/v3/stream/201/2011/2/TH 200")));
        assertEquals("Season 1 EP.2", title(player));
        RecyclerView strip = player.findViewById(R.id.EpRV);
        ((PlayerView) player.findViewById(R.id.playerview)).showController(); // a tap shows the bar and its strip
        // The strip marks the playing episode through its selection state.
        assertTrue(item(strip, 1).isSelected());

        // One offset serves all three switches, since each media path differs and each wait finds
        // its own line.
        int from = server.log().size();
        control(player, "ตอนถัดไป").performClick();
        awaitRequest("GET /media/title/201/2011/3/TH.wav", from);
        assertEquals("Season 1 EP.3", title(player));
        control(player, "ตอนก่อนหน้า").performClick();
        awaitRequest("GET /media/title/201/2011/2/TH.wav", from);
        assertEquals("Season 1 EP.2", title(player));
        // Strip index 4 is episode 5.
        item(strip, 4).performClick();
        awaitRequest("GET /media/title/201/2011/5/TH.wav", from);
        assertEquals("Season 1 EP.5", title(player));
        assertTrue(item(strip, 4).isSelected());

        // Episode 5 ends: the player goes on to 6, the last, whose end stops there.
        from = server.log().size();
        playUntil(player, Player.STATE_ENDED);
        awaitRequest("GET /media/title/201/2011/6/TH.wav", from);
        assertEquals("Season 1 EP.6", title(player));
        playUntil(player, Player.STATE_ENDED);
        assertTrue(item(strip, 5).isSelected());
        // No request is made for an episode 7, since the season ends at 6.
        assertFalse(server.log().stream().skip(from).anyMatch(l -> l.contains("/2011/7/")));

        // Back (once to hide the controls, then to leave) hands the episode and time to the season screen.
        while (!player.isFinishing()) player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent result = shadowOf(player).getResultIntent();
        assertEquals("6", result.getStringExtra("episode_id"));
        // "2" is the whole two-second file in seconds, since the episode played to its end.
        assertEquals("2", result.getStringExtra("last_time"));
        // The result is delivered against played, so the season screen treats it as its player's
        // result and selects episode 6 (index 5).
        shadowOf(season).receiveResult(played, Activity.RESULT_OK, result);
        assertTrue(item(season.findViewById(R.id.Rv_ep), 5).isSelected());
        assertFalse(item(season.findViewById(R.id.Rv_ep), 1).isSelected());
    }

    @Test
    public void theTrackDialogChangesTracksAndTheSubtitleSettingsAreKept() {
        PlayerSeriesActivity player = episode(season(detail(), 0), 0);
        // Tracks are known only once the media is prepared, and the dialog lists them from there.
        TestServer.await(() -> exo(player).getCurrentTracks().isEmpty() ? null : true);

        control(player, "ซับ / เสียง").performClick();
        Dialog options = dialog(player, "Player Option");
        RecyclerView audio = options.findViewById(R.id.rv_option_audio), subtitles = options.findViewById(R.id.rv_option);
        assertEquals(1, TestServer.await(audio::getAdapter).getItemCount()); // the WAV's one stereo track
        // The subtitle list ends with the row that, when clicked below, clears the preferred text
        // languages.
        assertEquals("ปิด", text(item(subtitles, subtitles.getAdapter().getItemCount() - 1), R.id.option));
        // Choosing the audio row adds an audio override and closes the dialog.
        item(audio, 0).findViewById(R.id.option).performClick();
        TestServer.await(() -> exo(player).getTrackSelectionParameters().overrides.isEmpty() ? null : true);
        TrackSelectionOverride chosen = exo(player).getTrackSelectionParameters().overrides.values().iterator().next();
        assertEquals(C.TRACK_TYPE_AUDIO, chosen.getType());
        assertFalse(options.isShowing());

        control(player, "ซับ / เสียง").performClick();
        subtitles = dialog(player, "Player Option").findViewById(R.id.rv_option);
        // Clicking the last subtitle row turns subtitles off, which clears the preferred text
        // languages and leaves the audio override in place.
        item(subtitles, subtitles.getAdapter().getItemCount() - 1).findViewById(R.id.option).performClick();
        TestServer.await(() -> exo(player).getTrackSelectionParameters().preferredTextLanguages.isEmpty() ? true : null);
        assertEquals(C.TRACK_TYPE_AUDIO, exo(player).getTrackSelectionParameters().overrides.values().iterator().next().getType());

        // Size and fullscreen are stored in Prefs, which is where the next player reads them from.
        control(player, "ซับ A+").performClick();
        control(player, "ซับ A+").performClick();
        control(player, "ซับ A-").performClick();
        assertEquals(61, Prefs.getInt("subtitleSize", 0));
        control(player, "เต็มจอ").performClick();
        assertTrue(Prefs.getBoolean("fullscreen", false));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, ((PlayerView) player.findViewById(R.id.playerview)).getResizeMode());
        // The next player opens with that choice applied.
        playing.pause().stop().destroy();
        PlayerSeriesActivity next = episode(season(detail(), 0), 1);
        assertTrue(((CheckBox) next.findViewById(R.id.fullscreenCheckbox)).isChecked());
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, ((PlayerView) next.findViewById(R.id.playerview)).getResizeMode());
    }

    @Test
    public void eachEpisodeGetsItsDefaultTracks() {
        PlayerSeriesActivity player = episode(season(detail(), 0), 0);
        // The stream's audio default is applied once it is ready, which needs the clock to move.
        Supplier<Boolean> defaulted = () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return exo(player).getTrackSelectionParameters().overrides.isEmpty() ? null : true;
        };
        TestServer.await(defaulted);
        // Clearing the overrides by hand before moving on shows the default is applied again for
        // each episode, not just once.
        exo(player).setTrackSelectionParameters(exo(player).getTrackSelectionParameters().buildUpon().clearOverrides().build());
        control(player, "ตอนถัดไป").performClick();
        TestServer.await(defaulted);
    }

    @Test
    public void aStreamThatComesAfterThePlayerIsLeftWaitsForItsReturn() {
        SeriesEpisodeActivity season = season(detail(), 0);
        item(season.findViewById(R.id.Rv_ep), 0).performClick();
        int from = server.log().size();
        // Left (the home button) while its stream is asked for: nothing plays while it is away.
        playing = Robolectric.buildActivity(PlayerSeriesActivity.class, next(season)).create().start().stop();
        awaitRequest("GET /api/v3/stream/201/2011/1/TH 200", from);
        // A full second of real time gives the stream reply time to arrive and be handled while
        // the screen is stopped.
        long until = System.currentTimeMillis() + 1000;
        TestServer.await(() -> System.currentTimeMillis() > until ? true : null);
        assertEquals(0, exo(playing.get()).getMediaItemCount());
        // Coming back loads the media that waited.
        playing.restart().resume();
        awaitRequest("GET /media/title/201/2011/1/TH.wav", from);
    }

    @Test
    public void keepAlivesRecordThePlaceAndContinueResumesThere() {
        SeriesEpisodeActivity season = season(detail(), 0);
        // Sound index 1 and then episode index 2, so history should show episode 3 with sound_id
        // "1".
        item(season.findViewById(R.id.Rv_sound), 1).performClick();
        PlayerSeriesActivity player = episode(season, 2);
        TestServer.await(() -> "3".equals(history().get("episode_id")) ? true : null);
        Map<String, Object> kept = history();
        assertEquals("2011", kept.get("season_id"));
        assertEquals("1", kept.get("sound_id")); // Soundtrack's place in the season's sounds
        assertEquals("0", kept.get("last_time"));
        // Dragged to 1.5 s, then the app is left and come back to: the player picks up there and says so.
        exo(player).seekTo(1500);
        playing.pause().stop().restart().resume();
        TestServer.await(() -> "1".equals(history().get("last_time")) ? true : null);
        playing.pause().stop().destroy();

        // The next visit offers to continue, and continuing reaches that episode, sound and second.
        SeriesDetailActivity detail = detail();
        // The continue offer is the latest dialog shown by the detail page.
        Dialog resume = TestServer.await(ShadowDialog::getLatestDialog);
        resume.findViewById(R.id.btn_continue).performClick();
        Intent seasonIntent = next(detail);
        assertEquals("https://cdn.media-app.example/assets/images/backdrop-201.jpg", seasonIntent.getStringExtra("backdrop"));
        SeriesEpisodeActivity again = Robolectric.buildActivity(SeriesEpisodeActivity.class, seasonIntent).setup().get();
        // The season screen, opened with the resume extras, starts the player by itself.
        Intent resumed = TestServer.await(() -> shadowOf(again).getNextStartedActivity());
        int from = server.log().size();
        PlayerSeriesActivity player2 = player(resumed);
        assertTrue(server.log().stream().skip(from).anyMatch(l -> l.endsWith("GET /api/v3/stream/201/2011/3/Soundtrack 200")));
        assertEquals("Season 1 EP.3", title(player2));
        // The player resumes at the stored whole second, 1000 ms, not at 1500.
        assertEquals(1000, exo(player2).getCurrentPosition());
    }

    @Test
    public void playingAnEpisodeCountsAView() {
        // Views before the episode plays; the wait then needs the count to rise, and the view
        // request carries id 201101.
        int before = views();
        episode(season(detail(), 0), 0);
        TestServer.await(() -> views() > before ? true : null);
        assertTrue(server.log().stream().anyMatch(l -> l.endsWith("POST /api/v3/series/201/201101/view 200")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aProblemIsReportedFromThePlayer() {
        PlayerSeriesActivity player = episode(season(detail(), 0), 0);
        control(player, "แจ้งปัญหา").performClick();
        Dialog report = dialog(player, "Report Option");
        // Reason row index 1 is the one whose stored reason is checked below.
        item(report.findViewById(R.id.Rv_report), 1).performClick();
        assertEquals("รับเรื่องแล้วค่ะ", TestServer.await(ShadowToast::getTextOfLatestToast));
        assertFalse(report.isShowing());
        synchronized (server.data()) {
            List<Object> reports = (List<Object>) server.data().get("reports");
            Map<String, Object> last = (Map<String, Object>) reports.get(reports.size() - 1);
            assertEquals("201", String.valueOf(last.get("movie_id")));
            assertEquals("ซับไม่ตรง", last.get("reason"));
        }
    }

    @Test
    public void anExpiredAccountGetsNoStream() {
        SeriesEpisodeActivity season = season(detail(), 0);
        // Expired after the season has loaded but before the episode is chosen, so only the stream
        // request is refused.
        synchronized (server.data()) {
            server.user(user).put("vip_movie", "2020-01-01T00:00:00+07:00");
        }
        int from = server.log().size();
        item(season.findViewById(R.id.Rv_ep), 0).performClick();
        PlayerSeriesActivity player = Robolectric.buildActivity(PlayerSeriesActivity.class, next(season)).setup().get();
        assertTrue(awaitRequest("GET /api/v3/stream/201/2011/1/TH ", from).endsWith(" 403"));
        assertEquals(player.getString(R.string.error_expire), TestServer.await(ShadowToast::getTextOfLatestToast));
        assertTrue(player.isFinishing());
    }
}
