package com.galvera.Galvera.communication.http;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps a request entity so that writing it reports the bytes sent to the handler's onProgress.
 */
public final class ProgressEntity extends HttpEntityWrapper {
    private final ResponseHandler listener;

    public ProgressEntity(HttpEntity entity, ResponseHandler listener) {
        super(entity);
        this.listener = listener;
    }

    public final void writeTo(OutputStream outstream) throws IOException {
        this.wrappedEntity.writeTo(new ProgressOutputStream(this, outstream, this.listener));
    }
}
