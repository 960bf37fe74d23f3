/*
 * Adapts a ShareCallback to an activity-result listener: whatever result code, intent or bundle
 * comes back, it simply calls the callback's onComplete.
 */
package com.galvera.Galvera.communication.sharing;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

public final class AClosure implements ActivityResultListener 
{
    final ShareCallback callback;
    
    public AClosure(final ShareCallback callback) {
        this.callback = callback;
    }
    
    @Override
    public final void onActivityResult(final int resultCode, final Intent intent, final Bundle bundle) {
        this.callback.onComplete();
    }
}
