package com.minelin.minelin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minelin.minelin.TestServer;
import com.minelin.minelin.network.HttpClientUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tunnel installed by MinelinApplication, registering with and proxying to the local server. */
@RunWith(RobolectricTestRunner.class)
public class TunnelEndToEndTest {
    /** The caller address the server saw, from its ISP answer. */
    private static String seenAddress() throws Exception {
        TestServer.Reply reply = TestServer.call(cb -> HttpClientUtil.get("https://ipapi.co/json/", cb));
        return new JSONObject(reply.body).getString("ip");
    }

    private static void awaitState(TunnelController tunnel, TunnelState state) throws InterruptedException {
        TestServer.await(() -> tunnel.getState() == state ? state : null);
        // State listeners run on the main looper; the connection pools they evict go on another thread.
        TestServer.await(() -> true);
        Thread.sleep(100);
    }

    @Test
    public void turnedOnRequestsGoThroughTheProxyAndTurnedOffDirect() throws Exception {
        TunnelController tunnel = TunnelController.get();
        int from = TestServer.get().log().size();
        try {
            tunnel.setEnabled(true);
            awaitState(tunnel, TunnelState.CONNECTED);
            assertTrue(TestServer.get().log().subList(from, TestServer.get().log().size())
                    .contains("127.0.0.1 POST /v0a2158/reg 200"));
            assertEquals("127.0.0.2", seenAddress());
        } finally {
            tunnel.setEnabled(false);
        }
        awaitState(tunnel, TunnelState.OFF);
        assertEquals("127.0.0.1", seenAddress());
    }
}
