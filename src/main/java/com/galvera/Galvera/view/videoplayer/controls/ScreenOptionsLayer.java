/*
 * Shows the processing layout, centred and wrap-sized, under the tag "processing", with IDLE as
 * the only state kept in its visible set.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.IdGenerator;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.ViewLifecycleAdapter;

public final class ScreenOptionsLayer extends ViewLifecycleAdapter
{
    private RelativeLayout processingLayout;

    public ScreenOptionsLayer(Context context)
    {
        super(context);

        // Clearing first replaces the superclass's default visible states, leaving IDLE as the
        // only one.
        visibleStates.clear();
        addVisibleState(PlayerState.IDLE);

        processingLayout = (RelativeLayout) inflate(R.layout.galvera_editor_processing);
        processingLayout.setId(IdGenerator.generateViewId());
    }

    @Override
    public final String getComponentTag()
    {
        return "processing";
    }

    @Override
    public final View getView()
    {
        return processingLayout;
    }

    @Override
    public final void onPlayerAttached(GalveraGenericVideoPlayerView newPlayerView)
    {
        // The layout is wrap-content and centred in the parent, and these params are set before
        // the superclass attach handling runs.
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        processingLayout.setLayoutParams(layoutParams);

        super.onPlayerAttached(newPlayerView);
    }
}
