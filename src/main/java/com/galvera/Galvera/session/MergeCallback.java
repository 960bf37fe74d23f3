/*
 * Receives a merge's outcome: the written file path, or the exception that stopped it.
 */
package com.galvera.Galvera.session;

public interface MergeCallback
{
	public void onSuccess(TrackType options, String file);
	public void onError(TrackType options, Exception e);
}
