package com.galvera.Galvera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Text field that hands its key events to a listener before the input method sees them, so back
 * can be handled while the keyboard is showing. A key is handled once, when it goes up.
 */
public class GalveraEditText extends EditText {
	private BrowserActionListener preImeKeyListener = null;

	public GalveraEditText(Context context) {
		super(context);
	}

	public GalveraEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalveraEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public final void setPreImeKeyListener(BrowserActionListener listener) {
		this.preImeKeyListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (this.preImeKeyListener != null && event.getAction() == KeyEvent.ACTION_UP && this.preImeKeyListener.handleKeyCode(keyCode)) {
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
