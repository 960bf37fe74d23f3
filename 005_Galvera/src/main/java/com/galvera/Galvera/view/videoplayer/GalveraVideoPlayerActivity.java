/*
 * Activity that parses the "videoData" intent extra as JSON, builds a VideoInfo with itself as
 * callback and plays it in a full-screen QualityVideoPlayerView. When the VideoInfo dispatches an
 * event back, the event's data is returned to the caller through sendResult with resultCode. Back
 * presses are forwarded to the view as "backButtonPressed", playback pauses with the activity, and
 * the view is released before the superclass destroy runs.
 */
package com.galvera.Galvera.view.videoplayer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.galvera.Galvera.communication.EventBridge;
import com.galvera.Galvera.core.Event;
import com.galvera.Galvera.core.EventCallback;
import com.galvera.Galvera.core.VideoInfo;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.GalveraActivity;

import org.json.JSONObject;

public class GalveraVideoPlayerActivity extends GalveraActivity implements EventCallback {

    /**
     * Public and static, so one value is shared by every instance and any code can change the
     * result code that dispatchEvent sends.
     */
    public static int resultCode = 1;
    private QualityVideoPlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String videoData = getIntent().getStringExtra("videoData");

        JSONObject videoJson = null;

        if (videoData != null) {
            try {
                videoJson = new JSONObject(videoData);
            } catch (Exception e) {
                GalveraLog.error("Video data is invalid!");
                finish();
                return;
            }
        }

        if (videoJson != null) {
            VideoInfo videoInfo = new VideoInfo(videoJson);
            videoInfo.setCallback(this);
            playerView = new QualityVideoPlayerView(getBaseContext());
            addContentView(playerView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            playerView.setVideo(videoInfo);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                EventBridge.sendEvent(playerView, "backButtonPressed", null);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (playerView != null) {
            playerView.release();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (playerView != null && playerView.isPlaying()) {
            playerView.pause();
        }
    }

    @Override
    public final void dispatchEvent(Event event, String[] keys) {
        Bundle b = new Bundle();
        b.putString("data", event.getData().toString());
        sendResult(resultCode, b);
    }
}
