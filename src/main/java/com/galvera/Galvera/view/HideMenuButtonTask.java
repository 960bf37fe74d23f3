/*
 * Hides the top bar's menu button on the main thread; TopBar.hideMenuButton posts it after
 * clearing menuVisible.
 */
package com.galvera.Galvera.view;

import android.view.View;

final class HideMenuButtonTask implements Runnable {

    final TopBar topBar;

    HideMenuButtonTask(final TopBar topBar) {
        this.topBar = topBar;
    }

    @Override
    public void run() {
        topBar.menuButton.setVisibility(View.GONE);
    }
}
