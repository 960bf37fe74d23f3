/*
 * Runnable that dispatches THUMBNAIL_READY_AT_TEXTUREID through GalveraActivityCallbacks, passing
 * the texture id first and the orientation second.
 */
package com.galvera.Galvera.communication;

final class ThumbnailTextureTask implements Runnable {
	final int textureId;
	final int orientation;
	
	ThumbnailTextureTask(int textureId, int orientation) {
		this.textureId = textureId;
		this.orientation = orientation;
	}
	
	public void run() {
		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.THUMBNAIL_READY_AT_TEXTUREID, textureId, orientation);
	}
}
