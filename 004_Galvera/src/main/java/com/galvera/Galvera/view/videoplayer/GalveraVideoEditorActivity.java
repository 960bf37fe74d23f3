/*
 * Opens an editing screen for the recording session named by the launching intent's "sessionId"
 * extra. When SessionManager finds that session, a full-size SessionPlayerView is added and sent
 * "enterEditorState"; otherwise the activity adds no view of its own. The back key takes the
 * window out of fullscreen and forwards a back event to the view. Pausing the activity pauses
 * playback, and destroying it releases the player.
 */
package com.galvera.Galvera.view.videoplayer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.galvera.Galvera.communication.EventDispatcher;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.core.recording.RecordingSession;
import com.galvera.Galvera.core.recording.SessionManager;
import com.galvera.Galvera.view.GalveraBaseActivity;

public class GalveraVideoEditorActivity extends GalveraBaseActivity {
	
	private SessionPlayerView editorView;
	private RecordingSession session;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String sessionId = getIntent().getStringExtra("sessionId");
		session = SessionManager.getSession(sessionId);
		
		if (session != null) {
			editorView = new SessionPlayerView(getBaseContext(), session);
			addContentView(editorView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            EventDispatcher.dispatch(editorView, "enterEditorState");
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
    		// The window flags change before the event is sent, and forceLayout marks the view for
    		// relayout at the new size. The event is dispatched even when editorView is null, and
    		// the default back handling still runs afterwards through super.
    		case KeyEvent.KEYCODE_BACK: {
    			GalveraActivityCallbacks.getCurrentActivity();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (editorView != null) {
                    editorView.forceLayout();
                }

                EventDispatcher.dispatch(editorView, "backButtonPressed");
                break;
    		}
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onDestroy() {
		if (editorView != null) {
			editorView.release();
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (editorView != null && editorView.isPlaying()) {
			editorView.pause();
		}
	}

}
