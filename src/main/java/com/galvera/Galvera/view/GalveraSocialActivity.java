/*
 * Hosts the shared webContainer as a full-screen activity: onCreate has the base class show the
 * web view, then sets the container's top bar to moving mode and adds the container as content.
 * Key handling lives in onKeyDown, and onBackPressed does nothing, so back acts only there.
 * onDestroy unregisters the container's top bar from UploadManager before super runs. The
 * remaining overrides only delegate to the superclass.
 */
package com.galvera.Galvera.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.RelativeLayout;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.communication.upload.UploadManager;

/**
 * Full-screen browser activity; back and menu keys drive the overlay, the menu and web history
 * instead of closing at once.
 */
public class GalveraSocialActivity extends GalveraBaseActivity {
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        showWebView();
        
        // webContainer is read only after showWebView, and the null check skips setup when it is
        // still null.
        if( webContainer != null ) {
            webContainer.controller.setTopBarMode( TopBarMode.TOPBAR_MOVING );
            addContentView( webContainer, new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT ) );
        }
    }
    
    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate( savedInstanceState );
    }
    
    @Override
    protected void onDestroy() {
        // Same null check as onCreate, so the activity can be destroyed even if no container was
        // added.
        if( webContainer != null )
            UploadManager.unregister( webContainer.controller.topBar );
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	// Ignore back press
    }
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        switch( keyCode ) {
            // Keys other than menu and back break out to super.onKeyDown and keep their default
            // handling.
            default:
                break;
                
            // A visible overlay is hidden first, then the menu is toggled.
            case KeyEvent.KEYCODE_MENU:
                if( webContainer != null ) {
                    if( webContainer.controller.isDialogShowing() )
                        webContainer.controller.cancelDialog();
                    
                    // Unlike back, cancelling an overlay does not end this press: the menu is
                    // toggled in the same press.
                    if( !webContainer.controller.isSideMenuVisible() )
                        webContainer.showSideMenu();
                    else
                        webContainer.hideSideMenu();
                }
                return true;

            // Back closes the innermost layer first: overlay, then menu, then web history, and
            // only then Galvera.
            case KeyEvent.KEYCODE_BACK:
                if( webContainer != null ) {
                    // Only one step runs per press; with the menu open and history available, the
                    // first press hides the menu and the second goes back. The script calls the
                    // page's window.goBack and uses history.back if that throws or returns false.
                    if( webContainer.controller.isDialogShowing() )
                        webContainer.controller.cancelDialog();
                    else if( webContainer.controller.isSideMenuVisible() )
                        webContainer.hideSideMenu();
                    else if( webContainer.controller.webView.canGoBack() )
                        webContainer.controller.webView.evaluateJs( "var goBackWorked = false; try { goBackWorked = window.goBack(); console.log('GoBack'); } catch(e) {} if (!goBackWorked) { history.back(); }" );
                    else
                        Galvera.hideGalvera();
                }
                // Back is always consumed, even when the webContainer is null.
                return true;
        }
        
        return super.onKeyDown( keyCode, event );
    }
    
    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        return super.onKeyUp( keyCode, event );
    }
    
    @Override
    public boolean onKeyLongPress( int keyCode, KeyEvent event ) {
        return super.onKeyLongPress( keyCode, event );
    }
    
    @Override
    public boolean onMenuOpened( int featureId, Menu menu ) {
        return super.onMenuOpened( featureId, menu );
    }
 }
