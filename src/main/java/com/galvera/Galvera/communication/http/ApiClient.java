package com.galvera.Galvera.communication.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.ClientConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * Internal helper class for performing the request in background
     */
    private static final class RequestTask<T> extends AsyncTask<HttpUriRequest, Void, Object> {
        /**
         * One task per request: bodyRead and response belong to this instance, so a task cannot be
         * reused for a second request.
         */
        private ResponseHandler listener          = null;
        private Exception          error           = null;
        private HttpResponse response = null;
        private boolean     bodyRead  = false;

        /**
         * Constructor
         *
         * @param listener callback
         */
        public RequestTask(ResponseHandler listener) {
            this.listener = listener;
        }

        /**
         * Check if listener is a supported listener for response type
         * @param clazz Expected response type
         * @return true if the listener accepts the given type
         */
        private boolean matchesListener(Class<?> clazz) {
            // Maps a result type to the only listener type allowed to receive it, comparing exact
            // classes.
            if(clazz == String.class) {
                return listener instanceof StringListener;
            } else if(clazz == JSONObject.class) {
                return listener instanceof ApiCallback;
            } else if(clazz == JSONArray.class) {
                return listener instanceof ConnectionsListener;
            } else if(clazz == InputStream.class) {
                return listener instanceof PrefetchResourceCallback;
            } else if(clazz == Bitmap.class) {
                return listener instanceof BitmapListener;
            } else if(clazz == HttpResponse.class) {
                return listener instanceof HttpResponseListener;
            }
            return false;
        }

        /**
         * Read response as JSONObject
         * @return JSONObject instance
         */
        private JSONObject parseJsonObject(HttpResponse response) throws JSONException {
            final String body = readBodyOnce(response);

            return body == null ? null : new JSONObject(body);
        }

        /**
         * Read response once, subsequent calls always return null
         * HttpResponse can only be read once so anyone
         * who needs to read a response body should do it
         * only through this method.
         * @return response body
         */
        private String readBodyOnce(HttpResponse response) {

            if(bodyRead)
                return null;

            bodyRead = true;
            return ApiClient.readBody(response);
        }

        /**
         * Internal method to perform the http request
         *
         * @param requests HTTP request instance
         * @return Request result
         */
        private Object performRequest(HttpUriRequest... requests) {
            Object result = null;
            HttpClient client = new DefaultHttpClient();
            try {
                response = client.execute(requests[0]);
                final int status = response.getStatusLine().getStatusCode();

                // Raw-response listeners get the response for every status, including 4xx and 5xx,
                // with the body unread, and never receive a status error.
                if(matchesListener(HttpResponse.class)) {
                    result = response;
                } else if(status >= 200 && status < 300) {

                    if(matchesListener(String.class)) {
                        result = readBodyOnce(response);
                    } else if(matchesListener(JSONObject.class)) {
                        result = parseJsonObject(response);
                    } else if(matchesListener(JSONArray.class)) {
                        String body = readBodyOnce(response);
                        result = body == null ? null : new JSONArray(body);
                    } else if(matchesListener(InputStream.class)) {
                        // The content stream is handed over unread and open; the listener reads it
                        // after this method returns.
                        result = response.getEntity().getContent();
                    } else if(matchesListener(Bitmap.class)) {
                        result = BitmapFactory.decodeStream(response.getEntity().getContent());
                    }
                } else {
                    throw new ClientProtocolException("Unexpected response status: " + status);
                }
            } catch(ClientProtocolException e) {
                error = e;
            } catch(JSONException e) {
                GalveraLog.warning("Could not parse response JSON");
                error = e;
            } catch(IOException e) {
                GalveraLog.error("Received IO Exception: " + e.getMessage());
                error = e;
            }

            // Attempt to parse error message from response body
            if(error != null && response != null) {
                // Replaces the message with the server's "error" field when the body is JSON. An
                // empty or non-JSON body, or one a success branch already read, keeps the original
                // exception.
                try {
                    final JSONObject json = parseJsonObject(response);

                    if(json != null && json.has("error")) {
                        error = new Exception(json.getString("error"));
                    }
                } catch(JSONException e) {
                }
            }

            // Null with no error (body read failed, or the listener matches no branch) is reported
            // as a format mismatch in onPostExecute.
            return result;
        }

        /**
         * Error wins over any result. The instanceof tests are needed because a real response or
         * stream is an implementation subclass, whose getClass() never equals HttpResponse.class
         * or InputStream.class in matchesListener.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {
            // Deliver the result through correct callback and check that it matches the requested result type
            if(this.error != null) {
                this.listener.onFailure(this.error);
            } else if(result == null || !(result instanceof HttpResponse && matchesListener(HttpResponse.class)
                        || result instanceof InputStream && matchesListener(InputStream.class)
                        || matchesListener(result.getClass()))) {
                this.listener.onFailure(new Exception("Listener doesn't match result format"));
            } else {
                this.listener.onSuccess((T) result);
            }
        }

        @Override
        protected void onCancelled(Object result) {
            // A cancelled task reports failure here instead of going through onPostExecute.
            this.listener.onFailure(new Exception("Request was cancelled"));
        }

        @Override
        protected Object doInBackground(HttpUriRequest... requests) {
            // Only requests[0] is executed; further requests are ignored.
            return ApiClient.RequestTask.this.performRequest(requests);
        }
    }

    /**
     * Returns "" when there is no response, entity or stream, and null when reading fails. Every
     * line gets a trailing '\n', so "a\r\nb" becomes "a\nb\n".
     */
    public static String readBody(HttpResponse response) {
        InputStream stream;
        BufferedReader r = null;
        String body = null;

        try {
            if(response == null || response.getEntity() == null)
                return "";

            stream = response.getEntity().getContent();
            if(stream == null)
                return "";

            StringBuilder total = new StringBuilder();
            r = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line = r.readLine();
            while(line != null) {
                total.append(line).append('\n');
                line = r.readLine();
            }
            body = total.toString();
        } catch(IllegalStateException e) {
        } catch(IOException e) {
        } finally {
            if(r != null) {
                try {
                    r.close();
                } catch(IOException e) {
                }
            }
        }

        return body;
    }

    /**
     * Execute a request
     *
     * @param request http request
     * @param listener callback callback method
     */
    public static <T> void executeAsync(final HttpUriRequest request, final ResponseHandler listener) {
        // The task is built and started on the ApiConfig handler's thread.
        Config.createMainHandler().post(new Runnable() {
            @Override
            public void run() {

                ApiClient.RequestTask<T> task = new ApiClient.RequestTask<T>(listener);
                // The header reflects login state when the posted runnable runs, not when
                // executeAsync was called.
                if(AccountManager.isLoggedIn()) {
                    request.setHeader("Authorization", "Bearer " + AccountManager.getCurrent().accessToken);
                }
                // Wrap request entity with ProgressHttpEntity if it requires upload
                if(request instanceof HttpEntityEnclosingRequest) {
                    HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
                    if(entity != null) {
                        ((HttpEntityEnclosingRequest) request).setEntity(new ProgressEntity(entity, listener));
                    }
                }

                // Use the shared thread pool where executeOnExecutor is available (API 11+)
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
                } else {
                    task.execute(request);
                }
            }
        });
    }

    /**
     * Resolve relative api URL into full Url
     *
     * @param url relative or full Url
     * @return full Url
     */
    public static String resolveUrl(String url) {
        // client_id is added before the absolute check, so absolute URLs also carry it when no
        // developer is logged in.
        if(!AccountManager.isLoggedIn() && ClientConfig.clientId != null) {
            url = ApiClient.appendParam(url, "client_id", ClientConfig.clientId);
        }

        // Any URL whose text starts with "http" is treated as absolute.
        if(url.indexOf("http") == 0) {
            return url;
        }
        return ApiClient.joinUrl(Config.getConfigValue("kGalveraAPIURLKey"), url);
    }

    /**
     * Join two Url parts
     *
     * @param base base Url
     * @param path path relative to base
     * @return Full Url
     */
    public static String joinUrl(String base, String path) {
        // Only one leading slash is dropped: base "x/api" with path "/me" gives "x/api/me".
        if(path.indexOf("/") == 0) {
            path = path.substring(1);
        }
        if(!base.endsWith("/")) {
            base += "/";
        }
        return base + path;
    }

    /**
     * Append Url with query parameters
     *
     * @param url base Url
     * @param queryParams Map of query parameters
     * @return Full Url with query parameters
     */
    public static String appendParams(String url, HashMap<String, String> queryParams) {
        // HashMap iteration order, so parameter order in the URL is not fixed.
        for(String key : queryParams.keySet()) {
            url = appendParam(url, key, queryParams.get(key));
        }
        return url;
    }

    /**
     * Append Url with a single parameter
     *
     * @param url base Url
     * @param key Parameter key
     * @param value Parameter value
     * @return Full Url with added parameter
     */
    public static String appendParam(String url, String key, String value) {
        int queryPos = url.indexOf('?');
        int anchorPos = url.indexOf('#');
        // Any '?' already in the URL means the new pair is joined with '&'.
        final char firstSep = queryPos == -1 ? '?' : '&';
        String queryParam = firstSep
                    + ApiClient.urlEncode(key)
                    + '='
                    + (value != null ? ApiClient.urlEncode(value) : "");

        // Keeps the fragment last: "a?x=1#f" plus k=v gives "a?x=1&k=v#f". A null value yields
        // "k=" with nothing after it.
        if(anchorPos == -1) {
            url += queryParam;
        } else {
            url = url.substring(0, anchorPos)
                        + queryParam
                        + url.substring(anchorPos);
        }
        return url;
    }

    /**
     * Url encode value as UTF-8.
     *
     * @param value String to use with Url
     * @return Url encoded string
     * @throws IllegalArgumentException if UTF-8 is not supported by system
     */
    private static String urlEncode(String value) {
        try {
            // URLEncoder form-encodes, so a space becomes '+', not "%20".
            return URLEncoder.encode(value, "UTF-8");
        } catch(UnsupportedEncodingException e) {
            // Utf-8 is always supported
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Send Json encoded data
     *
     * This method is meant to be used when sending Json structures.
     *
     * @param method Request method
     * @param url Api URL
     * @param data Json Data
     * @param listener request callback to use
     */
    public static void sendJson(HttpMethod method, String url, JSONObject data, ResponseHandler listener) {
        try {
            final StringEntity entity = new StringEntity(data.toString(), "UTF-8");

            // Mime type is important so set it correctly
            entity.setContentType("application/json");
            ApiClient.sendRequest(method, url, entity, listener);
        } catch(UnsupportedCharsetException e) {
            // Reported synchronously on the caller's thread, unlike normal results, which arrive
            // through the task.
            listener.onFailure(e);
        }
    }

    /**
     * Send custom HttpEntity data
     *
     * The entity is only attached when the request type can enclose one.
     *
     * @param method Request method
     * @param url request Url
     * @param entity Custom HttpEntity for request
     * @param listener request callback result type
     */
    public static void sendRequest(HttpMethod method, String url, HttpEntity entity, ResponseHandler listener) {
        final HttpUriRequest request = ApiClient.createRequest(method, url);

        // GET and DELETE cannot enclose an entity, so one passed with them is dropped without
        // notice.
        if(request != null) {
            // If request is enclosing one then add entity
            if(request instanceof HttpEntityEnclosingRequest && entity != null) {
                ((HttpEntityEnclosingRequest) request).setEntity(entity);
            }
            ApiClient.executeAsync(request, listener);
        } else {
            listener.onFailure(new Exception("Could not create http request"));
        }
    }

    /**
     * Create an HTTP request object with given HTTP method and url
     *
     * @param method HTTP Request HttpMethod
     * @param url Api Url
     * @return HTTP Request object
     */
    public static HttpUriRequest createRequest(HttpMethod method, String url) {
        // A malformed URL makes the HttpGet/HttpPost constructors throw IllegalArgumentException
        // to the caller rather than reaching the listener.
        final String resolved = ApiClient.resolveUrl(url);
        final String message = method.name() + " " + resolved;
        HttpUriRequest request = null;

        switch(method) {
            case GET:
                request = new HttpGet(resolved);
                break;
            case POST:
                request = new HttpPost(resolved);
                break;
            case PUT:
                request = new HttpPut(resolved);
                break;
            case DELETE:
                request = new HttpDelete(resolved);
                break;
            default:
        }

        return request;
    }
}
