/*
 * One callback that hands back a chosen VideoQuality.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.data.VideoQuality;

/**
 * Call result callbacks
 */
public interface ResultListener {
	
	public void onResult(VideoQuality quality);

}
