/*
 * Adapts one public View to the BaseOverlay show, hide and getView calls by switching that view
 * between VISIBLE and GONE.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.view.View;

public class BaseView extends BaseOverlay {
    public View view;

    public BaseView(Context context) {
        super(context);
    }

    /**
     * Showing and hiding do nothing until a view has been set.
     */
    @Override
    public final void hide() {
        if (view == null) {
            return;
        }

        // GONE rather than INVISIBLE, so the hidden view also gives up its layout space.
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
