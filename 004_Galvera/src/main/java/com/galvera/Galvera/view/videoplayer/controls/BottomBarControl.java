/*
 * Builds a row of action buttons for the playing video and keeps them in step with its data. The
 * constructor reads the button size and wraps the inflated layout in a full-width RelativeLayout
 * of that height. It gives each button a click listener bound to a BottomBarAction, and
 * handleAction carries out each action. onVideoReady subscribes to the new Video, and
 * onVideoChanged refreshes the like count and icon from it. Like, unlike and share first run the
 * account flow through small listener classes that read the package-private videoInfo. The quality
 * button toggles the player's quality, and layoutAtBottom and onResult pick its HD icon.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.communication.EventNotifier;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.data.DataChangeListener;
import com.galvera.Galvera.data.DataModel;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.data.VideoQuality;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.ActivityMode;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.ViewUtils;
import com.galvera.Galvera.view.videoplayer.ControlView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlaybackVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.ResultListener;
import com.galvera.Galvera.view.videoplayer.VideoListener;

import java.util.Arrays;

/**
 * Button bar with Galvera, comment, like, share and quality buttons for the current video.
 */
public final class BottomBarControl extends ControlView implements DataChangeListener, VideoListener, ResultListener {
    
    /**
     * Fetched from the inflated layout by id; each may be null if the layout lacks that id, which
     * setAction and setIcon tolerate.
     */
    private View commentButton;
    private View galveraButton;
    private View likeButton;
    private View qualityButton;
    private View shareButton;
    /**
     * The video currently shown, package-private so the like, unlike, share and launch callbacks
     * can read it; null until onVideoReady, and replaced on each later call.
     */
    Video videoInfo;
    private RelativeLayout buttonBarLayout;
    private View buttonBarView;
    /**
     * Bar height and side length of every square icon drawable, read from Config in the
     * constructor.
     */
    private int buttonSize;

    public BottomBarControl(Context context) {
        super(context);
        this.buttonSize = 0;
        hideInState(PlayerState.IDLE);
        // Must be read before initButtonBar, because setIcon sizes every drawable from it; left at
        // zero the icons would get empty bounds.
        this.buttonSize = Config.getInt(4003);
        this.buttonBarLayout = new RelativeLayout(context);
        this.buttonBarLayout.setId(ViewUtils.nextViewId());
        // -1 is MATCH_PARENT, so the bar spans the parent's width and is buttonSize tall.
        this.buttonBarLayout.setLayoutParams(new RelativeLayout.LayoutParams(-1, this.buttonSize));
        initButtonBar();
    }

    private void initButtonBar() {
        buttonBarView = inflateLayout(R.layout.galvera_video_button_bar);
        // Clearing first keeps the inflated bar as the container's single child.
        buttonBarLayout.removeAllViews();
        buttonBarLayout.addView(buttonBarView);
        buttonBarView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        galveraButton = buttonBarLayout.findViewById(R.id.galveraButtonBarButton);
        commentButton = buttonBarLayout.findViewById(R.id.commentButtonBarButton);
        likeButton = buttonBarLayout.findViewById(R.id.likeButtonBarButton);
        shareButton = buttonBarLayout.findViewById(R.id.shareButtonBarButton);
        qualityButton = buttonBarLayout.findViewById(R.id.videoQualityButtonBarButton);
        setAction(galveraButton, BottomBarAction.GALVERA_BUTTON_CLICKED);
        setAction(commentButton, BottomBarAction.COMMENT_BUTTON_CLICKED);
        setAction(likeButton, BottomBarAction.LIKE_BUTTON_CLICKED);
        setAction(shareButton, BottomBarAction.SHARE_BUTTON_CLICKED);
        // The quality button gets no icon here; layoutAtBottom and onResult choose the HD on or
        // off icon once the player's quality is known.
        setAction(qualityButton, BottomBarAction.QUALITY_TOGGLE_BUTTON_CLICKED);
        setIcon(galveraButton, R.drawable.galvera_video_icon_galvera);
        setIcon(commentButton, R.drawable.galvera_video_icon_comment);
        setIcon(likeButton, R.drawable.galvera_video_icon_like);
        setIcon(shareButton, R.drawable.galvera_video_icon_share_small);
        if (videoInfo != null) {
            updateCommentCount(videoInfo.commentCount);
            updateLikesCount(videoInfo.likesCount);
            updateLikeIcon(videoInfo.userLiked);
        }
    }

    @Override
    public final void onRelease() {
    }

    public final View getQualityButton() {
        return qualityButton;
    }

    @Override
    public final void layoutAtBottom(GalveraGenericVideoPlayerView view) {
        // Requires a PlaybackVideoPlayerView, since any other player type throws
        // ClassCastException here; the HD icon is chosen before the superclass lays out the bar.
        setIcon(qualityButton, ((PlaybackVideoPlayerView) view).getQuality() == PlaybackVideoPlayerView.HIGH_QUALITY
                ? R.drawable.galvera_video_icon_hd_on : R.drawable.galvera_video_icon_hd_off);
        super.layoutAtBottom(view);
    }

    private void setAction(View button, BottomBarAction action) {
        if (button == null) {
            return;
        }
        button.setOnClickListener(new ActionClickListener(this, action));
    }

    private void setIcon(View button, int iconRes) {
        if (button == null) {
            return;
        }
        Drawable drawable = button.getContext().getResources().getDrawable(iconRes);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set explicitly to
        // a buttonSize square.
        drawable.setBounds(0, 0, this.buttonSize, this.buttonSize);
        // Views that are neither a Button nor an ImageButton keep their current look.
        if (button instanceof Button) {
            ((Button) button).setCompoundDrawables(drawable, null, null, null);
        } else if (button instanceof ImageButton) {
            ((ImageButton) button).setImageDrawable(drawable);
            ((ImageButton) button).setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    @Override
    public final String getName() {
        return "bottombar";
    }

    @Override
    public final View getView() {
        return buttonBarLayout;
    }

    protected final void handleAction(BottomBarAction action) {
        // Any tap shows the controls again first, even when the action then does nothing because
        // no video is loaded.
        playerView.showControls();
        switch (action) {
            case GALVERA_BUTTON_CLICKED:
                if (videoInfo == null) {
                    return;
                }
                if (playerView instanceof PlaybackVideoPlayerView) {
                    EventNotifier.sendEvent((PlaybackVideoPlayerView) playerView, "playerGalvera", null, "event/player");
                }
                // The Galvera and comment buttons open the same /videos/<id> path and differ only
                // in the callback given to the launcher.
                ViewLauncher.launch(new StringBuilder("/videos/").append(videoInfo.videoId).toString(), ActivityMode.OLD_OR_NEW_ACTIVITY, new GalveraViewCallback(this));
                return;
            case LIKE_BUTTON_CLICKED:
                if (videoInfo == null) {
                    return;
                }
                // The current like state picks the flow: with userLiked false a tap runs the like
                // flow (PUT), with true the unlike flow (DELETE), and both wait for the account
                // flow before changing anything.
                if (!videoInfo.userLiked) {
                    if (playerView instanceof PlaybackVideoPlayerView) {
                        EventNotifier.sendEvent((PlaybackVideoPlayerView) playerView, "playerLike", null, "event/player");
                    }
                    AccountManager.startAuthFlow(new LikeLoginListener(this));
                } else {
                    if (playerView instanceof PlaybackVideoPlayerView) {
                        EventNotifier.sendEvent((PlaybackVideoPlayerView) playerView, "playerUnlike", null, "event/player");
                    }
                    AccountManager.startAuthFlow(new UnlikeLoginListener(this));
                }
                return;
            case COMMENT_BUTTON_CLICKED:
                if (videoInfo == null) {
                    return;
                }
                if (playerView instanceof PlaybackVideoPlayerView) {
                    EventNotifier.sendEvent((PlaybackVideoPlayerView) playerView, "playerComment", null, "event/player");
                }
                ViewLauncher.launch(new StringBuilder("/videos/").append(videoInfo.videoId).toString(), ActivityMode.OLD_OR_NEW_ACTIVITY, new CommentViewCallback(this));
                return;
            // Toggles between the two qualities; unlike the other actions this one checks neither
            // videoInfo nor the player type before casting.
            case QUALITY_TOGGLE_BUTTON_CLICKED:
                ((PlaybackVideoPlayerView) playerView).setQuality(((PlaybackVideoPlayerView) playerView).getQuality()
                        == PlaybackVideoPlayerView.HIGH_QUALITY ? PlaybackVideoPlayerView.LOW_QUALITY : PlaybackVideoPlayerView.HIGH_QUALITY);
                return;
            case SHARE_BUTTON_CLICKED:
                if (videoInfo != null) {
                    if (playerView instanceof PlaybackVideoPlayerView) {
                        EventNotifier.sendEvent((PlaybackVideoPlayerView) playerView, "playerShare", null, "event/player");
                    }
                    AccountManager.startAuthFlow(new ShareLoginListener(this));
                }
                // Share also reaches the log below
            default:
                GalveraLog.info(new StringBuilder("Unhandled BottomBar action ").append(action.name()).toString());
        }
    }

    private void updateLikesCount(int count) {
        // Only Button views show the count as text; an ImageButton is not a Button, so with one in
        // the layout no count is shown.
        if (likeButton instanceof Button) {
            ((Button) likeButton).setText(new StringBuilder().append(count).toString());
        }
    }

    private void updateCommentCount(int count) {
        if (commentButton instanceof Button) {
            ((Button) commentButton).setText(new StringBuilder().append(count).toString());
        }
    }

    private void updateLikeIcon(boolean liked) {
        setIcon(likeButton, liked ? R.drawable.galvera_video_icon_like_active : R.drawable.galvera_video_icon_like);
    }

    @Override
    public final void onVideoReady(Video video) {
        // Unsubscribing from the old video keeps its later changes from reaching this bar after a
        // switch.
        if (videoInfo != null) {
            videoInfo.removeListener(this);
        }
        // video must be non-null; counts and like icon are refreshed right away, since the change
        // listener only reports later changes.
        video.addListener(this);
        videoInfo = video;
        updateCommentCount(videoInfo.commentCount);
        updateLikesCount(videoInfo.likesCount);
        updateLikeIcon(videoInfo.userLiked);
    }

    @Override
    public final void onVideoChanged(DataModel video, String[] keys) {
        // Changes of any model other than the current video are ignored.
        if (video != videoInfo) {
            return;
        }
        if(buttonBarLayout == null){
            return;
        }
        // Only likes_count and user_liked are handled, so a changed comment count shows only after
        // the next onVideoReady; keys must be non-null, because Arrays.asList rejects a null
        // array.
        if (Arrays.asList(keys).indexOf("likes_count") != -1) {
            updateLikesCount(videoInfo.likesCount);
        }
        if (Arrays.asList(keys).indexOf("user_liked") != -1) {
            GalveraLog.info(String.format("Video user_liked %b", videoInfo.userLiked));
            updateLikeIcon(videoInfo.userLiked);
        }
    }

    @Override
    public final void onResult(VideoQuality quality) {
        // Called with the quality the player settled on; HIGH_QUALITY shows the HD-on icon,
        // anything else the off icon.
        setIcon(qualityButton, quality == PlaybackVideoPlayerView.HIGH_QUALITY ? R.drawable.galvera_video_icon_hd_on : R.drawable.galvera_video_icon_hd_off);
    }
}
