/*
 * Shows a centered indeterminate progress spinner over the player, only while the player is in
 * INIT or BUFFERING.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;

public final class LoadingSpinnerOverlay extends PlayerComponent {

    private ProgressBar spinner;

    public LoadingSpinnerOverlay(Context context) {
        super(context);
        // Cleared first so that none of the inherited visible states remain and the spinner
        // appears only in the two states added here.
        visibleStates.clear();
        addVisibleState(PlayerState.INIT);
        addVisibleState(PlayerState.BUFFERING);

        spinner = new ProgressBar(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        spinner.setLayoutParams(params);
    }

    @Override
    public String getComponentTag() {
        return "loadingspinner";
    }

    @Override
    public View getView() {
        return spinner;
    }

}
