/*
 * Runs the full-screen social view: after createContent it switches the controller to LAYOUT_FULL
 * and adds eventSink as the content. The hardware back and menu keys are routed through onKeyDown
 * into the controller's dialog, side menu and web view. onBackPressed is left empty so the
 * framework's default finish never runs from it. Each resume re-applies the current configuration,
 * and onDestroy unregisters the top bar from UploadManager.
 */
package com.galvera.Galvera.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.communication.upload.UploadManager;

public class GalveraSocialActivity extends GalveraActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.createContent();

        // eventSink can be null after createContent, and every later use in this class checks for
        // that.
        if (eventSink != null) {
            eventSink.controller.setLayoutMode(ViewController.LayoutMode.LAYOUT_FULL);
            addContentView(eventSink, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }
    }

    @Override
    public void onBackPressed() {
        // Disable hardware back button as we want to use it
        // navigating back in a webview history.
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (getConfigurationHandler() != null) {
            getConfigurationHandler().onConfigurationChanged(getResources().getConfiguration());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (eventSink != null)
            UploadManager.unregister(eventSink.controller.topBar);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (eventSink != null) {
                    // Back unwinds one layer per press: an open dialog first, then a shown side
                    // page, then web history. Only when none of these applies does it hide
                    // Galvera.
                    if (eventSink.controller.isDialogShowing()) {
                        eventSink.controller.dismissDialog();
                    } else if (eventSink.controller.isPageShown()) {
                        eventSink.hideSideMenu();
                    } else if (eventSink.controller.webView.canGoBack()) {
                        // Let the page navigate back, falling back to the history
                        String BACK_JS = "var goBackWorked = false; try { goBackWorked = window.goBack(); console.log('GoBack'); } catch(e) {} if (!goBackWorked) { history.back(); }";
                        eventSink.controller.webView.evaluateJs(BACK_JS);
                    } else {
                        Galvera.hideGalvera();
                    }
                }
                // Consumed in every branch, even when eventSink is null.
                return true;

            case KeyEvent.KEYCODE_MENU:
                if (eventSink == null)
                    return true;
                // The menu key closes any dialog first and then toggles the side menu, so one
                // press can both dismiss a dialog and open the menu.
                if (eventSink.controller.isDialogShowing())
                    eventSink.controller.dismissDialog();

                if (!eventSink.controller.isPageShown())
                    eventSink.showSideMenu();
                else
                    eventSink.hideSideMenu();
                return true;
        }
        // Other keys keep the activity's default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }
}
