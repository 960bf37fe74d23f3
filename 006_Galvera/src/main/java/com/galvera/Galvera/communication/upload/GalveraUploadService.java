/*
 * Runs one file upload per queued intent on the service's worker thread. It reads the file path,
 * target URL, token and byte offsets from the intent extras, then streams the unsent tail of the
 * file in a PUT whose range header depends on the upload status. Start, completion and failure are
 * reported to the caller's ResultReceiver with codes 1, 2 and 4, and a timer pushes progress every
 * 300 ms while the request runs. startUpload separately wraps a callback, an executor and the
 * current activity into an ActivityUploadTask and runs it on that executor.
 */
package com.galvera.Galvera.communication.upload;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.FileInputStream;
import java.util.Timer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.communication.http.HttpResponses;
import com.galvera.Galvera.communication.http.ProgressEntity;

public class GalveraUploadService extends IntentService {

	public GalveraUploadService() {
		// The name given to IntentService labels its worker thread.
		super("GalveraUploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String token = intent.getStringExtra("access_token");
		String filePath = intent.getStringExtra("file");
		String eTag = intent.getStringExtra("id");
		String itemId = intent.getStringExtra("item_Identifier");
		String uploadUrl = intent.getStringExtra("target");
		ResultReceiver progressReceiver = intent.getParcelableExtra("result_receiver");
		long bytesTotal = intent.getLongExtra("bytes_total", 0);
		long bytesUploaded = intent.getLongExtra("bytes_completed", 0);
		// Inclusive index of the last byte; for a 1000-byte file resumed at 400 the header becomes
		// bytes 400-999/1000.
		long bytesEnd = bytesTotal - 1;

		Bundle progressBundle = new Bundle();
		progressBundle.putLong("bytes_total", bytesTotal);
		
		// Parsed before the try block, so a missing or unknown status string throws out of
		// onHandleIntent and the receiver gets no message at all.
		UploadStatus status = UploadStatus.valueOf(intent.getStringExtra("status"));
		try {
			FileInputStream fis = new FileInputStream(filePath);

			// Skipping the already-sent prefix and sizing the entity to the remainder sends only
			// the tail: a total of 1000 with 400 completed gives a 600-byte body.
			fis.skip(bytesUploaded);
			InputStreamEntity inputEntity = new InputStreamEntity(fis, bytesTotal - bytesUploaded);
			ProgressEntity progressEntity = new ProgressEntity(inputEntity, new UploadProgressListener(this, progressBundle));

			HttpPut put = new HttpPut(uploadUrl);
			put.setHeader("Authorization", "Bearer " + token);
			put.setHeader("ETag", eTag);
			put.setHeader("Content-Disposition", String.format("name=\"%s\"; filename=\"%s\"", "asset_data", itemId));
			
			// INTIAL sends only a content type, STARTED announces the total size with no byte
			// range, and RESUMED states the exact range this body covers.
			switch (status) {
				case INTIAL:
					put.setHeader("Content-Type", "application/octet-stream");
					break;
				case STARTED:
					put.setHeader("Content-Range", String.format("bytes */%d", bytesTotal));
					break;
				case RESUMED:
					put.setHeader("Content-Range", String.format("bytes %d-%d/%d", bytesUploaded, bytesEnd, bytesTotal));
					break;
			}
			
			for (Header h : put.getAllHeaders()) {
				new StringBuilder("- ").append(h.getName()).append("=").append(h.getValue()).toString();
			}
			
			put.setEntity(progressEntity);

			HttpClient httpClient = new DefaultHttpClient();
			// upload is starting
			progressReceiver.send(1, new Bundle());

			int statusCode;
			String response;

			Bundle b;
			Timer progressTimer = new Timer();
			// The same progressBundle instance goes to the UploadProgressListener and to
			// ProgressTask; the task first runs after 300 ms and then every 300 ms.
			ProgressTask progressTask = new ProgressTask(this, progressReceiver, progressBundle);
			progressTimer.schedule(progressTask, 300, 300);

			try {
				HttpResponse httpResponse = httpClient.execute(put);
				statusCode = httpResponse.getStatusLine().getStatusCode();
				response = HttpResponses.readBody(httpResponse);
			} finally {
				// Cancelling in finally stops the timer thread even when execute or reading the
				// body throws, so no progress is reported after the result.
				progressTimer.cancel();
				progressTimer.purge();
			}
			
			b = new Bundle();
			b.putInt("status_code", statusCode);
			b.putString("response", response);
			// upload finished with a server response
			progressReceiver.send(2, b);
		} catch (Exception e) {
			e.printStackTrace();
			Bundle b = new Bundle();
			b.putString("error", e.getMessage());
			// upload failed
			progressReceiver.send(4, b);
		}
	}
	
	public static void startUpload(final UploadExecutor e, final UploadCallback c) {
		final Activity launchActivity = ActivityHolder.getActivity();
		UploadExecutor exec = e;
		UploadCallback callback = c;
		
		ActivityUploadTask task = new ActivityUploadTask(callback, exec, launchActivity);
		// exec and e are the same executor; the task carries the callback and the activity that
		// was current when startUpload was called.
		e.execute(task);
	}
}
