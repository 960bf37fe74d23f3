package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.data.session.EncoderOptions;
import com.galvera.Galvera.data.session.MergeCallback;

/**
 * Fills in the item's bytesTotal once its file path is known; errors are only printed.
 */
final class SizeFetchListener implements MergeCallback {
	final UploadItem item;

	SizeFetchListener(UploadItem item) {
		this.item = item;
	}

	public final void onError(EncoderOptions resolution, Exception e) {
		e.printStackTrace();
	}

	public final void onSuccess(EncoderOptions resolution, String path) {
		item.bytesTotal = FileStorage.getFileSize(path);
		Object[] arrayOfObject = new Object[2];
		arrayOfObject[0] = path;
		arrayOfObject[1] = Long.valueOf(item.bytesTotal);
	}
}
