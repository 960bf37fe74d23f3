/*
 * Overlay with no content view that reports playback to analytics and to the server. On INIT it
 * logs a "playVideo" player event. On the first STARTED for a video it posts {"video_id": id} to
 * the configured base web URL plus "/view" and sets viewCounted, so later starts skip the post.
 * QualityVideoPlayerView.setVideo clears that flag when the video ID changes.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.view.View;

import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraLog;
import org.json.JSONObject;

final class ViewCountReporter extends PlayerOverlay
{
	final QualityVideoPlayerView playerView3;

	ViewCountReporter(QualityVideoPlayerView qualityVideoPlayerView, Context context)
	{
		super(context);
		this.playerView3 = qualityVideoPlayerView;
	}

	public final View getContentView()
	{
		return null;
	}

	public final String getChannelName()
	{
		return "events";
	}

	public final void onStateChanged(GalveraGenericVideoPlayerView playerView, PlayerState state)
	{
		if (state == PlayerState.INIT)
		{
			EventAnalytics.trackPlayerEvent((QualityVideoPlayerView) this.playerView, this.playerView3.video, "playVideo", null, "event/video");
		} else {
			if (state == PlayerState.STARTED)
			{
				JSONObject data = new JSONObject();
				// Also skips when no video is set; if building the JSON fails, the failure is only
				// logged and the post still goes out.
				if ((this.playerView3.video != null) && (!this.playerView3.viewCounted))
				{
					try
					{
						data.put("video_id", this.playerView3.video.videoId);
					}
					catch (Exception e)
					{
						GalveraLog.info("Could not generate video data");
					}
					this.playerView3.viewCounted = true;
					HttpHelper.executeJson(HttpMethod.POST, Config.getConfigValue("kGalveraBaseWebUrlKey") + "/view",
							data, new ViewCountCallback(this));
				} else {
					new StringBuilder("Something was wrong: ").append(this.playerView3.video).append(", ").append(this.playerView3.viewCounted).toString();
				}
			}
		}
	}
}
