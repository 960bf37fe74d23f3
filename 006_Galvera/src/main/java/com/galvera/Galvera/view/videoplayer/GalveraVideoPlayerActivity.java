/*
 * Plays a video described by JSON passed in the launching intent's "videoData" extra, then hands
 * the playback result back to the caller. onCreate parses the JSON, registers this activity as the
 * VideoData listener and attaches a VideoPlayerView filling the parent. Back presses, pausing and
 * destruction are forwarded to that view. When the video reports through returnVideoData, the
 * event's JSON goes to finishWithResult under requestCode.
 */
package com.galvera.Galvera.view.videoplayer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.galvera.Galvera.communication.EditorEventBus;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.util.PlaybackListener;
import com.galvera.Galvera.util.VideoData;
import com.galvera.Galvera.util.VideoEvent;
import com.galvera.Galvera.view.BaseActivity;

import org.json.JSONObject;

public class GalveraVideoPlayerActivity extends BaseActivity implements PlaybackListener {

  public static int requestCode = 1;
  private VideoPlayerView playerView;

  public GalveraVideoPlayerActivity() {
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String videoDataString = getIntent().getStringExtra("videoData");
    JSONObject videoData = null;
    // A missing extra is not an error: no view is created and playerView stays null, which the
    // later null checks guard against.
    if (videoDataString != null) {
      try {
        videoData = new JSONObject(videoDataString);
      } catch (Exception e) {
        // Malformed JSON ends the activity at once.
        GalveraLog.error("Video data is invalid!");
        finish();
        return;
      }
    }
    if (videoData != null) {
      VideoData video = new VideoData(videoData);
      video.setListener(this);
      playerView = new VideoPlayerView(getBaseContext());
      addContentView(playerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
          RelativeLayout.LayoutParams.FILL_PARENT));
      playerView.setVideo(video);
    }
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        if (playerView == null) {
          break;
        }
        // Closes the player, then drops fullscreen and relayouts before notifying the editor bus;
        // the key still reaches the default back handling below.
        playerView.close(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        playerView.forceLayout();
        EditorEventBus.sendEvent(playerView, "backButtonPressed", null);
        break;
    }
    return super.onKeyDown(keyCode, event);
  }

  protected void onDestroy() {
    if (playerView != null) {
      playerView.release();
    }
    super.onDestroy();
  }

  public void onPause() {
    super.onPause();
    // pause playback when the activity goes to the background
    if (playerView != null && playerView.isPlaying()) {
      playerView.pause();
    }
  }

  // PlaybackListener methods

  @Override
  public final void returnVideoData(VideoEvent event, String[] arrayOfVideoControlEvent) {
    Bundle data = new Bundle();
    data.putString("data", event.toJson().toString());
    // Sent under the static requestCode, 1 unless reassigned.
    finishWithResult(requestCode, data);
  }
}
