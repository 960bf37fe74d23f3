package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.Communication;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.view.ActivityMode;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.ViewUtils;
import com.galvera.Galvera.view.videoplayer.ControlView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;

/**
 * Row of browse and share buttons shown over the editor player, except in the ERROR and IDLE
 * states.
 */
public final class EditorButtonsOverlay extends ControlView implements View.OnClickListener {
    public EditorButtonsOverlay(Context context) {
        super(context);

        removeVisibleState(PlayerState.ERROR);
        removeVisibleState(PlayerState.IDLE);

        container = new RelativeLayout(context);
        container.setId(ViewUtils.nextViewId());

        buildButtons();
    }

    private void buildButtons() {
        // Clearing first lets rebuild inflate the layout again without stacking copies.
        container.removeAllViews();
        container.addView(inflate(R.layout.galvera_editor_buttons));
        browseButton = container.findViewById(R.id.editorBrowseButton);
        shareButton = container.findViewById(R.id.editorShareButton);
        browseButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    @Override
    public final void rebuild() {
        buildButtons();
    }

    private RelativeLayout container;

    @Override
    public final void onAttached(GalveraGenericVideoPlayerView player) {
        RelativeLayout.LayoutParams params =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
        // Layout params are set before the superclass attaches the view.
        super.onAttached(player);
    }

    private View browseButton;
    private View shareButton;

    @Override
    public final String getTag() {
        return "editorbuttons";
    }

    @Override
    public final View getView() {
        return container;
    }

    @Override
    public final void onClick(View v) {
        if (v == browseButton) {
            Communication.sendButtonEvent(player, "galveraButtonPressed");
            ViewLauncher.openPath(Config.getValue("kGalveraDefaultPathKey"), ActivityMode.OLD_OR_NEW_ACTIVITY,
                           new EditorBrowseCallback(this));
        } else if (v == shareButton && Galvera.canShowSharing()) {
            Communication.sendButtonEvent(player, "shareReplayButtonPressed");
            ViewLauncher.openSharing(ActivityMode.NEW_ACTIVITY,
                           new EditorShareCallback(this), 17);
        }
    }

}
