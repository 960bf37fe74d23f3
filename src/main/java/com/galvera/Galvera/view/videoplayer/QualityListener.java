/*
 * Implemented by player components that react when QualityVideoPlayerView.setQuality accepts a
 * quality.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.data.VideoQuality;

public interface QualityListener {

	public void onQualityChanged(VideoQuality quality);
}
