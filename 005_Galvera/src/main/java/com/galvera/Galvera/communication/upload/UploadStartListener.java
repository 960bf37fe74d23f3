package com.galvera.Galvera.communication.upload;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.galvera.Galvera.account.DeviceIdentifier;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.core.sessions.ClipSource;
import com.galvera.Galvera.core.sessions.MergeListener;

/**
 * Listener class to listen tasked merge operations.
 */
final class UploadStartListener implements MergeListener {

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
    public final void onMergeFailed(final ClipSource source, final Exception ex) {
        this.callback.onFailure(ex);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.galvera.Galvera.core.sessions.MergeListener#onMergeComplete(com.galvera.Galvera.core
     * .sessions.ClipSource, java.lang.String)
     */
    @Override
    public final void onMergeComplete(final ClipSource source, final String path) {

        // Start upload service.
        final Intent intent =
                new Intent(activity.getBaseContext(), GalveraUploadService.class);

        // The token is attached only when logged in; otherwise the service is started without one.
        if (DeviceIdentifier.isLoggedIn()) {
            intent.putExtra("access_token", DeviceIdentifier.getCredentials().accessToken);
        }

        intent.putExtra("id", this.item.session.source.getId());
        // The target is resolved to a full URL here, because the service only receives the string.
        intent.putExtra("target", ApiClient.resolveUrl(this.item.getTarget()));
        // The path is the merged file produced for this item, not the clip's own source files.
        intent.putExtra("file", path);

        // Specify where to return on UI thread.
        intent.putExtra("result_receiver",
                new GalveraUploadService.GalveraUploadServiceResultReceiver(new Handler(),
                        this.item, this.callback));

        // The current byte counts and state are passed along so the service can continue a partly
        // uploaded item.
        intent.putExtra("bytes_total", this.item.bytesTotal);
        intent.putExtra("bytes_completed", this.item.bytesCompleted);
        intent.putExtra("status", this.item.state.name());
        intent.putExtra("item_Identifier", this.item.clipSource.getIdentifier());

        // The array is built but never used.
        final Object[] logItems =
                {this.item.session.source.getId(), ApiClient.resolveUrl(this.item.getTarget()),
                        path, this.item.bytesTotal, this.item.bytesCompleted};

        this.activity.startService(intent);
    }
}
