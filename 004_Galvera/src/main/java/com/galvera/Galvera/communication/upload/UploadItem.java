/*
 * Tracks one file of an upload session through its upload states and drives its transfer.
 * resumeUpload starts the upload service directly for a fresh item; otherwise it first sends a
 * range-query PUT, and onHttpResponse then sets bytesCompleted and restarts the service or marks
 * the item done. Service results come back through onUploadResponse, onBytesCompleted and
 * onUploadError. Failures retry with growing delays up to five times before the item becomes
 * FAILED. Progress and outcomes reach the session through the listener field, which UploadSession
 * sets.
 */
package com.galvera.Galvera.communication.upload;

import java.util.Timer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.HttpResponseListener;
import com.galvera.Galvera.data.session.EncoderOptions;
import com.galvera.Galvera.data.session.MergeCallback;
import com.galvera.Galvera.device.GalveraLog;
public final class UploadItem implements HttpResponseListener, UploadCallback {
	public UploadSession session;
	public EncoderOptions itemType;
	public UploadStatus status;
	public JSONObject responseJson;
	/**
	 * Once failures pass this many retries, the item is marked FAILED.
	 */
	private final int maxRetries = 5;
	public long bytesTotal;
	public long bytesCompleted;
	UploadListener listener;

	/**
	 * Incremented on each failure in handleFailure and compared there against maxRetries.
	 */
	private int retryCount;

	protected UploadItem(UploadSession session, EncoderOptions itemType) {
		this.session = session;
		this.itemType = itemType;
		this.status = UploadStatus.INTIAL;
		this.bytesCompleted = 0;
		this.bytesTotal = 0;
		// The file lookup starts at creation; SizeFetchListener records the file's size once the
		// path arrives.
		fetchFile(new SizeFetchListener(this));
	}

	/**
	 * Restores an item saved by toJson; a malformed entry leaves status, and then itemType, unset,
	 * and byte counts start at 0.
	 */
	protected UploadItem(UploadSession session, JSONObject json) {
		this.session = session;
		try {
			status = UploadStatus.valueOf(json.getString("status"));
			itemType = EncoderOptions.valueOf(json.getString("item_identifier"));
		} catch (JSONException e) {

		}
	}

	protected final void fetchFile(MergeCallback callback) {
		session.recording.fetchFile(itemType, callback);
	}

	protected final String getUploadPath() {
		// For recording id abc and identifier hd this gives /sessions/abc/files?identifier=hd.
		return "/sessions/" + session.recording.getId() + "/files?identifier=" + itemType.getIdentifier();
	}

	private void startUploadService() {
		// Set before the service runs; toJson saves this state as RESUMED.
		status = UploadStatus.UPLOADING;
		GalveraUploadService.startUpload(this, this);
	}

	public final JSONObject toJson() {
		JSONObject uploadItemJson = new JSONObject();
		try {
			// An item that was uploading when saved is stored as RESUMED so that, on restore,
			// resumeUpload takes the range-query branch instead of starting afresh.
			switch (status) {
			case UPLOADING:
				uploadItemJson.put("status", UploadStatus.RESUMED.name());
				break;
			default:
				uploadItemJson.put("status", status.name());
				break;
			}
			uploadItemJson.put("item_identifier", itemType.name());
		} catch (JSONException e) {
		}
		return uploadItemJson;
	}

	public final void resumeUpload() {
		// A fresh item has nothing on the server, so it skips the range query.
		if (status == UploadStatus.INTIAL) {
			startUploadService();
		} else {
			HttpUriRequest request = HttpHelper.createRequest(HttpMethod.PUT, getUploadPath());
			long bytesCompleted = this.bytesCompleted;
			long rangeEnd = bytesTotal - 1;
			request.setHeader("ETag", session.recording.getId());
			String formatString = "name=\"%s\"; filename=\"%s\"";
			String assetNameString = "asset_data";
			String fileString = itemType.getIdentifier();
			request.setHeader("Content-Disposition", String.format(formatString, assetNameString, fileString));

			switch (status) {
			case INTIAL:
				request.setHeader("Content-Type", "application/octet-stream");
				break;
			case STARTED:
				request.setHeader("Content-Range", String.format("bytes */%d", bytesTotal));
				break;
			case RESUMED:
				request.setHeader("Content-Range", String.format("bytes */%d", bytesTotal));
				break;
			}

			for (Header header : request.getAllHeaders()) {
				new StringBuilder().append("- ").append(header.getName()).append("=").append(header.getValue()).toString();
			}

			// The reply arrives in onHttpResponse.
			HttpHelper.execute(request, this);

		}
	}

	public final void handleFailure(Exception e) {
		// The post-increment compares the old count, so failures one to five retry and the sixth
		// marks FAILED; the delay uses the new count, giving 2, 4, 8, 16 and 32 seconds.
		if (retryCount++ < maxRetries) {
			String string = new StringBuilder().append("Upload failed ").append(e.toString()).append("! Retrying in ").append(Math.round(Math.pow(2, retryCount))).append(" seconds").toString();
			GalveraLog.warning(string);
			// Each retry gets its own Timer, and RetryTask calls back into the item when it fires.
			new Timer().schedule(new RetryTask(this), Math.round(Math.pow(2, retryCount)) * 1000);
		} else {
			status = UploadStatus.FAILED;
			if (listener != null) {
				listener.onItemUploadFailed(this, e);
			}

		}
	}

	@Override
	public final void onUploadResponse(int statusCode, String result) {
		new StringBuilder().append("Upload response status code is: ").append(statusCode).toString();
		// Only 200 counts as done here; any other code sets STARTED, so a later resumeUpload sends
		// the range query rather than a fresh upload.
		switch (statusCode) {
		case 200:
			status = UploadStatus.COMPLETED;
			try {
				// A body that is not JSON leaves responseJson as it was.
				responseJson = new JSONObject(result);
			} catch (JSONException e) {
			}
			if (listener != null) {
				listener.onItemUploadCompleted(this);
			}

			break;

		default:
			status = UploadStatus.STARTED;
			new StringBuilder().append("Recevied result: ").append(result).toString();
			handleFailure(new Exception("Upload response status code " + statusCode));
			break;
		}
	}

	@Override
	public final void onTotalBytes(long totalBytes) {
	}

	@Override
	public final void onBytesCompleted(long bytesCompleted) {
		// The reported value replaces the count, and the session sums these counts across items
		// for its progress.
		this.bytesCompleted = bytesCompleted;
		if (listener != null) {
			listener.onItemUploadProgress(this);
		}
	}

	@Override
	public final void onUploadError(Exception e) {
		this.handleFailure(e);

	}

	@Override
	public final void onHttpResponse(Object responseObject) {
		HttpResponse response = (HttpResponse) responseObject;
		int statusCode = response.getStatusLine().getStatusCode();

		switch (statusCode) {
		case 308:
			Header header = response.getLastHeader("Range");
			if (header != null) {
				// For "bytes=0-399" the part after "-" is 399, the last byte held, so
				// bytesCompleted becomes 400; an end of 0 stays 0, and with no Range header the
				// old count is kept.
				String[] rangeHeader = header.getValue().split("-");
				bytesCompleted = Long.parseLong(rangeHeader[1]);
				if (bytesCompleted > 0) {
					bytesCompleted += 1;
				}
			}
			// In every 308 case the service restarts from bytesCompleted.
			startUploadService();

			break;

		// 200/201 means the server already holds the whole file; other replies count as failures.
		case 200:
		case 201:
			status = UploadStatus.COMPLETED;
			try {
				responseJson = new JSONObject(EntityUtils.toString(response.getEntity()));
			} catch (Exception e) {
			}
			if (listener != null) {
				listener.onItemUploadCompleted(this);
			}
			break;

		default:
			// Any other reply goes through the same retry path as an upload failure.
			handleFailure(new Exception("Range query status code " + statusCode));
			break;
		}
	}

}
