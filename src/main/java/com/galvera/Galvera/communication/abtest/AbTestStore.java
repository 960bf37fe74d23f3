/*
 * Holds the A/B test assignments for one user identity in static state, and reports selections and
 * conversions to the test API and the analytics queue. initialize stores the identity and starts a
 * GET of the test list. Each entry fills testAlternatives and testWinners, and then the registered
 * listeners are told. getAlternative answers from cachedSelections and otherwise falls back to
 * chooseAlternative, which returns the server's assignment or "control". Only tests without a
 * declared winner produce selection and conversion reports. Failed loads retry every 10 seconds up
 * to a limit, and failed selection and conversion posts retry every 5 seconds.
 */
package com.galvera.Galvera.communication.abtest;

import com.galvera.Galvera.communication.AnalyticsEventQueue;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.ConnectionsListener;
import com.galvera.Galvera.communication.http.ApiCallback;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.data.AnalyticsEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AbTestStore {
    /**
     * Set while a test list fetch is in flight; loadTests returns early while it is set, so
     * overlapping calls do not start a second request.
     */
    private static boolean  loading         = false;
    /**
     * Counts failed test list loads so far and is checked against MAX_RETRY in the failure
     * handler.
     */
    private static int      retryCount      = 0;

    /**
     * Maps a test id to the alternative the server assigned this identity, and is filled by a
     * successful load.
     */
    private static HashMap<String, String>  testAlternatives = new HashMap<String, String>();
    /**
     * Maps a test id to whether the server reported a non-empty winner; true suppresses selection
     * and conversion reports for that test.
     */
    private static HashMap<String, Boolean> testWinners = new HashMap<String, Boolean>();
    /**
     * Holds the alternatives already returned by getAlternative, so each test keeps answering the
     * same value and reports its selection once.
     */
    private static HashMap<String, String>  cachedSelections = new HashMap<String, String>();
    private static ArrayList<AbTestListener> listeners = new ArrayList<AbTestListener>();

    /**
     * Sent as identity in the test query, in API bodies and in analytics events; it stays null
     * until initialize runs.
     */
    private static String userIdentity = null;

    private static String buildTestsUrl()
    {
        // Query values come from the device settings; if a field is missing or has the wrong type,
        // the values put before it are kept and the URL is still built.
        String url = Config.getConfigValue("kGalveraAppAPIURLKey") + "abtest/tests";
        JSONObject info = DeviceInfo.buildWebAppSettings();
        HashMap<String,String> queryParams = new HashMap<String, String>();
        try
        {
            queryParams.put("identity",      userIdentity);
            queryParams.put("build",         info.getString("build"));
            queryParams.put("platform",      info.getString("platform"));
            queryParams.put("platformVersion", info.getString("platformVersion"));
            queryParams.put("deviceType",    info.getString("deviceType"));
            queryParams.put("tablet",     (info.getBoolean("tablet") ? "true":"false"));
            queryParams.put("sandbox",    (info.getBoolean("sandbox") ? "true":"false"));
        }
        catch(JSONException e)
        {
            GalveraLog.warning("ERROR: settings object contains invalid data");
        }

        url = HttpHelper.addParams(url, queryParams);
        return url;
    }

    public static void addListener(AbTestListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(AbTestListener listener) {
        listeners.remove(listener);
    }

    private static void sendSelection(final String testId, final String alternative) {
        // send selection request to galvera abtest api
        String url = Config.getConfigValue("kGalveraAppAPIURLKey") + String.format("abtest/tests/%s/selections", testId);
        JSONObject data = new JSONObject();
        try {
            data.put("identity", userIdentity);
            data.put("selection", alternative);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The response content is ignored; only a failure changes what happens.
        HttpHelper.executeJson(HttpMethod.POST, url, data, new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
            }

            @Override
            public void onProgress(long bytesUploaded) {
            }

            @Override
            public void onFailure(Exception e) {
                // Each failure schedules a full resend of the same selection on a new Timer 5
                // seconds later, with no attempt limit, so the post repeats for as long as the API
                // keeps failing.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendSelection(testId, alternative);
                    }
                }, 5000);
            }
        });
    }

    private static void sendConversion(final String testId) {
        // send conversion request to galvera abtest api
        String url = Config.getConfigValue("kGalveraAppAPIURLKey") + String.format("abtest/tests/%s/conversions", testId);
        JSONObject data = new JSONObject();
        try {
            data.put("identity", userIdentity);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpHelper.executeJson(HttpMethod.POST, url, data, new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
            }

            @Override
            public void onProgress(long bytesUploaded) {
            }

            @Override
            public void onFailure(Exception e) {
                // Uses the same 5-second resend as selections, repeated for as long as the post
                // fails.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendConversion(testId);
                    }
                }, 5000);
            }
        });
    }

    /**
     * A test id the server never listed counts as having a winner, so nothing is reported for it.
     */
    private static boolean hasWinner(String testId) {
        if (testWinners.containsKey(testId)) {
            return testWinners.get(testId).booleanValue();
        }

        // default to having winner
        return true;
    }

    /**
     * The first call for a test picks and reports an alternative, and later calls return the
     * cached value without reporting. A call made before the test list loads caches "control", and
     * that cached value stays after the list arrives.
     */
    public static String getAlternative(String testId) {
        if (!cachedSelections.containsKey(testId)) {
            String alternative = chooseAlternative(testId);
            cachedSelections.put(testId, alternative);
        }

        return cachedSelections.get(testId);
    }

    /**
     * Returns the server's assignment, or "control" for an unknown test. Unlike getAlternative it
     * does not cache, so each direct call on a test without a winner posts the selection again and
     * queues another event.
     */
    public static String chooseAlternative(String testId) {
        String alternative = "control";
        if (testAlternatives.containsKey(testId)) {
            alternative = testAlternatives.get(testId);
            // send the selection only when there is no winner
            if (!hasWinner(testId)) {
                sendSelection(testId, alternative);

                AnalyticsEvent event = new AnalyticsEvent();
                event.put("eventType", "selection");
                event.put("identity",  userIdentity);
                event.put("testId",    testId);
                event.put("alternative", alternative);
                AnalyticsEventQueue.queueEvent("event/abtest", event);
            }
        }
        return alternative;
    }

    /**
     * Reports a conversion only for a listed test without a winner; it does not check that an
     * alternative was ever selected.
     */
    public static void recordConversion(String testId) {
        if(testAlternatives.containsKey(testId)) {
            if(!hasWinner(testId)) {
                sendConversion(testId);

                AnalyticsEvent event;
                event = new AnalyticsEvent();
                event.put("eventType", "conversion");
                event.put("identity",  userIdentity);
                event.put("testId", testId);
                AnalyticsEventQueue.queueEvent("event/abtest", event);
            }
        }
    }

    private static void loadTests() {
        // Calls made while a fetch is pending are ignored.
        if(loading) {
            return;
        }
        loading = true;

        // make sure we track users with a/b tests.
        AnalyticsEvent event;
        // Queued on every fetch attempt that passes the guard, including each retry.
        event = new AnalyticsEvent();
        event.put("eventType", "loadTests");
        event.put("identity",  userIdentity);
        AnalyticsEventQueue.queueEvent("event/abtest", event);

        // fetch available ab tests from galvera api
        HttpHelper.executeWithEntity(HttpMethod.GET, buildTestsUrl(), (HttpEntity) null, new ConnectionsListener() {
            @Override
            public void onSuccess(Object response) {
                JSONArray settings = (JSONArray) response;
                // Cleared before parsing so that a later call can load again.
                loading = false;

                for(int i = 0; i < settings.length(); i++) {
                    try {
                        JSONObject test = settings.getJSONObject(i);
                        // An entry missing id or selection throws before either map is written and
                        // is skipped, and the rest of the array is still processed.
                        testAlternatives.put(test.getString("id"), test.getString("selection"));
                        // For example, a winner of null or "" gives false, so the test is still
                        // reported, while "B" gives true.
                        testWinners.put(test.getString("id"), !test.isNull("winner") && test.getString("winner").length() > 0);
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Listeners run after all entries are stored, even when some entries were skipped.
                for(AbTestListener listener : listeners) {
                    listener.onTestsLoaded();
                }
            }

            @Override
            public void onProgress(long bytesUploaded) {
            }

            @Override
            public void onFailure(Exception e) {
                final int MAX_RETRY = 4;
                // With MAX_RETRY at 4, a retry happens while retryCount is 0 to 4, so five more
                // attempts follow the first failure (six GETs in all) before it gives up.
                if(retryCount > MAX_RETRY) {
                    GalveraLog.info("Giving up loading tests after " + retryCount + " tries");
                    return;
                }
                retryCount++;

                GalveraLog.info("Failed to load tests from server, retry in 10 seconds");
                // Cleared before scheduling so that the retried loadTests passes its guard.
                loading = false;

                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        loadTests();
                    }
                }, 10000);
            }
        });
    }

    public static boolean isLoaded() {
        return loading;
    }

    public static HashMap<String,String> getAlternatives()
    {
        // Returns the live map rather than a copy, so callers see entries added by later loads.
        return testAlternatives;
    }

    /**
     * The identity must be set before loadTests because the query URL and the loadTests event read
     * it. Calling again during a pending fetch updates the identity without starting another
     * fetch.
     */
    public static void initialize(String identity) {
        userIdentity = identity;
        loadTests();
    }
}
