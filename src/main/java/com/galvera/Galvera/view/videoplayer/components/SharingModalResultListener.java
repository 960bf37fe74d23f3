/*
 * Result listener for a sharing modal, bound to a TitleControl. Its onActivityResult body is
 * empty, so results reaching it change nothing.
 */
package com.galvera.Galvera.view.videoplayer.components;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

final class SharingModalResultListener implements ActivityResultListener
{
	final  TitleControl owner;

	SharingModalResultListener(TitleControl controlsoverlay)
	{
		owner = controlsoverlay;
	}

	public final void onActivityResult(int i, Intent intent, Bundle bundle)
	{
	}

}
