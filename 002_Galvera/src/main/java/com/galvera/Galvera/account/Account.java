/*
 * Holds a signed-in user's profile, access token and granted scopes, and converts them to and from
 * a JSON object. The JSON constructor and toJson use the same keys ("user", "access_token",
 * "scopes"), so a saved object can be read back.
 */
package com.galvera.Galvera.account;

import com.galvera.Galvera.model.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Account {
    public UserProfile user;
    public String accessToken;
    private ArrayList<String> scopes;
    public JSONArray scopeArray;

    protected Account(UserProfile user, String accessToken, ArrayList<String> scopes) {

        this.user = user;
        this.accessToken = accessToken;
        this.scopes = scopes;
    }

    public Account(JSONObject json) throws JSONException {

        user = new UserProfile(json.getJSONObject("user"));
        accessToken = json.getString("access_token");
        // Scopes are copied one by one from the JSON array into a fresh list. A missing "user",
        // "access_token" or "scopes" key throws JSONException to the caller.
        scopes = new ArrayList<String>();

        JSONArray scopes = json.getJSONArray("scopes");

        for(int i = 0; i < scopes.length(); i++) {
            this.scopes.add(scopes.getString(i));
        }
    }

    public JSONObject toJson() {

        JSONObject json = new JSONObject();

        // A JSONException while building is printed, and the partly filled object is still
        // returned.
        try {
            json.put("access_token", accessToken);
            json.put("user", user.toJson());

            JSONArray scopes = new JSONArray();
            for(String s : this.scopes) scopes.put(s);
            json.put("scopes", scopes);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
