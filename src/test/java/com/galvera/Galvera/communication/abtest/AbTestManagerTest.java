package com.galvera.Galvera.communication.abtest;

import static com.galvera.Galvera.communication.CommTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.communication.CommTestSupport;
import com.galvera.apiserver.ApiServer;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GalveraTestRunner.class)
public class AbTestManagerTest {
    private ApiServer server;
    private final int[] loaded = new int[1];

    @Before
    public void start() throws Exception {
        server = new ApiServer().pointSdkAtMe();
        CommTestSupport.attachHostActivity();
        AbTestManager.loading = false;
        AbTestManager.retryCount = 0;
        AbTestManager.selections.clear();
        AbTestManager.winners.clear();
        AbTestManager.listeners.clear();
        AbTestManager.addListener(new TestsListener() {
            public void onTestsLoaded() {
                loaded[0]++;
            }
        });
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void testsAreLoadedForTheIdentityAndTheServersAlternativeIsUsed() throws Exception {
        server.addTest("cta-color", "red", "green", "blue");
        server.addTest("onboarding", "short", "long");
        server.setWinner("onboarding", "short");

        AbTestManager.setIdentity("player-1");
        await("the tests", () -> loaded[0] == 1);
        ApiServer.Request load = server.requests("/app/abtest/tests").get(0);
        assertEquals("player-1", load.query.get("identity"));
        assertEquals("1210", load.query.get("build"));

        String chosen = AbTestManager.getVariant("cta-color");
        assertTrue(chosen, Arrays.asList("red", "green", "blue").contains(chosen));
        await("the selection", () -> server.requests("/app/abtest/tests/cta-color/selections").size() == 1);
        JSONObject selection = new JSONObject(server.requests("/app/abtest/tests/cta-color/selections").get(0).body);
        assertEquals(chosen, selection.getString("selection"));
        assertEquals("player-1", selection.getString("identity"));
        assertEquals(chosen, AbTestManager.getVariant("cta-color"));

        // A decided test and an unknown one post nothing; the unknown one is "control".
        AbTestManager.getVariant("onboarding");
        AbTestManager.recordConversion("onboarding");
        assertEquals("control", AbTestManager.getVariant("not-on-server"));
        AbTestManager.recordConversion("cta-color");
        await("the conversion", () -> server.requests("/app/abtest/tests/cta-color/conversions").size() == 1);
        CommTestSupport.settle(200);
        assertEquals(0, server.requests("/app/abtest/tests/onboarding/").size());
    }

    @Test
    public void aTestWhoseWinnerIsNullIsStillRunning() throws Exception {
        server.addTest("banner", "wide");
        AbTestManager.setIdentity("player-3");
        await("the tests", () -> loaded[0] == 1);

        new TestsLoadCallback().onSuccess(new JSONArray("[{\"id\":\"banner\",\"selection\":\"wide\",\"winner\":null}]"));
        assertEquals("wide", AbTestManager.getVariant("banner"));
        await("the selection", () -> server.requests("/app/abtest/tests/banner/selections").size() == 1);
    }

    @Test
    public void aServerErrorOrBadJsonLoadsNoTestsAndEveryTestIsControl() throws Exception {
        server.addTest("price", "low", "high");
        AbTestManager.retryCount = 5;

        server.fail("/app/abtest/tests", 500, 1);
        AbTestManager.setIdentity("player-2");
        await("the failed load", () -> server.requests("/app/abtest/tests").size() == 1);
        CommTestSupport.settle(200);

        AbTestManager.loading = false;
        server.breakJson("/app/abtest/tests");
        AbTestManager.setIdentity("player-2");
        await("the bad JSON", () -> server.requests("/app/abtest/tests").size() == 2);
        CommTestSupport.settle(200);

        assertEquals(0, loaded[0]);
        assertEquals("control", AbTestManager.getVariant("price"));
    }
}
