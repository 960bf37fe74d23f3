/*
 * One callback that delivers a Video once it is ready.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.data.Video;

/**
 * Video callbacks
 */
public interface VideoListener {
	
	public void onVideoReady(Video video);
}
