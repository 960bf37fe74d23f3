/*
 * Plays a video described by JSON in the intent's videoData extra and sends the video's JSON back
 * whenever its model changes. Malformed JSON logs an error and finishes at once; a missing extra
 * leaves the activity without a player. Back, pause and destroy handling mirror the editor
 * activity: controls, fullscreen flags and analytics on back, pause while playing, release on
 * destroy.
 */
package com.galvera.Galvera.view.videoplayer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout.LayoutParams;

import org.json.JSONObject;

import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.model.JsonListener;
import com.galvera.Galvera.model.JsonModel;
import com.galvera.Galvera.view.GalveraBaseActivity;

public class GalveraVideoPlayerActivity extends GalveraBaseActivity implements JsonListener {
    /**
     * Result code that onModelChanged passes to setResultWithData.
     */
    public static int MSG_VIDEO_DATA = 1;
    private VideoPlayerView playerView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String videoData = getIntent().getStringExtra("videoData");
        JSONObject json = null;
        if (videoData != null) {
            try {
                json = new JSONObject(videoData);
            } catch (Exception e) {
                GalveraLog.error("Video data is invalid!");
                finish();
                // Returning right after finish keeps the rest of onCreate from building a player.
                return;
            }
        }
        if (json != null) {
            Video video = new Video(json);
            // Registered before the view gets the video, so onModelChanged sees changes made from
            // then on.
            video.addListener(this);
            this.playerView = new VideoPlayerView(getBaseContext());
            addContentView(this.playerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            this.playerView.setVideo(video);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (this.playerView == null) {
                    break;
                }
                this.playerView.scheduleHideControls(true);
                // Leave fullscreen mode
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                this.playerView.forceLayout();
                EventAnalytics.trackPlayerEvent(this.playerView, "backButtonPressed", null);
                break;
            default:
                break;
        }
        // The superclass still handles every key, back included.
        return super.onKeyDown(keyCode, event);
    }

    protected void onDestroy() {
        if (this.playerView != null) {
            this.playerView.release();
        }
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        if (this.playerView != null && this.playerView.isPlaying()) {
            this.playerView.pausePlayback();
        }
    }

    /**
     * Each change sends the model's whole JSON as the data string, whatever the changes array
     * holds.
     */
    public final void onModelChanged(JsonModel event, String[] changes) {
        Bundle bundle = new Bundle();
        bundle.putString("data", event.getJson().toString());
        setResultWithData(MSG_VIDEO_DATA, bundle);
    }
}
