/*
 * Tracks one file of an upload session through a resumable, retried upload. A fresh item starts
 * straight away through GalveraUploadService. A restored or retrying item first sends a PUT asking
 * the server how many bytes it holds, and a 308 reply moves completedBytes forward before the
 * service upload restarts. Replies from that request (onSuccess/onFailure) and from the service
 * (onResponse/onProgress/onError) update status, completedBytes and metadata and are passed to
 * itemObserver. Failures retry with a doubling delay up to a limit, then mark the item FAILED.
 */
package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.session.MergeCallback;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.HttpResponseListener;
import com.galvera.Galvera.communication.upload.GalveraUploadService.UploadCallback;
import com.galvera.Galvera.communication.upload.UploadSession.UploadStatus;
import com.galvera.Galvera.device.GalveraLog;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public final class UploadItem implements HttpResponseListener, UploadCallback{
	UploadObserver itemObserver;
	public JSONObject metadata;
	public long totalBytes;
	public long completedBytes;
	public TrackType fileType;
	public UploadStatus status;
	public UploadSession session;
	private final int MAX_RETRIES = 5;
	private int retryCount;
	
	/**
	 * Queries the file size asynchronously; if that fails the error is only printed and totalBytes
	 * stays 0.
	 */
	protected UploadItem(UploadSession session, TrackType type) {
		this.session = session;
		this.fileType = type;
		this.status = UploadStatus.INTIAL;
		this.completedBytes = 0;
		this.totalBytes = 0;
		this.fetchFile(new MergeCallback(){

			@Override
			public void onError(TrackType type, Exception e) {
				e.printStackTrace();
			}

			@Override
			public void onSuccess(TrackType type, String file) {
				UploadItem.this.totalBytes = FileStorage.getFileSize(file);
				Object[] logArgs = {file, UploadItem.this.totalBytes};
			}
		});
	}
	
	/**
	 * Restores status and type from toJson output. totalBytes is left at 0, so the first sendChunk
	 * fetches the size, and on a JSONException the remaining fields keep their defaults.
	 */
	protected UploadItem(UploadSession session, JSONObject serialized) {
		this.session = session;
		try {
			this.status = UploadStatus.valueOf(serialized.getString("status"));
			this.fileType = TrackType.valueOf(serialized.getString("item_identifier"));
		} catch (JSONException e) {}
	}
	
	protected void fetchFile(MergeCallback callback) {
		session.sessionInfo.requestItem(fileType, callback);
	}
	
	/**
	 * Builds a relative path of the form /sessions/<sessionId>/files?identifier=<fileName>, which
	 * UploadStartCallback resolves to the full target URL.
	 */
	protected String getUploadPath() {
		return (new StringBuilder()).append("/sessions/").append(session.sessionInfo.sessionId).append("/files?identifier=").append(fileType.fileName).toString();
	}

	private void startUpload() {
		this.status = UploadStatus.UPLOADING;
		GalveraUploadService.uploadItem(this, this);
	}

	/**
	 * An item saved mid-upload is stored as RESUMED, so after a restore sendChunk queries the
	 * server offset instead of starting over.
	 */
	public JSONObject toJson() {
		JSONObject data = new JSONObject();
		try {
			switch (status) {
				case UPLOADING:
					data.put("status", UploadStatus.RESUMED.name());
					break;
				default:
					data.put("status", status.name());
					break;
			}
			data.put("item_identifier", fileType.name());
		} catch (JSONException e) {
		}
		return data;
	}
	
	public void sendChunk() {
		// Only an item that has never been sent skips the offset query and starts the service
		// upload directly.
		if (status == UploadStatus.INTIAL) {
			startUpload();
		}
		// A restored item learns its file size here, once the session's files are back, before
		// the offset query.
		else if (totalBytes == 0) {
			this.fetchFile(new MergeCallback(){

				@Override
				public void onError(TrackType type, Exception e) {
					UploadItem.this.onFailure(e);
				}

				@Override
				public void onSuccess(TrackType type, String file) {
					UploadItem.this.totalBytes = FileStorage.getFileSize(file);
					if (UploadItem.this.totalBytes > 0) {
						UploadItem.this.sendChunk();
					} else {
						UploadItem.this.onFailure(new Exception("Empty file " + file));
					}
				}
			});
		}
		else {
			HttpUriRequest put = HttpHelper.createRequest(HttpMethod.PUT, getUploadPath());
			long finalByte = totalBytes - 1;
			put.setHeader("ETag", session.sessionInfo.sessionId);
			put.setHeader("Content-Disposition", String.format("name=\"%s\"; filename=\"%s\"", "asset_data", fileType.fileName));
			switch (status) {
				case INTIAL:
					put.setHeader("Content-Type", "application/octet-stream");
					break;
				case STARTED:
					put.setHeader("Content-Range", String.format("bytes */%d", totalBytes));
					break;
				case RESUMED:
					put.setHeader("Content-Range", String.format("bytes */%d", totalBytes));
					break;
				default:
					break;
			}
			final Header[] headers = put.getAllHeaders();
			for (Header header : headers) {
				StringBuilder sb = new StringBuilder("- ");
				sb.append(header.getName()).append("=").append(header.getValue());
			}
			HttpHelper.execute(put, this);
		}
	}

	public void onRequestProgress(long bytes) {

	}
	
	@Override
	public void onProgress(long bytes) {
		// Overwrites the offset with the latest value the service reported.
		this.completedBytes = bytes;
		if (itemObserver != null) {
			this.itemObserver.onItemUploadProgress(this);
		}
	}
	
	@Override
	public void onError(Exception e) {
		// Setting STARTED makes the retried sendChunk run the offset query rather than start the
		// service upload directly.
		this.status = UploadStatus.STARTED;
		this.onFailure(e);
	}
	
	@Override
	public void onFailure(Exception e) {
		// The counter is compared before it is incremented. Five retries therefore run after 2, 4,
		// 8, 16 and 32 seconds, and the sixth failure marks the item FAILED.
		if (retryCount++ < MAX_RETRIES) {
			GalveraLog.error((new StringBuilder()).append("Upload failed ").append(e.toString()).append("! Retrying in ").append(Math.round(Math.pow(2, retryCount))).append(" seconds").toString());
			// Each retry runs sendChunk on a new Timer thread, not on the thread that reported the
			// failure.
			Timer delay = new Timer();
			delay.schedule(new TimerTask() {
				public void run() {
					UploadItem.this.sendChunk();
				}
			}, Math.round(Math.pow(2, retryCount)) * 1000);
		}
		else {
			this.status = UploadStatus.FAILED;
			if (itemObserver != null) {
				this.itemObserver.onItemUploadFailed(this, e);
			}
		}
	}
	
	@Override
	public void onResponse(int statusCode, String data) {
		// Only 200 counts as success from the service. If the body is not valid JSON, metadata
		// keeps its previous value but the item still completes.
		switch (statusCode) {
			case 200:
				status = UploadStatus.COMPLETED;
				try {
					metadata = new JSONObject(data);
				} catch (JSONException e) {}
				if (itemObserver != null) {
					this.itemObserver.onItemUploadCompleted(this);
				}
				break;
			default:
				this.status = UploadStatus.STARTED;
				this.onFailure(new Exception("Unexpected status " + statusCode));
				break;
		}
	}
	
	@Override
	public void onSuccess(Object o) {
		HttpResponse response = (HttpResponse)o;
		switch (response.getStatusLine().getStatusCode()) {
			// 308: server reports how much was already received
			case 308:
				final Header rangeHeader = response.getLastHeader("Range");
				if (rangeHeader != null) {
					// The value after the dash is the last byte held: bytes=0-999 gives 1000 as
					// the next offset. A last byte of 0 leaves the offset at 0, and an absent
					// header keeps the current offset.
					this.completedBytes = Long.parseLong(rangeHeader.getValue().split("-")[1]);
					if (this.completedBytes > 0)
						this.completedBytes++;

				}
				this.startUpload();
				break;
			// 200/201: the server already holds the whole file; other replies count as failures.
			case 200:
			case 201:
				status = UploadStatus.COMPLETED;
				try {
					metadata = new JSONObject(HttpHelper.readBody(response));
				} catch (Exception e) {}
				if (itemObserver != null) {
					this.itemObserver.onItemUploadCompleted(this);
				}
				break;
			default:
				this.onFailure(new Exception("Range query status code " + response.getStatusLine().getStatusCode()));
				break;
		}
	}
}
