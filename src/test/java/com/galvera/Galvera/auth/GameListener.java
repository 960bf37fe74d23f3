package com.galvera.Galvera.auth;

import com.galvera.Galvera.IGalveraListener;

/** The game's listener in auth's tests: counts the account changes it hears. */
final class GameListener implements IGalveraListener {
    int accountChanges;

    public void onGalveraAccountDidChange() {
        accountChanges++;
    }

    public void onGalveraShown() {}
    public void onGalveraHidden() {}
    public void onGalveraReadyForRecording(int enabled) {}
    public void onGalveraRecordingStarted() {}
    public void onGalveraRecordingStopped() {}
    public void onGalveraFaceCamSessionStarted() {}
    public void onGalveraFaceCamRecordingPermission(int granted) {}
    public void onGalveraFaceCamSessionStopped() {}
    public void onGalveraUploadDidStart(int videoId) {}
    public void onGalveraUploadDidProgress(int videoId, double progress) {}
    public void onGalveraUploadDidComplete(int videoId) {}
    public void onGalveraThumbnailReadyAtFilePath(String filePath) {}
    public void onGalveraThumbnailReadyAtTextureId(int textureId, int portrait) {}
}
