package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.core.VideoQuality;

/**
 * Call result callbacks
 */
public interface ResultListener {
	
	/**
	 * Reports the chosen video quality.
	 */
	public void onResult(VideoQuality quality);

}
