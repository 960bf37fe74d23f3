/*
 * Hosts a CommentaryPlayerView for the edit session named by the intent's "sessionId" extra, and
 * forwards back, pause and destroy events to it. If no session is found, no view is added and each
 * handler skips the view.
 */
package com.galvera.Galvera.view.videoplayer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.galvera.Galvera.communication.AnalyticsEvents;
import com.galvera.Galvera.model.session.EditSession;
import com.galvera.Galvera.model.session.SessionManager;
import com.galvera.Galvera.view.GalveraActivity;

public class GalveraVideoEditorActivity extends GalveraActivity {

	public CommentaryPlayerView editorView;
	private EditSession session;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String sessionId = getIntent().getStringExtra("sessionId");
        session = SessionManager.getSession(sessionId);
        
        // Only a found session creates the editor view; the later handlers check editorView for
        // null.
        if (session != null) {
	        editorView = new CommentaryPlayerView(getBaseContext(), session);
	        addContentView(editorView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	        
	        AnalyticsEvents.sendEditorEvent(editorView, "enterEditorState");
        }
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
	    	case KeyEvent.KEYCODE_BACK:
	    		// With no editor view, back goes straight to the default handling.
	    		if (editorView == null) break;
	    		editorView.close(true);
		
	    		// Forces the window out of fullscreen before the view is laid out again.
	    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
				editorView.forceLayout();
		
	    		AnalyticsEvents.sendEditorEvent(editorView, "backButtonPressed");
	    		break;
        }
        // Back is also passed to super after the cleanup, so the default back handling still runs.
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onDestroy() {
		// The view is released before super.onDestroy.
		if (editorView != null) editorView.release();
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if(editorView != null && editorView.isPlaying()){
			editorView.pause();
		}
	}
	
	
}
