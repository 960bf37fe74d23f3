/*
 * Turns action list clicks into "action_list_button_clicked" messages carrying an "index" field.
 * Both callbacks build the same payload and reach the web app view through the parent runnable's
 * owner, so that owner's view must already exist when a click arrives.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.data.ActionList;
import com.galvera.Galvera.view.ActionSelectListener;

import org.json.JSONObject;

/**
 * Forwards action list button clicks to the web app as "action_list_button_clicked" with the
 * index.
 */
final class ActionListListener implements ActionSelectListener
{
	final ShowActionListRunnable handler;

	ActionListListener(ShowActionListRunnable parent)
	{
		handler = parent;
	}

	public final void onIndexClicked(final int index)
	{
		// Negative indexes send nothing.
		if (index >= 0)
		{
			JSONObject params = new JSONObject();
			try
			{
				// If this put throws, the error is swallowed and the message still goes out with
				// empty params.
				params.put("index", index);
			}
			catch (Exception e) {}

			handler.owner.webAppView.sendMessage("action_list_button_clicked", params);
		}
	}

	/**
	 * Unlike onIndexClicked, the list's own index is sent without a sign check.
	 */
	public final void onButtonClicked(final ActionList actionList)
	{
		final int index = actionList.index;
		JSONObject params = new JSONObject();
		try
		{
			params.put("index", index);
		}
		catch (Exception e) {}

		handler.owner.webAppView.sendMessage("action_list_button_clicked", params);
	}
}
