package com.galvera.Galvera.communication;

/**
 * Events fanned out by dispatchEvent. Each constant maps to one IGalveraListener method.
 */
public enum GalveraEvent {
	HIDDEN,
	SHOWN,
	READY_FOR_RECORDING,
	THUMBNAIL_READY_AT_FILE_PATH,
	THUMBNAIL_READY_AT_TEXTUREID,
	RECORDING_STARTED,
	RECORDING_STOPPED,
	UPLOAD_DID_START,
	UPLOAD_DID_PROGRESS,
	UPLOAD_DID_COMPLETE
}
