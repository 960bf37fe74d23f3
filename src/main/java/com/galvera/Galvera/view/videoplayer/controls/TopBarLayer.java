/*
 * Top bar of editor buttons over a session player: browse and share, plus facecam and microphone
 * buttons that are shown and wired only when the device and permissions allow. The bar is hidden
 * while recording, in error and when idle, and STARTED is added to its visible states on attach.
 * Browse opens the social view at the configured default path and share opens the sharing modal
 * when sharing is allowed, each after logging an event. The buttons are inflated again on every
 * configuration change.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.view.IdGenerator;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.SessionMarker;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;
import com.galvera.Galvera.view.videoplayer.ViewLifecycleAdapter;

public final class TopBarLayer extends ViewLifecycleAdapter implements View.OnClickListener, SessionMarker {
	private RelativeLayout container;
	private View browseButton;
	private View shareButton;
	private View microphoneButton;
	private View faceCamButton;
	
	public TopBarLayer(Context context) {
		super(context);
		
		this.removeVisibleState(PlayerState.RECORDING);
		this.removeVisibleState(PlayerState.ERROR);
		this.removeVisibleState(PlayerState.IDLE);
		
		this.container = new RelativeLayout(context);
		// The container gets a generated id here and a new one after each rebuild, so its id
		// changes with every configuration change.
		this.container.setId(IdGenerator.generateViewId());
		this.rebuildViews();
	}
	
	private void rebuildViews() {
		// Old views are removed first so repeated rebuilds never stack duplicate buttons.
		this.container.removeAllViews();
		this.container.addView(this.inflate(R.layout.galvera_editor_buttons));
		this.browseButton = container.findViewById(R.id.editorBrowseButton);
		this.shareButton = container.findViewById(R.id.editorShareButton);
		
		// The facecam button needs camera permission, a microphone, a front camera and API 18 or
		// higher; otherwise the field keeps its previous value and the button keeps the layout's
		// default visibility.
		if (GalveraDevice.hasCameraPermission() && GalveraDevice.hasMicrophone()
				&& GalveraDevice.hasFrontCamera() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			this.faceCamButton = container.findViewById(R.id.galveraShowFaceCamButton);
			this.faceCamButton.setOnClickListener(this);
			this.faceCamButton.setVisibility(View.VISIBLE);
		}
		
		// The microphone button needs a microphone, record-audio permission and API 18 or higher.
		if (GalveraDevice.hasMicrophone() && GalveraDevice.hasRecordAudioPermission()
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			this.microphoneButton = container.findViewById(R.id.galveraShowMicrophoneAvatar);
			this.microphoneButton.setOnClickListener(this);
			this.microphoneButton.setVisibility(View.VISIBLE);
		}
		
		this.browseButton.setOnClickListener(this);
		this.shareButton.setOnClickListener(this);
		this.container.setId(IdGenerator.generateViewId());
	}
	
	@Override
	public final void onConfigurationChanged(GalveraGenericVideoPlayerView view, Configuration configuration) {
		// Rebuilding re-inflates the layout and re-checks device capabilities and permissions.
		this.rebuildViews();
	}
	
	@Override
	public final void onPlayerAttached(GalveraGenericVideoPlayerView player) {
		// STARTED becomes a visible state only once a player is attached.
		this.addVisibleState(PlayerState.STARTED);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		this.container.setLayoutParams(params);
		super.onPlayerAttached(player);
	}
	
	@Override
	public final String getComponentTag() {
		return "editorbuttons";
	}
	
	@Override
	public final View getView() {
		return this.container;
	}
	
	@Override
	public final void addHost(SessionMarker host) {
		// Add and remove both lock the list itself, so they exclude each other and any other code
		// that locks hosts.
		synchronized (hosts) {
			hosts.add(host);
		}
	}
	
	@Override
	public final void removeHost(SessionMarker host) {
		synchronized (hosts) {
			hosts.remove(host);
		}
	}
	
	public final void onClick(View view) {
		if (view == this.faceCamButton) {
			((SessionPlayerView) playerView).startMicrophoneRecording();
		}
		
		if (view == this.microphoneButton) {
			((SessionPlayerView) playerView).startCameraRecording();
		}
		
		// Browse and share are exclusive branches; share also requires Galvera.canShowSharing, and
		// each click is logged before the view opens.
		if (view == this.browseButton) {
			EventAnalytics.trackEvent(this.playerView, "galveraButtonPressed");
			ViewLauncher.openSocial(Config.getConfigValue("kGalveraDefaultPathKey"),
					OpenType.OLD_OR_NEW_ACTIVITY,
					new ActivityResultHandler(this));
		} else if (view == this.shareButton && Galvera.canShowSharing()) {
			EventAnalytics.trackEvent(this.playerView, "shareReplayButtonPressed");
			ViewLauncher.openSharingModal(OpenType.NEW_ACTIVITY,
					new TopBarResultListener(this), 17);
		}
	}
}
