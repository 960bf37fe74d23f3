/*
 * Activity-result listener bound to a TitleControl. Its onActivityResult has an empty body, so
 * every result it receives is ignored.
 */
package com.galvera.Galvera.view.videoplayer.components;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

final class ResultCallbackR implements ActivityResultListener
{
	final TitleControl owner;

	ResultCallbackR(TitleControl resultoverlay)
	{
		owner = resultoverlay;
	}

	public final void onActivityResult(int i, Intent intent, Bundle bundle)
	{
	}

}
