/*
 * Wraps an output stream, passes every write through unchanged and counts the bytes. It reports
 * the running total to the ResponseHandler's onProgress once more than 1000 bytes have built up
 * since the last report. close and flush simply delegate.
 */
package com.galvera.Galvera.communication.http;

import java.io.IOException;
import java.io.OutputStream;

final class ProgressOutputStream extends OutputStream {
    private OutputStream out;
    final ProgressEntity owner;
    private long bytesWritten;
    private long lastReported;
    private ResponseHandler listener;

    public ProgressOutputStream(ProgressEntity entity, OutputStream outputStream, ResponseHandler responseListener) {
        super();
        this.owner = entity;
        this.out = outputStream;
        this.listener = responseListener;
    }

    /**
     * With 600-byte writes the totals run 600, 1200, 1800 and 2400, and reports fire at 1200 and
     * 2400. Bytes written after the last report are not reported, because close and flush never
     * call this. A null listener disables reporting.
     */
    private void reportProgress() {
        if (this.listener != null && this.bytesWritten - this.lastReported > 1000) {
            this.lastReported = this.bytesWritten;
            this.listener.onProgress(this.bytesWritten);
        }
    }

    /**
     * Single-byte writes report at 1001, then 2002, and so on.
     */
    public final void write(int oneByte) throws IOException {
        this.out.write(oneByte);
        this.bytesWritten++;
        reportProgress();
    }

    public final void close() throws IOException {
        this.out.close();
    }

    public final void flush() throws IOException {
        this.out.flush();
    }

    public final void write(byte[] buffer, int offset, int length) throws IOException {
        this.out.write(buffer, offset, length);
        this.bytesWritten += (long) length;
        reportProgress();
    }

    public final void write(byte[] buffer) throws IOException {
        this.out.write(buffer);
        this.bytesWritten += (long) buffer.length;
        reportProgress();
    }
}
