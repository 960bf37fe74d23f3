/*
 * Holds a GalveraWebAppEventImplementation and, when bytes arrive or fail, builds a JSON message
 * for that implementation's webAppView. It skips the send when the view is null and logs any
 * exception.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.Utils;
import com.galvera.Galvera.device.GalveraLog;
import org.json.JSONObject;

/**
 * Passes camera results to the web app as an "image_selected" event with status "ok" or
 * "cancelled".
 */
final class WebAppCameraImageCallback implements ByteArrayCallback {
	
	final GalveraWebAppEventImplementation implementation;
	
	WebAppCameraImageCallback(GalveraWebAppEventImplementation impl) {
		this.implementation = impl;
	}
	
	/**
	 * If base64Encode returns null, nothing is sent, not even a cancelled status.
	 */
	public void onBytesReady(byte[] image) {
		String data = Utils.base64Encode(image);
		if (data != null) {
			
			JSONObject eventData = new JSONObject();
			try {
				eventData.put("status", "ok");
				// The prefix keeps a space after the comma, which is part of the value the web app
				// gets.
				eventData.put("data", "data:image/jpg;base64, " + data);
				if (this.implementation.webAppView != null) {
					this.implementation.webAppView.sendMessage("image_selected", eventData);	
				}									
			} catch (Exception ex) {
				GalveraLog.error("Could not send image to webapp!");
			}
		}
	}

	@Override
	public void onBytesFailed() {
		// Sends only the status, with no data field.
		JSONObject eventData = new JSONObject();
		try {
			eventData.put("status", "cancelled");
			if (this.implementation.webAppView != null) {
				this.implementation.webAppView.sendMessage("image_selected", eventData);	
			}									
		} catch (Exception ex) {
			GalveraLog.error("Could not send image to webapp!");
		}
	}

}
