/*
 * States of a video player, passed to listeners through onStateChanged.
 */
package com.galvera.Galvera.view.videoplayer;

public enum PlayerState
{
	IDLE,
	INIT,
	PREPARED,
	BUFFERING,
	READY, STARTED, PAUSED, ERROR, STOPPED, COMPLETED

}
