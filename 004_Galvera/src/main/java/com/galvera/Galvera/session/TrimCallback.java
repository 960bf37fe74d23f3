package com.galvera.Galvera.session;

/**
 * onError carries no details about the failure.
 */
public interface TrimCallback
{
	public void onSuccess(EncoderOptions options, String file);
	public void onError();
}
