/*
 * Each call to post routes the stub path to a fixed answer, sends an empty form through HttpClient
 * and waits for its callback. It records whether the callback ran on the main looper, plus the
 * code and text it received. The test compares these strings for a success, a server error code
 * and a non-JSON body.
 */
package com.dalterio.framework.request;

import android.os.Looper;

import com.dalterio.stub.server.StubServer;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/** The server envelope every request rests on: code 200 gives the data part, another code or a malformed body a failure; both on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /**
     * A new stub server is started per test instance and stopped in tearDown.
     */
    private final StubServer server = StubServer.start();

    @After
    public void tearDown() {
        server.shutdown();
    }

    private String post(final MockResponse answer) throws Exception {
        // /t is re-registered on every call, so each of the three posts in the test sees its own
        // answer.
        server.route("/t", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) {
                return answer;
            }
        });
        // Uses a one-element array so the anonymous callback can set the value this method
        // returns.
        final String[] got = new String[1];
        // baseUrl must end in a slash for the appended t to reach the /t route.
        HttpClient.post(server.baseUrl() + "t", new HashMap<String, String>(), new HttpCallback() {
            public void onSuccess(HttpResponse r) {
                got[0] = (Looper.myLooper() == Looper.getMainLooper()) + " " + r.code + " " + r.content;
            }

            public void onFailure(int code, String msg) {
                got[0] = (Looper.myLooper() == Looper.getMainLooper()) + " " + code + " " + msg;
            }
        });
        // Polls up to 250 times with 20 ms sleeps, about 5 seconds, idling the main looper each
        // round so callbacks posted to it can run. Returns null on timeout.
        for (int i = 0; i < 250 && got[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return got[0];
    }

    @Test
    public void envelope_successServerErrorAndMalformedBody() throws Exception {
        assertEquals("true 200 {\"uid\":\"u1\"}", post(StubServer.ok(new JSONObject().put("uid", "u1"))));
        // The server's error code and message come through unchanged in onFailure.
        assertEquals("true 4015 身份证号码错误", post(StubServer.fail(4015, "身份证号码错误")));
        // A non-JSON body comes back as code -2 with HttpClient's own message, still delivered on
        // the main looper.
        assertEquals("true -2 返回数据格式错误", post(StubServer.raw("<html>")));
    }
}
