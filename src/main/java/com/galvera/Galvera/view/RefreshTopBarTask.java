/*
 * Applies TopBar's stored model to its child views on the main thread and is posted by every
 * updateModel call. It reads the shared TopBar fields model, uploading, menuVisible and
 * notificationPending, and it switches the center component only when no upload is showing.
 */
package com.galvera.Galvera.view;

import android.view.View;

import com.galvera.Galvera.data.CenterType;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.imageloader.ImageLoader;

final class RefreshTopBarTask implements Runnable {

    final TopBar topBar;

    RefreshTopBarTask(final TopBar topBar) {
        this.topBar = topBar;
    }

    @Override
    public void run() {
        // model stays null until updateModel receives a model with a valid center, so earlier
        // refreshes change nothing.
        if(topBar.model == null) {
            return;
        }
        // The notification marker needs both a pending notification and a visible menu button.
        if(topBar.notificationPending && topBar.menuVisible) {
            topBar.notificationMarker.setVisibility(View.VISIBLE);
        } else {
            topBar.notificationMarker.setVisibility(View.GONE);
        }

        // While uploading, the center state is left alone so that the progress view stays up.
        // Otherwise a null centerType with text "Friends" selects LABEL, and a null centerType
        // with null text keeps the current state.
        if(!topBar.uploading) {
            // apply model properties to topbar
            if((topBar.model.centerType == null && topBar.model.centerText != null) || topBar.model.centerType == CenterType.LABEL) {
                // label
                topBar.setComponentState(ComponentState.LABEL);
            }
            if(topBar.model.centerType == CenterType.LOGO) {
                // logo
                topBar.setComponentState(ComponentState.LOGO);
            }
        }

        // action button takes priority over close button
        if(topBar.model.showActionButton == true && !ActivityHelper.isSharingModalOpen()) {
            // The action button wins over the close button, but only while the sharing modal is
            // closed.
            topBar.closeButton.setVisibility(View.GONE);
            topBar.actionButton.setVisibility(View.VISIBLE);

            if(topBar.actionButton != null && topBar.model.actionButtonText != null) {
                topBar.actionButton.setText(topBar.model.actionButtonText);
            }
        } else {
            topBar.actionButton.setVisibility(View.GONE);
            // On tablets the close button stays hidden, as setView already set it.
            if(!GalveraDevice.isTablet()) {
                topBar.closeButton.setVisibility(View.VISIBLE);
            }
        }

        if(topBar.menuVisible) {
            topBar.menuButton.setVisibility(View.VISIBLE);
        } else {
            topBar.menuButton.setVisibility(View.GONE);
        }

        // The modal icon shows only while the menu button is hidden. Its URL is stored before
        // loading so that onImageLoaded can match the result.
        if(!topBar.menuVisible && topBar.model.modalIcon != null) {
            topBar.modalIconUrl = topBar.model.modalIcon;
            topBar.modalIconView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(topBar.modalIconUrl, topBar);
        } else {
            topBar.modalIconView.setVisibility(View.GONE);
        }

        if((topBar.model.centerType == null && topBar.model.centerText != null) || topBar.model.centerType == CenterType.LABEL) {
            topBar.logoView.setVisibility(View.GONE);

            // don't change visibility while upload in progress
            if(!topBar.uploading) {
                topBar.label.setVisibility(View.VISIBLE);
            }

            // The label is rewritten only for non-empty text that differs from what is shown; an
            // empty string keeps the old text.
            if(topBar.model.centerText != null && !topBar.model.centerText.equals(topBar.label.getText())) {
                // label is updated only if currently visible text differs from model
                if(topBar.model.centerText != null && topBar.model.centerText.length() > 0) {
                    topBar.label.setText(topBar.model.centerText);
                }
            }
        } else if(topBar.model.centerType == CenterType.LOGO) {
            topBar.label.setVisibility(View.GONE);

            // don't change visibility while upload in progress
            if(!topBar.uploading) {
                topBar.logoView.setVisibility(View.VISIBLE);
            }
        }
    }
}
