/*
 * Groups the upload items of one recording, sums their progress and starts the upload by creating
 * a session on the server. start runs only from INTIAL. It builds the item list if that list is
 * empty, then posts the recording id, metadata and file identifiers to /sessions;
 * SessionCreateCallback then resumes each item. Items report through one shared
 * ForwardingUploadListener, which relays to the session's listeners. toJson and fromJson save and
 * restore the status, the items and the server session data.
 */
package com.galvera.Galvera.communication.upload;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.data.Resource;
import com.galvera.Galvera.data.session.EncoderOptions;
import com.galvera.Galvera.data.session.RecordingSession;

public final class UploadSession {
	public RecordingSession recording;
	public UploadStatus status;
	public ArrayList items;
	/**
	 * Package-private so the forwarder, SessionCreateCallback and UploadRegistry can walk or edit
	 * it directly.
	 */
	ArrayList listeners;
	/**
	 * Created lazily by getForwarder; every item of this session shares this one instance.
	 */
	private UploadListener defaultListener;
	public Resource sessionData;

	protected UploadSession(RecordingSession session) {
		this.items = new ArrayList();
		this.listeners = new ArrayList();
		this.defaultListener = null;
		this.recording = session;
		this.status = UploadStatus.INTIAL;
	}

	public final double getProgress() {
		long bytesTotal = this.getBytesTotal();
		// A zero total, as with no items or unknown sizes, returns 0 instead of dividing;
		// otherwise 400 of 1000 bytes gives 0.4.
		if (bytesTotal == 0) {
			return 0.0;
		}
		else {
			return (double) this.getBytesCompleted() / (double) bytesTotal;
		}
	}

	public final long getBytesCompleted() {
		long bytesCompleted = 0;
		for (Iterator i = this.items.iterator(); i.hasNext();) {
			UploadItem item = (UploadItem) i.next();
			bytesCompleted += (item.bytesCompleted);
		}
		return bytesCompleted;
	}

	public final long getBytesTotal() {
		long bytesTotal = 0;
		for (Iterator i = this.items.iterator(); i.hasNext();) {
			UploadItem item = (UploadItem) i.next();
			bytesTotal += (item.bytesTotal);
		}
		return bytesTotal;
	}

	public final void addListener(UploadListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * Each item's listener is also cleared so that items stop forwarding; the cached forwarder
	 * itself is kept.
	 */
	public final void clearListeners() {
		this.listeners.clear();
		for (Iterator i = this.items.iterator(); i.hasNext();) {
			UploadItem item = (UploadItem) i.next();
			item.listener = null;
		}
	}

	private UploadListener getForwarder() {
		if (this.defaultListener == null) {
			this.defaultListener = new ForwardingUploadListener(this);
		}
		return this.defaultListener;
	}

	public final void start() {
		// Only a session still in INTIAL is started; the else branch below only reads locals and
		// has no effect.
		if (status == UploadStatus.INTIAL) {
			this.status = UploadStatus.STARTED;
			for (Iterator i = this.listeners.iterator(); i.hasNext();) {
				UploadListener listener = (UploadListener) i.next();
				listener.onUploadStarted(this);
			}
			JSONObject sessionPostData = new JSONObject();

			// Items are built only when none exist, so a session restored by fromJson keeps its
			// saved items. The order is high resolution, then a thumbnail (only alongside high and
			// only if thumbnail files exist), then low.
			if (this.items.size() == 0) {
				final EncoderOptions RESOLUTION_HIGH = this.recording.getHighResolutionType();
				final EncoderOptions RESOLUTION_LOW = this.recording.getLowResolutionType();
				UploadItem item;
				if (RESOLUTION_HIGH != null) {
					item = new UploadItem(this, RESOLUTION_HIGH);
					item.listener = this.getForwarder();
					this.items.add(item);
					if (this.recording.getFiles(EncoderOptions.THUMBNAIL).size() > 0) {
						item = new UploadItem(this, EncoderOptions.THUMBNAIL);
						item.listener = this.getForwarder();
						this.items.add(item);
					}
				}
				if (RESOLUTION_LOW != null) {
					item = new UploadItem(this, RESOLUTION_LOW);
					item.listener = this.getForwarder();
					this.items.add(item);
				}
			}

			// JSON errors are swallowed, so whatever fields were added before the error are still
			// posted.
			try {
				sessionPostData.put("id", this.recording.getId());
				sessionPostData.put("client_metadata", this.recording.getClientMetadata());
				sessionPostData.put("developer_metadata", this.recording.getDeveloperMetadata());
				JSONArray fileIdentifiers = new JSONArray();

				Iterator i = this.items.iterator();
				while (i.hasNext()) {
					UploadItem item = (UploadItem) i.next();
					fileIdentifiers.put(item.itemType.getIdentifier());
				}
				sessionPostData.put("files", fileIdentifiers);
			}
			catch (JSONException e) {
			}
			new StringBuilder().append("Post session data ").append(sessionPostData.toString()).toString();

			// The server reply goes to SessionCreateCallback, which stores sessionData and resumes
			// each item.
			HttpHelper.executeJson(HttpMethod.POST, "/sessions", sessionPostData, new SessionCreateCallback(this));
		}
		else {
			UploadStatus status2 = status;
			UploadStatus status3 = UploadStatus.RESUMED;
		}
	}

	public final JSONObject toJson() {
		JSONObject sessionJson = new JSONObject();
		try {
			switch (status) {
			case UPLOADING:
				sessionJson.put("status", UploadStatus.RESUMED.name());
				break;
			default:
				sessionJson.put("status", status.name());
				break;
			}
			JSONArray uploadItems = new JSONArray();
			Iterator i = this.items.iterator();
			while (i.hasNext()) {
				UploadItem item = (UploadItem) i.next();
				uploadItems.put(item.toJson());
			}
			sessionJson.put("upload_items", uploadItems);
			if (sessionData != null) {
				sessionJson.put("upload_session_data", sessionData.toJson());
			}
		}
		catch (JSONException e) {
		}

		return sessionJson;
	}

	/**
	 * Restored items are appended to the current list; a JSON error stops reading and keeps the
	 * items read so far.
	 */
	public final void fromJson(JSONObject sessionJson) {
		try {
			status = UploadStatus.valueOf(sessionJson.getString("status"));
			JSONArray uploadItems = sessionJson.getJSONArray("upload_items");
			for (int i = 0; i < uploadItems.length(); i++) {
				JSONObject itemJson = uploadItems.getJSONObject(i);
				// Restored items get the shared forwarder, just as items built in start do.
				UploadItem item = new UploadItem(this, itemJson);
				item.listener = this.getForwarder();
				this.items.add(item);
			}
			if (sessionJson.has("upload_session_data")) {
				sessionData = new Resource(sessionJson.getJSONObject("upload_session_data"));
			}
		}
		catch (JSONException e) {
		}
	}
}
