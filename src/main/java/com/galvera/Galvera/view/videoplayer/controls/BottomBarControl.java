/*
 * Builds the player's bottom bar: a full-width RelativeLayout as tall as one scaled icon, holding
 * an inflated layout whose five buttons each send their ButtonEvent to onButtonAction. The bar
 * follows one Video at a time. onVideoChanged moves the JsonListener registration from the old
 * video to the new one and redraws the comment count, like count and like icon. onModelChanged
 * then redraws the like count and icon when that same video reports those fields changed. The
 * quality icon follows the player's quality when the player is attached and through
 * onQualityChanged.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.data.VideoQuality;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.model.JsonListener;
import com.galvera.Galvera.model.JsonModel;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.ViewUtils;
import com.galvera.Galvera.view.videoplayer.components.ButtonEvent;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.QualityChangeListener;
import com.galvera.Galvera.view.videoplayer.VideoChangeListener;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;
import com.galvera.Galvera.view.videoplayer.ViewLifecycleAdapter;
import com.galvera.Galvera.view.videoplayer.PlayerState;

import java.util.Arrays;

/**
 * Bottom button bar of the player with Galvera, comment, like, share and quality buttons; it
 * follows the current video's counts and like state.
 */
public final class BottomBarControl extends ViewLifecycleAdapter implements JsonListener, VideoChangeListener, QualityChangeListener {

	private View qualityButton;
	private View shareButton;
	private View galveraButton;
	private View commentButton;
	private View likeButton;
	/**
	 * Current video, set by onVideoChanged, which also registers this bar as its listener; the
	 * Galvera, comment, like and share buttons do nothing while it is null.
	 */
	Video videoInfo;
	/**
	 * Side length in pixels of each icon and also the bar's height, taken from
	 * Config.toScaledPixels.
	 */
	private int iconSize = 0;
	private View barView;
	private RelativeLayout buttonBar;

	public BottomBarControl(
			Context context) {
		
		super(context);
		removeVisibleState(PlayerState.IDLE);
		iconSize = Config.toScaledPixels(4003);
		buttonBar = new RelativeLayout(context);
		buttonBar.setId(ViewUtils.nextViewId());
		// The bar is exactly one icon tall, and the inflated layout added below fills it.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, iconSize);
	
		buttonBar.setLayoutParams(params);
		barView = inflate(R.layout.galvera_video_button_bar);
		
		buttonBar.removeAllViews();
		buttonBar.addView(barView);
		barView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		// findViewById returns null when the layout has no such id; bindButtonClick and
		// setButtonIcon skip null views, so a missing button is simply left out.
		galveraButton= buttonBar.findViewById(R.id.galveraButtonBarButton);
		commentButton = buttonBar.findViewById(R.id.commentButtonBarButton);
		likeButton = buttonBar.findViewById(R.id.likeButtonBarButton);
		shareButton = buttonBar.findViewById(R.id.shareButtonBarButton);
		qualityButton = buttonBar.findViewById(R.id.videoQualityButtonBarButton);
		
		bindButtonClick(galveraButton, ButtonEvent.GALVERA_BUTTON_CLICKED);
		bindButtonClick(commentButton, ButtonEvent.COMMENT_BUTTON_CLICKED);
		bindButtonClick(likeButton, ButtonEvent.LIKE_BUTTON_CLICKED);
		bindButtonClick(shareButton, ButtonEvent.SHARE_BUTTON_CLICKED);
		bindButtonClick(qualityButton, ButtonEvent.QUALITY_TOGGLE_BUTTON_CLICKED);
		
		setButtonIcon(galveraButton, R.drawable.galvera_video_icon_galvera);
		setButtonIcon(commentButton, R.drawable.galvera_video_icon_comment);
		setButtonIcon(likeButton, R.drawable.galvera_video_icon_like);
		setButtonIcon(shareButton, R.drawable.galvera_video_icon_share_small);
		
		if (videoInfo != null) {
			setCommentCount(videoInfo.commentCount);
			setLikeCount(videoInfo.likesCount);
			setLiked(videoInfo.userLiked);
		}
	}

	@Override
	public void onConfigurationChanged(
			GalveraGenericVideoPlayerView view,
			Configuration newConfig) {
	}

	public View getQualityButton() {
		return qualityButton;
	}

	@Override
	public void onPlayerAttached(GalveraGenericVideoPlayerView view) {
		// Shows the HD-on icon only when the player is already at HIGH_QUALITY; any other quality
		// shows HD-off. The unchecked cast needs the attached player to be a VideoPlayerView.
		setButtonIcon(qualityButton, 
				((VideoPlayerView)view).getQuality() == VideoPlayerView.HIGH_QUALITY ? R.drawable.galvera_video_icon_hd_on : R.drawable.galvera_video_icon_hd_off);
		super.onPlayerAttached(view);
	}
	
	private void bindButtonClick(View view, ButtonEvent action) {
		if (view == null) {
			return;
		}
		view.setOnClickListener(new ButtonClickListener(this, action));
	}
	
	/**
	 * On a Button the icon becomes the left compound drawable, and setCompoundDrawables uses the
	 * drawable's bounds as given, so they are first set to an iconSize square. On an ImageButton
	 * it is scaled to fit, centred. Any other view type gets no icon.
	 */
	private void setButtonIcon(View view, int drawableRes) {
		if (view == null) {
			return;
		}
		Resources resources = view.getContext().getResources();
		Drawable icon = resources.getDrawable(drawableRes);
		icon.setBounds(0, 0, iconSize, iconSize);
		if (view instanceof Button) {
			((Button)view).setCompoundDrawables(icon, null, null, null);
		} else if (view instanceof ImageButton) {
			((ImageButton)view).setImageDrawable(icon);
			((ImageButton)view).setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}

	@Override
	public String getComponentTag() {
		return "bottombar";
	}

	@Override
	public View getView() {
		return buttonBar;
	}
	
	/**
	 * Every action first shows the player controls. Analytics events go out only when the player
	 * is a VideoPlayerView. The Galvera and comment buttons both open the video's social page at
	 * /videos/<videoId> and differ only in the callback they pass.
	 */
	protected void onButtonAction(final ButtonEvent action) {
		playerView.showControls();
		switch (action) {
		case GALVERA_BUTTON_CLICKED:
			if (videoInfo != null) {
				if (playerView instanceof VideoPlayerView) {
					EventAnalytics.trackPlayerEvent((VideoPlayerView)playerView, "playerGalvera", null, "event/player");
				}
				ViewLauncher.openSocial("/videos/" + videoInfo.videoId, OpenType.OLD_OR_NEW_ACTIVITY, new ReplyCallbackFromLaunchingBar(this));
			}
			break;
		case COMMENT_BUTTON_CLICKED: {
			if (videoInfo != null && playerView instanceof VideoPlayerView) {
				EventAnalytics.trackPlayerEvent((VideoPlayerView)playerView, "playerComment", null, "event/player");
			}
			if (videoInfo != null) {
				ViewLauncher.openSocial("/videos/" + videoInfo.videoId, OpenType.OLD_OR_NEW_ACTIVITY, new CommentResultListener(this));
			}
			break;
		}
		case LIKE_BUTTON_CLICKED:
			if (videoInfo != null) {
				// Neither branch changes the count or icon here; each only starts
				// AccountManager.startAuthFlow with a listener bound to this bar.
				if (!videoInfo.userLiked) {
					if (playerView instanceof VideoPlayerView) {	
						EventAnalytics.trackPlayerEvent((VideoPlayerView)playerView, "playerLike", null, "event/player");
					}
					// The like state toggles: the like or unlike request is chosen from the
					// current liked flag, and the UI updates later through onModelChanged.
					AccountManager.startAuthFlow(new LikeLoginListener(this));	
				} else {
					if (playerView instanceof VideoPlayerView) {
						EventAnalytics.trackPlayerEvent((VideoPlayerView)playerView, "playerUnlike", null, "event/player");
					}
					AccountManager.startAuthFlow(new UnlikeLoginListener(this));
				}
			}
			break;
		case SHARE_BUTTON_CLICKED:
			if (videoInfo != null) {
				if (playerView instanceof VideoPlayerView) {
					EventAnalytics.trackPlayerEvent((VideoPlayerView)playerView, "playerShare", null, "event/player");
				}
				AccountManager.startAuthFlow(new ShareLoginListener(this));
			}
			break;
		// HIGH_QUALITY becomes LOW_QUALITY and anything else becomes HIGH_QUALITY. The icon is not
		// touched here; only onPlayerAttached and onQualityChanged set it. The cast needs
		// playerView to be a VideoPlayerView.
		case QUALITY_TOGGLE_BUTTON_CLICKED:
			((VideoPlayerView)playerView).setQuality(((VideoPlayerView) playerView).getQuality() == VideoPlayerView.HIGH_QUALITY ? VideoPlayerView.LOW_QUALITY : VideoPlayerView.HIGH_QUALITY);
			break;
		default:
			GalveraLog.info("Unhandled BottomBar action " + action.name());
		}
	}
	
	/**
	 * Only a Button can show the count as text (12 becomes "12"); an ImageButton keeps just its
	 * icon.
	 */
	private void setLikeCount(int likeCount) {
		if (likeButton instanceof Button) {
			((Button)likeButton).setText(likeCount + "");
		}
	}
	
	private void setCommentCount(int commentCount) {
		if (commentButton instanceof Button) {
			((Button)commentButton).setText(commentCount + "");
		}
	}
	
	private void setLiked(boolean liked) {
		setButtonIcon(likeButton, liked ? R.drawable.galvera_video_icon_like_active : R.drawable.galvera_video_icon_like);
	}
	
	/**
	 * The video must not be null. Unregistering from the previous video first stops its updates
	 * from reaching this bar, and onModelChanged also ignores any model other than the current
	 * video.
	 */
	@Override
	public void onVideoChanged(Video video) {
		if (videoInfo != null) {
			videoInfo.removeListener(this);
		}
		
		video.addListener(this);
		videoInfo = video;
		setCommentCount(videoInfo.commentCount);
		setLikeCount(videoInfo.likesCount);
		setLiked(videoInfo.userLiked);
	}

	/**
	 * Only the like count and the liked icon are refreshed here, and a new comment count shows
	 * only on the next onVideoChanged. Fields match by exact name: an update listing just
	 * "likes_count" redraws the count but not the icon.
	 */
	@Override
	public void onModelChanged(JsonModel video, String[] updatedFields) {
		
		if (video == videoInfo) {
			if (buttonBar == null) {
				return;
			}
			if (Arrays.asList(updatedFields).indexOf("likes_count") != -1) {
				setLikeCount(videoInfo.likesCount);
			}
			if (Arrays.asList(updatedFields).indexOf("user_liked") != -1) {
				GalveraLog.info(String.format("Video user_liked %b", videoInfo.userLiked));
				setLiked(videoInfo.userLiked);
			}
		}
		
	}

	@Override
	public void onQualityChanged(VideoQuality newQuality) {
		setButtonIcon(qualityButton, 
				newQuality == VideoPlayerView.HIGH_QUALITY ? R.drawable.galvera_video_icon_hd_on : R.drawable.galvera_video_icon_hd_off);
		
	}

}
