package com.galvera.Galvera.session;

/**
 * Receives a trim's outcome: the destination type and file, or a bare error signal.
 */
public interface TrimCallback
{
	public void onSuccess(TrackType options, String file);
	public void onError();
}
