/*
 * Shows owner.actionListData on the owner's web app view with a click handler, and does nothing if
 * that view is null when the runnable runs.
 */
package com.galvera.Galvera.communication;

final class ShowActionListRunnable implements Runnable
{

    final GalveraWebAppEventImplementation owner;

    ShowActionListRunnable(GalveraWebAppEventImplementation implementation)
    {
        owner = implementation;
    }

    public final void run()
    {
        if(owner.webAppView != null)
            owner.webAppView.showPage(owner.actionListData, new ActionListClickHandler(this));
    }
}
