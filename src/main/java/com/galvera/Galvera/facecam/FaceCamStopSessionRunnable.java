/*
 * Runnable that calls FaceCam.stopSession, letting endSession release the camera on the UI thread.
 */
package com.galvera.Galvera.facecam;

final class FaceCamStopSessionRunnable implements Runnable
{
    final FaceCam faceCam;

    FaceCamStopSessionRunnable(FaceCam cam)
    {
        faceCam = cam;
    }

    public final void run()
    {
        faceCam.stopSession();
    }
}
