/*
 * Turns taps on the top bar overlay into share requests on the bar's listener, doing nothing when
 * no listener is set.
 */
package com.galvera.Galvera.view;

import android.view.View;
import android.view.View.OnClickListener;

final class TopBarTapListener implements OnClickListener
{
    final TopBarView topBar;

    TopBarTapListener(TopBarView topbar) {
        this.topBar = topbar;
    }

    public void onClick(View view) {
        if (topBar.listener != null) {
            topBar.listener.onShareRequested();
        }
    }
}
