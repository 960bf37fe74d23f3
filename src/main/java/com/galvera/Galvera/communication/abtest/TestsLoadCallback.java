/*
 * Handles the response to the abtest/tests GET. On success it stores each test's selection and
 * decided flag in AbTestManager's shared maps, then calls every listener. On failure it schedules
 * a retry after ten seconds, up to a limit.
 */
package com.galvera.Galvera.communication.abtest;

import com.galvera.Galvera.communication.http.ConnectionsListener;
import com.galvera.Galvera.device.GalveraLog;
import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TestsLoadCallback implements ConnectionsListener {
    TestsLoadCallback() {
    }

    public final void onProgress(long progress) {
    }

    public final void onSuccess(Object result) {
        JSONArray data = (JSONArray) result;
        // Cleared before the listeners run, so a listener that calls loadTests from onTestsLoaded
        // starts a new request.
        AbTestManager.loading = false;
        for (int i = 0; i < data.length(); i++) {
            // Each entry is parsed on its own: a bad entry is logged and skipped while the rest
            // still load. An entry without a selection also gets no winners flag, because the
            // selection put throws first.
            try {
                JSONObject nextTest = data.getJSONObject(i);
                AbTestManager.selections.put(nextTest.getString("id"), nextTest.getString("selection"));
                // Any non-empty "winner" string counts as decided. A missing, null or empty one
                // counts as still running.
                AbTestManager.winners.put(nextTest.getString("id"), Boolean.valueOf(!nextTest.isNull("winner") && nextTest.getString("winner").length() > 0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Listeners run once all entries are processed, even if some entries were skipped.
        for (TestsListener listener : (ArrayList<TestsListener>) AbTestManager.listeners) {
            listener.onTestsLoaded();
        }
    }

    public final void onFailure(Exception e) {
        // retryCount starts at 0 and rises before each retry, so after five retries the sixth
        // failure gives up and logs 5 tries. loading stays true on this path, so later loadTests
        // calls do nothing.
        if (AbTestManager.retryCount > 4) {
            GalveraLog.info("Giving up loading tests after " + AbTestManager.retryCount + " tries");
            return;
        }
        AbTestManager.retryCount++;
        GalveraLog.info("Failed to load tests from server, retry in 10 seconds");
        AbTestManager.loading = false;
        // Each retry creates a new Timer. RetryLoadTask runs after 10000 ms on that Timer's own
        // thread.
        new Timer().schedule(new RetryLoadTask(this), 10000);
    }
}
