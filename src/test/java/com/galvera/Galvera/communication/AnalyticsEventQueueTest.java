package com.galvera.Galvera.communication;

import static com.galvera.Galvera.communication.CommTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.config.ClientConfig;
import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.data.FileStorage;
import com.galvera.apiserver.ApiServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GalveraTestRunner.class)
public class AnalyticsEventQueueTest {
    private ApiServer server;

    @Before
    public void start() throws Exception {
        CommTestSupport.attachHostActivity();
        ClientConfig.clientId = "game-client";
        // Stops the flush timer (the next queued event starts it again) and moves whatever earlier
        // tests left queued to the device file, which is dropped.
        AnalyticsEventQueue.resume();
        CommTestSupport.settle(300);
        FileStorage.deleteFile(AnalyticsEventQueue.getEventFilePath());
        server = new ApiServer().pointSdkAtMe();
    }

    @After
    public void stop() {
        server.stop();
        FileStorage.deleteFile(AnalyticsEventQueue.getEventFilePath());
    }

    private static AnalyticsEvent event(String type) {
        AnalyticsEvent e = new AnalyticsEvent();
        e.put("eventType", type);
        return e;
    }

    private JSONObject posted(String path) throws Exception {
        List<ApiServer.Request> sent = server.requests("/events/" + path);
        return new JSONObject(sent.get(sent.size() - 1).body);
    }

    @Test
    public void eventsAreBatchedPerPathAndPostedOnceThirtyAreQueued() throws Exception {
        for (int i = 0; i < 20; i++) {
            AnalyticsEventQueue.queueEvent("event/ui", event("click"));
        }
        for (int i = 0; i < 9; i++) {
            AnalyticsEventQueue.queueEvent("event/sdk", event("init"));
        }
        CommTestSupport.settle(200);
        assertEquals(0, server.requests("/events/").size());

        AnalyticsEventQueue.queueEvent("event/sdk", event("init"));
        await("both batches", () -> server.requests("/events/").size() == 2);

        JSONObject ui = posted("event/ui");
        assertEquals(20, ui.getJSONArray("events").length());
        assertEquals("click", ui.getJSONArray("events").getJSONObject(0).getString("eventType"));
        assertEquals(AnalyticsEventQueue.getSessionId(), ui.getJSONArray("events").getJSONObject(0).getString("session_key"));
        assertEquals("android", ui.getJSONObject("userProperties").getString("platform"));
        assertEquals("game-client", ui.getString("clientId"));
        assertEquals(10, posted("event/sdk").getJSONArray("events").length());
    }

    @Test
    public void aFailedPostIsSentAgainWithTheFailedGroupsAndCountsTheTry() throws Exception {
        server.fail("/events/", 500, 1);
        AnalyticsEventQueue.queueEvent("event/abtest", event("loadTests"));
        AnalyticsEventQueue.flush(AnalyticsTarget.WEB, false);
        await("the failed post", () -> server.requests("/events/").size() == 1);
        CommTestSupport.settle(200);

        AnalyticsEventQueue.flush(AnalyticsTarget.WEB, false);
        CommTestSupport.settle(200);
        assertEquals(1, server.requests("/events/").size());

        AnalyticsEventQueue.flush(AnalyticsTarget.WEB, true);
        await("the second post", () -> server.requests("/events/").size() == 2);
        assertEquals(1, posted("event/abtest").getInt("tries"));
        assertEquals("loadTests", posted("event/abtest").getJSONArray("events").getJSONObject(0).getString("eventType"));
    }

    @Test
    public void queuedEventsAreSavedToTheDeviceAndSentAfterTheNextStart() throws Exception {
        AnalyticsEventQueue.queueEvent("event/ui", event("pause"));
        AnalyticsEventQueue.resume();
        await("the saved queue", () -> FileStorage.exists(AnalyticsEventQueue.getEventFilePath()));
        assertEquals(0, server.requests("/events/").size());

        AnalyticsEventQueue.loadSavedEvents();
        assertTrue(!FileStorage.exists(AnalyticsEventQueue.getEventFilePath()));
        AnalyticsEventQueue.flush(AnalyticsTarget.WEB, false);
        await("the restored events", () -> server.requests("/events/event/ui").size() == 1);
        assertEquals("pause", posted("event/ui").getJSONArray("events").getJSONObject(0).getString("eventType"));
    }
}
