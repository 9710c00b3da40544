/*
 * Tests two HttpClientUtil helpers without any network. responseCallback turns OkHttp outcomes
 * into HttpCallback calls that are handed to a supplied executor. progressChanged decides when
 * download progress is worth reporting.
 */
package com.minelin.minelin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class HttpClientUtilTest {
    private final List<String> results = new ArrayList<>();
    /**
     * Stands in for the main-thread executor: tasks collect here until the test runs them.
     */
    private final List<Runnable> posted = new ArrayList<>();

    private Callback callback() {
        // The executor argument is posted::add, so tasks are captured instead of run.
        return HttpClientUtil.responseCallback(new HttpClientUtil.HttpCallback() {
            @Override public void onSuccess(String response) { results.add("ok " + response); }
            @Override public void onFailure(int code, String error) { results.add(code + " " + error); }
        }, posted::add);
    }

    /**
     * Builds a response by hand; the builder requires a request, but nothing is sent.
     */
    private static Response response(int code, String body) {
        return new Response.Builder()
                .request(new Request.Builder().url("https://api.streamhub.example/x").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("m")
                .body(ResponseBody.create(body, MediaType.get("application/json"))).build();
    }

    @Test
    public void responseCallbackHandsStatusAndBodyToTheMainExecutor() throws IOException {
        Callback cb = callback();
        cb.onResponse(null, response(200, "{\"a\":1}"));
        cb.onResponse(null, response(401, "expired"));
        // A transport failure reaches onFailure with code 0 and the exception's message.
        cb.onFailure(null, new IOException("reset"));
        // Nothing reaches the callback until the main executor runs the posted tasks.
        assertEquals(List.of(), results);
        posted.forEach(Runnable::run);
        // Results keep posting order, and a non-2xx status goes to onFailure with its code and
        // body.
        assertEquals(List.of("ok {\"a\":1}", "401 expired", "0 reset"), results);
    }

    @Test
    public void progressChangesOnWholePercentsOrEachMebibyte() {
        // With a total of 1000 bytes, going from 9 to 12 moves from 0% to 1%, which counts as a
        // change; going from 10 to 19 stays at 1%, which does not.
        assertTrue(HttpClientUtil.progressChanged(1000, 9, 12));
        assertFalse(HttpClientUtil.progressChanged(1000, 10, 19));
        // With a total of -1, only mebibyte boundaries count: 0 and 1048575 are both in the first
        // mebibyte, and 1048576 starts the second.
        assertFalse(HttpClientUtil.progressChanged(-1, 0, (1 << 20) - 1));
        assertTrue(HttpClientUtil.progressChanged(-1, (1 << 20) - 1, 1 << 20));
    }
}
