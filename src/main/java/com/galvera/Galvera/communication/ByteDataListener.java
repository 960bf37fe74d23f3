/*
 * Callback contract for receiving data as byte chunks and then a completion signal.
 */
package com.galvera.Galvera.communication;

public interface ByteDataListener {

    public void onData(byte[] buffer);
    public void onComplete();
}
