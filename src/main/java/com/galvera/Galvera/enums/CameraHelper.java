package com.galvera.Galvera.enums;

import android.annotation.TargetApi;
import android.hardware.Camera;

import java.util.List;

/**
 * Helper class for opening the front facing camera
 * and picking a preview or video size from its supported sizes
 */
public final class CameraHelper {

    /**
     *
     * @param cameraInfo
     * An instance used as an out variable, filled with the info of each inspected camera
     * @return
     * The opened front facing camera, or null if none could be opened
     */
    @TargetApi(9)
    public static Camera openFrontCamera(Camera.CameraInfo cameraInfo) {
        // Any failure while listing cameras, including a null cameraInfo, ends the search and
        // yields null.
        try {
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    try {
                        // Only front facing cameras are opened; a back camera is never returned
                        // even if it is the only one.
                        return Camera.open(i);
                    } catch (RuntimeException e) {
                        // might fail if camera is not available, try the next one
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     *
     * @param camera
     * The initialized camera of which's preview or video sizes will be listed and compared
     * @return
     * 640x480 if supported, otherwise the last listed size wider than 320 and narrower than 720, or null
     */
    @SuppressWarnings("deprecation")
    public static Camera.Size pickPreviewSize(Camera camera, boolean getPreview) {
        Camera.Size selectedSize = null;

        if (camera != null) {

            List<Camera.Size> sizes;

            if (getPreview) {
                sizes = camera.getParameters().getSupportedPreviewSizes();
            } else {
                sizes = camera.getParameters().getSupportedVideoSizes();

                // Devices without separate video sizes return null here, so the preview sizes are
                // used instead.
                if (sizes == null) {
                    sizes = camera.getParameters().getSupportedPreviewSizes();
                }
            }

            // An exact 640x480 wins at once; otherwise later matches overwrite earlier ones, so
            // the last width in 321..719 is kept. A null list from getSupportedPreviewSizes would
            // throw here.
            for (Camera.Size s : sizes) {
                if (s.width == 640 && s.height == 480) {
                    selectedSize = s;
                    break;
                } else if (s.width > 320 && s.width < 720) {
                    selectedSize = s;
                }
            }
        }

        return selectedSize;
    }
}
