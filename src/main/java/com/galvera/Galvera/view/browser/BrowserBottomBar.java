package com.galvera.Galvera.view.browser;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.ViewOverlayPanel;

public final class BrowserBottomBar extends ViewOverlayPanel
    implements android.view.View.OnClickListener
{
    /**
     * Receiver of toolbar actions; while it is null, every click is ignored.
     */
    private ToolbarActionListener listener;
    protected ImageButton backButton;
    protected ImageButton forwardButton;
    protected ImageButton refreshButton;
    protected ImageButton shareButton;

    public BrowserBottomBar(Context context)
    {
        super(context);
        listener = null;
        backButton = null;
        forwardButton = null;
        refreshButton = null;
        shareButton = null;
    }

    public final void setListener(ToolbarActionListener browseractionlistener)
    {
        listener = browseractionlistener;
    }

    @Override
    public final void setView(View view)
    {
        super.setView(view);
        // A null view leaves all buttons null, so onClick then matches none of them.
        if (view != null)
        {
            backButton = (ImageButton)view.findViewById(R.id.galveraBrowserButtonBack);
            forwardButton = (ImageButton)view.findViewById(R.id.galveraBrowserButtonForward);
            refreshButton = (ImageButton)view.findViewById(R.id.galveraBrowserButtonRefresh);
            shareButton = (ImageButton)view.findViewById(R.id.galveraBrowserButtonShare);
            backButton.setOnClickListener(this);
            forwardButton.setOnClickListener(this);
            refreshButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
        }
    }

    public final void setBackAlpha(float alpha)
    {
        // Posting defers the change to the view's thread; e.g. BrowserWebViewClient passes 0.5 to
        // dim the back button when there is no history.
        view.post(new BackAlphaRunnable(this, alpha));
    }

    public final void setForwardAlpha(float alpha)
    {
        view.post(new ForwardAlphaRunnable(this, alpha));
    }

    /**
     * Compares by identity against the stored buttons; any other view, or a missing listener,
     * results in no callback.
     */
    public final void onClick(View view)
    {
        if (view == backButton)
        {
            if (listener != null)
                listener.onToolbarAction(ToolbarAction.BACK_BUTTON_PRESSED);
            return;
        }
        if (view == forwardButton)
        {
            if (listener != null)
            {
                listener.onToolbarAction(ToolbarAction.FORWARD_BUTTON_PRESSED);
                return;
            }
        } else
        {
            if (view == refreshButton)
            {
                if (listener != null)
                {
                    listener.onToolbarAction(ToolbarAction.REFRESH_BUTTON_PRESSED);
                    return;
                }
                return;
            }
            if (view == shareButton && listener != null)
            {
                listener.onToolbarAction(ToolbarAction.SHARE_BUTTON_PRESSED);

                return;
            }
        }
    }
}
