/*
 * Static helpers that open the first usable front camera and choose a capture size near 640x480.
 */
package com.galvera.Galvera.facecam;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;

import java.util.List;

public final class CameraUtil {
	@TargetApi(9)
	public static Camera openFrontCamera(CameraInfo cammeraInfo) {
		try {
			int cameraCount = Camera.getNumberOfCameras();
			Camera cam = null;
			for (int i = 0; i < cameraCount; i++) {
				Camera.getCameraInfo(i, cammeraInfo);
				if (cammeraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					try {
						cam = Camera.open(i);
						break;
					} catch (RuntimeException e) {
					}
				}
			}
			return cam;
		} catch (Exception e) {
		}
		return null;
	}

	public static Size pickPreviewSize(Camera camera, boolean preview) {
		if (camera != null) {
			Size maxSize = null;
			List<Size> previewSizes = null;
			if (preview) {
				previewSizes = camera.getParameters().getSupportedPreviewSizes();
			} else {
				previewSizes = camera.getParameters().getSupportedVideoSizes();
				if (previewSizes == null) {
					previewSizes = camera.getParameters().getSupportedPreviewSizes();
				}
			}
			// An exact 640x480 wins at once. Otherwise the last size with width strictly between
			// 320 and 720 is kept, so 1280x720, 704x576, 352x288 yields 352x288. No match gives
			// null.
			for (Size previewSize : previewSizes) {
				if (previewSize.width == 640 && previewSize.height == 480) {
					maxSize = previewSize;
					break;
				}
				if (previewSize.width > 320 && previewSize.width < 720) {
					maxSize = previewSize;
				}
			}
			return maxSize;
		}
		return null;
	}
}
