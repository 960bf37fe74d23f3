/*
 * Base Runnable for the open tasks: it holds the requested open mode and result listener for
 * subclasses. Its own run does nothing, so the super.run() calls in subclasses have no effect.
 */
package com.galvera.Galvera.view;

import com.galvera.Galvera.communication.ActivityResultListener;

class OpenTask
    implements Runnable
{
    protected ActivityMode openType = null;
    protected ActivityResultListener resultCallback = null;

    public OpenTask(ActivityMode paramActivityMode, ActivityResultListener paramActivityResultListener)
    {
        this.openType = paramActivityMode;
        this.resultCallback = paramActivityResultListener;
    }

    public void run()
    {
    }
}
