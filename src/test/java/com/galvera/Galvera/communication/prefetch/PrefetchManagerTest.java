package com.galvera.Galvera.communication.prefetch;

import static com.galvera.Galvera.communication.CommTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.communication.CommTestSupport;
import com.galvera.Galvera.data.FileStorage;
import com.galvera.apiserver.ApiServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GalveraTestRunner.class)
public class PrefetchManagerTest {
    private ApiServer server;
    private JSONArray results;
    private Exception error;

    private final ManifestCallback callback = new ManifestCallback() {
        public void onManifestLoaded(JSONArray updateResults) {
            results = updateResults;
        }

        public void onManifestError(Exception e) {
            error = e;
        }
    };

    @Before
    public void start() throws Exception {
        server = new ApiServer().pointSdkAtMe();
        CommTestSupport.attachHostActivity();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        for (int n = in.read(buf); n != -1; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    @Test
    public void manifestFilesAreWrittenToTheCacheAndServedToTheWebView() throws Exception {
        server.addFile("app.js", "application/javascript", "console.log('app');");
        server.addFile("../outside.js", "application/javascript", "x");

        PrefetchManager.refreshWithCallback(callback);
        await("the manifest", () -> results != null);

        assertEquals("2", server.requests("/app/api/prefetch").get(0).query.get("v"));
        assertEquals(1, results.length());
        assertTrue(results.getJSONObject(0).getBoolean("updated"));
        assertEquals("app.js", results.getJSONObject(0).getJSONObject("file").getString("k"));
        assertFalse(new java.io.File(FileStorage.getPrefetchDir() + "/../outside.js").exists());
        assertEquals(0, server.requests("/files/..").size());

        WebResourceResponse response = PrefetchManager.getResponse("https://cdn.sdkhost.example/app.js?epkey=app.js");
        assertEquals("application/javascript", response.getMimeType());
        assertEquals("console.log('app');", read(response.getData()));
        assertNull(PrefetchManager.getResponse("https://cdn.sdkhost.example/x.js?epkey=unknown.js"));
    }

    @Test
    public void aCachedFileWhoseMd5MatchesIsReusedAndAChangedOneFetchedAgain() throws Exception {
        server.addFile("style.css", "text/css", "body{}");
        PrefetchManager.refreshWithCallback(callback);
        await("the first manifest", () -> results != null);
        assertEquals(1, server.requests("/files/style.css").size());

        // A later manifest for the same cache (refresh itself starts from an empty cache).
        String manifest = new Scanner(new URL(server.url() + "/app/api/prefetch").openStream(), "UTF-8").useDelimiter("\\A").next();
        results = null;
        new ManifestResponseHandler(callback).onSuccess(new JSONObject(manifest));
        await("the unchanged file", () -> results != null);
        assertFalse(results.getJSONObject(0).getBoolean("updated"));
        assertEquals(1, server.requests("/files/style.css").size());

        server.addFile("style.css", "text/css", "body{color:red}");
        manifest = new Scanner(new URL(server.url() + "/app/api/prefetch").openStream(), "UTF-8").useDelimiter("\\A").next();
        results = null;
        new ManifestResponseHandler(callback).onSuccess(new JSONObject(manifest));
        await("the changed file", () -> results != null);
        assertTrue(results.getJSONObject(0).getBoolean("updated"));
        assertEquals(2, server.requests("/files/style.css").size());
        assertEquals("body{color:red}", read(PrefetchManager.getResponse("https://a.sdkhost.example/?ep_key=style.css").getData()));
    }

    @Test
    public void aManifestWithoutFilesIsReportedLoaded() throws Exception {
        PrefetchManager.refreshWithCallback(callback);
        await("the empty manifest", () -> results != null);
        assertEquals(0, results.length());
        assertNull(error);
    }

    @Test
    public void aServerErrorOrBadJsonReportsAManifestError() throws Exception {
        server.fail("/app/api/prefetch", 500, 1);
        PrefetchManager.refreshWithCallback(callback);
        await("the server error", () -> error != null);
        assertEquals("Server error 500", error.getMessage());

        error = null;
        server.breakJson("/app/api/prefetch");
        PrefetchManager.refreshWithCallback(callback);
        await("the bad JSON", () -> error != null);
        assertNull(results);
    }
}
