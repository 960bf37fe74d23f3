package com.galvera.Galvera.view.auth;

import android.os.Bundle;

import com.galvera.Galvera.communication.http.ApiCallback;

/**
 * Reply to the authorization-code exchange. The token response goes back unparsed as a JSON
 * string under "data" with result 2; a failed request ends the activity with result 1.
 */
final class AccessTokenCallback implements ApiCallback {
	final GalveraAuthActivity activity;

	AccessTokenCallback(GalveraAuthActivity authActivity) {
		this.activity = authActivity;
	}

	public final void onProgress(long bytes) {
	}

	public final void onFailure(Exception ex) {
		ex.printStackTrace();
		final Bundle bundle = new Bundle();
		bundle.putString("error", ex.getMessage());
		this.activity.finishWithResult(1, bundle);
	}

	public final void onSuccess(Object response) {
		final Bundle bundle = new Bundle();
		bundle.putString("data", response.toString());
		this.activity.finishWithResult(2, bundle);
	}
}
