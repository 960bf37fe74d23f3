package com.galvera.Galvera.communication.upload;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.session.MergeCallback;
import com.galvera.Galvera.communication.upload.GalveraUploadService.UploadCallback;

/**
 * Listener class to listen tasked merge operations.
 */
final class UploadStartListener implements MergeCallback {

    final UploadCallback callback;
    final UploadItem item;
    final Activity activity;

    UploadStartListener(final UploadCallback callback, final UploadItem item,
            final Activity activity) {
        this.callback = callback;
        this.item = item;
        this.activity = activity;
    }

    /*
     * (non-Javadoc)
     * @see com.galvera.Galvera.core.sessions.MergeListener#onMergeFailed(com.galvera.Galvera
     * .core.sessions.ClipSource, java.lang.Exception)
     */
    @Override
    public final void onError(final TrackType source, final Exception ex) {
        this.callback.onError(ex);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.galvera.Galvera.core.sessions.MergeListener#onMergeComplete(com.galvera.Galvera.core
     * .sessions.ClipSource, java.lang.String)
     */
    @Override
    public final void onSuccess(final TrackType source, final String path) {

        // Start upload service.
        final Intent intent =
                new Intent(activity.getBaseContext(), GalveraUploadService.class);

        // The token is attached only when logged in; otherwise the service is started without one.
        if (AccountManager.isLoggedIn()) {
            intent.putExtra("access_token", AccountManager.getCurrent().accessToken);
        }

        intent.putExtra("id", this.item.session.sessionInfo.sessionId);
        // The target is resolved to a full URL here, because the service only receives the string.
        intent.putExtra("target", HttpHelper.resolveUrl(this.item.getUploadPath()));
        // The path is the merged file produced for this item, not the clip's own source files.
        intent.putExtra("file", path);

        // Specify where to return on UI thread.
        intent.putExtra("result_receiver",
                new GalveraUploadService.UploadResultReceiver(new Handler(),
                        this.item, this.callback));

        // The current byte counts and state are passed along so the service can continue a partly
        // uploaded item.
        intent.putExtra("bytes_total", this.item.totalBytes);
        intent.putExtra("bytes_completed", this.item.completedBytes);
        intent.putExtra("status", this.item.status.name());
        intent.putExtra("item_Identifier", this.item.fileType.fileName);

        // The array is built but never used.
        final Object[] logItems =
                {this.item.session.sessionInfo.sessionId, HttpHelper.resolveUrl(this.item.getUploadPath()),
                        path, this.item.totalBytes, this.item.completedBytes};

        this.activity.startService(intent);
    }
}
