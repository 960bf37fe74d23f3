/*
 * Lifecycle states of a player, from idle through playback to completion, error or recording.
 */
package com.galvera.Galvera.view.videoplayer;

public enum PlayerState {
  IDLE,	//Player is idle
	INIT, 
	PREPARED,
	BUFFERING,
	READY, 
	STARTED,
	PAUSED,
	ERROR,
	STOPPED,
	COMPLETED,
	RECORDING
}
