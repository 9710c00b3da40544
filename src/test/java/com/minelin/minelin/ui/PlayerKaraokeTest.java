/*
 * Drives the karaoke player screen under Robolectric against the local stub server, and checks
 * both what the screen shows and which requests the server logged. Each test signs in a fresh
 * account, or only creates the screen, and builds the activity from an intent carrying the extras
 * a caller would pass. Before acting, a test remembers the server log's size, and then waits on
 * the server log from that offset, so lines from earlier actions are skipped. Server data is read
 * and changed inside a lock on server.data(). The before-hook lengthens titles 301 to 303 so that
 * a song cannot end mid-test and close the screen.
 */
package com.minelin.minelin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.Adapter.MatchAdapter;
import com.minelin.minelin.R;
import com.minelin.minelin.TestServer;
import com.minelin.minelin.models.MenuData;
import com.minelin.minelin.network.HttpClientUtil;
import com.minelin.minelin.network.PrefsTokenStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.LocalServer;

/** The karaoke player (PlayerKaraokeActivity) as a user opens and works it, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class PlayerKaraokeTest {
    /**
     * The stub server from TestServer.get(); its log keeps growing, so every wait here starts from
     * an offset taken just before the action it checks.
     */
    private final LocalServer server = TestServer.get();

    /**
     * Returns the first logged line past the first from lines that contains request, polling
     * through TestServer.await, where a null result means keep waiting; callers then check the
     * line's ending for the status, such as " 200" or " 403".
     */
    private String awaitRequest(String request, int from) {
        return TestServer.await(() -> server.log().stream().skip(from).filter(l -> l.contains(request)).findFirst().orElse(null));
    }

    /**
     * Account of the current test, set by signIn and used by expire and the history check to reach
     * its server record.
     */
    private String user;

    /** A new account signs in, as on the login screen. */
    private void signIn() throws Exception {
        // A new account per test, so history and sessions left by other tests don't carry over.
        user = TestServer.newAccount();
        TestServer.signIn(user, "secret123");
    }

    /** The player on a title, with the extras HomeActivity gives a karaoke card. */
    private static ActivityController<PlayerKaraokeActivity> screen(String id, String lastTime) {
        // The stream request built from these extras has the form /api/v3/stream/<id>/0/0/Karaoke,
        // because sound_id is fixed to Karaoke; lastTime is null in most tests and "30" in the key
        // test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerKaraokeActivity.class)
                .putExtra("id", id).putExtra("title", "Song " + id).putExtra("image", "")
                .putExtra("sound_id", "Karaoke").putExtra("type", "karaoke").putExtra("last_time", lastTime);
        // Only builds the controller: callers pick setup() for the whole lifecycle, or create() to
        // hook things in before the screen starts.
        return Robolectric.buildActivity(PlayerKaraokeActivity.class, intent);
    }

    private static Player player(PlayerKaraokeActivity activity) {
        // The player is taken from the screen's PlayerView, so assertions see the instance the
        // activity attached.
        return ((PlayerView) activity.findViewById(R.id.playerview)).getPlayer();
    }

    /**
     * Finds a catalogue title by numeric id in the server data, with callers holding the
     * server.data() lock; an unknown id fails the test instead of returning null.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> title(int id) {
        for (Object t : (List<Object>) ((Map<String, Object>) server.data().get("catalogue")).get("titles")) {
            if (((Number) ((Map<String, Object>) t).get("id")).intValue() == id) return (Map<String, Object>) t;
        }
        throw new AssertionError("no title " + id);
    }

    /** The account's movie date passes. */
    private void expire() {
        // A vip_movie time in the past makes the server refuse this account's next stream or
        // keep-alive with 403, as the refused-stream and failed keep-alive tests expect.
        synchronized (server.data()) {
            server.user(user).put("vip_movie", "2020-01-01T00:00:00+07:00");
        }
    }

    /** Presses and releases a key on the screen; returns how far the player's position moved. */
    private static long key(PlayerKaraokeActivity activity, Player player, int code) {
        // The position is read before and after both events but before the looper idles, so the
        // result is the jump the key handler made at once, such as 3000 for fast-forward; idling
        // afterwards lets posted work, such as controller visibility, settle before the caller
        // asserts.
        long before = player.getCurrentPosition();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        long moved = player.getCurrentPosition() - before;
        shadowOf(Looper.getMainLooper()).idle();
        return moved;
    }

    /**
     * Depth-first search for the first TextView, view itself included, whose text equals text;
     * returns null if there is none. contentEquals compares the CharSequence, so spanned text
     * matches as well.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Hands the sink 25 ms of one 16-bit stereo frame repeated (left 1000, right -2000) and returns the
     * last frame it wrote to the AudioTrack as "left,right".
     */
    private static String frame(AudioSink sink, List<byte[]> written, int n) throws Exception {
        // 800 bytes at 4 bytes per 16-bit stereo frame is 200 frames, which is 25 ms at the 8000
        // Hz rate the vocal test configures; native order matches how PCM shorts are laid out for
        // the sink.
        ByteBuffer in = ByteBuffer.allocateDirect(800).order(ByteOrder.nativeOrder());
        while (in.hasRemaining()) in.putShort((short) 1000).putShort((short) -2000);
        in.flip();
        // A presentation time of n * 25000 µs puts each buffer right after the one before (0,
        // 25000, 50000), so the sink sees one continuous stream; true means it took the whole
        // buffer.
        assertTrue(sink.handleBuffer(in, n * 25_000L, 1));
        // The newest array the AudioTrack listener captured; its last four bytes are the final
        // frame, read as the left short and then the right short.
        ByteBuffer out = ByteBuffer.wrap(written.get(written.size() - 1)).order(ByteOrder.nativeOrder());
        return out.getShort(out.limit() - 4) + "," + out.getShort(out.limit() - 2);
    }

    /**
     * Runs before each test; 120 s is also the 120000 ms duration the key test waits for.
     */
    @Before
    public void longSongs() {
        // Long enough that no song ends (which closes the screen) while a test works it.
        synchronized (server.data()) {
            for (int id = 301; id <= 303; id++) title(id).put("seconds", 120);
        }
    }

    /**
     * Goes from the home screen's search to the player: clicking the card must start
     * PlayerKaraokeActivity with that card's extras, and the player must then request the stream
     * and load the media.
     */
    @Test
    public void aKaraokeCardOnTheHomeScreenPlaysItsStream() throws Exception {
        signIn();
        ActivityController<HomeActivity> homeCtl = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeCtl.get();
        ListView menu = home.findViewById(R.id.listMenu);
        RecyclerView cards = home.findViewById(R.id.Rv_movies);
        // Waits for the first cards, so the menu and its adapter are filled before the football
        // entry is clicked.
        TestServer.await(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() > 0 ? true : null);
        // Searching from a menu of no title type (football) finds karaoke titles too.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // performItemClick gets a null view and uses the position as the id as well; only the
            // football entry is clicked.
            if (((MenuData) menu.getAdapter().getItem(i)).getType().equals("football")) menu.performItemClick(null, i, i);
        }
        // The football list replaces the cards once it arrives; search after it, as a user would.
        TestServer.await(() -> cards.getAdapter() instanceof MatchAdapter ? true : null);
        // The offset is taken after the menu switch, so the search line found below belongs to
        // this search.
        int from = server.log().size();
        EditText search = home.findViewById(R.id.search);
        search.setText("Rainy Road");
        // IME_ACTION_SEARCH runs the field's editor action, as the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitRequest("GET /api/v3/search 200", from);
        TestServer.await(() -> cards.getAdapter().getItemCount() == 1 ? true : null);
        // A RecyclerView binds no child views until it is measured and laid out, so getChildAt(0)
        // needs this step first.
        cards.measure(0, 0);
        cards.layout(0, 0, 1920, 1080);
        cards.getChildAt(0).performClick();

        // getNextStartedActivity returns started intents oldest first, and others may come before
        // the player's, so the loop skips ahead to the first intent that starts
        // PlayerKaraokeActivity.
        Intent started = shadowOf(home).getNextStartedActivity();
        while (!started.getComponent().getClassName().equals(PlayerKaraokeActivity.class.getName())) {
            started = shadowOf(home).getNextStartedActivity();
        }
        // The single search result is title 302, and its card passes sound_id Karaoke, which the
        // stream path needs.
        assertEquals("302", started.getStringExtra("id"));
        assertEquals("Karaoke", started.getStringExtra("sound_id"));
        from = server.log().size();
        // Built from the exact intent the card sent, so the player gets the card's extras
        // unchanged.
        ActivityController<PlayerKaraokeActivity> ctl = Robolectric.buildActivity(PlayerKaraokeActivity.class, started).setup();
        assertTrue(awaitRequest("GET /api/v3/stream/302/0/0/Karaoke ", from).endsWith(" 200"));
        // ExoPlayer, built with the app's renderers, loads the URL the server gave.
        assertTrue(awaitRequest("GET /media/title/302/0/0/Karaoke.wav", from).endsWith(" 200"));
        Player player = player(ctl.get());
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/media/title/302/0/0/Karaoke.wav"));
        assertTrue(player.getPlayWhenReady());
        // The screen's title line adds the sound name in parentheses after the title.
        assertEquals("Rainy Road (Karaoke)", ((TextView) ctl.get().findViewById(R.id.title_play)).getText().toString());
        // Both screens are torn down, so neither player keeps running into later tests.
        ctl.pause().stop().destroy();
        homeCtl.pause().stop().destroy();
    }

    @Test
    public void anMkvSongGoesToAnOutsideViewerAndTheScreenCloses() throws Exception {
        signIn();
        int from = server.log().size();
        ActivityController<PlayerKaraokeActivity> ctl = screen("304", null).setup();
        PlayerKaraokeActivity activity = ctl.get();
        assertTrue(awaitRequest("GET /api/v3/stream/304/0/0/Karaoke ", from).endsWith(" 200"));
        // Polls until the screen has started an activity; that activity is the outside viewer.
        Intent viewer = TestServer.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("video/*", viewer.getType());
        assertTrue(viewer.getData().toString().endsWith("/media/title/304/0/0/Karaoke.mkv"));
        assertTrue(activity.isFinishing());
        assertEquals(0, player(activity).getMediaItemCount());
        ctl.pause().stop().destroy();
    }

    /**
     * Two refusals in one test: a 403 shows the expire message and finishes the screen, and a 401
     * after a server-side logout ends on the login screen with the stored access token cleared.
     */
    @Test
    public void aRefusedStreamShowsItsMessageAndClosesOrLogsOut() throws Exception {
        // 403: the account's movie date has passed.
        signIn();
        expire();
        int from = server.log().size();
        ActivityController<PlayerKaraokeActivity> first = screen("301", null).setup();
        PlayerKaraokeActivity expired = first.get();
        assertTrue(awaitRequest("GET /api/v3/stream/301/0/0/Karaoke ", from).endsWith(" 403"));
        TestServer.await(() -> expired.isFinishing() ? true : null);
        assertEquals(expired.getString(R.string.error_expire), ShadowToast.getTextOfLatestToast());
        first.pause().stop().destroy();

        // 401: the session was ended on the server, so the refresh is refused too.
        signIn();
        // Ends the session through the app's own HTTP client, so the tokens still stored on the
        // device no longer work.
        TestServer.call(cb -> HttpClientUtil.get(ApiNetwork.AUTH_LOGOUT, cb));
        from = server.log().size();
        ActivityController<PlayerKaraokeActivity> second = screen("301", null).setup();
        PlayerKaraokeActivity signedOut = second.get();
        assertTrue(awaitRequest("GET /api/v3/stream/301/0/0/Karaoke ", from).endsWith(" 401"));
        Intent login = TestServer.await(() -> shadowOf(signedOut).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(signedOut.isFinishing());
        // An empty access token shows the stored session was cleared on the way to login.
        assertEquals("", new PrefsTokenStore().accessToken());
        second.pause().stop().destroy();
    }

    @Test
    public void theVocalButtonSwitchesTheAudioBetweenLeftOnlyAndStereo() throws Exception {
        // Created only: the player and its renderers factory are built, no song is fetched yet, so
        // nothing else feeds the factory's audio processor.
        ActivityController<PlayerKaraokeActivity> ctl = screen("301", null).create();
        PlayerKaraokeActivity activity = ctl.get();
        // An audio sink as the factory gives the player's audio renderer, playing 16-bit stereo PCM.
        Field factoryField = PlayerKaraokeActivity.class.getDeclaredField("renderersFactory");
        factoryField.setAccessible(true);
        Object factory = factoryField.get(activity);
        Method build = factory.getClass().getDeclaredMethod("buildAudioSink", android.content.Context.class, boolean.class, boolean.class);
        build.setAccessible(true);
        // The two false arguments are DefaultRenderersFactory.buildAudioSink's flags for float
        // output and for AudioTrack playback parameters.
        AudioSink sink = (AudioSink) build.invoke(factory, activity, false, false);
        // 16-bit stereo at 8000 Hz is 4 bytes per frame, so the 800-byte buffer in frame() holds
        // 200 frames, or 25 ms; the null is the output channel map.
        sink.configure(new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).setPcmEncoding(C.ENCODING_PCM_16BIT)
                .setChannelCount(2).setSampleRate(8000).build(), 0, null);
        sink.play();
        List<byte[]> written = new ArrayList<>();
        // The ShadowAudioTrack listener is global, so writes from other threads, such as a
        // player's playback thread, are filtered out by comparing against this thread.
        Thread me = Thread.currentThread(); // the sink writes on the caller's thread
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            if (Thread.currentThread() == me) written.add(data);
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            View vocal = activity.findViewById(R.id.vocal);
            // Before any toggle, the frame passes through unchanged: left 1000, right -2000.
            assertEquals("1000,-2000", frame(sink, written, 0));
            // Vocal off: the left channel on both outputs, from the next buffer on.
            vocal.performClick();
            assertEquals(R.drawable.button_voice_off, shadowOf(vocal.getBackground()).getCreatedFromResId());
            // With vocals off, the right output carries the left sample, so the frame reads
            // 1000,1000.
            assertEquals("1000,1000", frame(sink, written, 1));
            // Toggled twice: stereo again.
            vocal.performClick();
            assertEquals(R.drawable.button_voice_on, shadowOf(vocal.getBackground()).getCreatedFromResId());
            assertEquals("1000,-2000", frame(sink, written, 2));
        } finally {
            // Removed in finally, so a failed assertion doesn't leave the listener capturing
            // writes in later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        // Only destroy(), since the screen was only created.
        ctl.destroy();
    }

    @Test
    public void pageAndMediaKeysSeekAndMenuTogglesTheController() throws Exception {
        signIn();
        int from = server.log().size();
        // Starting 30 s in, the moves go +3 → 33, −5 → 28, +3 → 31, +15 → 46 and −15 → 31, all
        // within 0 to 120 s, so no seek is clamped and each measured move equals its full step.
        ActivityController<PlayerKaraokeActivity> ctl = screen("302", "30").setup();
        PlayerKaraokeActivity activity = ctl.get();
        PlayerView view = activity.findViewById(R.id.playerview);
        awaitRequest("GET /media/title/302/", from);
        Player player = player(activity);
        // Waiting for the 120000 ms duration means the media is prepared, so seeks land where they
        // are asked to.
        TestServer.await(() -> player.getDuration() == 120_000 ? true : null);
        // Media keys go to the screen's key handler: fast-forward 3 s on, rewind 5 s back, pause
        // and next through VodPlayback.handleMediaKey.
        key(activity, player, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player.getPlayWhenReady());
        assertEquals(3_000, key(activity, player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        assertEquals(-5_000, key(activity, player, KeyEvent.KEYCODE_MEDIA_REWIND));
        // Next moves 3 s forward, like fast-forward, and doesn't change the song.
        assertEquals(3_000, key(activity, player, KeyEvent.KEYCODE_MEDIA_NEXT));
        // Page keys go on to the activity's key handler: 15 s on and back, and the controller shows.
        assertEquals(15_000, key(activity, player, KeyEvent.KEYCODE_PAGE_UP));
        assertTrue(view.isControllerFullyVisible());
        assertEquals(-15_000, key(activity, player, KeyEvent.KEYCODE_PAGE_DOWN));

        // Back hides the controller and the screen stays; then Menu shows it again and hides it.
        key(activity, player, KeyEvent.KEYCODE_BACK);
        assertFalse(view.isControllerFullyVisible());
        assertFalse(activity.isFinishing());
        key(activity, player, KeyEvent.KEYCODE_MENU);
        assertTrue(view.isControllerFullyVisible());
        key(activity, player, KeyEvent.KEYCODE_MENU);
        assertFalse(view.isControllerFullyVisible());
        ctl.pause().stop().destroy();
    }

    @Test
    public void keepAliveRecordsTheSongAViewIsCountedAndTheNewestPlayerWins() throws Exception {
        signIn();
        int views;
        synchronized (server.data()) {
            // A title that has never been counted may have no views field yet, so null reads as 0.
            views = title(303).get("views") == null ? 0 : ((Number) title(303).get("views")).intValue();
        }
        int from = server.log().size();
        ActivityController<PlayerKaraokeActivity> ctl = screen("303", null).setup();
        PlayerKaraokeActivity activity = ctl.get();
        assertTrue(awaitRequest("POST /api/v3/keepalive ", from).endsWith(" 200"));
        // Starting the song both sends a keep-alive and counts a view, and the account's newest
        // history entry becomes title 303.
        assertTrue(awaitRequest("POST /api/v3/movie/303/view ", from).endsWith(" 200"));
        synchronized (server.data()) {
            assertEquals(views + 1, ((Number) title(303).get("views")).intValue());
            assertEquals("303", String.valueOf(((Map<?, ?>) ((List<?>) server.user(user).get("history")).get(0)).get("movie_id")));
        }

        // The same account signs in and plays on another device.
        PrefsTokenStore tokens = new PrefsTokenStore();
        // The first device's tokens are copied out before the second sign-in replaces them, and
        // saved back afterwards, so this screen goes on using the older session.
        String access = tokens.accessToken(), refresh = tokens.refreshToken();
        TestServer.signIn(user, "secret123");
        // The second session's keep-alive for title 301 is accepted, which makes it the account's
        // newest player.
        TestServer.Reply other = TestServer.call(cb -> HttpClientUtil.post(ApiNetwork.KEEPALIVE, "{\"movie_id\":\"301\",\"last_time\":\"0\"}", cb));
        assertTrue(other.body, other.body.contains("\"OK\""));
        tokens.save(access, refresh);
        // This player's next keep-alive loses: back to login. (Its beats run on a java.util.Timer, on the
        // real clock, every 60 s; coming back to the screen sends one at once.)
        from = server.log().size();
        ctl.pause().stop().restart().resume(); // restart() runs onRestart and onStart
        // The keep-alive itself is logged as 200; the loss comes back in its reply, and the screen
        // turns that into the login redirect and the toast.
        assertTrue(awaitRequest("POST /api/v3/keepalive ", from).endsWith(" 200"));
        Intent login = TestServer.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("มีผู้ใช้งานซ้อนในขณะนี้ กรุณารอ 5 นาทีแล้ว login ใหม่", ShadowToast.getTextOfLatestToast());
        assertEquals("", tokens.accessToken());
        ctl.pause().stop().destroy();
    }

    @Test
    public void aFailedKeepAliveIsToastedWhileTheScreenIsVisible() throws Exception {
        signIn();
        int from = server.log().size();
        // Only created, so the listener below is added before starting the screen loads the song.
        ActivityController<PlayerKaraokeActivity> ctl = screen("301", null).create();
        // The account's movie date passes just as the song starts, so its keep-alive is refused (403).
        player(ctl.get()).addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(MediaItem item, int reason) {
                expire();
            }
        });
        // The rest of the lifecycle is run by hand, ending in visible(), because the toast is only
        // shown while the screen is visible.
        ctl.start().postCreate(null).resume().visible();
        assertTrue(awaitRequest("POST /api/v3/keepalive ", from).endsWith(" 403"));
        TestServer.await(() -> "Network Error!".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        // A refused keep-alive, unlike a refused stream, leaves the screen open.
        assertFalse(ctl.get().isFinishing());
        ctl.pause().stop().destroy();
    }

    @Test
    public void aProblemIsReportedForTheSong() throws Exception {
        signIn();
        int from = server.log().size();
        ActivityController<PlayerKaraokeActivity> ctl = screen("301", null).setup();
        PlayerKaraokeActivity activity = ctl.get();
        // Waits for the stream request, so the title is loaded before its report control is used.
        awaitRequest("GET /api/v3/stream/301/", from);
        withText(activity.findViewById(R.id.playerview), "แจ้งปัญหา").performClick();
        // Idling lets the dialog fragment's transaction commit, so the dialog can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Report Option");
        RecyclerView reasons = dialog.getDialog().findViewById(R.id.Rv_report);
        // The reason rows exist as children only after measuring and layout.
        reasons.measure(0, 0);
        reasons.layout(0, 0, 800, 1200);
        // Clicks each row whose subtree holds the chosen reason's label.
        for (int i = 0; i < reasons.getChildCount(); i++) {
            if (withText(reasons.getChildAt(i), "ไฟล์ไม่มี") != null) reasons.getChildAt(i).performClick();
        }
        assertTrue(awaitRequest("POST /api/auth/movie/report ", from).endsWith(" 200"));
        // The dialog is dismissed once the report is accepted; the wait ends when its fragment is
        // no longer added.
        TestServer.await(() -> dialog.isAdded() ? null : true);
        assertEquals("รับเรื่องแล้วค่ะ", ShadowToast.getTextOfLatestToast());
        synchronized (server.data()) {
            List<?> reports = (List<?>) server.data().get("reports");
            // The newest report in the server data is the one just sent.
            Map<?, ?> report = (Map<?, ?>) reports.get(reports.size() - 1);
            assertEquals("301", report.get("movie_id"));
            assertEquals("ไฟล์ไม่มี", report.get("reason"));
        }
        ctl.pause().stop().destroy();
    }
}
