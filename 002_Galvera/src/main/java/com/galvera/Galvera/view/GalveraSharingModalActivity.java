/*
 * Hosts the shared content in a transparent, title-less modal window that closes when the user
 * taps outside the content or presses back. onCreate builds a full-size RelativeLayout root whose
 * click finishes with a cancelled result, lets createContent run, then moves eventSink into that
 * root. Menu swiping is switched off in onPostCreate and switched back on in onDestroy. onDestroy
 * also releases the views this activity added and unregisters the top bar from UploadManager.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.communication.upload.UploadManager;

public class GalveraSharingModalActivity extends GalveraActivity {
    private RelativeLayout rootLayout = null;
    private ImageView imageView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_FORCE_NOT_FULLSCREEN is requested only on KitKat and newer.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        rootLayout = new RelativeLayout(this);
        // Transparent so the activity underneath shows through around the content.
        IdGenerator.setBackground(rootLayout, new ColorDrawable(Color.TRANSPARENT));

        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap that reaches the root, outside any child that consumes clicks, cancels
                // with an empty result Bundle.
                finishWithResult(Activity.RESULT_CANCELED, new Bundle());
            }
        });

        addContentView(rootLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        createContent();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        eventSink.setLayoutParams(params);
        // Detached first because Android refuses to add a view that still has a parent.
        IdGenerator.removeFromParent(eventSink);
        rootLayout.addView(eventSink);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-applies the current configuration on every resume so the layout follows changes made
        // while paused.
        if (getConfigurationHandler() != null)
            getConfigurationHandler().onConfigurationChanged(getResources().getConfiguration());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Turned off here and turned back on in onDestroy, so the modal keeps menu swiping
        // disabled only while it exists.
        eventSink.setDisableMenuSwipe(true);
    }

    @Override
    protected void onDestroy() {
        UploadManager.unregister(eventSink.controller.topBar);

        if (imageView != null) {
            IdGenerator.removeFromParent(imageView);
            imageView.setImageBitmap(null);
            imageView = null;
        }

        if (rootLayout != null) {
            IdGenerator.removeFromParent(rootLayout);
            rootLayout = null;
        }

        if (eventSink != null) {
            eventSink.setDisableMenuSwipe(false);
            IdGenerator.setBackground(eventSink, null);
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back hides Galvera and is consumed. Every other key is reported as unhandled and
            // does not reach the superclass handler.
            case KeyEvent.KEYCODE_BACK:
                Galvera.hideGalvera();
                return true;
        }

        return false;
    }
}
