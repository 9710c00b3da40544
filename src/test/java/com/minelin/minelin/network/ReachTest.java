/*
 * Runs HttpClientUtil and ISPInfoFetcher against the shared local server. It checks that a host
 * without a DNS record fails with code 0, and that the ISP lookup reports either the server's data
 * or its HTTP error.
 */
package com.minelin.minelin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minelin.minelin.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Name resolution through the local DoH, and the ISP lookup against the local server. */
@RunWith(RobolectricTestRunner.class)
public class ReachTest {
    @Test
    public void aNameTheServerDoesNotServeFailsToResolve() {
        // The local DoH has no record for this host, so the call fails before any HTTP exchange.
        TestServer.Reply reply = TestServer.call(cb -> HttpClientUtil.get("https://api.unserved.example/api/v3/user", cb));

        assertEquals(0, reply.code);
        assertTrue(reply.body, reply.body.contains("NXDOMAIN"));
    }

    /**
     * Returns whichever callback fires, an ISPInfo or an error string, so the caller tells them
     * apart by type.
     */
    private static Object fetchIsp() {
        AtomicReference<Object> out = new AtomicReference<>();
        ISPInfoFetcher.fetch(RuntimeEnvironment.getApplication(), new ISPInfoFetcher.ISPInfoCallback() {
            @Override public void onSuccess(ISPInfo info) { out.set(info); }
            @Override public void onFailure(String error) { out.set(error); }
        });
        return TestServer.await(out::get);
    }

    @Test
    public void ispFetchGivesTheServersAnswerForTheCallerOrItsHttpError() {
        ISPInfo info = (ISPInfo) fetchIsp();
        // This is the caller's address as the local server sees it.
        assertEquals("127.0.0.1", info.ip);
        assertEquals("Local Direct Line", info.org);
        assertEquals("13.7563", info.latitude);

        @SuppressWarnings("unchecked")
        List<Object> networks = (List<Object>) TestServer.get().data().get("isp");
        // The ISP list belongs to the server that every test in the JVM shares, so it is copied
        // here and restored in finally after being emptied to force a 404.
        List<Object> saved = new ArrayList<>(networks);
        networks.clear();
        try {
            // String.valueOf accepts either return type, so an unexpected ISPInfo fails the
            // assertion instead of throwing a ClassCastException.
            assertTrue(String.valueOf(fetchIsp()).startsWith("http_error: 404"));
        } finally {
            networks.addAll(saved);
        }
    }
}
