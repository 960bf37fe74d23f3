package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.session.MergeCallback;

/**
 * Fills in the item's totalBytes once its file path is known; errors are only printed.
 */
final class SizeFetchListener implements MergeCallback {
	final UploadItem item;

	SizeFetchListener(UploadItem item) {
		this.item = item;
	}

	public final void onError(TrackType resolution, Exception e) {
		e.printStackTrace();
	}

	public final void onSuccess(TrackType resolution, String path) {
		item.totalBytes = FileStorage.getFileSize(path);
		Object[] arrayOfObject = new Object[2];
		arrayOfObject[0] = path;
		arrayOfObject[1] = Long.valueOf(item.totalBytes);
	}
}
