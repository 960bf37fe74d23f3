/*
 * Maps a game's JSON into fields through JsonModel's lenient getters, so an absent or mistyped key
 * leaves booleans false, ints -1 and strings null. The nested "profile" and "owner" objects are
 * wrapped in UserData.
 */
package com.galvera.Galvera.model;

import org.json.JSONObject;

import com.galvera.Galvera.data.UserData;

public final class GameData extends JsonModel {

	public int id = -1;
	public int profileId = -1;
	public int userId = -1;
	public int contentRating = -1;
	public int videoCount = -1;
	private boolean hasExternalUrl = false;
	private boolean showAppstoreButton = false;
	private boolean requiresModeration = false;
	private boolean forcePrivate = false;
	private String name = null;
	public String externalId = null;
	public String externalUrl = null;
	public String playId = null;
	
	public UserData profile = null;
	public UserData owner = null;
	
	public GameData(JSONObject json) {
		super(json);
		this.populate(json);
	}
	
	@Override
	protected final void populate(JSONObject json) {
		super.populate(json);
		if (json != null) {
			// These getters read the JSON stored by the superclass constructor, not the parameter,
			// which only gates the block; the constructor passes the same object to both.
			this.hasExternalUrl = this.getBoolean("has_external_url").booleanValue();
			this.showAppstoreButton = this.getBoolean("show_appstore_button").booleanValue();
			this.requiresModeration = this.getBoolean("requires_moderation").booleanValue();
			this.forcePrivate = this.getBoolean("force_private").booleanValue();
			
			this.id = this.getInt("id", -1);
			this.profileId = this.getInt("profile_id", -1);
			this.userId = this.getInt("user_id", -1);
			this.contentRating = this.getInt("content_rating", -1);
			this.videoCount = this.getInt("video_count", -1);
			
			this.name = this.getString("name");
			this.externalId = this.getString("external_id");
			this.externalUrl = this.getString("external_url");
			this.playId = this.getString("play_id");
			
			// A UserData is built for both even when the key is missing, in which case it receives
			// null.
			this.profile = new UserData(this.getJsonObject("profile"));
			this.owner = new UserData(this.getJsonObject("owner")); 
		}
	}	
}
