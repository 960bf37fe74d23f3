/*
 * Holds a TopBarLayer reference and answers activity-result callbacks with an empty handler.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Intent;
import android.os.Bundle;

/**
 * Result listener for TopBarLayer. Every result is ignored.
 */
final class TopBarResultListener implements com.galvera.Galvera.communication.ActivityResultListener
{
	/**
	 * Package-visible and final, so classes in this package can reach the host after construction.
	 */
	final TopBarLayer host;
	
	TopBarResultListener(TopBarLayer host)
	{
		this.host = host;
	}
	
	public final void onActivityResult(int resultCode, Intent resultData, Bundle resultBundle)
	{
	}
}
