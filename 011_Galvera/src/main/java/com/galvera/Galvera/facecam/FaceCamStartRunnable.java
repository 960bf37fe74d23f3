/*
 * Runnable that start2 posts to the UI thread to run openCameraAndPreview on its FaceCam.
 */
package com.galvera.Galvera.facecam;

final class FaceCamStartRunnable implements Runnable {
	final FaceCam faceCam;

	FaceCamStartRunnable(FaceCam faceCam) {
		this.faceCam = faceCam;
	}

	@Override
	public final void run() {
		faceCam.openCameraAndPreview();
	}
}
