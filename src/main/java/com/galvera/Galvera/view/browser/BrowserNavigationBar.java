/*
 * Wraps the browser's bottom bar of four image buttons and turns their clicks into
 * NavigationButton codes for a single NavigationListener. setView must be called with the inflated
 * bar before clicks or alpha changes work, because it finds the buttons and registers this object
 * as their click listener. The alpha setters post to the view's queue, so the activity can dim
 * back and forward from its web view callbacks.
 */
package com.galvera.Galvera.view.browser;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.BaseView;

public final class BrowserNavigationBar extends BaseView implements View.OnClickListener
{
    /** Contant values for navigation buttons
     */
    public static final class NavigationButton
    {
        public static final int BACK = 1;
        public static final int FORWARD = 2;
        public static final int REFRESH = 3;
        public static final int SHARE = 4;
        
        /**
         * values returns a clone, so callers cannot change this shared array.
         */
        private static final int[] ALL = new int[]{BACK, FORWARD, REFRESH, SHARE};
        
        public static int[] values()
        {
            return ALL.clone();
        }
    }
    
    
    protected ImageButton backButton;
    protected ImageButton forwardButton;
    protected ImageButton refreshButton;
    protected ImageButton shareButton;
    
    /**
     * Package-private and set by the activity; while it is null, clicks are ignored.
     */
    NavigationListener listener;
    
    public BrowserNavigationBar(Context context)
    {
        super(context);
        
        backButton = null;
        forwardButton = null;
        refreshButton = null;
        shareButton = null;
        
        listener = null;
    }
    
    @Override
    public void setView(View view)
    {
        super.setView(view);
        // With a null view the button fields keep their previous values and no listeners are
        // attached.
        if(view != null)
        {
            backButton = (ImageButton) view.findViewById(R.id.galveraBrowserButtonBack);
            forwardButton = (ImageButton) view.findViewById(R.id.galveraBrowserButtonForward);
            refreshButton = (ImageButton) view.findViewById(R.id.galveraBrowserButtonRefresh);
            shareButton = (ImageButton) view.findViewById(R.id.galveraBrowserButtonShare);
            backButton.setOnClickListener(this);
            forwardButton.setOnClickListener(this);
            refreshButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
        }
    }
    
    /**
     * Requires setView to have run, because both the view and backButton are read; the activity
     * passes 1.0 for enabled and 0.5 for dimmed.
     */
    public void setBackAlpha(final float alpha)
    {
        super.view.post(new Runnable()
        {
            @Override
            public void run()
            {
                backButton.setAlpha(alpha);
            }
            
        });
        
    }
    
    public void setForwardAlpha(final float alpha)
    {
        super.view.post(new Runnable()
        {
            @Override
            public void run()
            {
                forwardButton.setAlpha(alpha);
            }
            
        });
    }
    
    public interface NavigationListener
    {
        void onNavigationAction(int index);
    }
    
    @Override
    public void onClick(View v)
    {
        // Buttons are matched by identity against the fields set in setView; a click from any
        // other view is ignored.
        if(v == backButton)
        {
            if(listener != null)
            {
                listener.onNavigationAction(NavigationButton.BACK);
            }
        }
        else if(v == forwardButton)
        {
            if(listener != null)
            {
                listener.onNavigationAction(NavigationButton.FORWARD);
            }
        }
        else if(v == refreshButton)
        {
            if(listener != null)
            {
                listener.onNavigationAction(NavigationButton.REFRESH);
            }
        }
        else if(v == shareButton)
        {
            if(listener != null)
            {
                listener.onNavigationAction(NavigationButton.SHARE);
            }
        }
    }
}
