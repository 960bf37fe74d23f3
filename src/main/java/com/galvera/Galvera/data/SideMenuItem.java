/*
 * Builds a side-menu entry from JSON by reading required and optional keys into public fields.
 * Population is all-or-nothing: values go into locals first and are copied to the fields only
 * after every read succeeds.
 */
package com.galvera.Galvera.data;

import org.json.JSONObject;

public final class SideMenuItem extends BaseModel {
    public String id = null;
    public String image = null;
    public String text = null;
    public String badge = null;
    public String secondaryBadge = null;
    public String description = null;
    public String groupLabel = null;
    public boolean roundCorners = false;
    public boolean circleClipping = false;

    public SideMenuItem(JSONObject json) {
        super(json);
        this.populate(this.json);
    }

    @Override
    protected final void populate(JSONObject jsonObject) {
        super.populate(jsonObject);
        if (jsonObject != null) {
            String id = null;
            String image = null;
            String text = null;
            String badge = null;
            String groupLabel = null;
            String secondaryBadge = null;
            String description = null;
            boolean roundCorners = false;
            boolean circleClipping = false;
            try {
                // id, image, text and badge are required; getString throws when any of them is
                // missing, which ends populate before any field is assigned.
                id = jsonObject.getString("id");
                image = jsonObject.getString("image");
                text = jsonObject.getString("text");
                badge = jsonObject.getString("badge");

                // Optional keys are read only when present, so the field otherwise keeps null or
                // false.
                if (jsonObject.has("group_label")) {
                    groupLabel = jsonObject.getString("group_label");
                }
                if (jsonObject.has("secondary_badge")) {
                    secondaryBadge = jsonObject.getString("secondary_badge");
                }
                if (jsonObject.has("round_corners")) {
                    roundCorners = jsonObject.getBoolean("round_corners");
                }
                if (jsonObject.has("description")) {
                    description = jsonObject.getString("description");
                }
                
                if (jsonObject.has("circle_clipping")) {
                    circleClipping = jsonObject.getBoolean("circle_clipping");
                }
            } catch (Exception ex) {
                // For example, JSON without "badge" or with a non-boolean "round_corners" leaves
                // every field at its previous value, which is null or false for a new item; only
                // kind from the base class may already be set.
                return;
            }

            // Reached only when every read succeeded, so the fields are never left half-updated.
            this.id = id;
            this.image = image;
            this.text = text;
            this.badge = badge;
            this.description = description;
            this.roundCorners = roundCorners;
            this.groupLabel = groupLabel;
            this.secondaryBadge = secondaryBadge;
            this.circleClipping = circleClipping;
        }
    }
}
