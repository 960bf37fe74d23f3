/*
 * Shows an EditorView for the editing session named by the launching intent's "sessionId" extra
 * and announces it on EditorEventBus with "enterEditorState". If no session is found, nothing is
 * added, and the back, pause and destroy handlers skip their editor work.
 */
package com.galvera.Galvera.view.videoplayer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.galvera.Galvera.communication.EditorEventBus;
import com.galvera.Galvera.util.videotrim.EditorSessionLoader;
import com.galvera.Galvera.util.videotrim.Session;
import com.galvera.Galvera.view.BaseActivity;

public class GalveraVideoEditorActivity extends BaseActivity {

    private EditorView editorView;
    private Session session;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sessionId = getIntent().getStringExtra("sessionId");
        session = EditorSessionLoader.findSession(sessionId);
        if (session != null) {
            editorView = new EditorView(getBaseContext(), session);
            addContentView(editorView, new RelativeLayout.LayoutParams(-1, -1));
            EditorEventBus.sendEvent(editorView, "enterEditorState");
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (editorView == null)
                break;
            // Back keeps the controls latched on, switches window flags, forces a layout and sends
            // "backButtonPressed". The default key handling still runs afterwards.
            editorView.scheduleControlsHide(true);
            getWindow().addFlags(2048);
            getWindow().clearFlags(1024);
            editorView.forceLayout();
            EditorEventBus.sendEvent(editorView, "backButtonPressed");
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onDestroy() {
        if (editorView != null) {
            // Releasing stops playback and frees the MediaPlayer before the activity is torn down.
            editorView.release();
        }
        super.onDestroy();
    }

    @Override public void onPause() {
        super.onPause();
        // Only video that is actually playing is paused, so a paused or unprepared player is left
        // untouched.
        if (editorView != null && editorView.isPlaying()) {
            editorView.pauseVideo();
        }
    }

}
