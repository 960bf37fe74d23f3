/*
 * Client-side A/B test state. loadTests fetches the tests for the current identity and fills the
 * shared static maps: selections maps a test id to its assigned variant, and winners maps a test
 * id to a decided flag. It then notifies the registered listeners. getVariant and recordConversion
 * read those maps. For a known test whose winners flag is false, they POST the selection or
 * conversion to the app API and queue a matching analytics event. Every request and event carries
 * the identity held at the moment of the call.
 */
package com.galvera.Galvera.communication.abtest;

import com.galvera.Galvera.communication.AnalyticsEventQueue;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class AbTestManager {
    /**
     * Sent with every request and event; it stays null until setIdentity is called.
     */
    private static String identity;
    /**
     * TestsLoadCallback fills this. A later load overwrites entries by id but does not remove
     * tests the server stopped returning.
     */
    static HashMap selections = new HashMap();
    /**
     * Holds Boolean values keyed by test id. TestsLoadCallback sets true when the test has a
     * non-empty winner.
     */
    static HashMap winners = new HashMap();
    /**
     * Holds the variants already handed out by getVariant. Entries are only ever added, so a
     * caller keeps its first answer even after later loads.
     */
    private static HashMap cache = new HashMap();
    static ArrayList listeners = new ArrayList();
    /**
     * Stops loadTests from starting overlapping requests. It is set before the request and cleared
     * by TestsLoadCallback on success or before a retry.
     */
    static boolean loading = false;
    static int retryCount = 0;

    /**
     * Any field missing from DeviceInfo.buildWebAppSettings() stops the remaining puts. The URL is then built
     * with only the parameters added before the failure.
     */
    private static String buildTestsUrl() {
        // The configured base URL is concatenated directly here, unlike joinUrl, so it must end
        // with a slash for the path to join correctly.
        String baseUrl = Config.getConfigValue("kGalveraAppAPIURLKey") + "abtest/tests";
        JSONObject settings = DeviceInfo.buildWebAppSettings();
        // HashMap key order is unspecified, so the query parameters may appear in any order in the
        // URL.
        HashMap map = new HashMap();
        try {
            map.put("identity", identity);
            map.put("build", settings.getString("build"));
            map.put("platform", settings.getString("platform"));
            map.put("platformVersion", settings.getString("platformVersion"));
            map.put("deviceType", settings.getString("deviceType"));
            // Booleans are sent as the strings true or false because addParams casts every value
            // to String.
            map.put("tablet", settings.getBoolean("tablet") ? "true" : "false");
            map.put("sandbox", settings.getBoolean("sandbox") ? "true" : "false");
        } catch (JSONException e) {
            GalveraLog.error("ERROR: settings object contains invalid data");
        }
        return HttpHelper.addParams(baseUrl, map);
    }

    /**
     * Listeners are called after every successful load, not just the first. A listener added twice
     * is called twice.
     */
    public static void addListener(TestsListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(TestsListener listener) {
        listeners.remove(listener);
    }

    /**
     * POSTs identity and selection to abtest/tests/<id>/selections and hands the outcome to a
     * SelectionTask built from the same values.
     */
    static void postSelection(String testId, String selection) {
        String url = Config.getConfigValue("kGalveraAppAPIURLKey") + String.format("abtest/tests/%s/selections", testId);
        JSONObject body = new JSONObject();
        try {
            body.put("identity", identity);
            body.put("selection", selection);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpHelper.executeJson(HttpMethod.POST, url, body, new SelectionTask(testId, selection));
    }

    static void postConversion(String testId) {
        String url = Config.getConfigValue("kGalveraAppAPIURLKey") + String.format("abtest/tests/%s/conversions", testId);
        JSONObject body = new JSONObject();
        try {
            body.put("identity", identity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpHelper.executeJson(HttpMethod.POST, url, body, new ConversionTask(testId));
    }

    // True when the test already has a winner or is not known at all
    private static boolean isTestActive(String testId) {
        if (winners.containsKey(testId)) {
            // A test listed in winners returns its stored flag, so a decided test (true) makes
            // both callers below skip reporting.
            return ((Boolean) winners.get(testId)).booleanValue();
        }
        return true;
    }

    /**
     * Resolves each test once. The first call runs resolveVariant, which may post a selection and
     * queue an event; later calls return the cached string with no side effects. A call made
     * before the tests load caches control permanently.
     */
    public static String getVariant(String testId) {
        if (!cache.containsKey(testId)) {
            cache.put(testId, resolveVariant(testId));
        }
        return (String) cache.get(testId);
    }

    /**
     * Returns control, without reporting, for a test missing from selections. For a known test,
     * reporting happens only when winners holds false for it. Calling this directly bypasses the
     * cache and reports again on every call.
     */
    public static String resolveVariant(String testId) {
        String selection = "control";
        if (selections.containsKey(testId)) {
            selection = (String) selections.get(testId);
            if (!isTestActive(testId)) {
                postSelection(testId, selection);
                AnalyticsEvent event = new AnalyticsEvent();
                event.put("eventType", "selection");
                event.put("identity", identity);
                event.put("testId", testId);
                event.put("alternative", selection);
                AnalyticsEventQueue.queueEvent("event/abtest", event);
            }
        }
        return selection;
    }

    /**
     * Uses the same condition as resolveVariant: a known test whose winners flag is false. Nothing
     * is cached, so each call posts again.
     */
    public static void recordConversion(String testId) {
        if (selections.containsKey(testId) && !isTestActive(testId)) {
            postConversion(testId);
            AnalyticsEvent analyticsEvent = new AnalyticsEvent();
            analyticsEvent.put("eventType", "conversion");
            analyticsEvent.put("identity", identity);
            analyticsEvent.put("testId", testId);
            AnalyticsEventQueue.queueEvent("event/abtest", analyticsEvent);
        }
    }

    /**
     * Returns at once while a load is in flight. The URL is built now, so it carries the identity
     * and device settings of this moment.
     */
    static void loadTests() {
        if (!loading) {
            loading = true;
            AnalyticsEvent analyticsEvent = new AnalyticsEvent();
            analyticsEvent.put("eventType", "loadTests");
            analyticsEvent.put("identity", identity);
            AnalyticsEventQueue.queueEvent("event/abtest", analyticsEvent);
            HttpHelper.executeWithEntity(HttpMethod.GET, buildTestsUrl(), null, new TestsLoadCallback());
        }
    }

    public static boolean isLoaded() {
        return loading;
    }

    /**
     * Returns the live shared map itself, so a caller's changes affect later lookups.
     */
    public static HashMap getSelections() {
        return selections;
    }

    /**
     * Starts a load for the new identity. If an earlier load is still in flight, loadTests does
     * nothing, and selections may still belong to the previous identity.
     */
    public static void setIdentity(String ident) {
        identity = ident;
        loadTests();
    }
}
