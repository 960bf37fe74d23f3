/*
 * Finishes the text input activity with RESULT_DONE when the keyboard reports Enter or the Done
 * action.
 */
package com.galvera.Galvera.view;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class EditorActionListener implements TextView.OnEditorActionListener {

	final GalveraTextInputActivity activity;

	EditorActionListener(GalveraTextInputActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// && binds tighter than ||, so a Done action finishes even when event is null, while Enter
		// needs a non-null event.
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
			activity.finishWithResult(GalveraTextInputActivity.RESULT_DONE);
		}
		// Returning false leaves the action unconsumed, so the editor's default handling still
		// runs.
		return false;
	}
}
