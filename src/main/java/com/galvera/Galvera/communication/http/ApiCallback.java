package com.galvera.Galvera.communication.http;

/**
 * A handler whose onSuccess receives the response body parsed as a JSONObject.
 */
public interface ApiCallback extends ResponseHandler {
}
