/*
 * Builds and dispatches HTTP requests. createRequest resolves the URL, adding client_id for
 * logged-out clients and prefixing the API base to relative paths. It then wraps the URL in an
 * Apache request for the given method. executeWithEntity and executeJson attach a body and pass
 * the request to execute, which posts a RequestRunnable to the handler from
 * Config.createMainHandler(). The URL helpers join paths and append URL-encoded query parameters,
 * and readBody turns a response entity into text.
 */
package com.galvera.Galvera.communication.http;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.config.ClientConfig;
import com.galvera.Galvera.config.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public final class HttpHelper {
    /**
     * Returns an empty string when there is no entity or stream and null when reading fails, so
     * callers can tell a missing body from a failed read. Every line gets a newline appended, so
     * CRLF endings become LF and non-empty text ends with a newline. Closing the reader also
     * closes the entity stream.
     */
    public static String readBody(HttpResponse response) {
        BufferedReader reader = null;
        try {
            if (response == null || response.getEntity() == null) {
                return "";
            }
            InputStream in = response.getEntity().getContent();
            if (in == null) {
                return "";
            }
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                builder.append(line).append('\n');
            }
            return builder.toString();
        } catch (IllegalStateException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns immediately. The request runs later from the posted RequestRunnable, and the handler
     * hears the outcome only then.
     */
    public static void execute(HttpUriRequest request, ResponseHandler handler) {
        Config.createMainHandler().post(new RequestRunnable(handler, request));
    }

    public static String resolveUrl(String url) {
        // client_id is added only for logged-out clients, and before a relative path is resolved
        // against kGalveraAPIURLKey.
        if (!AccountManager.isLoggedIn() && ClientConfig.clientId != null) {
            url = appendParam(url, "client_id", ClientConfig.clientId);
        }
        // Any URL starting with http, including https, counts as absolute and is returned
        // unchanged.
        if (url.indexOf("http") == 0) {
            return url;
        }
        return joinUrl(Config.getConfigValue("kGalveraAPIURLKey"), url);
    }

    /**
     * Strips one leading slash from path and ensures base ends with one slash. For example, base
     * api with path /tests and base api/ with path tests both give api/tests.
     */
    public static String joinUrl(String base, String path) {
        String fixedPath = path;
        if (path.indexOf("/") == 0) {
            fixedPath = path.substring(1);
        }
        String fixedBase = base;
        if (!base.endsWith("/")) {
            fixedBase = base + "/";
        }
        return fixedBase + fixedPath;
    }

    /**
     * Appends parameters in HashMap iteration order, which is unspecified. Every value must be a
     * String or null, and a null value gives key= with nothing after it.
     */
    public static String addParams(String url, HashMap params) {
        String newUrl = url;
        for (String key : (Set<String>) params.keySet()) {
            newUrl = appendParam(newUrl, key, (String) params.get(key));
        }
        return newUrl;
    }

    // Adds the query parameter in front of any fragment part of the URL
    public static String appendParam(String url, String key, String value) {
        int pind = url.indexOf('?');
        int hind = url.indexOf('#');
        // The delimiter is & when the URL already contains a ?, and ? otherwise. Example:
        // a?x=1#top with key k and value v w gives a?x=1&k=v+w#top, since URLEncoder writes a
        // space as +.
        char delim = pind == -1 ? '?' : '&';
        String param = delim + encode(key) + '=' + (value != null ? encode(value) : "");
        if (hind == -1) {
            return url + param;
        }
        return url.substring(0, hind) + param + url.substring(hind);
    }

    /**
     * Java guarantees UTF-8 support, so the checked exception is only rethrown as an unchecked
     * one.
     */
    private static String encode(String content) {
        try {
            return URLEncoder.encode(content, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new IllegalArgumentException(uee);
        }
    }

    /**
     * Serializes the JSON as a UTF-8 application/json entity. A charset failure goes straight to
     * onFailure before any request exists.
     */
    public static void executeJson(HttpMethod method, String url, JSONObject body, ResponseHandler responseHandler) {
        try {
            StringEntity entity = new StringEntity(body.toString(), "UTF-8");
            entity.setContentType("application/json");
            executeWithEntity(method, url, entity, responseHandler);
        } catch (UnsupportedCharsetException e) {
            responseHandler.onFailure(e);
        }
    }

    /**
     * The entity is attached only to POST and PUT, whose Apache requests enclose a body; for GET
     * and DELETE it is dropped. A null request from createRequest triggers onFailure
     * synchronously.
     */
    public static void executeWithEntity(HttpMethod method, String url, HttpEntity entity, ResponseHandler responseHandler) {
        HttpUriRequest request = createRequest(method, url);
        if (request != null) {
            if ((request instanceof HttpEntityEnclosingRequest) && entity != null) {
                ((HttpEntityEnclosingRequest) request).setEntity(entity);
            }
            execute(request, responseHandler);
            return;
        }
        responseHandler.onFailure(new Exception("Could not create http request"));
    }

    /**
     * URL resolution runs before the switch, so client_id and the base URL apply to every method.
     * Any HttpMethod constant other than the four handled yields null.
     */
    public static HttpUriRequest createRequest(HttpMethod method, String url) {
        String resolvedUrl = resolveUrl(url);
        String type = method.name() + " " + resolvedUrl;
        switch (method) {
            case GET:
                return new HttpGet(resolvedUrl);
            case POST:
                return new HttpPost(resolvedUrl);
            case PUT:
                return new HttpPut(resolvedUrl);
            case DELETE:
                return new HttpDelete(resolvedUrl);
            default:
                return null;
        }
    }
}
