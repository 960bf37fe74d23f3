/*
 * Runnable that calls FaceCam.stopRecorder, letting stopRecording tear down the recorder on the UI
 * thread.
 */
package com.galvera.Galvera.facecam;

final class FaceCamStopRecorderRunnable implements Runnable
{
    final FaceCam faceCam;

    FaceCamStopRecorderRunnable(FaceCam cam)
    {
        faceCam = cam;
    }

    public final void run()
    {
        faceCam.stopRecorder();
    }
}
