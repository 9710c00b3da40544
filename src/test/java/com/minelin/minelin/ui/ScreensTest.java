package com.minelin.minelin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.minelin.minelin.MinelinApplication;
import com.minelin.minelin.R;
import com.minelin.minelin.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.LocalServer;

/** The app's screens as a user opens them, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final LocalServer server = TestServer.get();

    /** Waits until the server logged, after its first `from` lines, a line containing request. */
    private String awaitRequest(String request, int from) {
        return TestServer.await(() -> server.log().stream().skip(from).filter(l -> l.contains(request)).findFirst().orElse(null));
    }

    @Test
    public void launcherShowsTheLoginScreenWhenNoDeviceIsKnown() {
        int from = server.log().size();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The device's MAC is unknown to the server, which says so in a "message", and the screen stays.
        assertTrue(awaitRequest("POST /api/v3/loginmac", from).endsWith(" 200"));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MinelinApplication);
        // Nothing but Dexter's permission request was started: no home screen.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals("com.karumi.dexter.DexterActivity", started.getComponent().getClassName());
        }
        EditText password = activity.findViewById(R.id.Password);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        for (int id : new int[]{R.id.Username, R.id.Password, R.id.submitLogin, R.id.register, R.id.forgetpass}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void eachPlayerRequestsItsStreamWithTheExtrasItsCallersPass() throws Exception {
        TestServer.signIn("0811111111", "secret123");
        int from = server.log().size();

        // As MovieDetailActivity starts a movie: the sound's name and its position in the list.
        Intent movie = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("id", "101").putExtra("title", "River of Stars").putExtra("image", "")
                .putExtra("sound_id", "TH").putExtra("sound_idx", "0");
        ActivityController<PlayerActivity> vod = Robolectric.buildActivity(PlayerActivity.class, movie).setup();
        assertTrue(awaitRequest("GET /api/v3/stream/101/0/0/TH ", from).endsWith(" 200"));
        // Then ExoPlayer loads the URL it was given, through the app's OkHttp data source.
        assertTrue(awaitRequest("GET /media/title/101/", from).endsWith(" 200"));
        vod.pause().stop().destroy();

        // As TvAdapter starts a channel of a category.
        Intent channel = new Intent(RuntimeEnvironment.getApplication(), PlayerTvActivity.class)
                .putExtra("tv_id", "11").putExtra("title", "Channel 3 HD").putExtra("category_id", "1")
                .putExtra("image", "").putExtra("source", (String) null);
        from = server.log().size();
        ActivityController<PlayerTvActivity> tv = Robolectric.buildActivity(PlayerTvActivity.class, channel).setup();
        assertTrue(awaitRequest("GET /api/v3/streamtv/11 ", from).endsWith(" 200"));
        assertTrue(awaitRequest("GET /media/tv/11", from).endsWith(" 200"));
        tv.pause().stop().destroy();
    }
}
