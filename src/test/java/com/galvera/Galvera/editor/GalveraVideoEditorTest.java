package com.galvera.Galvera.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.recording.Mp4Files;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.videoplayer.CameraPreviewView;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.GalveraVideoEditorActivity;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;
import com.galvera.Galvera.view.videoplayer.controls.DraggableView;
import com.galvera.Galvera.view.videoplayer.controls.FacecamLayer;
import com.galvera.Galvera.view.videoplayer.controls.MicrophoneOverlayLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

/**
 * The video editor opened on a session recorded in the test: two screen segments of 6 s that the
 * editor merges before playing.
 */
@RunWith(GalveraTestRunner.class)
public class GalveraVideoEditorTest {

    private EditSession session;
    private GalveraVideoEditorActivity editor;
    private SessionPlayerView player;

    @Before
    public void setUp() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        GalveraActivityCallbacks.attach(game, null);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String name : new String[] { PackageManager.FEATURE_MICROPHONE, PackageManager.FEATURE_CAMERA_FRONT }) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = name;
            shadowOf(pm).addSystemAvailableFeature(feature);
        }

        session = SessionManager.createSession();
        Mp4Files.writeVideo(session.createItemPath(TrackType.SCREEN), 6);
        Mp4Files.writeVideo(session.createItemPath(TrackType.SCREEN), 6);

        // opened as the web app's open-editor event and the player's edit button do
        ViewLauncher.openVideoEditor(session.sessionId, OpenType.NEW_ACTIVITY, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(GalveraVideoEditorActivity.class.getName(), intent.getComponent().getClassName());
        editor = Robolectric.buildActivity(GalveraVideoEditorActivity.class, intent).setup().get();
        player = editor.editorView;
        GalveraActivityCallbacks.attach(editor, null);
        waitUntil(() -> player.getCurrentVideoPath() != null);
    }

    interface Condition { boolean holds() throws Exception; }

    /** Runs the main looper while the session's mp4 tasks work in the background. */
    private static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.holds());
    }

    private VideoView videoView() {
        for (int i = 0; i < player.getChildCount(); i++) {
            if (player.getChildAt(i) instanceof VideoView) {
                return (VideoView) player.getChildAt(i);
            }
        }
        throw new AssertionError("no VideoView");
    }

    /** The player reports the video prepared with the given length. */
    private void prepared(int durationMs) {
        shadowOf(videoView()).setDuration(durationMs);
        shadowOf(videoView()).getOnPreparedListener().onPrepared(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCommentaryStaysInTheCornerItIsDroppedIn() throws Exception {
        recordCommentary();
        View handle = player.findViewById(R.id.galveraMicrophoneContainer);
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 2000, 2000, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 2000, 2000, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("BottomRight", session.clientMetadata.getString("camera_corner"));
        assertEquals(GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT, FaceCam.loadPreviewOrigin());
        assertEquals(1, session.getItems(TrackType.MICROPHONE).size());
    }

    /** Drags a thumb of the slider by dx pixels, as a finger does. */
    private static void drag(GalveraRangeSlider slider, View thumb, float dx) {
        float x = thumb.getX() + thumb.getWidth() / 2f;
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void anEditorOpenedOnAnUnknownSessionCanBeLeftAndClosed() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalveraVideoEditorActivity.class);
        intent.putExtra("sessionId", "no-such-session");
        org.robolectric.android.controller.ActivityController<GalveraVideoEditorActivity> controller =
                Robolectric.buildActivity(GalveraVideoEditorActivity.class, intent).setup();
        controller.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void theEditorOpensOnTheMergedSessionVideo() throws Exception {
        assertNotNull(player.getComponent("trimmer"));
        assertEquals(1, session.getItems(TrackType.SCREEN).size());
        assertEquals(session.getItems(TrackType.SCREEN).get(0), player.getCurrentVideoPath());
        assertEquals(12.0, Mp4Files.duration(player.getCurrentVideoPath()), 0.01);
    }

    @Test
    public void trimmingKeepsTheSelectedRange() throws Exception {
        prepared(12000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GalveraRangeSlider slider = (GalveraRangeSlider) player.findViewById(R.id.editorRangeSlider);
        View trimButton = player.findViewById(R.id.editorTrimButton);
        assertFalse(trimButton.isEnabled());
        // the user moves the end a quarter to the left and the start a quarter to the right; the
        // range is 0..1 over the slider's width less its three thumbs (16, 8 and 16 dp)
        float quarter = (slider.getWidth() - 40) / 4f;
        drag(slider, slider.getChildAt(4), -quarter);
        drag(slider, slider.getChildAt(3), quarter);
        assertEquals(0.75f, slider.getMaxValue(), 0.01f);
        assertEquals(0.25f, slider.getMinValue(), 0.01f);
        assertTrue(trimButton.isEnabled());
        trimButton.performClick();

        waitUntil(() -> session.getItems(TrackType.SCREEN_TRIMMED).size() > 0 && player.isScreenTrimmed());
        String trimmed = session.getItems(TrackType.SCREEN_TRIMMED).get(0);
        // 3 s to 9 s of the 12 s video
        assertEquals(6.0, Mp4Files.duration(trimmed), 0.01);
        assertEquals(trimmed, player.getCurrentVideoPath());
        assertEquals(View.VISIBLE, player.findViewById(R.id.editorUndoTrimButton).getVisibility());

        player.findViewById(R.id.editorUndoTrimButton).performClick();
        assertEquals(0, session.getItems(TrackType.SCREEN_TRIMMED).size());
        assertFalse(player.isScreenTrimmed());
    }

    @Test
    public void thePreviewFollowsTheTrimRangeAfterAnEarlierSeek() throws Exception {
        prepared(12000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GalveraRangeSlider slider = (GalveraRangeSlider) player.findViewById(R.id.editorRangeSlider);
        float quarter = (slider.getWidth() - 40) / 4f;
        // moving the end shows the frame at the new end: 9 s
        drag(slider, slider.getChildAt(4), -quarter);
        assertEquals(9000, player.getCurrentPosition(), 150);
        // the player finishes that seek, and the control's 220 ms seek throttle runs out
        player.onSeekComplete(new MediaPlayer());
        Thread.sleep(300);
        // moving it again shows the frame at the next end: 6 s
        drag(slider, slider.getChildAt(4), -quarter);
        assertEquals(6000, player.getCurrentPosition(), 150);
    }

    @Test
    public void trimmingSkipsACommentaryWhoseFileIsMissing() throws Exception {
        // a microphone commentary whose recording never reached the disk
        session.createItemPath(TrackType.MICROPHONE);
        prepared(12000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GalveraRangeSlider slider = (GalveraRangeSlider) player.findViewById(R.id.editorRangeSlider);
        drag(slider, slider.getChildAt(4), -(slider.getWidth() - 40) / 4f);
        player.findViewById(R.id.editorTrimButton).performClick();

        waitUntil(() -> session.getItems(TrackType.SCREEN_TRIMMED).size() > 0 && player.isScreenTrimmed());
        assertEquals(9.0, Mp4Files.duration(session.getItems(TrackType.SCREEN_TRIMMED).get(0)), 0.01);
        assertEquals(0, session.getItems(TrackType.MICROPHONE_TRIMMED).size());
    }

    @Test
    public void commentaryButtonsOnASessionNoLongerCurrentDoNotCrash() throws Exception {
        // the recording's session was closed, e.g. the game went on: the editor still shows it
        session.close();
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)).setWiredHeadsetOn(true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        try {
            for (int buttonId : new int[] { R.id.galveraShowMicrophoneAvatar, R.id.galveraShowFaceCamButton }) {
                prepared(12000);
                player.showControls();
                shadowOf(Looper.getMainLooper()).idle();
                player.getComponent("editorbuttons").getView().findViewById(buttonId).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                // nothing can be recorded into a closed session: the countdown ends the attempt
                assertFalse(CameraPreviewView.isRecording());
            }
        } finally {
            ShadowCamera.clearCameraInfo();
        }
        assertEquals(0, session.getItems(TrackType.MICROPHONE).size());
        assertEquals(0, session.getItems(TrackType.CAMERA).size());
    }

    private void recordCommentary() {
        recordCommentary(R.id.galveraShowMicrophoneAvatar);
    }

    /** Records a commentary over the whole video with the top bar's button {@code buttonId}. */
    private void recordCommentary(int buttonId) {
        prepared(12000);
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)).setWiredHeadsetOn(true);
        // the user brings up the controls, then taps the button
        player.showControls();
        shadowOf(Looper.getMainLooper()).idle();
        player.getComponent("editorbuttons").getView().findViewById(buttonId).performClick();
        // the 4 s countdown, then the recorder and the video start together
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(CameraPreviewView.isRecording());
        // the game's video plays under the commentary until its end
        shadowOf(videoView()).getOnCompletionListener().onCompletion(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMicrophoneCommentaryIsRecordedIntoTheSession() throws Exception {
        recordCommentary();
        assertFalse(CameraPreviewView.isRecording());
        assertTrue(CameraPreviewView.getSuccessRecoding());
        assertEquals(1, session.getItems(TrackType.MICROPHONE).size());
        // the recorded commentary now plays over the video
        assertTrue(player.getComponent("microphone") instanceof MicrophoneOverlayLayer);
    }

    /** Drags the overlay by its handle onto the trashcan, as a finger does, and confirms the removal. */
    private void dropOnTrashcan(String overlay, View handle) {
        View dragged = ((DraggableView) player.getComponent(overlay)).getDraggedView();
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View trashcan = (View) player.findViewById(R.id.galveraTrashcan).getParent();
        float dx = trashcan.getX() + trashcan.getWidth() / 2f - (dragged.getX() + dragged.getWidth() / 2f);
        float dy = trashcan.getY() + trashcan.getHeight() / 2f - (dragged.getY() + dragged.getHeight() / 2f);
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, dx, dy, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, dx, dy, 0));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void droppingTheCommentaryOnTheTrashcanRemovesIt() throws Exception {
        recordCommentary();
        dropOnTrashcan("microphone", player.findViewById(R.id.galveraMicrophoneContainer));
        assertEquals(0, session.getItems(TrackType.MICROPHONE).size());
    }

    @Test
    public void aFaceCamCommentaryIsRecordedAndDroppedOnTheTrashcan() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        try {
            recordCommentary(R.id.galveraShowFaceCamButton);
        } finally {
            ShadowCamera.clearCameraInfo();
        }
        assertEquals(0, session.getItems(TrackType.MICROPHONE).size());
        assertEquals(1, session.getItems(TrackType.CAMERA).size());
        FacecamLayer layer = (FacecamLayer) player.getComponent("facecam");
        View facecamPlayer = layer.getView().findViewById(R.id.galveraFaceCamVideoPlayer);
        // the commentary's own player prepares and shows it
        VideoView facecamVideo = (VideoView) ((ViewGroup) facecamPlayer).getChildAt(0);
        shadowOf(facecamVideo).getOnPreparedListener().onPrepared(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, facecamPlayer.getVisibility());

        dropOnTrashcan("facecam", facecamPlayer);
        assertEquals(0, session.getItems(TrackType.CAMERA).size());
    }
}
