/*
 * Activity that looks up a Session by the "sessionId" intent extra and, when one is found, shows
 * it full-screen in a SessionVideoPlayerView and sends the view the "enterEditorState" event. The
 * back key is forwarded to the view as "backButtonPressed", playback pauses when the activity
 * pauses, and the view is released on destroy.
 */
package com.galvera.Galvera.view.videoplayer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.galvera.Galvera.communication.EventBridge;
import com.galvera.Galvera.core.sessions.Session;
import com.galvera.Galvera.core.sessions.SessionManager;
import com.galvera.Galvera.view.GalveraActivity;

public class GalveraVideoEditorActivity extends GalveraActivity {

    private Session session;
    private SessionVideoPlayerView editorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       // An unknown or missing id leaves the activity without content and editorView null, which
       // the null checks in onDestroy and onPause allow for.
       session = SessionManager.getSession(getIntent().getStringExtra("sessionId"));

       if (session != null) {
           editorView = new SessionVideoPlayerView(getBaseContext(), session);
           addContentView(editorView,  new RelativeLayout.LayoutParams(
                   RelativeLayout.LayoutParams.MATCH_PARENT,
                   RelativeLayout.LayoutParams.MATCH_PARENT));
           EventBridge.sendEvent(editorView, "enterEditorState");
       }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                EventBridge.sendEvent(editorView, "backButtonPressed");
                break;
        }
        // The key still goes on to the superclass after the event is sent.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (editorView != null) {
            editorView.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (editorView != null && editorView.isPlaying()) {
            editorView.pause();
        }
    }
}
