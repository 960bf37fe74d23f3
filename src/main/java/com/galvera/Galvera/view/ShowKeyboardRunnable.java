/*
 * Asks the input method manager to show the soft keyboard for the activity's input field;
 * SHOW_IMPLICIT marks the request as not made directly by the user.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

final class ShowKeyboardRunnable implements java.lang.Runnable {
	final GalveraTextInputActivity activity;

	ShowKeyboardRunnable(GalveraTextInputActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(activity.inputField, InputMethodManager.SHOW_IMPLICIT);
	}
}
