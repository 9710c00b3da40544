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

import stubserver.LocalServer;

/** The app's screens as a user opens them, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final LocalServer server = TestServer.get();

    /** Waits until the server logged a request line containing request; returns its log line. */
    private String awaitRequest(String request) {
        return TestServer.await(() -> server.log().stream().filter(l -> l.contains(request)).findFirst().orElse(null));
    }

    @Test
    public void launcherShowsTheLoginScreenWhenNoDeviceIsKnown() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The device's MAC is unknown to the server, so the MAC login is refused and the screen stays.
        assertTrue(awaitRequest("POST /api/v3/loginmac").endsWith(" 401"));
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
}
