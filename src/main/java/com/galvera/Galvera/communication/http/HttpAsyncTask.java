/*
 * Runs one Apache HttpClient request in AsyncTask's background step. It converts the response into
 * the type the listener expects, chosen by which listener interface it implements: raw
 * HttpResponse, String, JSONObject, JSONArray, Bitmap or InputStream. doInBackground performs the
 * request and records any failure in error. onPostExecute then calls onSuccess or onFailure
 * exactly once. Non-2xx statuses become failures, and the server's error field becomes the message
 * when the body has one.
 */
package com.galvera.Galvera.communication.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.galvera.Galvera.device.GalveraLog;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HttpAsyncTask extends AsyncTask {
    /**
     * Set by executeRequest on any caught failure. When non-null it takes precedence over any
     * result.
     */
    private Exception error;
    private ResponseHandler listener;
    /**
     * Kept so the error path can still read a JSON error body after a failure.
     */
    private HttpResponse response = null;
    private boolean bodyRead = false;

    public HttpAsyncTask(ResponseHandler responseListener) {
        this.listener = responseListener;
    }

    /**
     * Maps a result type to the listener interface that consumes it; any other type gives false. A
     * listener implementing several interfaces is served by the first match in executeRequest's
     * order, where HttpResponseListener comes first.
     */
    private boolean listenerAccepts(Class cls) {
        if (cls == String.class) {
            return this.listener instanceof StringListener;
        }
        if (cls == JSONObject.class) {
            return this.listener instanceof ApiCallback;
        }
        if (cls == JSONArray.class) {
            return this.listener instanceof ConnectionsListener;
        }
        if (cls == InputStream.class) {
            return this.listener instanceof PrefetchResourceCallback;
        }
        if (cls == Bitmap.class) {
            return this.listener instanceof BitmapListener;
        }
        if (cls == HttpResponse.class) {
            return this.listener instanceof HttpResponseListener;
        }
        return false;
    }

    /**
     * Returns null when the body was already read. An empty or non-JSON body throws JSONException.
     */
    private JSONObject parseJson(HttpResponse response) throws JSONException, IOException {
        String body = readBody(response);
        if (body == null) {
            return null;
        }
        return new JSONObject(body);
    }

    // The response body can only be consumed once
    private String readBody(HttpResponse response) {
        // A second read returns null instead of touching a consumed stream, and callers treat null
        // as no body.
        if (this.bodyRead) {
            return null;
        }
        this.bodyRead = true;
        return HttpHelper.readBody(response);
    }

    /**
     * Only requests[0] is sent, and each call creates a fresh DefaultHttpClient.
     */
    private Object executeRequest(HttpUriRequest... requests) {
        Object result = null;
        HttpClient client = new DefaultHttpClient();
        try {
            this.response = client.execute(requests[0]);
            int status = this.response.getStatusLine().getStatusCode();
            // An HttpResponseListener receives the response for any status, including 4xx and 5xx,
            // and must read the entity itself.
            if (listenerAccepts(HttpResponse.class)) {
                result = this.response;
            } else if (status < 200 || status >= 300) {
                // Thrown into the catch below so a bad status takes the same path as a transport
                // failure.
                throw new ClientProtocolException("Unexpected response status: " + status);
            } else {
                if (listenerAccepts(String.class)) {
                    result = readBody(this.response);
                } else if (listenerAccepts(JSONObject.class)) {
                    result = parseJson(this.response);
                } else if (listenerAccepts(JSONArray.class)) {
                    String body = readBody(this.response);
                    if (body == null) {
                        result = null;
                    } else {
                        result = new JSONArray(body);
                    }
                } else if (listenerAccepts(Bitmap.class)) {
                    // An undecodable body makes decodeStream return null, which onPostExecute
                    // reports as a format mismatch.
                    result = BitmapFactory.decodeStream(this.response.getEntity().getContent());
                } else {
                    // The stream is handed over unread, so the listener must consume and close it.
                    result = listenerAccepts(InputStream.class) ? this.response.getEntity().getContent() : null;
                }
            }
        } catch (ClientProtocolException e3) {
            this.error = e3;
        } catch (JSONException e4) {
            GalveraLog.error("Could not parse response JSON");
            this.error = e4;
        } catch (IOException e5) {
            GalveraLog.warning("Received IO Exception: " + e5.getMessage());
            this.error = e5;
        }
        // Prefer the server's own error message when the response carries one
        if (this.error != null && this.response != null) {
            // For a non-2xx status the body is still unread, so a body of {"error": "Not found"}
            // replaces the status exception with one whose message is Not found. If the body is
            // already consumed or is not JSON, the first error stays.
            try {
                JSONObject json = parseJson(this.response);
                if (json != null && json.has("error")) {
                    this.error = new Exception(json.getString("error"));
                }
            } catch (JSONException e) {
            } catch (IOException e2) {
            }
        }
        return result;
    }

    /**
     * The error check comes first, so a result from a failed request is never delivered.
     */
    protected final void onPostExecute(Object result) {
        if (this.error != null) {
            this.listener.onFailure(this.error);
        } else if (result != null && (result instanceof HttpResponse ? listenerAccepts(HttpResponse.class) : result instanceof InputStream ? listenerAccepts(InputStream.class) : listenerAccepts(result.getClass()))) {
            this.listener.onSuccess(result);
        } else {
            this.listener.onFailure(new Exception("Listener doesn't match result format"));
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so the listener still gets one
     * callback.
     */
    protected final void onCancelled(Object result) {
        this.listener.onFailure(new Exception("Request was cancelled"));
    }

    protected final Object doInBackground(Object[] params) {
        return executeRequest((HttpUriRequest[]) params);
    }
}
