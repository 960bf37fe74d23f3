/*
 * Handles taps on the header's avatar button: when the host ErrorLayer has a video, it logs a
 * profile analytics event and opens the uploader's social profile, passing a ProfileResultListener
 * bound to the same layer.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.view.View;
import org.json.JSONException;
import org.json.JSONObject;

import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

final class AvatarClickListener implements View.OnClickListener
{
	final ErrorLayer host;
	
	AvatarClickListener(ErrorLayer host)
	{
		this.host = host;
	}

	public final void onClick(View v)
	{
		if (this.host.video != null)
		{
			if (this.host.playerView instanceof VideoPlayerView)
			{
				// If the put fails, the event is still sent, with params left empty.
				JSONObject params = new JSONObject();
				try
				{
					int userId = this.host.video.userId;
					params.put("user_id", userId);
				}
				catch (JSONException e)
				{
					
				}
				EventAnalytics.trackPlayerEvent((VideoPlayerView) this.host.playerView, "playerUserProfile", params, "event/player");
			}
			// This runs whether or not the player is a VideoPlayerView; only the analytics call
			// depends on that type.
			ViewLauncher.openSocial("/users/" + this.host.video.userId, OpenType.OLD_OR_NEW_ACTIVITY,  new ProfileResultListener(this.host));
		}
	}
}
