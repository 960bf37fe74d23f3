/*
 * An overlay backed by one settable view: show and hide switch its visibility between VISIBLE and
 * GONE, and both do nothing until a view is set.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.view.View;

public class ViewOverlayPanel extends BaseOverlay {

	public View view;

	public ViewOverlayPanel(Context context) {
		super(context);
	}

	@Override
	public final void hide() {
		if (view == null) {
			return;
		}

		view.setVisibility(View.GONE);
	}

	@Override
	public final void show() {
		if (view == null) {
			return;
		}

		view.setVisibility(View.VISIBLE);
	}

	@Override
	public final View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}
}
