/*
 * Drives a themed top bar overlay: a centre slot that shows a logo, a text label or an upload
 * progress area, beside action, close and menu buttons, a notification marker and a modal icon.
 * setView looks up and styles every child view and has to run before any method that touches them.
 * Config changes, show/hide requests and upload events set fields at once and then post small
 * Runnable classes to the main looper, which call back into updateComponents and
 * setComponentState. Close taps can go through a confirmation step timed by a java.util.Timer, and
 * hideAnimated and showAnimated slide the bar by its own height.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.StateSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.abtest.AbTestManager;
import com.galvera.Galvera.communication.upload.UploadItem;
import com.galvera.Galvera.communication.upload.UploadListener;
import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.data.CenterType;
import com.galvera.Galvera.data.Theme;
import com.galvera.Galvera.data.TopBarConfig;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.imageloader.ImageCallback;
import com.galvera.Galvera.imageloader.ImageLoader;

import java.util.Timer;

import org.json.JSONObject;

public final class TopBarView extends ViewOverlayPanel implements OnClickListener, ImageCallback, UploadListener {
    /** Slide direction: out of the screen. */
    static final int ANIM_OUT = 0;
    /** Slide direction: into the screen. */
    static final int ANIM_IN = 1;

    /**
     * Last config that had a valid centre; setModel never replaces it with a config that lacks
     * one.
     */
    TopBarConfig model = null;
    /**
     * Separate copy of the model's JSON, parsed again from its string form; UploadCompleteRunnable
     * rebuilds model from it when model is null.
     */
    JSONObject modelJson = null;
    /**
     * Centre text, which also carries the upload-failed and close-confirmation messages.
     */
    TextView label = null;
    /** Displays the Galvera logo image. */
    ImageView galveraLogo = null;
    /** Displays the modal icon image. */
    GalveraImageView modalIcon = null;
    /** Stores url of the modal icon. */
    String modalIconUrl = null;
    /**
     * Shown in place of the close button when the model asks for it.
     */
    Button actionButton = null;
    /** Displays a close icon on top bar. */
    Button closeButton = null;
    /** Displays the menu button. */
    Button menuButton = null;
    /** Progress bar used to display upload process. */
    ProgressBar uploadProgress = null;
    /**
     * Set by showUploadProgress and cleared on upload completion or when setComponentState
     * switches to LOGO or LABEL; while true, updateComponents does not switch the centre slot.
     */
    boolean uploading = false;
    RelativeLayout uploadLayout = null;
    private TextView uploadText = null;
    /**
     * Visible only when hasNotification and visible are both true.
     */
    View notificationMarker = null;
    /**
     * Written only by setModel, and only for configs without a valid centre.
     */
    boolean hasNotification = false;
    /**
     * Non-null from the first close tap until cancelCloseConfirm runs; isCloseConfirming reads
     * nothing else.
     */
    private Timer closeTimer = null;
    /**
     * Gates the confirmation step on close taps, and also whether hideAnimated and showAnimated do
     * anything.
     */
    private boolean closeConfirmEnabled = false;
    private View topBarOverlay = null;

    /**
     * Package-visible so the tap and touch listener classes can read it; every use checks it for
     * null.
     */
    TopBarListener listener = null;
    private OnClickListener closeListener = null;
    private OnClickListener actionListener = null;

    /**
     * Starts as LOGO, so a first setComponentState(LOGO) changes nothing.
     */
    private TopBarItem componentState = TopBarItem.LOGO;

    /**
     * Set by showControls and hideControls. While false, the menu button and notification marker
     * are hidden and the modal icon may be shown instead.
     */
    boolean visible = true;

    public TopBarView(Context context) {
        super(context);
        // Upload events are received from construction on until unregisterUploads is called.
        UploadManager.register(this);
    }

    /**
     * Stops receiving upload events.
     */
    public void unregisterUploads() {
        UploadManager.unregister(this);
    }

    /**
     * Enables/disables close confirm dialog.
     *
     * @param closeConfirmEnabled Close confirm dialog is enabled if true.
     */
    public void setCloseConfirmEnabled(boolean closeConfirmEnabled) {
        this.closeConfirmEnabled = closeConfirmEnabled;
    }

    /**
     * Hides the top bar overlay.
     */
    public void hideOverlay() {
        // topBarOverlay stays null until setView runs.
        if (topBarOverlay != null)
            topBarOverlay.setVisibility(View.GONE);
    }

    /**
     * Shows the top bar overlay.
     */
    public void showOverlay() {
        if (topBarOverlay != null)
            topBarOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the top bar with animation. Does nothing unless close confirm is enabled.
     *
     * @param offset Animation time in seconds.
     */
    public void hideAnimated(double offset) {
        if (closeConfirmEnabled) {
            // Posted through Config.createMainHandler() rather than run inline; the task reads the
            // bar height when it runs.
            Runnable task = new SlideOutTask(this, offset);
            Config.createMainHandler().post(task);
        }
    }

    /**
     * Shows the top bar. Does nothing unless close confirm is enabled.
     *
     * @param offset Animation time in seconds.
     */
    public void showAnimated(double offset) {
        if (closeConfirmEnabled) {
            // The view is made visible first so the slide-in can be seen; view is null until
            // setView.
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            Runnable task = new SlideInTask(this, offset);
            Config.createMainHandler().post(task);
        }
    }

    /**
     * Animates the bar vertically from startY to endY over offset seconds and keeps the last frame
     * drawn; the SlideAnimationListener then sets the real translation to match.
     */
    protected void animateTranslation(int direction, float startY, float endY, final double offset) {
        // Moves of under one pixel are skipped, e.g. a bar of height 0 before layout gives start 0
        // and end 0, so no animation starts.
        if (Math.abs(startY - endY) < 1)
            return;

        final TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, startY, Animation.ABSOLUTE, endY);
        StringBuilder logStr = new StringBuilder();
        logStr.append("SIZE: ").append(view.getWidth()).append(" ").append(view.getHeight()).append(" ")
                .append(((View) view.getParent()).getWidth()).append(" ").append(((View) view.getParent()).getHeight());
        // The bar's parent has to be a View here, because its size is read through a cast.
        animation.initialize(view.getWidth(), view.getHeight(), ((View) view.getParent()).getWidth(),
                ((View) view.getParent()).getHeight());
        // Seconds to milliseconds, e.g. 0.25 becomes 250.
        animation.setDuration((long) (offset * 1000));
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        // The direction lets the listener choose which end position to set.
        animation.setAnimationListener(new SlideAnimationListener(this, direction));
        view.startAnimation(animation);
    }

    @Override
    public void setView(View view) {
        // Every lookup below reads this.view after the super call.
        super.setView(view);

        label = (TextView) this.view.findViewById(R.id.socialTopBarCenterLabel);
        galveraLogo = (ImageView) this.view.findViewById(R.id.socialTopBarGalveraLogo);
        uploadLayout = (RelativeLayout) this.view.findViewById(R.id.socialTopBarUploadLayout);
        uploadProgress = (ProgressBar) this.view.findViewById(R.id.socialTopBarUploadProgressBar);
        uploadText = (TextView) this.view.findViewById(R.id.socialTopBarUploadText);
        actionButton = (Button) this.view.findViewById(R.id.socialTopBarActionButton);
        closeButton = (Button) this.view.findViewById(R.id.socialTopBarCloseButton);
        menuButton = (Button) this.view.findViewById(R.id.socialTopBarMenuButton);
        notificationMarker = this.view.findViewById(R.id.socialTopBarNotificationMarker);
        modalIcon = (GalveraImageView) this.view.findViewById(R.id.socialTopBarModalIcon);
        topBarOverlay = this.view.findViewById(R.id.galveraNativeOverlayTopBar);

        // Made clickable so taps on the overlay reach TopBarTapListener and become share requests.
        topBarOverlay.setClickable(true);
        topBarOverlay.setOnClickListener(new TopBarTapListener(this));

        // Tint icons according to theme
        Bitmap btnNormal = BitmapFactory.decodeResource(getResources(), R.drawable.galvera_topbar_icon_close);
        Bitmap btnHighlighted = BitmapFactory.decodeResource(getResources(),
                R.drawable.galvera_topbar_icon_close_press);
        // The pressed entry is added before WILD_CARD because a StateListDrawable uses the first
        // matching entry, and WILD_CARD matches every state.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(
                getResources(),
                ViewUtils.tintBitmap(btnHighlighted,
                        Color.parseColor(Theme.getColor("topbar-icon-tint-color-highlighted")))));
        drawable.addState(StateSet.WILD_CARD, new BitmapDrawable(getResources(),
                ViewUtils.tintBitmap(btnNormal, Color.parseColor(Theme.getColor("topbar-icon-tint-color")))));
        ViewUtils.setBackgroundCompat(closeButton, drawable);

        btnNormal = BitmapFactory.decodeResource(getResources(), R.drawable.galvera_topbar_icon_menu);
        btnHighlighted = BitmapFactory.decodeResource(getResources(), R.drawable.galvera_topbar_icon_menu_press);
        drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(
                getResources(),
                ViewUtils.tintBitmap(btnHighlighted,
                        Color.parseColor(Theme.getColor("topbar-icon-tint-color-highlighted")))));
        drawable.addState(StateSet.WILD_CARD, new BitmapDrawable(getResources(),
                ViewUtils.tintBitmap(btnNormal, Color.parseColor(Theme.getColor("topbar-icon-tint-color")))));
        ViewUtils.setBackgroundCompat(menuButton, drawable);

        // Each colors entry belongs to the states entry at the same index: pressed gets the
        // highlighted colour and enabled gets the normal one.
        final int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, // pressed
                new int[] { android.R.attr.state_enabled }, // normal
        };

        final int[] colors = new int[] {
                Color.parseColor(Theme.getColor("topbar-button-color-highlighted")),
                Color.parseColor(Theme.getColor("topbar-button-color"))
        };

        final ColorStateList csl = new ColorStateList(states, colors);

        if (actionButton != null) {
            actionButton.setTextColor(csl);
            actionButton.setOnClickListener(this);
        }

        // LightingColorFilter multiplies each pixel by black, which gives zero, and then adds
        // brand-primary, so the whole progress drawable takes that colour.
        uploadProgress.getProgressDrawable().setColorFilter(
                new LightingColorFilter(Color.BLACK, Color.parseColor(Theme.getColor("brand-primary"))));

        final GradientDrawable drawableNormal = (GradientDrawable) getResources().getDrawable(
                R.drawable.galvera_button_shape);
        drawableNormal.setColor(Color.parseColor(Theme.getColor("topbar-button-bgcolor")));
        drawableNormal.setStroke(Config.toPixels(2), Color.parseColor(Theme.getColor("topbar-button-bgcolor-highlighted")));
        // mutate() gives this copy its own state, so the pressed colour and stroke set below do
        // not also change drawableNormal, which comes from the same resource.
        final GradientDrawable drawablePressed = (GradientDrawable) getResources().getDrawable(
                R.drawable.galvera_button_shape).mutate();
        drawablePressed.setColor(Color.parseColor(Theme.getColor("topbar-button-bgcolor-highlighted")));
        drawablePressed.setStroke(Config.toPixels(2),
                Color.parseColor(Theme.getColor("topbar-button-bgcolor-highlighted")));

        drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, drawablePressed);
        drawable.addState(StateSet.WILD_CARD, drawableNormal);

        ViewUtils.setBackgroundCompat(actionButton, drawable);

        if (closeButton != null) {
            closeButton.setOnClickListener(this);
            // On tablets the close button is hidden here, and updateComponents never makes it
            // visible again.
            if (GalveraDevice.isTablet())
                closeButton.setVisibility(View.GONE);
        }
        if (menuButton != null)
            menuButton.setOnClickListener(this);

        // Touches anywhere on the bar become drag callbacks through TopBarTouchListener.
        this.view.setOnTouchListener(new TopBarTouchListener(this));

        // Load color scheme
        ViewUtils.setBackgroundCompat(this.view, new ColorDrawable(Color.parseColor(Theme.getColor("brand-core"))));

        label.setTextColor(Color.parseColor(Theme.getColor("topbar-color")));

        // and set notification marker color
        final GradientDrawable drawableDefaults = (GradientDrawable) getResources().getDrawable(
                R.drawable.galvera_topbar_notification);
        drawableDefaults.setColor(Color.parseColor(Theme.getColor("sidemenu-primary-badge-bgcolor")));
        drawableDefaults.setStroke(3, Color.parseColor(Theme.getColor("sidemenu-primary-badge-color")));
        ViewUtils.setBackgroundCompat(notificationMarker, drawableDefaults);
    }

    /**
     * Sets TopBarListener.
     *
     * @param listener TopBarListener instance.
     */
    public void setListener(TopBarListener listener) {
        this.listener = listener;
    }

    public OnClickListener getCloseListener() {
        return closeListener;
    }

    /**
     * Sets OnClickListener for close button.
     */
    public void setCloseListener(OnClickListener listener) {
        closeListener = listener;
    }

    /**
     * Sets OnClickListener for action button.
     */
    public void setActionListener(OnClickListener listener) {
        actionListener = listener;
    }

    /**
     * Shows top bar.
     */
    public void showControls() {
        // The flag is set at once, but views only change on the main thread, so showControls can
        // be called from any thread.
        visible = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new ShowOverlayRunnable(this));
    }

    /**
     * Hides top bar.
     */
    public void hideControls() {
        visible = false;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new HideOverlayRunnable(this));
    }

    /**
     * Sets new TopBarConfig.
     *
     * @param model topBarConfig instance.
     */
    public void setModel(TopBarConfig model) {
        // A config without a valid centre only updates hasNotification, while one with a valid
        // centre replaces model but keeps hasNotification. A refresh is posted in every case, even
        // for null.
        if (model != null && !model.hasValidCenter()) {
            hasNotification = model.showNotificationIcon;
        }
        if (model != null && model.hasValidCenter()) {
            this.model = model;
            try {
                // If parsing fails, the exception is dropped and modelJson keeps its earlier
                // value.
                modelJson = new JSONObject(model.getJson().toString());
            }
            catch (Exception e) {
            }
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new RefreshOverlayRunnable(this));
    }

    /**
     * Sets component state (label/logo/progress).
     *
     * @param state TopBarItem component to show.
     */
    public void setComponentState(TopBarItem state) {
        // Acts only on a real change: with UPLOAD already set, another UPLOAD call does not reset
        // the progress to 0 or the upload text.
        if (state != null && componentState != state) {
            componentState = state;
            switch (componentState) {
                case LOGO:
                    label.setVisibility(View.GONE);
                    galveraLogo.setVisibility(View.VISIBLE);
                    uploadLayout.setVisibility(View.GONE);
                    // Leaving upload mode for LOGO or LABEL also clears uploading.
                    uploading = false;
                    break;
                case LABEL:
                    label.setVisibility(View.VISIBLE);
                    galveraLogo.setVisibility(View.GONE);
                    uploadLayout.setVisibility(View.GONE);
                    uploading = false;
                    break;
                case UPLOAD:
                    label.setVisibility(View.GONE);
                    galveraLogo.setVisibility(View.GONE);
                    uploadLayout.setVisibility(View.VISIBLE);
                    // UPLOAD also hides the action button, and it stays hidden until
                    // updateComponents shows it again.
                    actionButton.setVisibility(View.GONE);
                    uploadProgress.setProgress(0);
                    uploadText.setText(R.string.galvera_upload_text);
                    break;
                default:
                    new StringBuilder().append("Unimplemented componentstate: ").append(componentState).toString();
                    break;
            }
        }
    }

    /**
     * Updates the top bar components from the current model.
     */
    void updateComponents() {
        // Sets view visibility and text, so it belongs on the main thread; without a model nothing
        // changes.
        if (model != null) {
            if (hasNotification && visible) {
                notificationMarker.setVisibility(View.VISIBLE);
            } else {
                notificationMarker.setVisibility(View.GONE);
            }
            if (!uploading) {
                // && binds tighter than ||, so this picks LABEL when centerType is LABEL, or when
                // centerType is null and centerText is set. A null type with null text matches
                // neither branch, so the centre keeps its state.
                if (model.centerType == null && model.centerText != null || model.centerType == CenterType.LABEL) {
                    setComponentState(TopBarItem.LABEL);
                }
                if (model.centerType == CenterType.LOGO) {
                    setComponentState(TopBarItem.LOGO);
                }
            }
            // The action button replaces the close button unless the sharing modal is open.
            if (model.showActionButton && !ActivityHelper.isSharingModalOpen()) {
                closeButton.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
                if (actionButton != null && model.actionButtonText != null) {
                    actionButton.setText(model.actionButtonText);
                }
            } else {
                actionButton.setVisibility(View.GONE);
                // On tablets the close button stays hidden.
                if (!GalveraDevice.isTablet()) {
                    closeButton.setVisibility(View.VISIBLE);
                }
            }
            if (visible) {
                menuButton.setVisibility(View.VISIBLE);
            } else {
                menuButton.setVisibility(View.GONE);
            }
            // The modal icon shows only while the bar is hidden; the image arrives later through
            // onImageLoaded, which checks the url against modalIconUrl.
            if (!visible && model.modalIcon != null) {
                modalIconUrl = model.modalIcon;
                modalIcon.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(modalIconUrl, this);
            } else {
                modalIcon.setVisibility(View.GONE);
            }
            if (model.centerType == null && model.centerText != null || model.centerType == CenterType.LABEL) {
                galveraLogo.setVisibility(View.GONE);
                if (!uploading) {
                    // While uploading, the label stays hidden so the progress area keeps the
                    // centre.
                    label.setVisibility(View.VISIBLE);
                }
                // The text is replaced only when it is non-empty and differs from what is shown.
                if (model.centerText != null && !model.centerText.equals(label.getText())
                        && model.centerText.length() > 0) {
                    label.setText(model.centerText);
                    return;
                }
            } else if (model.centerType == CenterType.LOGO) {
                label.setVisibility(View.GONE);
                if (!uploading) {
                    galveraLogo.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void onClick(View v) {
        if (v == actionButton) {
            if (listener != null)
                listener.onActionSelected(model.actionButtonId);
            if (actionListener != null)
                actionListener.onClick(v);
        } else if (v == menuButton && listener != null) {
            listener.onMenuTap();
        } else if (v == closeButton) {
            // The tap closes at once when a confirmation is already pending, when the
            // confirm_close variant is missing or "no", or when confirmation is disabled.
            // Otherwise, e.g. with confirmation enabled and variant "yes", the first tap shows the
            // confirmation text and starts closeTimer, and a tap while closeTimer is still set
            // closes.
            if (isCloseConfirming() || // Close dialog confirmed
                    (AbTestManager.resolveVariant("confirm_close") == null) || // A/B test
                    (AbTestManager.resolveVariant("confirm_close").equals("no")) || // A/B test
                    !closeConfirmEnabled) { // Close dialog disabled
                if (listener != null)
                    listener.onCloseRequested();
                if (closeListener != null)
                    closeListener.onClick(v);
                // Clears the pending timer so the next close tap starts from scratch.
                cancelCloseConfirm();
            } else {
                if (!isCloseConfirming()) {
                    // The current state and text are captured before the label is overwritten, and
                    // both are handed to DelayedTextUpdateTask.
                    final TopBarItem previousState = componentState;
                    final String previousText = label.getText().toString();
                    this.setComponentState(TopBarItem.LABEL);
                    this.label.setText(getResources().getString(R.string.galvera_close_confirmation_text));

                    closeTimer = new Timer();
                    // The task runs 5000 ms later on the Timer's own thread, not on the main
                    // thread.
                    closeTimer.schedule(new DelayedTextUpdateTask(this, previousState, previousText), 5000);
                }
            }
        }
    }

    /**
     * Cancels the pending close confirmation timer.
     */
    void cancelCloseConfirm() {
        // cancel() discards scheduled tasks and ends the timer thread, and nulling the field ends
        // the confirming state.
        if (closeTimer != null) {
            closeTimer.purge();
            closeTimer.cancel();
            closeTimer = null;
        }
    }

    private boolean isCloseConfirming() {
        if (closeTimer != null) {
            return true;
        }
        return false;
    }

    /**
     * Shows/resets upload progress bar.
     */
    void showUploadProgress() {
        // The flag is set at once, so callers see it before the posted switch to UPLOAD runs.
        uploading = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new UploadStateRunnable(this));
    }

    public void onUploadStarted(com.galvera.Galvera.communication.upload.UploadSession event) {
        showUploadProgress();
    }

    public void onUploadSessionReceived(com.galvera.Galvera.communication.upload.UploadSession event) {
    }

    /**
     * Completion is handled on the main thread by UploadCompleteRunnable.
     */
    public void onUploadCompleted(com.galvera.Galvera.communication.upload.UploadSession event) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new UploadCompleteRunnable(this));
    }

    public void onItemUploadCompleted(UploadItem item) {
    }

    public void onUploadProgress(
            final com.galvera.Galvera.communication.upload.UploadSession event) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Each event is posted with its session, which UploadProgressRunnable reads when it runs.
        handler.post(new UploadProgressRunnable(this, event));
    }

    public void onItemUploadProgress(UploadItem item) {
    }

    public void onUploadFailed(com.galvera.Galvera.communication.upload.UploadSession event,
            Exception error) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new UploadFailedRunnable(this));
    }

    /**
     * A single item failure uses ItemUploadFailedRunnable, which shows the failure text but leaves
     * componentState and uploading as they were.
     */
    public void onItemUploadFailed(UploadItem item, Exception error) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new ItemUploadFailedRunnable(this));
    }

    /**
     * Update image view when icon is loaded.
     */
    public void onImageLoaded(final String url, final Bitmap image) {
        // Results for any other url are ignored, e.g. a late image for an earlier modal icon after
        // modalIconUrl has changed.
        if ((url != null) && url.equals(modalIconUrl)) {
            if (modalIcon != null) {
                modalIcon.setImageBitmap(image);
                modalIcon.setBorderRadius(Config.toPixels(8));
            }
        }
    }
}
