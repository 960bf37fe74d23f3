/*
 * Reads a user profile from JSON into its counts, names, URLs, a verified flag and a creation
 * date, and checks whether the required values arrived. The constructor passes the JSON to
 * JsonModel and then calls populate, which fills the fields and parses created_at with
 * Utils.parseDate. isValid then logs each missing value and reports whether the profile is usable.
 */
package com.galvera.Galvera.data;

import com.galvera.Galvera.model.JsonModel;

import android.annotation.SuppressLint;

import java.util.Date;

import org.json.JSONObject;

import com.galvera.Galvera.Utils;
import com.galvera.Galvera.device.GalveraLog;
public final class UserData extends JsonModel {

	/**
	 * A count of -1 means missing. Populate passes -1 as the fallback to getInt, and isValid
	 * rejects any negative value.
	 */
	private int userId	  = -1;
	private int followingsCount = -1;
	private int followersCount = -1;
	private int gamesCount = -1;
	private int videoCount = -1;
	private int videoLikesCount = -1;
	
	public String username = null;
	private String permalink	  = null;
	private String coverUrlLarge  = null;
	private String coverUrl   	  = null;
	private String coverUrlSmall  = null;
	public String avatarUrl   	  = null;
	private String avatarUrlSmall = null;
	private String createdAt      = null;
	private String description	  = null;
	private String uri			  = null;
	
	private boolean verified = false;
	
	private Date createdDate = null;
	
	@SuppressLint("SimpleDateFormat")
	protected void populate(JSONObject json)
	{
		super.populate( json );
		
		if (json!=null)
		{
			userId 			 = getInt(  "id", -1  );
			followingsCount  = getInt(  "followings_count", -1  );
			followersCount   = getInt(  "followers_count", -1  );
			gamesCount       = getInt(  "games_count", -1  );
			videoCount       = getInt(  "video_count", -1  );
			videoLikesCount  = getInt(  "video_likes_count", -1  );
			username 		 = getString("username");
			permalink 		 = getString("permalink");
			coverUrl 		 = getString("cover_url");
			coverUrlSmall 	 = getString("cover_url_small");
			avatarUrl 		 = getString("avatar_url");
			avatarUrlSmall   = getString("avatar_url_small");
			createdAt 		 = getString("created_at");			
			description 	 = getString("description");
			permalink 		 = getString("permalink_url");
			uri				 = getString("uri");
			verified 		 = getBoolean("verified");
			
			// When createdAt is null or cannot be parsed, createdDate stays null, which isValid
			// rejects.
			createdDate 	 = Utils.parseDate(createdAt);
		}
	}

	/**
	 * Every failed check is logged before the result is computed, so one call can log several
	 * errors.
	 */
	public boolean isValid() {
		
		if (userId < 0)              { GalveraLog.error("id IS MISSING FROM USERDATA, data won't evaluate as valid UserData!"); } 
		if (followingsCount < 0)     { GalveraLog.error("followings_count IS MISSING FROM USERDATA, data won't evaluate as valid UserData!"); }
		if (followersCount < 0)      { GalveraLog.error("followers_count IS MISSING FROM USERDATA, data won't evaluate as valid UserData!"); }
		if (gamesCount < 0)          { GalveraLog.error("games_count IS MISSING FROM USERDATA, data won't evaluate as valid UserData!"); }
		if (videoCount < 0)          { GalveraLog.error("video_count IS MISSING FROM USERDATA, data won't evaluate as valid UserData!"); }
		if (videoLikesCount < 0)     { GalveraLog.error("video_likes_count IS MISSING FROM USERDATA, data won't evaluate as valid UserData!"); }
		if (username  == null)       { GalveraLog.error("username IS MISSING FROM USERDATA, data won't evaluate as valid UserData!"); }
		if (createdAt == null)       { GalveraLog.error("created_at IS MISSING FROM USERDATA, data won't evaluate as valid UserData!"); }
		if (createdDate == null)     { GalveraLog.error("Couldn't create Date() object from created_at, data won't evaluate as valid UserData!"); }
		
		// The id must be above 1, while counts may be zero. For example, id 1 with every other
		// value present logs nothing but still returns false.
		if (userId > 1  && followingsCount >= 0 && followersCount >= 0 && gamesCount >= 0 && videoCount >= 0 && videoLikesCount >= 0 && username != null && createdAt != null && createdDate != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public UserData(JSONObject json)
	{
		super(json);
		// Calling populate after super is needed because field initializers run only after the
		// super constructor returns. Any values set during super would be reset to -1, null or
		// false.
		populate(json);
	}

}
