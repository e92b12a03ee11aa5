/*
 * Tests SecurityApi.postJson against a local MockWebServer. A successful call is checked for its
 * method, headers and body. Error replies are checked for which ones become a
 * PolicyRejectedException carrying the status, reason and code, and which end in an
 * IllegalStateException. Each test gets a new server from setUp, which tearDown shuts down. Each
 * helper enqueues exactly one canned reply before its call, so every request meets the response
 * meant for it.
 */
package app.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The security service's JSON POST (Play's challenge and attest) and its rejection handling. */
public class SecurityApiTest {
    MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    static MockResponse reply(int code, String body) {
        return new MockResponse().setResponseCode(code).setBody(body);
    }

    /**
     * Returns the thrown exception so the caller can check its code, reason and detail fields; the
     * path is always the attest endpoint.
     */
    PolicyRejectedException rejected(int code, String body) {
        server.enqueue(reply(code, body));
        return assertThrows(PolicyRejectedException.class,
                () -> SecurityApi.postJson(server.url("/v1/mobile/attest").toString(), new JSONObject()));
    }

    /**
     * Asserts only the exception type: these replies must not surface as a
     * PolicyRejectedException.
     */
    void failsPlainly(int code, String body) {
        server.enqueue(reply(code, body));
        assertThrows(IllegalStateException.class,
                () -> SecurityApi.postJson(server.url("/v1/mobile/attest").toString(), new JSONObject()));
    }

    @Test
    public void postJsonSendsTheBodyAndReturnsTheReply() throws Exception {
        server.enqueue(reply(200, "{\"challenge_id\":\"c1\",\"challenge\":\"AAAA\"}"));
        JSONObject body = new JSONObject().put("nickname", "Juan_Perez").put("build", 81);

        JSONObject answer = SecurityApi.postJson(server.url("/v1/mobile/challenge").toString(), body);

        assertEquals("c1", answer.getString("challenge_id"));
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        // The expected User-Agent and the content type with its charset pin the exact headers
        // sent, and the raw body must equal the JSONObject's own serialization.
        assertEquals("Orbit-Mobile/81", request.getHeader("User-Agent"));
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        assertEquals(body.toString(), request.getBody().readUtf8());
    }

    @Test
    public void onlyAShortClientErrorDetailBecomesARejection() {
        // The JSON detail goes into reason and the JSON code into detail, beside the HTTP status.
        PolicyRejectedException e = rejected(403, "{\"detail\":\"Esta cuenta no puede jugar\",\"code\":\"ACCOUNT_BANNED\"}");
        assertEquals(403, e.code);
        assertEquals("Esta cuenta no puede jugar", e.reason);
        assertEquals("ACCOUNT_BANNED", e.detail);
        // A 409 with a 41-character code is still a rejection, but the code is dropped to an empty
        // string; the 14-character code above is kept.
        assertEquals("", rejected(409, "{\"detail\":\"x\",\"code\":\"" + "C".repeat(41) + "\"}").detail);

        // A 201-character detail, a reply with no detail, a non-JSON body and a 5xx status all
        // fall through to a plain failure.
        failsPlainly(403, "{\"detail\":\"" + "d".repeat(201) + "\"}");
        failsPlainly(403, "{\"code\":\"NO_DETAIL\"}");
        failsPlainly(400, "<html>error</html>");
        failsPlainly(503, "{\"detail\":\"Mantenimiento\",\"code\":\"DOWN\"}");
    }
}
