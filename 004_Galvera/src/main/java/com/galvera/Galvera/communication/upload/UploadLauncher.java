package com.galvera.Galvera.communication.upload;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.data.session.EncoderOptions;
import com.galvera.Galvera.data.session.MergeCallback;

/**
 * Once the file path is known, it builds the service intent from the item's current state and
 * starts the service.
 */
final class UploadLauncher implements MergeCallback {
	final UploadCallback callback;
	final UploadItem item;
	final Activity activity;

	UploadLauncher(UploadCallback callback, UploadItem item, Activity activity) {
		this.callback = callback;
		this.item = item;
		this.activity = activity;
	}

	public final void onError(EncoderOptions resolution, Exception e) {
		callback.onUploadError(e);
	}

	public final void onSuccess(EncoderOptions resolution, String path) {
		Intent intent = new Intent(activity.getBaseContext(), GalveraUploadService.class);
		// With no logged-in user the token extra is absent, and the service sends "Bearer null".
		if (AccountManager.isLoggedIn()) {
			intent.putExtra("access_token", AccountManager.getCurrent().accessToken);
		}
		intent.putExtra("id", item.session.recording.getId());
		intent.putExtra("target", HttpHelper.resolveUrl(item.getUploadPath()));
		intent.putExtra("file", path);
		// The receiver posts results on this thread's Handler, so this must run on a thread that
		// has a Looper.
		intent.putExtra("result_receiver", new GalveraUploadService$GalveraUploadServiceResultReceiver(new Handler(), item, callback));
		intent.putExtra("bytes_total", item.bytesTotal);
		intent.putExtra("bytes_completed", item.bytesCompleted);
		// The status name is parsed back with UploadStatus.valueOf in the service.
		intent.putExtra("status", item.status.name());
		intent.putExtra("item_Identifier", item.itemType.getIdentifier());
		Object[] arrayOfObject = new Object[5];
		arrayOfObject[0] = item.session.recording.getId();
		arrayOfObject[1] = HttpHelper.resolveUrl(item.getUploadPath());
		arrayOfObject[2] = path;
		arrayOfObject[3] = Long.valueOf(item.bytesTotal);
		arrayOfObject[4] = Long.valueOf(item.bytesCompleted);
		activity.startService(intent);
	}
}
