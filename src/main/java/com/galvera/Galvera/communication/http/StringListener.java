package com.galvera.Galvera.communication.http;

/**
 * A handler whose onSuccess receives the response body as a String.
 */
public interface StringListener extends ResponseHandler {
}
