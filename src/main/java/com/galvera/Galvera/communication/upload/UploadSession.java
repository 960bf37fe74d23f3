package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.data.Resource;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group of upload items for one edit session, with status, server session data and observers.
 */
public final class UploadSession {
	public EditSession sessionInfo;
	public ArrayList<UploadItem> items;
	ArrayList<UploadObserver> listeners;
	public Resource sessionData;
	public UploadStatus status;
	private UploadObserver itemObserver = null;
	public enum UploadStatus {
		INTIAL,
		STARTED,
		UPLOADING,
		RESUMED,
		COMPLETED,
		FAILED 
	}
	
	public double getProgress() {
		final long total = this.getTotalBytes();
		// Returns 0 before any file size is known, which avoids dividing by zero.
		if (total == 0) return 0;
		else return (double)this.getCompletedBytes()/(double)total;
	}
	
	public long getCompletedBytes() {
		long completed = 0;
		for (UploadItem item : this.items) {
			completed += item.completedBytes;
		}
		return completed;
	}
	
	public long getTotalBytes() {
		long total = 0;
		for (UploadItem item : this.items) {
			total += item.totalBytes;
		}
		return total;
	}
	
	protected UploadSession(EditSession editSession) {
		super();
		this.items = new ArrayList<UploadItem>();
		this.listeners = new ArrayList<UploadObserver>();
		this.sessionInfo = editSession;
		this.status = UploadStatus.INTIAL;
	}

	public void addListener(UploadObserver listener) {
		this.listeners.add(listener);
	}
	
	public void clearListeners() {
		this.listeners.clear();
		for (UploadItem item : this.items) {
			item.itemObserver = null;
		}
	}
	
	/**
	 * Created lazily and shared by all items. It fans item events out to the session listeners and
	 * also derives session-level events.
	 */
	private UploadObserver getItemObserver() {
		if (this.itemObserver == null) {
			this.itemObserver = new UploadObserver(){
	
				@Override
				public void onUploadStarted(UploadSession session) {}
	
				@Override
				public void onUploadSessionReceived(UploadSession session) {}
	
				@Override
				public void onUploadProgress(UploadSession session) {}
	
				@Override
				public void onUploadFailed(UploadSession session, Exception e) {}
	
				@Override
				public void onUploadCompleted(UploadSession session) {}
	
				@Override
				public void onItemUploadProgress(UploadItem item) {
					for (UploadObserver listener : UploadSession.this.listeners) {
						listener.onItemUploadProgress(item);
					}
					// Every item progress event is also reported as session progress, after all
					// per-item calls.
					for (UploadObserver listener : UploadSession.this.listeners) {
						listener.onUploadProgress(UploadSession.this);
					}
				}
	
				@Override
				public void onItemUploadFailed(UploadItem item, Exception e) {
					for (UploadObserver listener : UploadSession.this.listeners) {
						listener.onItemUploadFailed(item, e);
					}
				}
	
				@Override
				public void onItemUploadCompleted(UploadItem item) {
					for (UploadObserver listener : UploadSession.this.listeners) {
						listener.onItemUploadCompleted(item);
					}
					boolean completed = true;
					for (UploadItem sessionItem : UploadSession.this.items) {
						// Items added or restored later also count. The session completes only
						// when every item is COMPLETED.
						completed &= sessionItem.status == UploadStatus.COMPLETED;
					}
					if (completed) {
						for (UploadObserver listener : UploadSession.this.listeners) {
							listener.onUploadCompleted(UploadSession.this);
						}
					}
				}
			};
		}
		return this.itemObserver;
	}
	
	/**
	 * Builds the item list only on the first start. A restored or restarted session keeps its
	 * existing items.
	 */
	public void startSession() {
		this.status = UploadStatus.STARTED;
		for (UploadObserver listener : this.listeners) {
			listener.onUploadStarted(this);
		}
		JSONObject messageData = new JSONObject();
		if (this.items.size() == 0) {
			TrackType mainTrackType = this.sessionInfo.getPlayableType();
			// an extra camera or microphone track, matching whether the main track is trimmed
			TrackType secondaryTrackType;
			if (mainTrackType == TrackType.SCREEN_TRIMMED) {
				if (this.sessionInfo.items.containsKey(TrackType.CAMERA_TRIMMED) && this.sessionInfo.getItems(TrackType.CAMERA_TRIMMED).size() > 0) {
					secondaryTrackType = TrackType.CAMERA_TRIMMED;
				} else if (this.sessionInfo.items.containsKey(TrackType.MICROPHONE_TRIMMED) && this.sessionInfo.getItems(TrackType.MICROPHONE_TRIMMED).size() > 0) {
					secondaryTrackType = TrackType.MICROPHONE_TRIMMED;
				} else {
					secondaryTrackType = null;
				}
			} else if (this.sessionInfo.items.containsKey(TrackType.CAMERA) && this.sessionInfo.getItems(TrackType.CAMERA).size() > 0) {
				secondaryTrackType = TrackType.CAMERA;
			} else if (this.sessionInfo.items.containsKey(TrackType.MICROPHONE) && this.sessionInfo.getItems(TrackType.MICROPHONE).size() > 0) {
				secondaryTrackType = TrackType.MICROPHONE;
			} else {
				secondaryTrackType = null;
			}
			// The thumbnail is added only together with a main track. Items are created before the
			// session POST, and their sizes load asynchronously.
			if (mainTrackType != null) {
				UploadItem item = new UploadItem(this, mainTrackType);
				item.itemObserver = this.getItemObserver();
				items.add(item);
				// Calls size() on the result without the containsKey check used for the other
				// tracks.
				if (this.sessionInfo.getItems(TrackType.THUMBNAIL).size() > 0) {
					UploadItem thumbnailItem = new UploadItem(this, TrackType.THUMBNAIL);
					thumbnailItem.itemObserver = this.getItemObserver();
					items.add(thumbnailItem);
				}
			}
			if (secondaryTrackType != null) {
				UploadItem item = new UploadItem(this, secondaryTrackType);
				item.itemObserver = this.getItemObserver();
				items.add(item);
			}
		}
		try {
			messageData.put("id", this.sessionInfo.sessionId);
			messageData.put("client_metadata", this.sessionInfo.clientMetadata);
			messageData.put("developer_metadata", this.sessionInfo.developerMetadata);
			JSONArray itemList = new JSONArray();
			for (UploadItem item : items) {
				itemList.put(item.fileType.fileName);
			}
			messageData.put("files", itemList);
		} catch (JSONException e) {}
		(new StringBuilder("Post session data ")).append(messageData.toString());
		// Item uploads begin only after the server answers with session data, in
		// SessionCreateCallback.
		HttpHelper.executeJson(HttpMethod.POST, "/sessions", messageData, new SessionCreateCallback(this));
	}

	public JSONObject toJson() {
		JSONObject data = new JSONObject();
		try {
			// UPLOADING is stored as RESUMED, the same as in UploadItem.toJson, so a restored
			// session resumes.
			switch (status) {
				case UPLOADING:
					data.put("status", UploadStatus.RESUMED.name());
					break;
				default:
					data.put("status", status.name());
					break;
			}
			JSONArray jsonItems = new JSONArray();
			for (UploadItem item : items) {
				jsonItems.put(item.toJson());
			}
			data.put("upload_items", jsonItems);
			if (this.sessionData != null) {
				data.put("upload_session_data", this.sessionData.getJson());
			}
		} catch (JSONException e) {
		}
		return data;
	}
	
	/**
	 * Appends to the existing items, so call it on a fresh session only. Any JSON error stops the
	 * restore part-way, and earlier fields stay set.
	 */
	public void restore(JSONObject data) {
		try {
			this.status = UploadStatus.valueOf(data.getString("status"));
			JSONArray serializedItems = data.getJSONArray("upload_items");
			for (int i = 0;i < serializedItems.length();i++) {
				JSONObject serializedItem = serializedItems.getJSONObject(i);
				UploadItem item = new UploadItem(this, serializedItem);
				item.itemObserver = this.getItemObserver();
				items.add(item);
			}
			if (data.has("upload_session_data"))
				this.sessionData = new Resource(data.getJSONObject("upload_session_data"));
			
		} catch (JSONException e) {
		}
	}
}
