/*
 * Player component visible only in the ERROR state: it inflates the error layout, centres it in
 * the player and starts hidden. It is looked up under the tag errorindicator.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;

public final class ErrorView extends PlayerComponent
{
    private View root;


    public ErrorView(Context context)
    {
        super(context);
        // Drops any default visible states so ERROR is the only one.
        visibleStates.clear();

        addVisibleState(PlayerState.ERROR);

        root = inflate(R.layout.galvera_video_error);

        // WRAP_CONTENT keeps the view at its own size, and CENTER_IN_PARENT places it in
        // the middle.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.setLayoutParams(params);
        hide();
    }

    @Override
    public final String getComponentTag()
    {
        return "errorindicator";
    }

    @Override
    public final View getView()
    {
        return root;
    }
}
