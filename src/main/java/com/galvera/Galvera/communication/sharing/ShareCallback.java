package com.galvera.Galvera.communication.sharing;

/**
 * Told when the share (mail chooser) activity returns, whatever its result (see AClosure).
 */
public interface ShareCallback {
    void onComplete();
}
