package com.galvera.Galvera.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Action list (a titled list of buttons) built from the web app's JSON: "index", "title",
 * "items" (the button texts) and the optional "cancel_index" and "destructive_index". Missing
 * indexes are -1; a list without "index", "title" or "items" keeps -1 / null there.
 */
public final class ActionList extends BaseModel {
    public int index = -1;
    public String title = null;
    public ArrayList items = null;
    public int cancelIndex = -1;
    public int destructiveIndex = -1;

    public ActionList(JSONObject json) {
        super(json);
        this.populate(this.json);
    }

    @Override
    protected final void populate(JSONObject jsonObject) {
        super.populate(jsonObject);
        if (jsonObject != null) {
            try {
                int index = jsonObject.getInt("index");
                String title = jsonObject.getString("title");
                JSONArray array = jsonObject.getJSONArray("items");
                ArrayList items = new ArrayList(array.length());
                for (int i = 0; i < array.length(); i++) {
                    items.add(array.getString(i));
                }
                this.index = index;
                this.title = title;
                this.items = items;
            } catch (Exception ex) {
                return;
            }
            this.cancelIndex = jsonObject.optInt("cancel_index", -1);
            this.destructiveIndex = jsonObject.optInt("destructive_index", -1);
        }
    }
}
