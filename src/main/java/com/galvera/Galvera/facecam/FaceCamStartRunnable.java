/*
 * Runnable that calls FaceCam.startSession, letting start run it on the UI thread.
 */
package com.galvera.Galvera.facecam;

final class FaceCamStartRunnable implements Runnable
{
    final FaceCam faceCam;

    FaceCamStartRunnable(FaceCam cam)
    {
        faceCam = cam;
    }

    @Override
    public final void run()
    {
        faceCam.startSession();
    }
}
