/*
 * Forwards clicks on a shown action list to the web app as "action_list_button_clicked" messages
 * whose "index" field holds the clicked index. It reaches the web app view through the
 * ShowActionListRunnable that created it and reads owner.webAppView again at each click.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.data.ActionList;
import com.galvera.Galvera.view.ActionSelectListener;

import org.json.JSONObject;

final class ActionListClickHandler implements ActionSelectListener
{

    ActionListClickHandler(ShowActionListRunnable runnable)
    {
        nThis = runnable;
    }

    public final void onButtonClicked(ActionList actionList)
    {
        int index = actionList.index;
        JSONObject parameters = new JSONObject();
        try
        {
            parameters.put("index", index);
        }
        catch(Exception e) { }
        // If the web app view is gone by the time of the click, the click is dropped.
        if(nThis.owner.webAppView != null)
            nThis.owner.webAppView.sendMessage("action_list_button_clicked", parameters);
    }

    public final void onIndexClicked(int index)
    {
        // Negative indices are ignored here, while onButtonClicked sends whatever index the
        // ActionList holds.
        if(index >= 0)
        {
            JSONObject parameters = new JSONObject();
            try
            {
                parameters.put("index", index);
            }
            catch(Exception e) { }
            if(nThis.owner.webAppView != null)
                nThis.owner.webAppView.sendMessage("action_list_button_clicked", parameters);
        }
    }

    private final ShowActionListRunnable nThis;
}
