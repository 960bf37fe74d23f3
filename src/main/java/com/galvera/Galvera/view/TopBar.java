/*
 * Controls the social top bar. setView binds the child views, updateModel applies a TopBarConfig,
 * and upload progress is tracked as an UploadManager listener. Changes that may come from other
 * threads, such as model updates, upload callbacks and menu button toggles, are posted to the main
 * looper as small Runnable tasks that read and write this class's package-private fields directly.
 * setView must therefore run before any of those tasks touches a view. Button clicks and swipes go
 * to sideMenuListener and to the optional click listeners.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.imageloader.ImageLoader;
import com.galvera.Galvera.imageloader.ImageCallback;
import com.galvera.Galvera.communication.upload.UploadItem;
import com.galvera.Galvera.communication.upload.UploadListener;
import com.galvera.Galvera.communication.upload.UploadSession;
import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.data.TopBarConfig;

import org.json.JSONObject;

/**
 * <p>Default Social Top bar layout.</p>
 * 
 */
public final class TopBar extends BaseView implements OnClickListener, ImageCallback, UploadListener {

    /**
     * Replaced only by models with a valid center, and null until the first such model arrives.
     */
    TopBarConfig         model             = null;
    /**
     * A separate parsed copy, from which UploadCompletedTask rebuilds model when model is null.
     */
    JSONObject          modelJson         = null;

    // ui bindings
    TextView            label             = null;
    ImageView           logoView          = null;
    GalveraImageView  modalIconView     = null;
    /**
     * URL of the last requested modal icon; onImageLoaded and loadModalIcon ignore other URLs.
     */
    String              modalIconUrl      = null;
    Button              actionButton      = null;
    Button              closeButton       = null;
    Button              menuButton        = null;
    ProgressBar         uploadProgressBar = null;

    /**
     * True from showUploadState until the LOGO or LABEL state or UploadCompletedTask clears it;
     * while it is true, RefreshTopBarTask leaves the center state alone.
     */
    boolean             uploading         = false;
    RelativeLayout      uploadLayout      = null;
    private TextView    uploadText        = null;

    View                notificationMarker    = null;
    /**
     * Updated only from models without a valid center, and shown only while the menu button is
     * visible.
     */
    boolean             notificationPending   = false;

    /**
     * Receives drag positions from SwipeTouchListener and presses of the action, menu and close
     * buttons.
     */
    TopBarSideMenuListener        sideMenuListener      = null;

    // listener interfaces
    private OnClickListener    closeClickListener  = null;
    private OnClickListener    actionClickListener  = null;

    // view state
    private ComponentState  componentState        = ComponentState.LOGO;
    /**
     * Set synchronously before the show or hide task is posted, so a RefreshTopBarTask that runs
     * first already sees the new value.
     */
    boolean                 menuVisible           = true;

    public TopBar(Context context) {
        super(context);
        // Registration starts upload callbacks as soon as the bar exists; unregisterUploadListener
        // is the only way to stop them.
        UploadManager.register(this);
    }

    public void unregisterUploadListener() {
        UploadManager.unregister(this);
    }

    @Override
    public void setView(View layout) {
        super.setView(layout);

        // The layout must contain the action, close and menu buttons, because listeners are set on
        // them directly below.
        this.label              = (TextView) view.findViewById(R.id.socialTopBarCenterLabel);
        this.logoView           = (ImageView) view.findViewById(R.id.socialTopBarGalveraLogo);
        this.uploadLayout       = (RelativeLayout) view.findViewById(R.id.socialTopBarUploadLayout);
        this.uploadProgressBar  = (ProgressBar) view.findViewById(R.id.socialTopBarUploadProgressBar);
        this.uploadText         = (TextView) view.findViewById(R.id.socialTopBarUploadText);
        this.actionButton       = (Button) view.findViewById(R.id.socialTopBarActionButton);
        this.closeButton        = (Button) view.findViewById(R.id.socialTopBarCloseButton);
        this.menuButton         = (Button) view.findViewById(R.id.socialTopBarMenuButton);
        this.notificationMarker = view.findViewById(R.id.socialTopBarNotificationMarker);
        this.modalIconView      = (GalveraImageView) view.findViewById(R.id.socialTopBarModalIcon);

        this.actionButton.setOnClickListener(this);
        this.closeButton.setOnClickListener(this);
        this.menuButton.setOnClickListener(this);

        // Tablets never get a close button; RefreshTopBarTask does not show it there either.
        if(GalveraDevice.isTablet()) {
            this.closeButton.setVisibility(View.GONE);
        }

        // set listener for handling side menu swipes
        view.setOnTouchListener(new SwipeTouchListener(this));
    }

    public void setSideMenuListener(TopBarSideMenuListener listener) {
        sideMenuListener = listener;
    }

    public OnClickListener getCloseClickListener() {
        return closeClickListener;
    }

    public void setCloseClickListener(OnClickListener listener) {
        this.closeClickListener = listener;
    }

    public void setActionClickListener(OnClickListener listener) {
        actionClickListener = listener;
    }

    public void showMenuButton() {
        menuVisible = true;
        new Handler(Looper.getMainLooper()).post(new ShowMenuButtonTask(this));
    }

    public void hideMenuButton() {
        menuVisible = false;
        new Handler(Looper.getMainLooper()).post(new HideMenuButtonTask(this));
    }

    public void updateModel(TopBarConfig model) {
        // A model without a valid center only updates the notification flag and leaves the stored
        // model untouched, for example a model that only toggles the notification icon.
        if(model != null && !model.hasValidCenter()) {
            notificationPending = model.showNotificationIcon;
        }

        // save reference to model
        if(model != null && model.hasValidCenter() == true) {
            this.model = model;
            // keep a json copy for restoring the model later
            try {
                // Parsing the serialized JSON produces a new object, so later changes to the
                // model's JSON do not reach this copy.
                this.modelJson = new JSONObject(model.getJson().toString());
            } catch(Exception e) {
                // json copy could not be created
            }
        }
        // A refresh is posted even for a null or partial model; it then redraws from the stored
        // model.
        new Handler(Looper.getMainLooper()).post(new RefreshTopBarTask(this));
    }

    public void setComponentState(ComponentState state) {
        // Repeating the current state returns early, so repeated upload starts do not reset the
        // progress bar to 0.
        if(state == null || componentState == state) {
            return;
        }
        componentState = state;
        switch(componentState) {
            case LOGO:
                this.label.setVisibility(View.GONE);
                this.logoView.setVisibility(View.VISIBLE);
                this.uploadLayout.setVisibility(View.GONE);
                uploading = false;
                break;
            case LABEL:
                this.label.setVisibility(View.VISIBLE);
                this.logoView.setVisibility(View.GONE);
                this.uploadLayout.setVisibility(View.GONE);
                uploading = false;
                break;
            // UPLOAD does not set uploading itself; showUploadState sets it before posting this
            // state.
            case UPLOAD:
                this.label.setVisibility(View.GONE);
                this.logoView.setVisibility(View.GONE);
                this.uploadLayout.setVisibility(View.VISIBLE);
                this.actionButton.setVisibility(View.GONE);
                this.uploadProgressBar.setProgress(0);
                this.uploadText.setText(R.string.galvera_upload_text);
                break;
            default:
                new StringBuilder("Unimplemented componentstate: ").append(componentState).toString();
        }
    }

    @Override
    public void onClick(View view) {
        // The action button first reports model.actionButtonId through onUrlChanged and then calls
        // the external click listener.
        if(view == actionButton) {
            // action button clicked
            if(sideMenuListener != null) {
                sideMenuListener.onUrlChanged(model.actionButtonId);
            }
            if(actionClickListener != null) {
                actionClickListener.onClick(view);
            }
        } else if(view == menuButton) {
            // open side menu
            if(sideMenuListener != null) {
                sideMenuListener.open();
            }
        } else if(view == closeButton) {
            // close social layout
            if(sideMenuListener != null) {
                sideMenuListener.close();
            }
            if(closeClickListener != null) {
                closeClickListener.onClick(view);
            }
        }
    }

    final void showUploadState() {
        // The flag is set before the task is posted, so refreshes queued in between already leave
        // the center state alone.
        uploading = true;
        new Handler(Looper.getMainLooper()).post(new ShowUploadStateTask(this));
    }

    @Override
    public void onUploadStarted(UploadSession session) {
        showUploadState();
    }

    @Override
    public void onUploadSessionReceived(UploadSession session) {

    }

    @Override
    public void onUploadCompleted(UploadSession session) {
        // Upload callbacks may arrive off the main thread, so each one posts a task; item-level
        // progress and completion are ignored.
        new Handler(Looper.getMainLooper()).post(new UploadCompletedTask(this));
    }

    @Override
    public void onItemUploadCompleted(UploadItem item) {

    }

    @Override
    public void onUploadProgress(UploadSession session) {
        new Handler(Looper.getMainLooper()).post(new UploadProgressTask(this, session));
    }

    @Override
    public void onItemUploadProgress(UploadItem item) {

    }

    @Override
    public void onUploadFailed(UploadSession session, Exception exception) {
        new Handler(Looper.getMainLooper()).post(new UploadFailedTask(this));
    }

    @Override
    public void onItemUploadFailed(UploadItem item, Exception exception) {
        new Handler(Looper.getMainLooper()).post(new ItemUploadFailedTask(this));
    }

    public void onImageLoaded(String url, Bitmap image) {
        // A late result for an older icon URL is dropped; a matching bitmap gets a corner radius
        // of Config.toPixels(8).
        if(url != null && url.equals(this.modalIconUrl) && this.modalIconView != null) {
            this.modalIconView.setImageBitmap(image);
            this.modalIconView.setBorderRadius(Config.toPixels(8));
        }
    }

    public void loadModalIcon(String iconUrl, String callingFunctionName) {
        // Only the current modal icon URL is reloaded; null and any other URL are ignored.
        if(iconUrl == null || !iconUrl.equals(modalIconUrl)) {
            return;
        }
        ImageLoader.loadImage(iconUrl, this);
    }
}
