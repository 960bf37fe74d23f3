/*
 * Plays a video described by JSON in the "videoData" intent extra, using a full-size
 * PlaybackVideoPlayerView. Unparsable JSON logs an error and finishes the activity, while a
 * missing extra leaves the screen empty. The Video object reports back through onVideoResult,
 * which returns its data as a string under "data". Back presses go to the view before the default
 * handling; pausing pauses playback, and destroying releases the view.
 */
package com.galvera.Galvera.view.videoplayer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.galvera.Galvera.communication.EventDispatcher;
import com.galvera.Galvera.core.Video;
import com.galvera.Galvera.core.VideoResult;
import com.galvera.Galvera.core.VideoResultListener;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.GalveraBaseActivity;

import org.json.JSONObject;

public class GalveraVideoPlayerActivity extends GalveraBaseActivity implements VideoResultListener {
  
  private PlaybackVideoPlayerView playerView;
  
  /**
   * Static, so every instance returns its result under the same code, 1.
   */
  public static int requestCode = 1;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    String videoData = getIntent().getStringExtra("videoData");
    
    JSONObject v = null;
    if (videoData != null) {
      try {
        v = new JSONObject(videoData);
      } catch (Exception e) {
        GalveraLog.error("Video data is invalid!");
        finish();
        return;
      }
    }
    
    if (v != null) {
      Video vd = new Video(v);
      vd.setResultListener(this);
      playerView = new PlaybackVideoPlayerView(getBaseContext());
      addContentView(playerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
      playerView.setVideo(vd);
    }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // The break only leaves the switch; super.onKeyDown still applies the default back
        // behavior.
        EventDispatcher.dispatch(playerView, "backButtonPressed", null);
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
	public final void onVideoResult(VideoResult result, String[] s) {
		 // The result's data is flattened with toString and passed back under the shared
		 // requestCode.
		 Bundle b = new Bundle();
     b.putString("data", result.getData().toString());
     returnResult(requestCode, b);
	}
}
