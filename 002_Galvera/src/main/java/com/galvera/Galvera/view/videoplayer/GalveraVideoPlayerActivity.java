/*
 * Shows a VideoPlayerView for a video described by the JSON string in the intent's "videoData"
 * extra and passes updated video data back. The Video model is built from that JSON and registers
 * this activity as its listener. onVideoData then bundles the model's JSON under "data" and hands
 * it to sendResult with requestCode. Back, pause and destroy events are forwarded to the player
 * when one exists.
 */
package com.galvera.Galvera.view.videoplayer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.galvera.Galvera.communication.AnalyticsEvents;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.model.JsonListener;
import com.galvera.Galvera.model.JsonModel;
import com.galvera.Galvera.view.GalveraActivity;

import org.json.JSONObject;

public class GalveraVideoPlayerActivity extends GalveraActivity implements JsonListener {

    /**
     * Static, so one value is shared by every instance and sent with every result.
     */
    public static int requestCode = 1;

    private VideoPlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String videoData = getIntent().getStringExtra("videoData");
        JSONObject obj = null;
        Video metaData = null;

        // A missing extra creates no player and leaves the activity open without content; only
        // unparsable JSON finishes it.
        if (videoData != null) {
            try {
                obj = new JSONObject(videoData);
            } catch (Exception e) {
                GalveraLog.info("Video data is invalid!");
                finish();
                return;
            }
        }

        if (obj != null) {
            metaData = new Video(obj);
            metaData.addListener(this);

            playerView = new VideoPlayerView(getBaseContext());
            addContentView(playerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

            playerView.setVideo(metaData);
        }
    }

    @Override
    public final void onVideoData(JsonModel jsonModel, String[] etags) {
        Bundle bundle = new Bundle();
        bundle.putString("data", jsonModel.getJson().toString());

        sendResult(requestCode, bundle);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (playerView == null) {
                    break;
                }
                playerView.close(true);

                // Forces the window out of fullscreen before the player is laid out again.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                playerView.forceLayout();

                AnalyticsEvents.sendVideoEvent(playerView, "backButtonPressed", null);
                break;
        }
        // Back is also passed to super after the cleanup, so the default back handling still runs.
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
}
