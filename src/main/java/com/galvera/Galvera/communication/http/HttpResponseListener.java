package com.galvera.Galvera.communication.http;

/**
 * A handler whose onSuccess receives the HttpResponse itself, for any status code.
 */
public interface HttpResponseListener extends ResponseHandler {
}
