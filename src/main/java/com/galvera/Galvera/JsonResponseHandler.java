/*
 * Handles the body of the video API GET that GalveraSdk.playVideo(String) starts, and plays the
 * video it describes. A JSON object is played as it is, and an array plays its first element. An
 * empty array, any other JSON value or a parse error plays nothing, and progress and failure
 * callbacks are ignored.
 */
package com.galvera.Galvera;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.galvera.Galvera.communication.http.StringListener;

final class JsonResponseHandler implements StringListener {
	final Object sdk;

	JsonResponseHandler(Object sdk) {
		this.sdk = sdk;
	}

	@Override
	public void onProgress(long current) { 
	}

	@Override
	public void onFailure(Exception e) { 
	}

	@Override
	public void onSuccess(Object response) {
		// The response is cast to String, so any other type throws ClassCastException.
		JSONTokener jsonTokener = new JSONTokener((String) response);
		try {
			// Only the first JSON value in the text is read, and trailing content is not checked.
			Object json = jsonTokener.nextValue();
			JSONObject videoData = null;
			
			if (json instanceof JSONObject) {
				videoData = (JSONObject) json;
				Galvera.playVideo(videoData);
			} else if (json instanceof JSONArray) {
				JSONArray arr = (JSONArray) json;
				if (arr.length() > 0) {
					videoData = arr.getJSONObject(0);
					Galvera.playVideo(videoData);
				}
			}
		} catch (JSONException e) {
		}
	}
}
