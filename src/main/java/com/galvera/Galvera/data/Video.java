/*
 * Video turns one JSON video record into typed fields: counts, ids, text, flags, a camera corner,
 * a parsed creation date, nested GameData and UserData, and maps from VideoQuality or
 * ThumbnailSize to file paths. The constructor passes the JSON to the base class and then calls
 * populate, which reads each key through the getInt, getString, getBoolean and getJsonObject
 * helpers. isFinished checks the camera status, and populate uses it to decide whether camera
 * files are read. getVideoFileUrl builds a full URL from baseUrl and a stored path. setLikesCount
 * and setUserLiked change a field, write the same value into the backing JSON and notify listeners
 * with the changed key.
 */
package com.galvera.Galvera.data;

import com.galvera.Galvera.model.JsonModel;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import com.galvera.Galvera.Utils;
import com.galvera.Galvera.device.GalveraLog;
public final class Video extends JsonModel 
{

	/**
	 * -1 means not parsed yet; parseJson replaces missing counts with 0.
	 */
	private int sharedToCount      = -1;
	private int shareCount  	   = -1;
	public int commentCount		   = -1;
	private int viewCount 		   = -1;
	private int contentRating 	   = -1;

	public int videoId 			   = -1;
	private int copiedFromUserId   = -1;
	private int copiedFromVideoId  = -1;
	/**
	 * Unlike the other ids this starts at 1, but populate replaces it with 0 when copied_to is
	 * missing.
	 */
	private int copiedTo 		   = 1;
	public int userId 			   = -1;
	public int gameId 			   = -1;
	private int width 			   = -1;
	private int height 			   = -1;
	private int duration 		   = -1;
	public int startTime		   = 0;
	public int likesCount		   = -1;

	private String previewThumbnail = null;
	public String baseUrl  			= null;
	private String sessionId  		= null;
	private String encodingJobId  	= null;
	private String legend 			= null;
	private String tagList 			= null;
	private String moderationFlag  	= null;
	public String title			   	= null;
	public String status  			= null;
	private String permalink		= null;
	private String deviceType		= null;

	private boolean notListed = false;
	private boolean hidden 	  = false;
	public boolean userLiked = false;
	private boolean cameraCrop    = true;

	private CameraCorner cameraCorner = null;
	private String cameraCornerName	  = null;
	private String createdAt 		  = null;

	private Date createdDate		  = null;

	public String microphoneUrl 		= null;

	public GameData game 			  = null;
	public UserData user 			  = null;
	public String videoUrl 			  = null;
	/**
	 * Maps VideoQuality to a path string; populate assigns a new map whenever the JSON is
	 * non-null, so it is null only when populate skipped parsing.
	 */
	private HashMap videoFiles 	  	  = null;
	public HashMap thumbnailFiles 	  = null;
	/**
	 * Stays null unless the camera status is finished and a camera_files object exists.
	 */
	public HashMap cameraFiles		  = null;
	private String cameraStatus 	  = null;
	private HashMap cameraThumbnailFiles = null;
	/**
	 * Keyed by the JSON key strings; stays null when the record has no metadata object.
	 */
	private HashMap metadata 		  = null;
    
	public void setLikesCount(int amount){
    	likesCount = amount;
    	// The backing JSON is updated as well so it matches the field before listeners are told.
    	try {
			json.put("likes_count", amount);
		} catch (JSONException e) { }
    	// The listener gets an array holding the JSON key name, so it can tell which value
    	// changed.
    	this.notifyListeners(new String[] { "likes_count" } );    	
    }
    
    public void setUserLiked(boolean like){
    	userLiked = like;
    	try {
			// Stored as 1 or 0 in the JSON, not as a boolean.
			json.put("user_liked", like ? 1 : 0);
		} catch (JSONException e) { }
    	// Listeners are told only after both the field and the JSON hold the new value.
    	this.notifyListeners( new String[] { "user_liked" } );
    }
	
	public boolean isFinished()
	{
		// Compared without regard to case, so "Finished" counts as well.
		if (cameraStatus != null && cameraStatus.equalsIgnoreCase("finished"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * For example, baseUrl "base/" and a stored path "hd.mp4" give "base/hd.mp4". It returns null
	 * when the map was never built or has no entry for that quality.
	 */
	public String getVideoFileUrl(VideoQuality which) {
		if (this.videoFiles != null && this.videoFiles.containsKey(which))
		{
			return baseUrl + (String) this.videoFiles.get(which);
		}
		else
		{
			return null;
		}
	}
	
	public Video(JSONObject json) { 
		super(json); 
		// With a null json, this class's populate skips every key, so each field keeps its initial
		// value.
		populate(json);  	
	}
	
	@SuppressWarnings("rawtypes")
	protected void populate(JSONObject json) 
	{
		super.populate(json);
		
		if (json!=null) {    	    	    	
			// Missing counts become 0, so after parsing only videoId can still be -1.
			sharedToCount = getInt( "shared_to_count", 0 );
			shareCount  =   getInt( "share_count", 0 );
			commentCount =  getInt( "comment_count", 0 );
			viewCount    =   getInt( "views", 0 );
			contentRating =  getInt( "content_rating", 0 );
			likesCount = getInt( "likes_count", 0 );
			userLiked = getBoolean("user_liked");

			// A missing id defaults to -1 here, while the other ids default to 0.
			videoId 		= getInt( "id", -1 );
			copiedFromUserId =  getInt( "copied_from_user_id", 0 );
			copiedFromVideoId  = getInt( "copied_from_video_id", 0 );
			copiedTo = getInt( "copied_to", 0 );
			userId 	= getInt( "user_id", 0 );
			gameId 	= getInt( "game_id", 0 );
			width = getInt( "width", 0 );
			height = getInt( "height", 0 );
			duration = getInt( "duration", 0 );

			previewThumbnail =  getString( "preview_thumbnail" );
			baseUrl   =  getString( "base_url" );
			sessionId =  getString( "session_id" );
			encodingJobId =  getString( "encoding_job_id" );
			legend = getString( "legend" );
			tagList = getString( "tag_list" );
			moderationFlag =  getString( "moderation_flag" );
			title = getString( "title" );
			status   = getString( "status" );
			permalink = getString( "permalink" );
			deviceType = getString( "device_type" );

			notListed = getBoolean(  "not_listed"  );
			hidden = getBoolean(  "hidden"  );
			cameraCrop = getBoolean(  "camera_crop"  );

			microphoneUrl  =  getString( "microphone_url" );
			videoUrl 		 =  getString( "video_url" );

			// Both the initial value and the default for a missing key are 0, so startTime is
			// never negative unless the JSON says so.
			startTime = getInt( "start_time", 0 );

			cameraCornerName = getString( "camera_corner" );
			if (cameraCornerName != null)
			{
				// cameraCorner stays null when camera_corner is absent.
				cameraCorner = CameraCorner.fromLabel( cameraCornerName );
			}
			createdAt =   getString( "created_at" );
			if (createdAt !=null)
			{
				// createdDate stays null when created_at is absent.
				createdDate = Utils.parseDate(createdAt);
			}

			// Game and user objects are always built, even when the JSON has no such key.
			game =  new GameData( getJsonObject( "game" ) );
			// With no user key the UserData gets a null JSON, so its counts stay -1 and its
			// isValid returns false.
			user =  new UserData( getJsonObject( "user" ) );

			// A missing video_files or thumbnail_files object leaves the matching map empty.
			JSONObject object =  getJsonObject( "video_files" );

			// An empty JSONObject yields no keys, so the loop below does nothing and the map stays
			// empty.
			Iterator<String> keys = object != null ? object.keys() : new JSONObject().keys();
			this.videoFiles = new HashMap();
			while(keys.hasNext()) {
				// The key is upper-cased before the lookup, so a lowercase key "x" is looked up as
				// "X".
				String type = keys.next();
				// valueOf throws for a key that is not a VideoQuality name, so the null check
				// never filters anything.
				VideoQuality qual = VideoQuality.valueOf( type.toUpperCase() );
				if(qual!=null) 
				{
					try {
						// If getString fails for a value, the error is logged and only that key is
						// skipped; the remaining keys are still read.
						this.videoFiles.put( qual, object.getString( type ) );
					}
					catch (Exception e)
					{
						GalveraLog.error("Couldn't get data for type: " + qual);
					}
				}
			}

			object =  getJsonObject( "thumbnail_files" );
			keys = object != null ? object.keys() : new JSONObject().keys();
			// Built the same way as videoFiles, but keyed by ThumbnailSize.
			this.thumbnailFiles = new HashMap();
			while(keys.hasNext()) {
				String type = keys.next();
				// An unknown size name throws here in the same way as for video files.
				ThumbnailSize tqual = ThumbnailSize.valueOf( type.toUpperCase() );
				if(tqual!=null) 
				{
					try
					{
						this.thumbnailFiles.put( tqual, object.getString( type ) );
					}
					catch (Exception e)
					{
						GalveraLog.error("Couldn't get data for type: " + tqual);
					}

				}
			}            

			this.cameraStatus =   getString( "camera_status" );
			
			JSONObject cameraObject =  getJsonObject( "camera_files" );

			new StringBuilder("Facecam camera status ").append(this.cameraStatus).append(" ").append(this.isFinished()).toString();
			
			// Camera files are read only after the camera status is "finished"; otherwise
			// cameraFiles stays null.
			if (this.isFinished() && cameraObject!=null) {
				keys = cameraObject.keys();
				// Uses the same VideoQuality keys as videoFiles, so each quality can have both a
				// video path and a camera path.
				this.cameraFiles = new HashMap();
				while(keys.hasNext()) {
					String type = keys.next();
					VideoQuality qual = VideoQuality.valueOf( type.toUpperCase() );
					if(qual!=null)  
					{
						try {
							this.cameraFiles.put( qual, cameraObject.getString( type ) );
							}
						catch (Exception e) 
						{
							GalveraLog.error("Couldn't get data for type: " + qual);
						}
						}
					}
				// Camera thumbnails are read only inside the finished branch.
				cameraObject =  getJsonObject( "camera_thumbnail_files" );
				
				if (cameraObject!=null)
					{
					keys = cameraObject.keys();
					// This map stays null when the status is finished but there is no
					// camera_thumbnail_files object.
					this.cameraThumbnailFiles = new HashMap();
					while(keys.hasNext()) {
						String type = keys.next();
						ThumbnailSize tqual = ThumbnailSize.valueOf( type.toUpperCase() );
						if(tqual!=null) 
						{
							try {
								this.cameraThumbnailFiles.put( tqual, cameraObject.getString( type ) );
							}
							catch (Exception e)
							{
								GalveraLog.error("Couldn't get data for type: " + tqual);
							}
						}

					}
				}

			}


			// The variable is reused for the metadata object; its values keep whatever type the
			// JSON gave them.
			cameraObject =  getJsonObject( "metadata" );
			if (cameraObject!=null)
			{
				keys = cameraObject.keys();
				// The map is created only when a metadata object is present.
				this.metadata = new HashMap();

				while(keys.hasNext()) {
					String key = keys.next();

					try {
						// get returns the raw value, so a nested JSON object or a number is stored
						// as it is, not as a string.
						this.metadata.put( key, cameraObject.get( key ) );				
					}
					catch (Exception e)
					{
						GalveraLog.error("Couldn't get data for key: " + key);
					}
				}


			}
		}
		
	}

}
