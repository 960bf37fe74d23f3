/*
 * Shows an Android top bar whose center holds a logo, a text label or an upload progress layout,
 * alongside menu, close and action buttons and a notification marker. setView has to run first: it
 * finds the child views, paints them from Theme colors and wires clicks and horizontal drags to a
 * TopBarListener. setContent and the UploadObserver callbacks post their view changes to the main
 * looper. The uploading flag and componentState together decide which center mode is shown. A
 * close click can first show a confirmation label for five seconds, and confirmTimer tracks that
 * state.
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
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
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
import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.communication.upload.UploadObserver;
import com.galvera.Galvera.communication.upload.UploadSession;
import com.galvera.Galvera.data.Theme;
import com.galvera.Galvera.data.CenterType;
import com.galvera.Galvera.data.TopBarConfig;
import com.galvera.Galvera.imageloader.ImageCallback;
import com.galvera.Galvera.imageloader.ImageLoader;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraDevice;

import java.util.Timer;

import org.json.JSONObject;

public final class AuthTopBar extends BaseView implements View.OnClickListener, ImageCallback, UploadObserver {

    /**
     * Interface to observe user interaction with topbar.
     */
    public static interface TopBarListener {

        /**
         * Topbar's menu icon was clicked.
         */
        public void onMenuClick();

        /**
         * Close button in topbar was clicked.
         */
        public void onCloseClick();

        /**
         * User touched down on the topbar.
         */
        public void onDragStart();

        /**
         * User is dragging on the topbar.
         * 
         * @param currentX
         *            Current translation X value
         */
        public void onDragMove(float currentX);

        /**
         * User released the drag on the topbar.
         * 
         * @param currentX
         *            Current translation X value
         */
        public void onDragEnd(float currentX);

        /**
         * The topbar's action button was clicked.
         * 
         * @param videoId
         *            ID from the topbar configuration.
         */
        public void onAction(String videoId);

        /**
         * The native overlay was clicked.
         */
        public void onOverlayClick();
    }

    /**
     * Content mode of top bar.
     * 
     */
    public static enum ComponentState {
        /**
         * Shows Galvera icon instead of title.
         */
        LOGO,
        /**
         * Shows title instead of Galvera icon.
         */
        LABEL,
        /**
         * Uploading state: hides title, logo and action button, and shows
         * progress bar.
         */
        UPLOAD
    }

    /**
     * Replaced only by a config whose center is valid. contentJson keeps a JSON copy, which
     * onUploadCompleted uses to rebuild the config when this field is null.
     */
    private TopBarConfig content = null;
    private JSONObject contentJson = null;
    TextView centerLabel = null;
    private ImageView logoView = null;
    private GalveraImageView modalIcon = null;
    private String modalIconUrl = null;
    private Button actionButton = null;
    private Button closeButton = null;
    Button menuButton = null;
    private ProgressBar uploadProgressBar = null;
    /**
     * True from the moment an upload starts until completion or failure. While it is set,
     * setContent leaves the center mode alone so the upload layout stays on screen.
     */
    private boolean uploading = false;
    private RelativeLayout uploadLayout = null;
    private TextView uploadText = null;
    private View notificationMarker = null;
    /**
     * Updated only from configs without a valid center. The next refresh shows the marker only if
     * this is set and the menu is enabled.
     */
    private boolean notificationsPending = false;

    /**
     * A non-null timer means a close confirmation is showing, and isConfirming relies on exactly
     * that.
     */
    private Timer confirmTimer = null;
    /**
     * The first close click asks for confirmation only while this flag is true and the
     * confirm_close variant resolves to something other than "no".
     */
    boolean confirmClose = false;

    View overlayView = null;

    /**
     * Direction 1 slides the bar into view and 0 slides it out. startY and endY are absolute Y
     * offsets, and a change smaller than one pixel starts no animation.
     */
    protected void slideTopBar(final int direction, final float startY, final float endY, final double durationSeconds)
    {
        if (Math.abs(startY - endY) < 1)
        {
            return;
        }
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, startY, Animation.ABSOLUTE, endY);

        // The parent must be a View, because its size is read through a cast.
        translateAnimation.initialize(view.getWidth(), view.getHeight(), ((View)view.getParent()).getWidth(), ((View)view.getParent()).getHeight());
        // Seconds are turned into milliseconds and truncated, so 0.25 becomes 250 ms.
        translateAnimation.setDuration((long)(durationSeconds * 1000));
        translateAnimation.setFillEnabled(true);
        translateAnimation.setFillAfter(true);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // When showing, any translation left by an earlier hide is cleared so the
                // animation's own offsets are the only displacement.
                if (direction == 1) {
                    view.setTranslationY(0);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When hiding, the bar is moved up by its own height once the animation ends. It
                // therefore stays off screen after the animation is gone; for example, a height of
                // 120 gives a translation of -120.
                if (direction == 0) {
                    view.setTranslationY(-view.getHeight());
                }
            }
        });
        super.view.startAnimation(translateAnimation);
    }

    @Override
    public void setView(View componentView)
    {
        // Must run before the lookups below, which read super.view.
        super.setView(componentView);

        centerLabel = (TextView)super.view.findViewById(R.id.socialTopBarCenterLabel);
        logoView = (ImageView)super.view.findViewById(R.id.socialTopBarGalveraLogo);
        uploadLayout = (RelativeLayout)super.view.findViewById(R.id.socialTopBarUploadLayout);
        uploadProgressBar = (ProgressBar)super.view.findViewById(R.id.socialTopBarUploadProgressBar);
        uploadText = (TextView)super.view.findViewById(R.id.socialTopBarUploadText);
        actionButton = (Button)super.view.findViewById(R.id.socialTopBarActionButton); 
        closeButton = (Button)super.view.findViewById(R.id.socialTopBarCloseButton);
        menuButton = (Button)super.view.findViewById(R.id.socialTopBarMenuButton);
        notificationMarker = super.view.findViewById(R.id.socialTopBarNotificationMarker);
        modalIcon = (GalveraImageView) this.view.findViewById(R.id.socialTopBarModalIcon);
        overlayView = super.view.findViewById(R.id.galveraNativeOverlayTopBar);

        overlayView.setClickable(true);
        overlayView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOverlayClick();
                }
            }
        });
        
        // The pressed state is added before WILD_CARD because StateListDrawable picks the first
        // matching entry. WILD_CARD matches every state, so it has to come last.
        Bitmap backgroundImageClose = BitmapFactory.decodeResource(getResources(), R.drawable.galvera_topbar_icon_close);
        Bitmap backgroundImageClosePressed = BitmapFactory.decodeResource(getResources(), R.drawable.galvera_topbar_icon_close_press);
        StateListDrawable closeButtonDrawable = new StateListDrawable();
        closeButtonDrawable.addState(new int[] {
                    android.R.attr.state_pressed
                }, new BitmapDrawable(getResources(), IdGenerator.tintBitmap(backgroundImageClosePressed, Color.parseColor(Theme.getColor("topbar-icon-tint-color-highlighted")))));
        closeButtonDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(getResources(), IdGenerator.tintBitmap(backgroundImageClose, Color.parseColor(Theme.getColor("topbar-icon-tint-color")))));
        IdGenerator.setBackground(closeButton, closeButtonDrawable);

        Bitmap backgroundImageMenu = BitmapFactory.decodeResource(getResources(), R.drawable.galvera_topbar_icon_menu);
        Bitmap backgroundImageMenuPressed = BitmapFactory.decodeResource(getResources(), R.drawable.galvera_topbar_icon_menu_press);
        StateListDrawable menuButtonDrawable = new StateListDrawable();
        menuButtonDrawable.addState(new int[] {
                    android.R.attr.state_pressed
                }, new BitmapDrawable(getResources(), IdGenerator.tintBitmap(backgroundImageMenuPressed, Color.parseColor(Theme.getColor("topbar-icon-tint-color-highlighted")))));
        menuButtonDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(getResources(), IdGenerator.tintBitmap(backgroundImageMenu, Color.parseColor(Theme.getColor("topbar-icon-tint-color")))));
        IdGenerator.setBackground(menuButton, menuButtonDrawable);

        // Action button text colors: pressed and enabled
        int states[][] = {
                {
                    android.R.attr.state_pressed
                }, {
                    android.R.attr.state_enabled
                }
        };
        // The pressed row comes first so it wins over enabled while the button is pressed.
        int colors[] = {
                Color.parseColor(Theme.getColor("topbar-button-color-highlighted")), Color.parseColor(Theme.getColor("topbar-button-color"))
        };
        ColorStateList textStateList = new ColorStateList(states, colors);
        if (actionButton != null) {
            actionButton.setTextColor(textStateList);
            actionButton.setOnClickListener(this);
        }

        ProgressBar progressBar = this.uploadProgressBar;
        Drawable progressDrawable = progressBar.getProgressDrawable();
        // Multiplying by black zeroes each RGB channel, and adding the brand color then paints the
        // progress drawable in that color while keeping its alpha.
        progressDrawable.setColorFilter(new LightingColorFilter(Color.BLACK, Color.parseColor(Theme.getColor("brand-primary"))));

        // Set button drawable
        GradientDrawable pausedButtonNormal = (GradientDrawable)getResources().getDrawable(R.drawable.galvera_button_shape);
        pausedButtonNormal.setColor(Color.parseColor(Theme.getColor("topbar-button-bgcolor")));
        // The stroke width is 2, converted by Config.toPixels.
        pausedButtonNormal.setStroke(Config.toPixels(2), Color.parseColor(Theme.getColor("topbar-button-bgcolor-highlighted")));
        // Only this second instance is mutated, so giving it the highlighted color does not change
        // the normal shape obtained just above.
        GradientDrawable pausedButtonOver = (GradientDrawable)getResources().getDrawable(R.drawable.galvera_button_shape).mutate();
        pausedButtonOver.setColor(Color.parseColor(Theme.getColor("topbar-button-bgcolor-highlighted")));
        pausedButtonOver.setStroke(Config.toPixels(2), Color.parseColor(Theme.getColor("topbar-button-bgcolor-highlighted")));
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {
            android.R.attr.state_pressed
        }, pausedButtonOver);
        stateListDrawable.addState(StateSet.WILD_CARD, pausedButtonNormal);
        IdGenerator.setBackground(actionButton, stateListDrawable);

        if (closeButton != null) {
            closeButton.setOnClickListener(this);
            // Tablets never show the close button, and setContent checks the same condition before
            // making it visible again.
            if (GalveraDevice.isTablet()) {
                closeButton.setVisibility(View.GONE);
            }
        }
        if (menuButton != null) {
            menuButton.setOnClickListener(this);
        }

        super.view.setOnTouchListener(new View.OnTouchListener() {

            private float downX = -1;
            private float startTranslationX = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // The raw X and the current translation are saved at touch down so later
                    // positions are measured from the start of the gesture.
                    downX = event.getRawX();
                    startTranslationX = view.getTranslationX();
                    if (listener != null) {
                        listener.onDragStart();
                    }
                }

                // For example, a touch down at rawX 100 with translation 0 followed by a move to
                // 160 gives 60. A move to 40 gives -60, which is clamped so a value below zero is
                // never reported.
                float newX = (event.getRawX() - downX) + startTranslationX;
                if (newX < 0) {
                    newX = 0;
                }

                if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    if (listener != null) {
                        listener.onDragMove(newX);
                    }
                }

                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (listener != null) {

                        listener.onDragEnd(newX);
                    }
                }
                // Returning true consumes every event, so the view keeps receiving the move, up
                // and cancel events of the gesture.
                return true;
            }
        });

        IdGenerator.setBackground(super.view, new ColorDrawable(Color.parseColor(Theme.getColor("brand-core"))));

        centerLabel.setTextColor(Color.parseColor(Theme.getColor("topbar-color")));

        GradientDrawable gradientDrawable = (GradientDrawable)getResources().getDrawable(R.drawable.galvera_topbar_notification);
        gradientDrawable.setColor(Color.parseColor(Theme.getColor("sidemenu-primary-badge-bgcolor")));
        // This stroke width is 3 raw pixels and is not converted.
        gradientDrawable.setStroke(3, Color.parseColor(Theme.getColor("sidemenu-primary-badge-color")));
        IdGenerator.setBackground(notificationMarker, gradientDrawable);
    }

    /**
     * Once false, setContent keeps the menu button and notification marker hidden and may show the
     * modal icon in their place.
     */
    boolean menuEnabled = true;

    /**
     * Removes the menu button from top bar.
     */
    public void hideMenuButton() {
        // The flag changes right away on the caller's thread, while the visibility change is
        // posted to the main looper.
        menuEnabled = false;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                menuButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Applies the top bar configuration.
     * 
     * @param newContent
     *            Configuration to apply
     */
    public void setContent(TopBarConfig newContent) {
        // A config without a valid center only updates notificationsPending and is otherwise
        // dropped. Whatever the input, including null, a refresh from the current content is
        // posted, and that refresh does nothing until a valid config has been stored.
        if (newContent != null && newContent.hasValidCenter() == false) {
            notificationsPending = newContent.showNotificationIcon;
        }
        if (newContent != null && newContent.hasValidCenter() == true) {
            this.content = newContent;

            try {
                // The copy is made by a JSON string round trip. If parsing fails, the previous
                // contentJson is kept.
                this.contentJson = new JSONObject(newContent.getJson().toString());
            }
            catch (Exception e) {

                // Ignored
            }
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (content != null) {
                    if ((notificationsPending == true) && (menuEnabled == true)) {
                        notificationMarker.setVisibility(View.VISIBLE);
                    } else {
                        notificationMarker.setVisibility(View.GONE);
                    }

                    // During an upload the center mode is left alone so the upload layout is not
                    // replaced.
                    if (uploading == false) {
                        // A config with no centerType but with text counts as a label.
                        if ((content.centerType == null && content.centerText != null) || content.centerType == CenterType.LABEL) {
                            setComponentState(ComponentState.LABEL);
                        }
                        if (content.centerType == CenterType.LOGO) {
                            setComponentState(ComponentState.LOGO);
                        }
                    }

                    // The action button takes the close button's place only when the config asks
                    // for it and the sharing modal is not open.
                    if (content.showActionButton == true && ActivityHelper.isSharingModalOpen() == false) {
                        closeButton.setVisibility(View.GONE);
                        actionButton.setVisibility(View.VISIBLE);

                        if (actionButton != null && content.actionButtonText != null) {
                            actionButton.setText(content.actionButtonText);
                        }
                    }
                    else {
                        actionButton.setVisibility(View.GONE);
                        if (GalveraDevice.isTablet() == false) {
                            closeButton.setVisibility(View.VISIBLE);
                        }
                    }

                    if (menuEnabled) {
                        menuButton.setVisibility(View.VISIBLE);
                    } else {
                        menuButton.setVisibility(View.GONE);
                    }

                    // The URL is stored before loading so onImageLoaded can ignore images for any
                    // earlier URL.
                    if (menuEnabled == false && content.modalIcon != null) {
                        modalIconUrl = content.modalIcon;
                        modalIcon.setVisibility(View.VISIBLE);
                        ImageLoader.loadImage(modalIconUrl, AuthTopBar.this);
                    } else {
                        modalIcon.setVisibility(View.GONE);
                    }

                    // Visibility is set directly here because setComponentState returns early when
                    // the state has not changed. Empty or unchanged text leaves the current label
                    // as it is, so "" keeps the old title.
                    if ((content.centerType == null && content.centerText != null) || content.centerType == CenterType.LABEL) {
                        logoView.setVisibility(View.GONE);
                        if (uploading == false) {
                            centerLabel.setVisibility(View.VISIBLE);
                        }

                        // Only update the label when the text changed
                        if (content.centerText != null && !content.centerText.equals(centerLabel.getText())) {
                            if (content.centerText != null && content.centerText.length() > 0) {
                                centerLabel.setText(content.centerText);
                            }
                        }
                    }
                    else if (content.centerType == CenterType.LOGO) {
                        centerLabel.setVisibility(View.GONE);
                        if (uploading == false) {
                            logoView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts as LOGO, so a first setComponentState(LOGO) changes no view.
     */
    private ComponentState componentState = ComponentState.LOGO;

    /**
     * Does nothing when the new state is null or equals the current one. LABEL and LOGO clear
     * uploading. UPLOAD hides the action button and resets the progress to 0 and the upload text.
     * It touches views, so it must run on the main thread.
     */
    public void setComponentState(ComponentState newComponentState) {
        if (newComponentState != null && componentState != newComponentState) {
            componentState = newComponentState;

            switch (componentState) {
                case LABEL:
                    centerLabel.setVisibility(View.VISIBLE);
                    logoView.setVisibility(View.GONE);
                    uploadLayout.setVisibility(View.GONE);
                    uploading = false;
                    break;

                case LOGO:
                    centerLabel.setVisibility(View.GONE);
                    logoView.setVisibility(View.VISIBLE);
                    uploadLayout.setVisibility(View.GONE);
                    uploading = false;
                    break;

                case UPLOAD:
                    centerLabel.setVisibility(View.GONE);
                    logoView.setVisibility(View.GONE);
                    uploadLayout.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.GONE);
                    uploadProgressBar.setProgress(0);
                    uploadText.setText(R.string.galvera_upload_text);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Every call into the listener checks for null first. The two click listeners below run after
     * the matching listener callback.
     */
    TopBarListener listener = null;
    public View.OnClickListener closeClickListener = null;
    public View.OnClickListener actionClickListener = null;

    public AuthTopBar(Context context)
    {
        super(context);
        // Registration happens at construction, before setView fills the view fields that the
        // posted upload callbacks use.
        UploadManager.register(this);
    }

    @Override
    public void onClick(View v) {
        if (v == actionButton) {

            if (listener != null) {
                // Passes the actionButtonId of the config currently stored in content.
                listener.onAction(content.actionButtonId);
            }

            if (actionClickListener != null) {
                actionClickListener.onClick(v);
            }

        }
        else if (v == menuButton) {
            if (listener != null) {
                listener.onMenuClick();
            }
        }
        else if (v == closeButton) {
            // Decide if close button should ask for confirm

            boolean confirmCloseTest = (AbTestManager.resolveVariant("confirm_close") != null && !AbTestManager.resolveVariant("confirm_close").equals("no"));
            // Example: the variant resolves to something other than "no" and confirmClose is true.
            // The first click starts the timer and shows the question. A second click within five
            // seconds finds isConfirming true, closes, and cancels the timer.
            if (isConfirming() == false && confirmCloseTest == true && confirmClose == true)
            {
                setConfirmClose();
            }
            else
            {
                if (listener != null) {
                    listener.onCloseClick();
                }

                if (closeClickListener != null) {
                    closeClickListener.onClick(v);
                }

                // Cancel confirm regardless of clicklisteners
                cancelConfirm();
            }
        }
    }

    /**
     * Shows the "Are you sure" message in topbar.
     */
    void setConfirmClose() {

        // Saves the current mode and label text, switches to LABEL with the confirmation text, and
        // schedules a task that restores both after 5000 ms.
        if (this.isConfirming() == false) {

            final ComponentState previousState = componentState;
            final String previousText = centerLabel.getText().toString();

            this.setComponentState(ComponentState.LABEL);
            centerLabel.setText(getResources().getString(R.string.galvera_close_confirmation_text));

            // Each confirmation gets its own Timer, which cancelConfirm stops.
            confirmTimer = new Timer();

            ConfirmCloseTimerTask timerTask = new ConfirmCloseTimerTask(this, previousState, previousText);
            confirmTimer.schedule(timerTask, 5000l);
        }
    }

    /**
     * Cancelling the timer drops the pending restore task, and clearing the field ends the
     * confirming state. Calling this without an active timer does nothing.
     */
    void cancelConfirm() {
        if (confirmTimer != null) {
            confirmTimer.purge();
            confirmTimer.cancel();
            confirmTimer = null;
        }
    }

    private boolean isConfirming()
    {
        if (confirmTimer != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    // UPLOAD
    /**
     * Sets the layout into upload mode.
     */
    private void showUploadState() {
        // Set on the caller's thread before the state switch is posted, so setContent already
        // stops changing the center mode.
        uploading = true;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                setComponentState(ComponentState.UPLOAD);
            }
        });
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

        // componentState is still UPLOAD at this point, so the setComponentState(LABEL or LOGO)
        // reached through setContent passes its inequality check and restores the visibilities.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                uploading = false;
                uploadLayout.setVisibility(View.GONE);
                if (content == null && contentJson != null) {
                    content = new TopBarConfig(contentJson);
                }
                if (content != null) {
                    // The content monitor is held only while setContent posts its refresh, and
                    // that refresh runs later.
                    synchronized (content) {
                        setContent(content);
                    }
                }
            }
        });
    }

    @Override
    public void onItemUploadCompleted(UploadItem uploadItem) {

    }

    @Override
    public void onUploadProgress(final UploadSession session) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                // A progress callback with no prior start still enters upload mode. The switch is
                // posted behind this runnable, so the first value can be skipped while the layout
                // is still hidden. The switch then resets the bar to 0.
                if (uploading == false) {
                    showUploadState();
                }

                // Returns when setView has not run or the layout has been detached.
                if (uploadLayout == null || uploadLayout.getParent() == null) {
                    return;
                }

                if (uploadLayout.getVisibility() == View.VISIBLE) {
                    // The session progress is scaled by 100 and rounded, so 0.456 becomes 46.
                    uploadProgressBar.setProgress((int)Math.round(session.getProgress() * 100));
                }
            }
        });
    }

    @Override
    public void onItemUploadProgress(UploadItem uploadItem) {

    }

    @Override
    public void onUploadFailed(UploadSession session, Exception exception) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Leaves upload mode so a later upload or config can switch the state again.
                uploading = false;
                // The field is set directly, so the UPLOAD reset code does not run. A later
                // setComponentState(LABEL) is then a no-op, while LOGO or UPLOAD still switch.
                componentState = ComponentState.LABEL;
                centerLabel.setVisibility(View.VISIBLE);
                centerLabel.setText(R.string.galvera_upload_failed_text);
                logoView.setVisibility(View.GONE);
                uploadLayout.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onItemUploadFailed(UploadItem uploadItem, Exception exception) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Shows the failure text but leaves uploading and componentState as they are.
                // Later progress callbacks find the layout hidden and do not update it, and
                // setContent keeps its hands off the center.
                centerLabel.setVisibility(View.VISIBLE);
                centerLabel.setText(R.string.galvera_upload_failed_text);
                logoView.setVisibility(View.GONE);
                uploadLayout.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onImageLoaded(String url, Bitmap image) {
        // Images for any URL other than the latest modal icon URL are ignored.
        if (url != null && url.equals(modalIconUrl)) {
            this.setModalIcon(url, image);
        }
    }

    private void setModalIcon(String url, Bitmap image) {
        if (url != null && url.equals(modalIconUrl) && modalIcon != null) {
            modalIcon.setImageBitmap(image);
            // The corner radius is 8, converted by Config.toPixels.
            modalIcon.setBorderRadius(Config.toPixels(8));
        }
    }
}
