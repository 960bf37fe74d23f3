package com.galvera.Galvera.communication.http;

import static com.galvera.Galvera.communication.CommTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.communication.CommTestSupport;
import com.galvera.Galvera.config.ClientConfig;
import com.galvera.apiserver.ApiServer;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GalveraTestRunner.class)
public class HttpHelperTest {
    private ApiServer server;

    /** Keeps what the request ended with: the result, the error and the last progress. */
    private static class Outcome implements ResponseHandler {
        Object result;
        Exception error;
        long progress;

        public void onSuccess(Object r) {
            result = r;
        }

        public void onFailure(Exception e) {
            error = e;
        }

        public void onProgress(long bytes) {
            progress = bytes;
        }

        boolean done() {
            return result != null || error != null;
        }
    }

    private static class JsonOutcome extends Outcome implements ApiCallback {
    }

    private static class ArrayOutcome extends Outcome implements ConnectionsListener {
    }

    private static class RawOutcome extends Outcome implements HttpResponseListener {
    }

    @Before
    public void start() throws Exception {
        server = new ApiServer().pointSdkAtMe();
        CommTestSupport.attachHostActivity();
        ClientConfig.clientId = "game-client";
    }

    @After
    public void stop() {
        server.stop();
        ClientConfig.clientId = null;
    }

    @Test
    public void urlsAreResolvedAgainstTheApiBaseAndCarryTheClientWhileLoggedOut() {
        assertTrue(!AccountManager.isLoggedIn());
        assertEquals(server.url() + "/api/me?client_id=game-client", HttpHelper.resolveUrl("/me"));
        assertEquals("https://x.example/a?client_id=game-client", HttpHelper.resolveUrl("https://x.example/a"));
        assertEquals("a/b", HttpHelper.joinUrl("a", "/b"));
        assertEquals("a/b", HttpHelper.joinUrl("a/", "b"));
        assertEquals("/v?x=1&k=a+b#top", HttpHelper.appendParam("/v?x=1#top", "k", "a b"));
        assertEquals("/v?k=", HttpHelper.appendParam("/v", "k", null));
    }

    @Test
    public void theResultTypeFollowsTheHandlerAndErrorsCarryTheServersMessage() throws Exception {
        server.putSetting("quality", "high");
        JsonOutcome json = new JsonOutcome();
        StringBuilder pad = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            pad.append("0123456789");
        }
        HttpHelper.executeJson(HttpMethod.POST, "android/settings", new JSONObject().put("build", "1210").put("pad", pad), json);
        ArrayOutcome array = new ArrayOutcome();
        HttpHelper.executeWithEntity(HttpMethod.GET, server.url() + "/app/abtest/tests?identity=a", null, array);
        RawOutcome raw = new RawOutcome();
        HttpHelper.executeWithEntity(HttpMethod.GET, "/videos/404", null, raw);
        JsonOutcome missing = new JsonOutcome();
        HttpHelper.executeWithEntity(HttpMethod.GET, "/videos/404", null, missing);
        Outcome untyped = new Outcome();
        HttpHelper.executeWithEntity(HttpMethod.GET, "/videos/404", null, untyped);
        Outcome mismatched = new Outcome();
        HttpHelper.executeWithEntity(HttpMethod.GET, server.url() + "/app/abtest/tests", null, mismatched);
        await("all six", () -> json.done() && array.done() && raw.done() && missing.done() && untyped.done()
            && mismatched.done());

        assertEquals("high", ((JSONObject) json.result).getString("quality"));
        assertTrue(json.progress > 1000);
        assertTrue(array.result instanceof JSONArray);
        assertEquals(404, ((HttpResponse) raw.result).getStatusLine().getStatusCode());
        assertEquals("Video not found", missing.error.getMessage());
        assertEquals("Video not found", untyped.error.getMessage());
        assertEquals("Listener doesn't match result format", mismatched.error.getMessage());
    }
}
