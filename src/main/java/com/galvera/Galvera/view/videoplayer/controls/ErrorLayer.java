/*
 * Builds the video header overlay, which shows the uploader's avatar, the title, a "by" username
 * line and an install or launch button for the video's game. The constructor inflates the layout
 * and wires the avatar and install buttons to listeners. Those listeners read this layer's video,
 * headerView and playerView fields, which is why the fields are package-visible. Both listeners
 * ignore clicks while video is null, so onVideoChanged must run before the buttons do anything.
 * onPlayerAttached places the header below the player's bottom bar.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.view.GalveraImageButton;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoChangeListener;
import com.galvera.Galvera.view.videoplayer.ViewLifecycleAdapter;

public final class ErrorLayer extends ViewLifecycleAdapter implements VideoChangeListener
{
	View headerView;
	Video video;
	private TextView description;
	private TextView uploaderName;
	private GalveraImageButton avatarButton;
	private Button installButton;
	
	public ErrorLayer(Context context)
	{
		super(context);
		// Removes ERROR, IDLE and COMPLETED from the inherited visible-state set, so the header is
		// not listed for those player states.
		this.removeVisibleState(PlayerState.ERROR);
		this.removeVisibleState(PlayerState.IDLE);
		this.removeVisibleState(PlayerState.COMPLETED);
		this.headerView = this.inflate(R.layout.galvera_video_header);
		this.avatarButton = (GalveraImageButton) this.headerView.findViewById(R.id.userAvatarButton);
        this.description = (TextView) this.headerView.findViewById(R.id.videoDescription);
        this.uploaderName = (TextView) this.headerView.findViewById(R.id.videoUploaderUsername);
        this.installButton = (Button) this.headerView.findViewById(R.id.installButton);
        this.installButton.setOnClickListener(new InstallButtonClickListener(this));
        this.avatarButton.setOnClickListener(new AvatarClickListener(this));
	}
	
	@Override
	public final void onPlayerAttached(GalveraGenericVideoPlayerView playerView)
	{
		PlayerComponent component = playerView.getComponent("bottombar");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Without a bottombar component or its view, the header keeps only its full-width,
		// wrap-content size and gets no BELOW rule.
		if (component != null && component.getView() != null)
		{
			params.addRule(RelativeLayout.BELOW, component.getView().getId());
		}
		this.headerView.setLayoutParams(params);
	}
	
	@Override
	public final String getComponentTag()
	{
		return "header";
	}
	
	@Override
	public final View getView()
	{
		return this.headerView;
	}
	
	public final void onVideoChanged(Video video)
	{
		this.video = video;
		// Requires video.user to be non-null.
		this.avatarButton.setNormalStateUrl(this.video.user.avatarUrl);
		this.description.setText(this.video.title);
		this.uploaderName.setText(this.getString(R.string.galvera_by_text) + " " + this.video.user.username);
		
		if (this.installButton != null)
		{
			// The button is offered only for a non-empty game package id that does not contain
			// this app's own package name; for example, a video whose game is the hosting app
			// itself hides the button.
			if (this.video.game != null && this.video.game.playId != null && this.video.game.playId.length() > 0 && this.context != null && !this.video.game.playId.contains(this.context.getPackageName()))
			{
				this.installButton.setVisibility(View.VISIBLE);
				// The label shows whether the game package is already on the device;
				// InstallButtonClickListener repeats the same check at click time to choose
				// between install and launch.
				if (DeviceUtils.isPackageInstalled(this.video.game.playId))
				{
					this.installButton.setText(R.string.galvera_launch_game_text);
				}
				else
				{
					this.installButton.setText(R.string.galvera_install_game_text);
				}
			}
			else
			{
				this.installButton.setVisibility(View.GONE);
			}
		}
	}
}
