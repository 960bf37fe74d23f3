package com.galvera.Galvera.communication;

import com.galvera.Galvera.util.ActionList;
import com.galvera.Galvera.view.ActionListCallback;

import org.json.JSONObject;

/**
 * Forwards action list button clicks to the web app as "action_list_button_clicked" with the
 * index.
 */
final class ActionListListener implements ActionListCallback
{
	final ActionListHandler handler;

	ActionListListener(ActionListHandler parent)
	{
		handler = parent;
	}

	public final void onButtonClicked(final int index)
	{
		// Negative indexes send nothing.
		if (index >= 0)
		{
			JSONObject params = new JSONObject();
			try
			{
				params.put("index", index);
			}
			catch (Exception e) {}

			handler.implementation.sendEvent("action_list_button_clicked", params);
		}
	}

	public final void onButtonClicked(final ActionList actionList)
	{
		final int index = actionList.index;
		JSONObject params = new JSONObject();
		try
		{
			params.put("index", index);
		}
		catch (Exception e) {}

		handler.implementation.sendEvent("action_list_button_clicked", params);
	}
}
