package com.galvera.Galvera;

/**
 * GalveraFaceCam.getRecordingMode reports RECORD_VIDEO when FaceCam is unavailable.
 */
public enum RecordMode {
	RECORD_AUDIO,
	RECORD_VIDEO,
	PASS_THROUGH
}
