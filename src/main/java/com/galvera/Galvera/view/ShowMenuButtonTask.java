/*
 * Makes the top bar's menu button visible on the main thread; TopBar.showMenuButton posts it after
 * setting menuVisible.
 */
package com.galvera.Galvera.view;

import android.view.View;

final class ShowMenuButtonTask implements Runnable {

    final TopBar topBar;

    ShowMenuButtonTask(final TopBar topBar) {
        this.topBar = topBar;
    }

    @Override
    public void run() {
        topBar.menuButton.setVisibility(View.VISIBLE);
    }
}
