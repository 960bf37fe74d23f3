/*
 * Reads a dialog description from JSON: a list of button labels, a title, and optional cancel and
 * destructive button indices. Each field is read on its own, so a missing or mistyped key leaves
 * just that field at its default (null, or -1 for indices) and the others still load. For example
 * {"buttons":["OK","Cancel"],"cancel_button_index":1} gives buttons [OK, Cancel],
 * cancelButtonIndex 1 and destructiveButtonIndex -1.
 */
package com.galvera.Galvera.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.galvera.Galvera.device.GalveraLog;

public final class DialogContent extends JsonModel {

    public ArrayList<String> buttons = null;
    public int cancelButtonIndex = -1;
    public int destructiveButtonIndex = -1;
    public String title = null;

    public DialogContent(JSONObject json) {
        super(json);
        this.populate(json);
    }

    @Override
    protected final void populate(JSONObject json) {
        super.populate(json);
        if (json != null) {
            JSONArray jsonButtons = null;
            int cb = -1;
            int db = -1;
            String buttonText = null;
            String jsonTitle = null;
            try {
                jsonButtons = json.getJSONArray("buttons");
            } catch (Exception e) {
                GalveraLog.info("Could not get buttons -data");
            }
            // The list is created only when a "buttons" array exists, so buttons stays null for
            // JSON without one, while an empty array gives an empty list.
            if (jsonButtons != null) {
                if (buttons == null) {
                    buttons = new ArrayList<String>();
                }
                for (int i = 0; i < jsonButtons.length(); i++) {
                    try {
                        buttonText = jsonButtons.getString(i);
                    } catch (Exception e) {}
                    if (buttonText != null) {
                        buttons.add(buttonText);
                    }
                }
            }
            
            jsonTitle = null;
            try {
                jsonTitle = json.getString("title");
            } catch (Exception e) {}
            if (jsonTitle != null) {
                title = jsonTitle;
            }
            
            cb = -1;
            try {
                cb = json.getInt("cancel_button_index");
            } catch (Exception e) {}
            // A negative value is treated like an absent key and leaves the index at -1.
            if (cb >= 0) {
                cancelButtonIndex = cb;
            }
            
            db = -1;
            try {
                db = json.getInt("destructive_button_index");
            } catch (Exception e) {}
            if (db >= 0) {
                destructiveButtonIndex = db;
            }
        }
    }
}
