/*
 * Receives the file path for an upload item and starts GalveraUploadService. The intent carries
 * every extra that service reads: the token, target URL, path, byte counts, status, identifier and
 * a result receiver. If the lookup fails, the error goes straight to the callback and no service
 * starts.
 */
package com.galvera.Galvera.communication.upload;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.session.MergeCallback;
import com.galvera.Galvera.communication.upload.GalveraUploadService.UploadCallback;

final class UploadLauncher implements MergeCallback {
	final UploadCallback callback;
	final UploadItem item;
	final Activity activity;

	UploadLauncher(UploadCallback callback, UploadItem item, Activity activity) {
		this.callback = callback;
		this.item = item;
		this.activity = activity;
	}

	public final void onError(TrackType resolution, Exception e) {
		callback.onError(e);
	}

	public final void onSuccess(TrackType resolution, String path) {
		Intent intent = new Intent(activity.getBaseContext(), GalveraUploadService.class);
		// With no logged-in account the token extra is left out, and the service reads null for
		// it.
		if (AccountManager.isLoggedIn()) {
			intent.putExtra("access_token", AccountManager.getCurrent().accessToken);
		}
		intent.putExtra("id", item.session.sessionInfo.sessionId);
		// target is the resolved form of the same path getUploadPath returns.
		intent.putExtra("target", HttpHelper.resolveUrl(item.getUploadPath()));
		intent.putExtra("file", path);
		// new Handler() binds to the looper of the thread running onSuccess, so results are
		// delivered on that thread.
		intent.putExtra("result_receiver", new GalveraUploadService$GalveraUploadServiceResultReceiver(new Handler(), item, callback));
		intent.putExtra("bytes_total", item.totalBytes);
		intent.putExtra("bytes_completed", item.completedBytes);
		intent.putExtra("status", item.status.name());
		intent.putExtra("item_Identifier", item.fileType.fileName);
		Object[] arrayOfObject = new Object[5];
		arrayOfObject[0] = item.session.sessionInfo.sessionId;
		arrayOfObject[1] = HttpHelper.resolveUrl(item.getUploadPath());
		arrayOfObject[2] = path;
		arrayOfObject[3] = Long.valueOf(item.totalBytes);
		arrayOfObject[4] = Long.valueOf(item.completedBytes);
		// startService queues the intent; an IntentService handles queued intents one at a time on
		// its worker thread.
		activity.startService(intent);
	}
}
