package com.galvera.Galvera.communication.http;

/**
 * A handler whose onSuccess receives the response body parsed as a JSONArray.
 */
public interface ConnectionsListener extends ResponseHandler {
}
