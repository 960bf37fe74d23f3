/*
 * Shows a centered processing layout in the player, with its visible states narrowed to IDLE
 * alone. The root is inflated with a freshly generated view id, and onRefresh replaces it with a
 * new inflation and a new id.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.ViewUtils;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;

public final class ProcessingView extends PlayerComponent
{
    private RelativeLayout root;

    public ProcessingView(Context context)
    {
        super(context);

        // Clearing first and then adding IDLE makes IDLE the only visible state, instead of
        // removing states one by one as the other components here do.
        visibleStates.clear();
        addVisibleState(PlayerState.IDLE);

        createRoot();
    }

    private void createRoot()
    {
        root = (RelativeLayout) inflate(R.layout.galvera_editor_processing);
        root.setId(ViewUtils.nextViewId());
    }

    public void onRefresh()
    {
        createRoot();
    }

    @Override
    public void onAttached(GalveraGenericVideoPlayerView player)
    {
        // The params go on whichever root exists when onAttached runs, so a root made later by
        // onRefresh starts without them.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        root.setLayoutParams(params);
        super.onAttached(player);
    }

    @Override
    public String getComponentTag()
    {
        return "processing";
    }

    @Override
    public View getView()
    {
        return root;
    }
}
