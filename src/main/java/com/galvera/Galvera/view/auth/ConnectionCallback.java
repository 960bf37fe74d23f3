/*
 * Handles the response to the connection request sent by GalveraAddConnectionActivity. Success
 * with an authorize_url opens that URL in the activity's web view. A request failure, a response
 * without the key or an unreadable value ends the activity with result code 1 and the message as
 * error.
 */
package com.galvera.Galvera.view.auth;

import android.os.Bundle;

import com.galvera.Galvera.communication.http.ApiCallback;
import com.galvera.Galvera.view.ContentType;

import org.json.JSONException;
import org.json.JSONObject;

final class ConnectionCallback implements ApiCallback {
	final GalveraAddConnectionActivity activity;
	
	ConnectionCallback(GalveraAddConnectionActivity activity) {
		this.activity = activity;
	}

	public final void onProgress(long position) {
	}

	public final void onFailure(Exception ex) {
		ex.printStackTrace();
		final Bundle bundle;
		(bundle = new Bundle()).putString("error", ex.getMessage());
		this.activity.finishWithResult(1, bundle);
	}

	public final void onSuccess(Object response) {
		// A null webPage means onDestroy has run, so a late response is ignored.
		if (this.activity.webPage == null) {
			return;
		}
		final JSONObject jsonObject;
		// The response is cast to JSONObject, so the callback assumes the JSON request returns an
		// object.
		if ((jsonObject = (JSONObject)response).has("authorize_url")) {
			try {
				// The client is swapped before loading so the x-galvera redirect on the new page
				// is caught.
				this.activity.webPage.webView.setWebViewClient(new AuthWebViewClient(this.activity));
				this.activity.webPage.webView.open(jsonObject.getString("authorize_url"), ContentType.AUTH);

				return;
			}
			catch (JSONException ex) {
				ex.printStackTrace();
				final Bundle bundle;
				(bundle = new Bundle()).putString("error", ex.getMessage());
				this.activity.finishWithResult(1, bundle);
				return;
			}
		}
		final Bundle bundle;
		(bundle = new Bundle()).putString("error", "No authorize_url received");
		this.activity.finishWithResult(1, bundle);
	}
}
