/*
 * Callback that receives a Video once its data is ready.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.data.Video;

public interface VideoDataCallback {
	public abstract void onVideoDataReady(Video videoInfo);
}
