/*
 * Receives the result of the view-count POST sent by ViewCountReporter; a failure is only logged,
 * and because the reporter marks the view counted before sending, no retry follows.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.communication.http.ApiCallback;
import com.galvera.Galvera.device.GalveraLog;
/**
 * Ignores progress and success; logs failures and prints their stack trace.
 */
final class ViewCountCallback implements ApiCallback
{
	final ViewCountReporter reporter;

	ViewCountCallback(ViewCountReporter viewCountReporter)
	{
		this.reporter = viewCountReporter;
	}

	public final void onProgress(long progress)
	{
	}

	public final void onSuccess(Object reply)
	{
	}

	public final void onFailure(Exception exception)
	{
		// A null exception message is appended as the text "null".
		GalveraLog.error(new StringBuilder("APIrequest failed: ").append(exception.getMessage()).toString());
		exception.printStackTrace();
	}
}
