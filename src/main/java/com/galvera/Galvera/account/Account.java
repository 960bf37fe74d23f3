/*
 * Holds one signed-in account: its user data, access token, granted scopes and a connections
 * array. It converts the account to and from the JSON form that AccountManager stores, where
 * toJson writes access_token, user and scopes and the JSONObject constructor reads them back.
 * Connections are not written, so after a reload they stay unset until fetched again.
 */
package com.galvera.Galvera.account;

import com.galvera.Galvera.data.UserData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Account
{
	public UserData		user;
	public String		accessToken;
	public JSONArray	connections;

	/**
	 * Raw list of scope strings; toJson casts it to ArrayList<String>, so only strings may be
	 * added.
	 */
	private ArrayList	scopes;

	protected Account(final UserData user, final String accessToken,
			final ArrayList scopes)
	{
		this.user = user;
		this.accessToken = accessToken;
		this.scopes = scopes;
	}

	/**
	 * Each of user, access_token and scopes must be present, or a JSONException is thrown.
	 */
	public Account(final JSONObject accountData) throws JSONException
	{
		this.user = new UserData(accountData.getJSONObject("user"));
		this.accessToken = accountData.getString("access_token");

		this.scopes = new ArrayList();
		final JSONArray scopes = accountData.getJSONArray("scopes");

		for (int i = 0; i < scopes.length(); ++i)
		{
			this.scopes.add(scopes.getString(i));
		}
	}

	public final JSONObject toJson()
	{
		final JSONObject accountData = new JSONObject();
		try
		{
			accountData.put("access_token", this.accessToken);
			accountData.put("user", this.user.getJson());

			final JSONArray arr = new JSONArray();

			for (final String scope : (ArrayList<String>) this.scopes)
			{
				arr.put(scope);
			}

			accountData.put("scopes", arr);
		}
		catch (final JSONException e)
		{
			e.printStackTrace();
		}
		return accountData;
	}
}
