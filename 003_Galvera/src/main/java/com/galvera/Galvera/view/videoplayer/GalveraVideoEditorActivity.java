/*
 * Shows an editing player for the session found by the intent's sessionId extra; with no matching
 * session the activity stays empty and each handler below skips the view. Back asks the view to
 * keep its controls, leaves fullscreen and logs an analytics event before default handling;
 * pausing the activity pauses playback and destroying it releases the view.
 */
package com.galvera.Galvera.view.videoplayer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout.LayoutParams;

import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.view.GalveraBaseActivity;

public class GalveraVideoEditorActivity extends GalveraBaseActivity {
    private EditSession session;
    public SessionPlayerView editorView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.session = SessionManager.getSession(getIntent().getStringExtra("sessionId"));
        if (this.session != null) {
            this.editorView = new SessionPlayerView(getBaseContext(), this.session);
            addContentView(this.editorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            EventAnalytics.trackEvent(this.editorView, "enterEditorState");
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (this.editorView == null) {
                    break;
                }
                this.editorView.scheduleHideControls(true);
                // Leave fullscreen mode
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                this.editorView.forceLayout();
                EventAnalytics.trackEvent(this.editorView, "backButtonPressed");
                break;
            default:
                break;
        }
        // Back always falls through to the superclass, so the key still gets its default handling.
        return super.onKeyDown(keyCode, event);
    }

    protected void onDestroy() {
        if (this.editorView != null) {
            this.editorView.release();
        }
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        // Pauses only while playing, so an idle or already paused view is left alone.
        if (this.editorView != null && this.editorView.isPlaying()) {
            this.editorView.pausePlayback();
        }
    }
}
