/*
 * Shows the Galvera web content as a modal on top of a transparent full-screen layout. onCreate
 * calls showWebView and then moves webContainer into that layout. Menu swipe is disabled in
 * onPostCreate and enabled again in onDestroy. The back key hides Galvera instead of navigating.
 */
package com.galvera.Galvera.view;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.communication.upload.UploadManager;

public class GalveraSharingModalActivity extends GalveraBaseActivity {
    
    private RelativeLayout contentLayout = null;
    private ImageView imageView = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs before addContentView, because window features must be requested before content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // On KitKat and later, the window is kept out of fullscreen.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        	getWindow().setFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
        
        contentLayout = new RelativeLayout(this);
        ViewUtils.setBackgroundCompat( contentLayout, new ColorDrawable( 0x00000000 ) );
        // Taps on the transparent area around the web content go to SharingModalClickListener.
        contentLayout.setOnClickListener( new SharingModalClickListener(this) );
    	addContentView(contentLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        
    	showWebView();
    	
    	RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
    	webContainer.setLayoutParams( containerParams );
    	// Detaches webContainer from any previous parent first; a view can have only one parent,
    	// and addView throws if it already has one.
    	ViewUtils.removeViewSafely( webContainer );
    	contentLayout.addView( webContainer );
    }
    
    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate( savedInstanceState );
        // Applied after onCreate has finished placing webContainer.
        webContainer.setDisableMenuSwipe( true );
    }
    
    @Override
    public void onDestroy() {
    	// Runs before the views below are torn down.
    	UploadManager.unregister( webContainer.controller.topBar );
        if (imageView != null) {
            ViewUtils.removeViewSafely(imageView);
            imageView.setImageBitmap(null);
            imageView = null;
        }
        if (contentLayout != null) {
        	ViewUtils.removeViewSafely(contentLayout);
        	contentLayout = null;
        }
        
        if( webContainer != null ) {
            // Undoes the swipe setting from onPostCreate and clears the background on
            // webContainer.
            webContainer.setDisableMenuSwipe( false );
            ViewUtils.setBackgroundCompat( webContainer, null );
        }
        
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:                
                // Back always closes Galvera instead of going back in the content.
                Galvera.hideGalvera();
                // Returning true consumes the key, so the activity does not handle back on its
                // own.
                return true;

            default:
                // Other keys return false without going through super.onKeyDown.
                return false;
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
 }
