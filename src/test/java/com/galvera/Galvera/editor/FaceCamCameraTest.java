package com.galvera.Galvera.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.facecam.CameraUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowCamera;

/**
 * The camera rules FaceCam's session start rests on: only a front camera is opened, and the
 * preview / video size is 640x480 when offered, else the last width between 320 and 720.
 */
@RunWith(GalveraTestRunner.class)
public class FaceCamCameraTest {

    private Camera camera;

    @After
    public void tearDown() {
        if (camera != null) {
            camera.release();
        }
        ShadowCamera.clearCameraInfo();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private Camera cameraWithSizes(int... widthHeight) {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        camera = CameraUtil.openFrontCamera(new Camera.CameraInfo());
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).initSupportedPreviewSizes();
        for (int i = 0; i < widthHeight.length; i += 2) {
            shadowOf(parameters).addSupportedPreviewSize(widthHeight[i], widthHeight[i + 1]);
        }
        camera.setParameters(parameters);
        return camera;
    }

    @Test
    public void onlyTheFrontCameraIsOpened() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        assertNull(CameraUtil.openFrontCamera(new Camera.CameraInfo()));

        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Camera.CameraInfo info = new Camera.CameraInfo();
        camera = CameraUtil.openFrontCamera(info);
        assertNotNull(camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, info.facing);
    }

    @Test
    public void sixFortyByFourEightyWins() {
        Camera.Size size = CameraUtil.pickPreviewSize(cameraWithSizes(480, 360, 640, 480, 704, 576), true);
        assertEquals(640, size.width);
        assertEquals(480, size.height);
    }

    @Test
    public void otherwiseTheLastWidthBetween320And720() {
        // no separate video sizes: the video size comes from the preview sizes
        Camera.Size size = CameraUtil.pickPreviewSize(cameraWithSizes(480, 360, 704, 576, 1280, 720, 320, 240), false);
        assertEquals(704, size.width);
        assertEquals(576, size.height);
    }

    @Test
    public void noSizeInRangeGivesNone() {
        assertNull(CameraUtil.pickPreviewSize(cameraWithSizes(320, 240, 1280, 720), true));
        assertNull(CameraUtil.pickPreviewSize(null, true));
    }
}
