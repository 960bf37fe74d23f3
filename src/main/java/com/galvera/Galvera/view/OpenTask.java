/*
 * Base runnable holding the open type and result callback; run does nothing, and subclasses call
 * it first, then may rewrite openType.
 */
package com.galvera.Galvera.view;

import com.galvera.Galvera.communication.ActivityResultListener;

class OpenTask implements Runnable
{
    protected OpenType openType = null;
    protected ActivityResultListener callback = null;

    public OpenTask(OpenType openType, ActivityResultListener callback)
    {
        this.openType = openType;
        this.callback = callback;
    }

    public void run()
    {
    }
}
