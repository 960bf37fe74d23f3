/*
 * Result callback for the profile opened from the header avatar; it holds the ErrorLayer and
 * ignores the returned result.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Intent;
import android.os.Bundle;

final class ProfileResultListener implements com.galvera.Galvera.communication.ActivityResultListener
{
	final ErrorLayer host;
	
	ProfileResultListener(ErrorLayer host)
	{
		this.host = host;
	}
	
	public final void onActivityResult(int resultCode, Intent resultData, Bundle resultBundle)
	{
	}
}
