package com.galvera.Galvera;

/**
 * Callbacks from Galvera to the host game. The game passes an implementation to
 * {@link Galvera#initGalvera}; the activity tracker calls it on the main thread for each event.
 */
public interface IGalveraListener {

	/** The Galvera UI was opened over the game. */
	void onGalveraShown();

	/** The Galvera UI was closed and the game is on top again. */
	void onGalveraHidden();

	/**
	 * Recording became available or unavailable.
	 *
	 * @param enabled 1 when recording can start, 0 when it cannot
	 */
	void onGalveraReadyForRecording(int enabled);

	/** A recording session started. */
	void onGalveraRecordingStarted();

	/** The recording session stopped. */
	void onGalveraRecordingStopped();

	/** The FaceCam session started. */
	void onGalveraFaceCamSessionStarted();

	/**
	 * Answer to the FaceCam camera/microphone permission request.
	 *
	 * @param granted 1 when granted, 0 when denied
	 */
	void onGalveraFaceCamRecordingPermission(int granted);

	/** The FaceCam session stopped. */
	void onGalveraFaceCamSessionStopped();

	/**
	 * An upload started.
	 *
	 * @param videoId id of the uploaded video
	 */
	void onGalveraUploadDidStart(int videoId);

	/**
	 * Progress of an upload.
	 *
	 * @param videoId id of the uploaded video
	 * @param progress progress of the upload
	 */
	void onGalveraUploadDidProgress(int videoId, double progress);

	/**
	 * An upload completed.
	 *
	 * @param videoId id of the uploaded video
	 */
	void onGalveraUploadDidComplete(int videoId);

	/**
	 * The thumbnail of the last recording was written to a file.
	 *
	 * @param filePath path of the thumbnail file
	 */
	void onGalveraThumbnailReadyAtFilePath(String filePath);

	/**
	 * The thumbnail of the last recording was drawn into a texture.
	 *
	 * @param textureId id of the texture
	 * @param portrait 1 when the thumbnail is portrait, 0 when landscape
	 */
	void onGalveraThumbnailReadyAtTextureId(int textureId, int portrait);

	/** The signed-in account changed. */
	void onGalveraAccountDidChange();
}
