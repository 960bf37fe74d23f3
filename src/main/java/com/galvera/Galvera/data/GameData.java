/*
 * Maps a game JSON object onto typed fields and wraps the nested profile and owner objects as
 * UserData. The constructor stores the JSON in BaseModel and then runs populate, which also reads
 * the kind key through the base class.
 */
package com.galvera.Galvera.data;

import org.json.JSONObject;

/**
 * 
 * Data model that represents a Game.
 * 
 */
public final class GameData extends BaseModel {
    private boolean hasExternalUrl = false;
    private boolean showAppstoreButton = false;
    private boolean requiresModeration = false;
    private boolean forcePrivate = false;

    /**
     * Integer fields keep -1 when their key is missing or unreadable as an int, so -1 means the
     * value is unknown.
     */
    public int id = -1;
    public int profileId = -1;
    public int userId = -1;
    public int contentRating = -1;
    public int videoCount = -1;

    /**
     * String fields stay null when their key is absent or unreadable.
     */
    private String name = null;
    public String externalId = null;
    public String externalUrl = null;
    public String playId = null;

    public UserData profile = null;
    public UserData owner = null;

    /**
     * Constructs this game model from JSON
     * 
     * @param json
     *            JSONObject containing the game data
     */
    public GameData(JSONObject json) {
        super(json);
        // Must run after super(json), because the value getters read the stored this.json.
        this.populate(this.json);
    }

    @Override
    protected final void populate(JSONObject json) {
        super.populate(json);
        if (json != null) {
            // Booleans fall back to false when their key is absent or not a boolean.
            this.hasExternalUrl = this.getBooleanValue("has_external_url");
            this.showAppstoreButton = this.getBooleanValue("show_appstore_button");
            this.requiresModeration = this.getBooleanValue("requires_moderation");
            this.forcePrivate = this.getBooleanValue("force_private");

            this.id = this.getIntValue("id", -1);
            this.profileId = this.getIntValue("profile_id", -1);
            this.userId = this.getIntValue("user_id", -1);
            this.contentRating = this.getIntValue("content_rating", -1);
            this.videoCount = this.getIntValue("video_count", -1);

            this.name = this.getStringValue("name");
            this.externalId = this.getStringValue("external_id");
            this.externalUrl = this.getStringValue("external_url");
            this.playId = this.getStringValue("play_id");

            // Both objects are created even when the nested JSON is missing, in which case
            // UserData receives null.
            this.profile = new UserData(this.getJsonObjectValue("profile"));
            this.owner = new UserData(this.getJsonObjectValue("owner"));
        }
    }
}
