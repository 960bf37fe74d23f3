/*
 * Inflates a browse and share button row into a RelativeLayout container and serves it to the
 * player as a component. The constructor trims the visible states, creates the container and
 * builds the buttons, and onAttached then gives the container full-width layout params. Each click
 * is routed through onClick, which tracks an analytics event and opens the social view or the
 * sharing modal. rebuild inflates the layout again and replaces the stored button references.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.ViewUtils;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;

/**
 * Row of browse and share buttons shown over the editor player, except in the ERROR and IDLE
 * states.
 */
public final class EditorButtonsOverlay extends PlayerComponent implements View.OnClickListener {
    public EditorButtonsOverlay(Context context) {
        super(context);

        removeVisibleState(PlayerState.ERROR);
        removeVisibleState(PlayerState.IDLE);

        container = new RelativeLayout(context);
        container.setId(ViewUtils.nextViewId());

        // Building in the constructor means getView returns a populated container from the start.
        buildButtons();
    }

    private void buildButtons() {
        // Clearing first lets rebuild inflate the layout again without stacking copies.
        container.removeAllViews();
        container.addView(inflate(R.layout.galvera_editor_buttons));
        // The button fields are reassigned on every build, so after rebuild onClick matches only
        // the newly inflated buttons and views from an earlier build no longer match.
        browseButton = container.findViewById(R.id.editorBrowseButton);
        shareButton = container.findViewById(R.id.editorShareButton);
        browseButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    public final void rebuild() {
        buildButtons();
    }

    private RelativeLayout container;

    @Override
    public final void onAttached(GalveraGenericVideoPlayerView player) {
        // Full width, with height wrapping the inflated row.
        RelativeLayout.LayoutParams params =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
        // Layout params are set before the superclass attaches the view.
        super.onAttached(player);
    }

    private View browseButton;
    private View shareButton;

    @Override
    public final String getComponentTag() {
        return "editorbuttons";
    }

    @Override
    public final View getView() {
        return container;
    }

    @Override
    public final void onClick(View v) {
        // Clicks are matched by identity against the stored buttons; a share click while
        // Galvera.canShowSharing() is false falls through and does nothing.
        if (v == browseButton) {
            EventAnalytics.trackEvent(playerView, "galveraButtonPressed");
            ViewLauncher.openSocial(Config.getConfigValue("kGalveraDefaultPathKey"), OpenType.OLD_OR_NEW_ACTIVITY,
                           new NoOpResultListener(this));
        } else if (v == shareButton && Galvera.canShowSharing()) {
            EventAnalytics.trackEvent(playerView, "shareReplayButtonPressed");
            ViewLauncher.openSharingModal(OpenType.NEW_ACTIVITY,
                           new NoOpResultListener(this), 17);
        }
    }

}
