/*
 * Starts GalveraUploadService once an item's file path is known, packing into intent extras every
 * value the service reads back under the same keys.
 */
package com.galvera.Galvera.communication.upload;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.session.MergeCallback;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.upload.GalveraUploadService.UploadCallback;
import com.galvera.Galvera.communication.upload.GalveraUploadService.UploadResultReceiver;

final class UploadStartCallback implements MergeCallback {
	final UploadCallback callback;
	final UploadItem item;
	final Activity activity;

	UploadStartCallback(UploadCallback callback, UploadItem item, Activity activity) {
		this.callback = callback;
		this.item = item;
		this.activity = activity;
	}

	@Override
	public void onError(TrackType type, Exception e) {
		this.callback.onError(e);
	}

	@Override
	public void onSuccess(TrackType type, String file) {
		Intent innerIntent = new Intent(activity.getBaseContext(), GalveraUploadService.class);
		// When no account is logged in the token extra is left out, and the service then reads it
		// back as null.
		if (AccountManager.isLoggedIn()) {
			innerIntent.putExtra("access_token", AccountManager.getCurrent().accessToken);
		}
		innerIntent.putExtra("id", item.session.sessionInfo.sessionId);
		innerIntent.putExtra("target", HttpHelper.resolveUrl(item.getUploadPath()));
		innerIntent.putExtra("file", file);
		// The Handler is created on the thread running onSuccess, so the service's results reach
		// the callback on that thread.
		innerIntent.putExtra("result_receiver", new UploadResultReceiver(new Handler(), item, callback));
		innerIntent.putExtra("bytes_total", item.totalBytes);
		innerIntent.putExtra("bytes_completed", item.completedBytes);
		// The status travels as its enum name so the service can rebuild it with valueOf, and the
		// byte counts set where a resumed upload starts.
		innerIntent.putExtra("status", item.status.name());
		innerIntent.putExtra("item_Identifier", item.fileType.fileName);
		Object[] logArgs = {item.session.sessionInfo.sessionId, HttpHelper.resolveUrl(item.getUploadPath()), file, item.totalBytes, item.completedBytes};
		activity.startService(innerIntent);
	}

}
