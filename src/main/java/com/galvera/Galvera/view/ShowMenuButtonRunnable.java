/*
 * Makes the menu button visible without changing menuEnabled, so the next setContent refresh can
 * hide it again.
 */
package com.galvera.Galvera.view;

import android.view.View;

final class ShowMenuButtonRunnable implements Runnable {
    final AuthTopBar topBar;
    
    ShowMenuButtonRunnable(AuthTopBar topBar) {
        this.topBar = topBar;
    }
    
    @Override
    public void run() {
        topBar.menuButton.setVisibility(View.VISIBLE);
    }
}
