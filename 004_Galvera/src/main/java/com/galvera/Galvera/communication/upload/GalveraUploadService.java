/*
 * Runs one file upload per intent on the IntentService worker thread. It reads the file path,
 * target, token, byte counts and saved status from the intent extras, sends the unsent tail of the
 * file as an HTTP PUT, and reports back through the ResultReceiver passed in the same intent.
 * Codes 1, 2 and 4 mark the start, the server reply and an exception. Meanwhile a Timer running
 * ProgressReportTask reports progress, and it is stopped on either outcome. startUpload is the
 * entry point: it asks the item for its file path and lets UploadLauncher build and start the
 * intent.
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

import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.ProgressEntity;
import com.galvera.Galvera.device.DeviceInfo;

public class GalveraUploadService extends IntentService {
	public GalveraUploadService() {
		super("GalveraUploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each key read here is written by UploadLauncher.onSuccess; a missing long extra falls
		// back to 0.
		String access_token = intent.getStringExtra("access_token");
		String mp4FilePath = intent.getStringExtra("file");
		String id = intent.getStringExtra("id");
		String identifier = intent.getStringExtra("item_Identifier");
		String target = intent.getStringExtra("target");
		ResultReceiver resultReceiver = intent.getParcelableExtra("result_receiver");
		long bytesTotal = intent.getLongExtra("bytes_total", 0);
		long bytesCompleted = intent.getLongExtra("bytes_completed", 0);
		// Last byte index, inclusive, as Content-Range expects: for bytes_total 1000 it is 999.
		long rangeEnd = bytesTotal - 1;
		
		Bundle uploadEventBundle = new Bundle();
		uploadEventBundle.putLong("bytes_total", bytesTotal);

		// Parsed outside the try block, so a missing or unknown status name throws before any
		// result reaches the receiver.
		UploadStatus status = UploadStatus.valueOf(intent.getStringExtra("status"));
		Timer timer = null;
		try {
			FileInputStream fs = new FileInputStream(mp4FilePath);
			// Skipping the uploaded prefix and sizing the entity to the remainder sends only the
			// tail: with 1000 total and 400 completed, 400 bytes are skipped and a 600-byte body
			// follows.
			fs.skip(bytesCompleted);
			InputStreamEntity inputStreamEntity = new InputStreamEntity(fs, bytesTotal - bytesCompleted);
			// The same uploadEventBundle goes to ProgressCallback here and to ProgressReportTask
			// below, so both share it along with bytes_total.
			ProgressEntity fileEntity = new ProgressEntity(inputStreamEntity, new ProgressCallback(this, uploadEventBundle));
			HttpPut httpPut = new HttpPut(target);
			httpPut.setHeader("Authorization", "Bearer " + access_token);
			httpPut.setHeader("ETag", id);
			String formatString = "name=\"%s\"; filename=\"%s\"";
			String assetNameString = "asset_data";
			httpPut.setHeader("Content-Disposition", String.format(formatString, assetNameString, identifier));

			switch (status) {
			case INTIAL:
				httpPut.setHeader("Content-Type", "application/octet-stream");
				break;
			case STARTED:
				httpPut.setHeader("Content-Range", String.format("bytes */%d", bytesTotal));
				break;
			case RESUMED:
				httpPut.setHeader("Content-Range", String.format("bytes %d-%d/%d", bytesCompleted, rangeEnd, bytesTotal));
				break;
			}

			for (Header header : httpPut.getAllHeaders()) {
				new StringBuilder().append("- ").append(header.getName()).append("=").append(header.getValue()).toString();
			}

			httpPut.setEntity(fileEntity);

			HttpClient httpClient = new DefaultHttpClient();

			HttpResponse response = null;

			// Code 1 only signals the start; the receiver ignores it.
			resultReceiver.send(1, new Bundle());
			timer = new Timer();
			// Progress is pushed every 300 ms, first after 300 ms, until the timer is cancelled.
			timer.schedule(new ProgressReportTask(this, resultReceiver, uploadEventBundle), 300, 300);
			// Blocks this worker thread until the body is sent and the reply arrives.
			response = httpClient.execute(httpPut);
			int statusCode = response.getStatusLine().getStatusCode();

			String resultString = HttpHelper.readBody(response);
			// The timer is cancelled here on success; the catch block cancels it on failure.
			timer.cancel();
			timer.purge();
			Bundle resultBundle = new Bundle();
			resultBundle.putInt("status_code", statusCode);
			resultBundle.putString("response", resultString);
			// Any HTTP status, not only 2xx, takes this path as code 2; judging the status is left
			// to the callback.
			resultReceiver.send(2, resultBundle);

		} catch (Exception e) {
			e.printStackTrace();
			// timer is still null when the failure came before scheduling, for example when the
			// file cannot be opened.
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}
			Bundle errorBundle = new Bundle();
			errorBundle.putString("error", e.getMessage());
			// Code 4 carries only the exception message, which may be null.
			resultReceiver.send(4, errorBundle);
		}

	}

	/**
	 * The current activity is captured now and later gives UploadLauncher the context to start
	 * this service once the item's file path arrives.
	 */
	public static void startUpload(UploadItem item, UploadCallback resultCallback) {
		Activity activity = DeviceInfo.getCurrentActivity();
		item.fetchFile(new UploadLauncher(resultCallback, item, activity));
	}

}
