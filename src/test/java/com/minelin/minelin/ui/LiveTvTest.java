package com.minelin.minelin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.minelin.minelin.Adapter.MatchAdapter;
import com.minelin.minelin.Adapter.MuayAdapter;
import com.minelin.minelin.Adapter.TvAdapter;
import com.minelin.minelin.R;
import com.minelin.minelin.TestServer;
import com.minelin.minelin.models.MenuData;
import com.minelin.minelin.vpn.TunnelController;
import com.minelin.minelin.vpn.TunnelState;
import com.minelin.wgtunnel.Wgtunnel;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import stubserver.LocalServer;

/** Live TV, football and muay channels from the home screen, and the live player, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    private final LocalServer server = TestServer.get();

    /** Signs a new account in, with the given VIP dates (key, ISO date...) changed, and opens the home screen. */
    private HomeActivity home(String... dates) throws Exception {
        String user = TestServer.newAccount();
        synchronized (server.data()) {
            for (int i = 0; i < dates.length; i += 2) server.user(user).put(dates[i], dates[i + 1]);
        }
        TestServer.signIn(user, "secret123");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        homes.add(controller);
        HomeActivity home = controller.get();
        // The profile's dates are what the channel buttons check.
        TestServer.await(() -> Prefs.getString("vip_av", "").isEmpty() ? null : true);
        // The first titles are in before the user picks a menu (a later reply would replace its list).
        RecyclerView titles = home.findViewById(R.id.Rv_movies);
        TestServer.await(() -> titles.getAdapter() != null && titles.getAdapter().getItemCount() > 0 ? true : null);
        return home;
    }

    /** Home screens left started keep their EventBus subscriptions into later tests: close them. */
    private static final List<ActivityController<HomeActivity>> homes = new ArrayList<>();

    @After
    public void closeHomeScreens() {
        for (ActivityController<HomeActivity> c : homes) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        homes.clear();
    }

    private static void menu(HomeActivity home, String type) {
        ListView menu = home.findViewById(R.id.listMenu);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuData) menu.getItemAtPosition(i)).getType().equals(type)) menu.performItemClick(null, i, i);
        }
    }

    /** Waits for the list to show an adapter of that type, lays it out and returns the row at position. */
    private static View row(RecyclerView list, Class<?> adapter, int position) {
        TestServer.await(() -> adapter.isInstance(list.getAdapter()) && list.getAdapter().getItemCount() > position ? true : null);
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1920, 1080);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The live player the activity started, or null. */
    private static Intent startedPlayer(Activity from) {
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(PlayerTvActivity.class.getName())) return i;
        }
        return null;
    }

    private static Intent channel(String id, String category) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayerTvActivity.class).putExtra("tv_id", id)
                .putExtra("title", "").putExtra("category_id", category).putExtra("image", "");
    }

    private static Player player(Activity activity) {
        return ((PlayerView) activity.findViewById(R.id.playerview)).getPlayer();
    }

    /** Moves the clock on in 100 ms steps while the player's threads and the server work, until result gives a value. */
    private static <T> T run(Supplier<T> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        T value;
        while ((value = result.get()) == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no result within 30 s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return value;
    }

    /**
     * Opens the player as the system does, with listener on its player from before its stream can
     * arrive (a 2 s clip is READY and ENDED within one step).
     */
    private static ActivityController<PlayerTvActivity> open(Intent intent, Player.Listener listener) {
        ActivityController<PlayerTvActivity> player = Robolectric.buildActivity(PlayerTvActivity.class, intent).create();
        player(player.get()).addListener(listener);
        return player.start().postCreate(null).resume().visible();
    }

    /** A listener that records the playback states into states. */
    private static Player.Listener states(List<Integer> states) {
        return new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) { states.add(state); }
        };
    }

    private static Boolean ready(List<Integer> states) {
        return states.contains(Player.STATE_READY) ? true : null;
    }

    /** The server's log lines since from that contain text. */
    private long count(int from, String text) {
        List<String> log = server.log();
        return log.subList(from, log.size()).stream().filter(l -> l.contains(text)).count();
    }

    private String awaitRequest(String request, int from) {
        return TestServer.await(() -> server.log().stream().skip(from).filter(l -> l.contains(request)).findFirst().orElse(null));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> catalogue() {
        return (Map<String, Object>) server.data().get("catalogue");
    }

    /** Marks a channel (list "tv") or title (list "titles") of the catalogue offline: its media then 404s. */
    @SuppressWarnings("unchecked")
    private void setOffline(String list, String id, boolean offline) {
        synchronized (server.data()) {
            for (Object o : (List<Object>) catalogue().get(list)) {
                Map<String, Object> item = (Map<String, Object>) o;
                if (String.valueOf(item.get("id")).equals(id)) item.put("offline", offline);
            }
        }
    }

    @Test
    public void aChannelOfTheTvGridPlays() throws Exception {
        HomeActivity home = home();
        menu(home, "tv");
        row(home.findViewById(R.id.Rv_movies), TvAdapter.class, 0).performClick();
        Intent intent = startedPlayer(home);
        assertEquals("11", intent.getStringExtra("tv_id"));
        assertEquals("1", intent.getStringExtra("category_id"));

        int from = server.log().size();
        List<Integer> states = new CopyOnWriteArrayList<>();
        PlayerTvActivity tv = open(intent, states(states)).get();
        assertEquals("Channel 3 HD", ((TextView) tv.findViewById(R.id.title_play)).getText().toString());
        assertTrue(awaitRequest("GET /api/v3/streamtv/11 ", from).endsWith(" 200"));
        run(() -> ready(states));
        assertTrue(awaitRequest("GET /media/tv/11.wav", from).endsWith(" 200"));
    }

    @Test
    public void expiredAccountsAreStopped() throws Exception {
        // The movie/av date passed: the channel button shows the expiry dialog instead of the player.
        HomeActivity home = home("vip_movie", "2020-01-31T23:59:59+07:00");
        menu(home, "tv");
        row(home.findViewById(R.id.Rv_movies), TvAdapter.class, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(startedPlayer(home));
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("ExpireDialog"));

        // Only the TV date passed: the player opens, the server refuses the stream, and the player says so and closes.
        home = home("vip_tv", "2021-01-31T23:59:59+07:00");
        menu(home, "tv");
        row(home.findViewById(R.id.Rv_movies), TvAdapter.class, 0).performClick();
        int from = server.log().size();
        PlayerTvActivity tv = Robolectric.buildActivity(PlayerTvActivity.class, startedPlayer(home)).setup().get();
        assertTrue(awaitRequest("GET /api/v3/streamtv/11 ", from).endsWith(" 403"));
        TestServer.await(() -> tv.isFinishing() ? true : null);
        assertEquals(tv.getString(R.string.error_expire), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theChannelStripSwitchesChannels() throws Exception {
        TestServer.signIn(TestServer.newAccount(), "secret123");
        List<Integer> states = new CopyOnWriteArrayList<>();
        PlayerTvActivity tv = open(channel("11", "1"), states(states)).get();
        run(() -> ready(states));

        // The strip lists the channels of category 1: 11, 17 and 18.
        RecyclerView strip = tv.findViewById(R.id.channelRV);
        int from = server.log().size();
        row(strip, RecyclerView.Adapter.class, 2);
        assertEquals(3, strip.getAdapter().getItemCount());
        states.clear();
        strip.getLayoutManager().findViewByPosition(1).performClick();
        assertEquals("Channel 7 HD", ((TextView) tv.findViewById(R.id.title_play)).getText().toString());
        assertTrue(awaitRequest("GET /api/v3/streamtv/17 ", from).endsWith(" 200"));
        run(() -> ready(states));
        assertTrue(player(tv).getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/tv/17.wav"));
    }

    @Test
    public void footballAndMuayChannelsOpenThePlayer() throws Exception {
        HomeActivity home = home();
        menu(home, "football");
        RecyclerView matches = home.findViewById(R.id.Rv_movies);
        // Matches by kick-off: 7001 (two channels), then 7003 (one).
        row(matches, MatchAdapter.class, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("ChannelDialog");
        RecyclerView channels = dialog.getDialog().findViewById(R.id.RV_Channel);
        assertEquals(2, channels.getAdapter().getItemCount());
        row(channels, TvAdapter.class, 1).performClick();
        Intent intent = startedPlayer(home);
        assertEquals("13", intent.getStringExtra("tv_id"));
        int from = server.log().size();
        List<Integer> states = new CopyOnWriteArrayList<>();
        PlayerTvActivity tv = open(intent, states(states)).get();
        assertTrue(awaitRequest("GET /api/v3/streamtv/13 ", from).endsWith(" 200"));
        run(() -> ready(states));

        row(matches, MatchAdapter.class, 1).performClick();
        assertEquals("14", startedPlayer(home).getStringExtra("tv_id"));

        // The muay list has no menu entry; its first fight has one channel.
        home.loadMuayMatch();
        row(matches, MuayAdapter.class, 0).performClick();
        intent = startedPlayer(home);
        assertEquals("15", intent.getStringExtra("tv_id"));
        assertEquals("muay", intent.getStringExtra("menu"));
    }

    @Test
    public void aFailingLiveStreamIsRetriedWithBackoffThenClosed() throws Exception {
        TestServer.signIn(TestServer.newAccount(), "secret123");
        Object mediaBase = catalogue().get("media_base");
        // The stream's host can't be reached: every load of the stream fails with a network error.
        synchronized (server.data()) {
            catalogue().put("media_base", "https://media.offline.example/media/");
        }
        try {
            int from = server.log().size();
            List<Long> failures = new CopyOnWriteArrayList<>();
            PlayerTvActivity tv = open(channel("11", "1"), new Player.Listener() {
                @Override public void onPlayerError(PlaybackException error) { failures.add(SystemClock.uptimeMillis()); }
            }).get();
            View loading = tv.findViewById(R.id.loading);
            for (long delay : new long[]{1000, 2000, 4000, 8000, 15000, 15000}) {
                int failed = failures.size();
                run(() -> failures.size() > failed ? true : null);
                // The stream is asked for again exactly when PlaybackRetryPolicy's delay has passed.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(failures.get(failed) + delay - 1 - SystemClock.uptimeMillis()));
                assertEquals(View.GONE, loading.getVisibility());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
                assertEquals(View.VISIBLE, loading.getVisibility());
            }
            run(() -> tv.isFinishing() ? true : null);
            assertEquals(7, failures.size());
            assertEquals(7, count(from, "GET /api/v3/streamtv/11 "));
            assertEquals(tv.getString(R.string.playback_unknown_error), ShadowToast.getTextOfLatestToast());
        } finally {
            synchronized (server.data()) {
                catalogue().put("media_base", mediaBase);
            }
        }
    }

    @Test
    public void aMissingStreamIsRetriedLessAndTheCountRestartsOnReadyAndOnSwitch() throws Exception {
        TestServer.signIn(TestServer.newAccount(), "secret123");
        String streamOf11 = "GET /api/v3/streamtv/11 ";
        setOffline("tv", "11", true);
        try {
            int from = server.log().size();
            List<Integer> states = new CopyOnWriteArrayList<>();
            ActivityController<PlayerTvActivity> player = open(channel("11", "1"), states(states));
            PlayerTvActivity tv = player.get();
            // Not found: two retries spend the count...
            run(() -> count(from, streamOf11) == 3 ? true : null);
            // ...but the last one reaches READY, which starts it again.
            setOffline("tv", "11", false);
            run(() -> ready(states));
            setOffline("tv", "11", true);
            player.pause().stop().restart().resume();
            run(() -> count(from, streamOf11) == 6 ? true : null);
            // With both retries spent again, a channel switch starts the count again too.
            setOffline("tv", "17", true);
            row(tv.findViewById(R.id.channelRV), RecyclerView.Adapter.class, 1).performClick();
            run(() -> tv.isFinishing() ? true : null);
            assertEquals(6, count(from, streamOf11));
            assertEquals(3, count(from, "GET /api/v3/streamtv/17 "));
            assertEquals(tv.getString(R.string.playback_filenotfound_error), ShadowToast.getTextOfLatestToast());
        } finally {
            setOffline("tv", "11", false);
            setOffline("tv", "17", false);
        }
    }

    /** Turns the tunnel on and waits until it carries the app's traffic; returns the states it goes through from then on. */
    private static List<TunnelState> connect(TunnelController tunnel) {
        tunnel.setEnabled(false);
        tunnel.setEnabled(true);
        TestServer.await(() -> tunnel.getState() == TunnelState.CONNECTED ? true : null);
        List<TunnelState> seen = new CopyOnWriteArrayList<>();
        tunnel.addListener(seen::add);
        return seen;
    }

    /** Waits until the tunnel's recovery gave up, the app's traffic goes direct again and the listeners heard so. */
    private static void awaitDirect(TunnelController tunnel, List<TunnelState> seen) {
        TestServer.await(() -> tunnel.getState() == TunnelState.DIRECT && seen.contains(TunnelState.DIRECT) ? true : null);
        assertEquals(List.of(TunnelState.RECONNECTING, TunnelState.DIRECT), seen);
    }

    @Test
    public void aNetworkErrorOnTheTunnelIsReportedAndTheLiveStreamReplaysDirect() throws Exception {
        TestServer.signIn(TestServer.newAccount(), "secret123");
        TunnelController tunnel = TunnelController.get();
        try {
            List<TunnelState> seen = connect(tunnel);
            int from = server.log().size();
            List<PlaybackException> failures = new CopyOnWriteArrayList<>();
            // Channel 19's loads never succeed, so the core's going away surely breaks them.
            PlayerTvActivity tv = open(channel("19", "3"), new Player.Listener() {
                @Override public void onPlayerError(PlaybackException error) { failures.add(error); }
            }).get();
            TestServer.await(() -> player(tv).getCurrentMediaItem());
            assertEquals(1, count(from, "127.0.0.2 GET /api/v3/streamtv/19 "));
            // The tunnel's core goes away: the loads fail with a network error, which the player
            // reports; the controller's probe finds the core dead and its recovery falls to DIRECT.
            Wgtunnel.stop();
            run(() -> failures.isEmpty() ? null : true);
            awaitDirect(tunnel, seen);
            // REPLAY: the same stream loads again, now direct, before any retry asks for a new one.
            awaitRequest("127.0.0.1 GET /media/tv/19.wav", from);
            assertEquals(1, count(from, "GET /api/v3/streamtv/19 "));
        } finally {
            tunnel.setEnabled(false);
        }
    }

    @Test
    public void theMoviePlayerReportsAndReplaysToo() throws Exception {
        TestServer.signIn(TestServer.newAccount(), "secret123");
        TunnelController tunnel = TunnelController.get();
        Intent movie = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("id", "101").putExtra("title", "River of Stars").putExtra("image", "")
                .putExtra("sound_id", "TH").putExtra("sound_idx", "0");
        // While title 101 is offline its loads fail: the player keeps retrying them, then closes.
        setOffline("titles", "101", true);
        try {
            // A network change finds the core gone: DIRECT, so the movie loads again, direct.
            List<TunnelState> seen = connect(tunnel);
            int from = server.log().size();
            PlayerActivity vod = Robolectric.buildActivity(PlayerActivity.class, movie).setup().get();
            // The first load and its immediate second try, through the tunnel.
            TestServer.await(() -> count(from, "127.0.0.2 GET /media/title/101/") == 2 ? true : null);
            Wgtunnel.stop();
            ConnectivityManager network = vod.getSystemService(ConnectivityManager.class);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(network).getNetworkCallbacks()) {
                callback.onAvailable(network.getActiveNetwork());
            }
            awaitDirect(tunnel, seen);
            awaitRequest("127.0.0.1 GET /media/title/101/", from);
            assertEquals(1, count(from, "GET /api/v3/stream/101/"));
            vod.finish();

            // A load failing with a network error is reported.
            seen = connect(tunnel);
            PlayerActivity next = Robolectric.buildActivity(PlayerActivity.class, movie).setup().get();
            TestServer.await(() -> player(next).getCurrentMediaItem());
            Wgtunnel.stop();
            run(() -> next.isFinishing() ? true : null);
            awaitDirect(tunnel, seen);
        } finally {
            tunnel.setEnabled(false);
            setOffline("titles", "101", false);
        }
    }
}
