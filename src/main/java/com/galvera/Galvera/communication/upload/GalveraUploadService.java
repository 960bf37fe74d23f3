/*
 * Uploads one file to a target URL with one authenticated HTTP PUT on the service's worker thread,
 * resuming from a byte offset given in the starting intent. onHandleIntent reads every parameter
 * from intent extras and streams the rest of the file through a progress-counting entity. It
 * reports through the ResultReceiver carried in the intent, with codes 1 started, 3 progress, 2
 * response and 4 error. UploadResultReceiver turns those codes back into UploadCallback calls.
 */
package com.galvera.Galvera.communication.upload;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.ProgressEntity;
import com.galvera.Galvera.communication.http.ResponseHandler;
import com.galvera.Galvera.communication.upload.UploadSession.UploadStatus;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class GalveraUploadService extends IntentService {
	public interface UploadCallback {
		void onResponse(int statusCode, String response);
		void onProgress(long completedBytes);
		void onError(Exception e);
	}

	/**
	 * Runs on the Handler passed in, so listener calls arrive on that Handler's thread and not on
	 * the service's worker thread. Code 1 is ignored, and a progress bundle sent before the entity
	 * has reported any bytes yields 0 from getLong.
	 */
	static final class UploadResultReceiver extends ResultReceiver {

		private UploadItem item;
		private UploadCallback listener;

		public UploadResultReceiver(Handler handler, UploadItem item, UploadCallback listener) {
			super(handler);
			this.listener = listener;
			this.item = item;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if (this.listener != null) {
				switch (resultCode) {
				case 1:
					break;
				case 2:
					this.listener.onResponse(resultData.getInt("status_code"), resultData.getString("response"));
					break;
				case 3:
					long totalBytes = resultData.getLong("bytes_total");
					this.listener.onProgress(resultData.getLong("bytes_completed"));
					break;
				case 4:
					this.listener.onError(new Exception(resultData.getString("error")));
					break;
				}
			}
		}
	}

	public GalveraUploadService() {
		super("GalveraUploadService");
	}

	/**
	 * IntentService calls this on its own worker thread, one intent at a time, so the blocking
	 * execute below does not hold up the caller.
	 */
	protected void onHandleIntent(Intent intent) {

		String credentials = intent.getStringExtra("access_token");
		String file = intent.getStringExtra("file");
		String id = intent.getStringExtra("id");
		String itemIdentifier = intent.getStringExtra("item_Identifier");
		String target = intent.getStringExtra("target");
		ResultReceiver receiver = intent.getParcelableExtra("result_receiver");

		// Both counts default to 0 when absent, and the body length sent is totalBytes minus
		// completedBytes: for example 5000 - 1000 = 4000 bytes.
		long totalBytes = intent.getLongExtra("bytes_total", 0);
		long completedBytes = intent.getLongExtra("bytes_completed", 0);
		long finalByte = totalBytes - 1;
		// Shared by two threads: the entity's progress callback writes bytes_completed into it,
		// and the ticker thread sends this same Bundle every 300 ms.
		final Bundle progress = new Bundle();
		progress.putLong("bytes_total", totalBytes);
		// This runs before the try, so a missing or unknown status name throws out of the method
		// and no error result reaches the receiver.
		UploadStatus state = UploadStatus.valueOf(intent.getStringExtra("status"));
		try {
			FileInputStream fileStream = new FileInputStream(file);
			InputStream inputStream = fileStream;
			fileStream.skip(completedBytes);
			InputStreamEntity inputStreamEntity = new InputStreamEntity(inputStream, totalBytes - completedBytes);
			ProgressEntity progressEntity = new ProgressEntity(inputStreamEntity, new ResponseHandler() {
				@Override
				public void onSuccess(Object resonse) {
				}

				@Override
				public void onFailure(Exception e) {
				}

				@Override
				public void onProgress(long bytes) {
					progress.putLong("bytes_completed", bytes);
				}
			});
			final HttpPut httpUpload = new HttpPut(target);
			httpUpload.setHeader("Authorization", "Bearer " + credentials);
			httpUpload.setHeader("ETag", id);
			httpUpload.setHeader("Content-Disposition", String.format("name=\"%s\"; filename=\"%s\"", "asset_data", itemIdentifier));
			switch(state) {
				case INTIAL:
					httpUpload.setHeader("Content-Type", "application/octet-stream");
					break;
				case STARTED:
					httpUpload.setHeader("Content-Range", String.format("bytes */%d", totalBytes));
					break;
				case RESUMED:
					httpUpload.setHeader("Content-Range", String.format("bytes %d-%d/%d", completedBytes, finalByte, totalBytes));
					break;
				default:
					break;
			}
			final Header[] headers = httpUpload.getAllHeaders();
			for (Header header : headers) {
				StringBuilder sb = new StringBuilder("- ");
				sb.append(header.getName()).append("=").append(header.getValue());
			}
			httpUpload.setEntity(progressEntity);
			HttpClient client = new DefaultHttpClient();
			// result codes: 1 started, 2 response, 3 progress, 4 error
			receiver.send(1, new Bundle());
			// Progress is pushed on a fixed 300 ms schedule, first after 300 ms, rather than on
			// each chunk written.
			Timer progressTicker = new Timer();
			progressTicker.schedule(new TimerTask() {
				@Override
				public void run() {
					receiver.send(3, progress);
				}
			}, 300, 300);
			final HttpResponse response;
			final int statusCode;
			final String body;
			try {
				response = client.execute(httpUpload);
				statusCode = response.getStatusLine().getStatusCode();
				body = HttpHelper.readBody(response);
			} finally {
				// Cancelled on success and on error, so the timer thread stops sending
				// progress before the result is sent.
				progressTicker.cancel();
				progressTicker.purge();
			}
			Bundle resultData = new Bundle();
			resultData.putInt("status_code", statusCode);
			resultData.putString("response", body);

			receiver.send(2, resultData);
		}
		catch (Exception e) {
			// Any failure, from opening the file to reading the body, is reported as code 4
			// carrying only the exception message, from which the receiver builds a new Exception.
			e.printStackTrace();
			Bundle resultData = new Bundle();
			resultData.putString("error", e.getMessage());

			receiver.send(4, resultData);
		}
	}

	/**
	 * Binds the upload to the current Activity, whose base context later starts the service; the
	 * file path is only known once fetchFile reports back.
	 */
	public static void uploadItem(UploadItem item, UploadCallback callback) {
		final Activity activity = GalveraActivityCallbacks.getCurrentActivity();
		item.fetchFile(new UploadStartCallback(callback, item, activity));
	}
}
