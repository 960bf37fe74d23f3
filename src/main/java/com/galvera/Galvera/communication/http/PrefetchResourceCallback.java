package com.galvera.Galvera.communication.http;

/**
 * A handler whose onSuccess receives the unread response body stream.
 */
public interface PrefetchResourceCallback extends ResponseHandler {
}
