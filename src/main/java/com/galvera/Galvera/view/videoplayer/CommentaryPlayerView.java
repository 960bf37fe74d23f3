/*
 * An editor player for an EditSession. It plays back the session's screen recording with a camera
 * or microphone commentary overlay, and it starts new commentary recordings. The constructor reads
 * permissions and adds the control, overlay and error components. loadData then asks the session
 * for each available track type, one at a time, through loadSegments. When that chain ends, the
 * session's playable track is loaded and the matching commentary overlay is shown.
 * stopProgressTimer (camera) and startMicrophoneCommentary pause playback, then go through
 * headphone and overwrite dialogs before running CameraCommentaryAction or
 * MicrophoneCommentaryAction, which change this view's public fields.
 */
package com.galvera.Galvera.view.videoplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.MergeCallback;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.device.PermissionCallback;
import com.galvera.Galvera.view.videoplayer.controls.ScreenLayer;
import com.galvera.Galvera.view.videoplayer.editor.ErrorView;
import com.galvera.Galvera.view.videoplayer.editor.FaceCamView;
import com.galvera.Galvera.view.videoplayer.controls.TrimmedLayer;
import com.galvera.Galvera.view.videoplayer.controls.TopBarLayer;
import com.galvera.Galvera.view.videoplayer.controls.MicrophoneOverlayLayer;
import com.galvera.Galvera.view.videoplayer.editor.MicrophoneEditorView;
import com.galvera.Galvera.view.videoplayer.controls.MicrophoneLayer;
import com.galvera.Galvera.view.videoplayer.controls.ScreenOptionsLayer;
import com.galvera.Galvera.view.videoplayer.controls.TitleLayer;
import com.galvera.Galvera.view.videoplayer.editor.TrimmerView;

import java.util.ArrayList;

public final class CommentaryPlayerView extends GalveraGenericVideoPlayerView implements PermissionCallback, PlayerMarker {
    public EditSession session;
    /**
     * True or false after construction. It becomes null when a permission result does not include
     * RECORD_AUDIO.
     */
    public Boolean hasAudioPermission = null;
    /**
     * True or false after construction. It becomes null when a permission result does not include
     * CAMERA.
     */
    public Boolean hasCameraPermission = null;
    public ScreenLayer cameraCommentaryView = null;
    /**
     * The one commentary playback overlay currently added, a FaceCamView or a
     * MicrophoneOverlayLayer. Every path that replaces it removes the old one first, except
     * showCameraCommentary and showMicrophoneCommentary, which expect it to be cleared already.
     */
    public PlayerComponent viewToAddOnProgress = null;
    public MicrophoneEditorView microphoneCommentaryView = null;
    /**
     * The recording actions remove STARTED from its visible states.
     */
    public TrimmerView controlBar = null;
    public MicrophoneLayer statusView = null;
    public TrimmedLayer commentaryOverlay = null;
    /**
     * Removed by the recording actions when a commentary recording begins.
     */
    public TopBarLayer idleOverlay = null;
    /**
     * True when the loaded screen track is the trimmed one.
     */
    public boolean playingCommentary = false;

    public CommentaryPlayerView(Context context, EditSession session) {
        super(context);
        this.session = session;
        this.playingCommentary = false;
        positionIntervalMs = 20;
        controlsPinned = true;
        // True only when both the permission is granted and the hardware is present.
        this.hasAudioPermission = (GalveraDevice.hasRecordAudioPermission() && GalveraDevice.hasMicrophone()) ? true : false;
        this.hasCameraPermission = (GalveraDevice.hasCameraPermission() && GalveraDevice.hasFrontCamera()) ? true : false;
        this.controlBar = new TrimmerView(context);
        addComponent(this.controlBar);
        this.idleOverlay = new TopBarLayer(context);
        addComponent(this.idleOverlay);
        // The title layer is made visible in the IDLE state.
        addComponent(new TitleLayer(context)).addVisibleState(PlayerState.IDLE);
        this.statusView = new MicrophoneLayer(context);
        addComponent(this.statusView);
        addComponent(new ErrorView(context));
        GalveraActivityCallbacks.getCurrentActivity();
        // A headless component that only sends the "playVideo" editor event on INIT.
        addComponent(new PlayerComponent(context) {
            @Override
            public final View getView() {
                return null;
            }

            @Override
            public final String getComponentTag() {
                return "events";
            }

            @Override
            public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state) {
                if (state == PlayerState.INIT) {
                    EventAnalytics.trackEditorEvent((CommentaryPlayerView) playerView, "playVideo");
                }
            }
        });
        addComponent(new ScreenOptionsLayer(context));
        // Runs last, so every component is already added when loading finishes or ERROR is set.
        loadData();
    }

    /**
     * Builds up to three track types in the order screen, camera, microphone, preferring the
     * trimmed variant of each. Example: a session with SCREEN, CAMERA_TRIMMED and MICROPHONE items
     * yields [SCREEN, CAMERA_TRIMMED, MICROPHONE]. A session with none of them goes straight to
     * ERROR.
     */
    private void loadData() {
        EditSession session = getSession();
        ArrayList<TrackType> typesToLoad = new ArrayList<TrackType>();
        if (session.getItems(TrackType.SCREEN_TRIMMED).size() > 0) {
            typesToLoad.add(TrackType.SCREEN_TRIMMED);
        } else if (session.getItems(TrackType.SCREEN).size() > 0) {
            typesToLoad.add(TrackType.SCREEN);
        }
        if (session.getItems(TrackType.CAMERA_TRIMMED).size() > 0) {
            typesToLoad.add(TrackType.CAMERA_TRIMMED);
        } else if (session.getItems(TrackType.CAMERA).size() > 0) {
            typesToLoad.add(TrackType.CAMERA);
        }
        if (session.getItems(TrackType.MICROPHONE_TRIMMED).size() > 0) {
            typesToLoad.add(TrackType.MICROPHONE_TRIMMED);
        } else if (session.getItems(TrackType.MICROPHONE).size() > 0) {
            typesToLoad.add(TrackType.MICROPHONE);
        }
        if (typesToLoad.size() > 0) {
            loadSegments(typesToLoad);
        } else {
            setState(PlayerState.ERROR);
        }
    }

    /**
     * When a trimmed screen track exists, marks commentary playback, shows the overlay and loads
     * the first trimmed item at 0 without playing.
     */
    public final void initViews() {
        if (this.session.getItems(TrackType.SCREEN_TRIMMED).size() > 0 && this.session != null) {
            this.playingCommentary = true;
            updateCommentaryView(this.playingCommentary);
            loadVideo(this.session.getItems(TrackType.SCREEN_TRIMMED).get(0), false, 0);
        }
    }

    /**
     * Pauses the underlying player directly, then moves to COMPLETED and schedules the controls to
     * hide.
     */
    public final void notifyCurrentProgress() {
        this.videoPlayer.pause();
        setState(PlayerState.COMPLETED);
        scheduleHideControls(true);
    }

    public final EditSession getSession() {
        return this.session;
    }

    /**
     * Takes the head off the given list, changing it in place, and requests that track. The next
     * request is issued only from that request's callback, so tracks load one after another. A
     * null or empty list does nothing.
     */
    private void loadSegments(final ArrayList<TrackType> types) {
        if (types != null && types.size() > 0) {
            final TrackType type = types.get(0);
            types.remove(0);
            this.session.requestItem(type, new MergeCallback() {
                @Override
                public final void onSuccess(TrackType type, String path) {
                    // Playback starts only after the last track loads; a failure in a camera or
                    // microphone track is skipped and the chain continues.
                    if (types.size() > 0) {
                        CommentaryPlayerView.this.loadSegments(types);
                    } else {
                        // All tracks are loaded: start playing the session's video track
                        TrackType videoType = CommentaryPlayerView.this.session.getPlayableType();
                        // Loads the first item of the playable type at position 0 without playing.
                        // If that type has no items, nothing is loaded after the chain.
                        if (CommentaryPlayerView.this.session.getItems(videoType).size() > 0 && CommentaryPlayerView.this.session != null) {
                            CommentaryPlayerView.this.playingCommentary = videoType == TrackType.SCREEN_TRIMMED;
                            CommentaryPlayerView.this.updateCommentaryView(CommentaryPlayerView.this.playingCommentary);
                            CommentaryPlayerView.this.loadVideo(CommentaryPlayerView.this.session.getItems(videoType).get(0), false, 0);
                        }
                    }
                }

                @Override
                public final void onError(TrackType type, Exception e) {
                    // Only a failed screen track puts the player in ERROR; a failed commentary
                    // track is skipped and loading continues as after a success.
                    if (type == TrackType.SCREEN || type == TrackType.SCREEN_TRIMMED) {
                        CommentaryPlayerView.this.setState(PlayerState.ERROR);
                    } else {
                        onSuccess(type, null);
                    }
                }
            });
        }
    }

    /**
     * Used as the cancel or "No" action. If an overlay is already shown, it does nothing.
     * Otherwise it restores the playback overlay for whichever commentary track the session has,
     * or does nothing when there is none.
     */
    private Action createModeAction() {
        if (this.viewToAddOnProgress != null) {
            return new Action() {
                public final void execute() {
                }
            };
        } else if (getCommentaryMode() == CommentaryMode.CAMERA) {
            return new Action() {
                public final void execute() {
                    CommentaryPlayerView.this.showCameraCommentary();
                }
            };
        } else if (getCommentaryMode() == CommentaryMode.MICROPHONE) {
            return new Action() {
                public final void execute() {
                    CommentaryPlayerView.this.showMicrophoneCommentary();
                }
            };
        } else {
            return new Action() {
                public final void execute() {
                }
            };
        }
    }

    /**
     * Assigns a new overlay without removing the previous one. createModeAction only reaches this
     * when the field is null, and updateCommentaryView clears it first.
     */
    private void showCameraCommentary() {
        this.viewToAddOnProgress = new FaceCamView(getContext());
        if (this.viewToAddOnProgress != null) {
            addComponent(this.viewToAddOnProgress);
        }
    }

    private void showMicrophoneCommentary() {
        this.viewToAddOnProgress = new MicrophoneOverlayLayer(getContext());
        if (this.viewToAddOnProgress != null) {
            addComponent(this.viewToAddOnProgress);
        }
    }

    /**
     * If the session already has commentary, the returned action asks "Delete previous
     * commentary?". Yes runs the recording action and No runs the mode action. createModeAction is
     * evaluated when that dialog opens, not when this action is built. Without existing
     * commentary, the recording action runs directly.
     */
    private Action createConfirmAction(final boolean camera) {
        if (getCommentaryMode() != CommentaryMode.NONE) {
            return new Action() {
                public final void execute() {
                    CommentaryPlayerView.this.showChoiceDialog("Delete previous commentary?", "Yes", "No", camera ? new CameraCommentaryAction(CommentaryPlayerView.this) : new MicrophoneCommentaryAction(CommentaryPlayerView.this), CommentaryPlayerView.this.createModeAction());
                }
            };
        }
        return new Action() {
            public final void execute() {
                if (camera) {
                    new CameraCommentaryAction(CommentaryPlayerView.this).execute();
                } else {
                    new MicrophoneCommentaryAction(CommentaryPlayerView.this).execute();
                }
            }
        };
    }

    /**
     * Builds the dialog on the foreground activity. The positive and negative buttons run the
     * given actions.
     */
    private void showChoiceDialog(String message, String positiveText, String negativeText, final Action positive, final Action negative) {
        AlertDialog.Builder build = new AlertDialog.Builder(GalveraActivityCallbacks.getForegroundActivity());
        build.setMessage(message).setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                positive.execute();
            }
        }).setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                negative.execute();
            }
        });
        build.show();
    }

    /**
     * Microphone tracks are checked first, so a session holding both microphone and camera items
     * reports MICROPHONE.
     */
    private int getCommentaryMode() {
        if (this.session.getItems(TrackType.MICROPHONE).size() > 0 || this.session.getItems(TrackType.MICROPHONE_TRIMMED).size() > 0) {
            return CommentaryMode.MICROPHONE;
        }
        if (this.session.getItems(TrackType.CAMERA).size() > 0 || this.session.getItems(TrackType.CAMERA_TRIMMED).size() > 0) {
            return CommentaryMode.CAMERA;
        }
        return CommentaryMode.NONE;
    }

    /**
     * Starts the camera commentary flow. With a wired headset it skips the headphone prompt.
     * Otherwise "Ok" continues to the overwrite check and "Cancel" runs the mode action.
     */
    public final void stopProgressTimer() {
        pausePlayback();
        if (GalveraDevice.isWiredHeadsetConnected()) {
            createConfirmAction(true).execute();
        } else {
            showChoiceDialog("To hear the game and for best result, please use headphones with microphone.", "Ok", "Cancel", createConfirmAction(true), createModeAction());
        }
    }

    /**
     * The microphone counterpart of stopProgressTimer, with the same headset check and dialog.
     */
    public final void startMicrophoneCommentary() {
        pausePlayback();
        if (GalveraDevice.isWiredHeadsetConnected()) {
            createConfirmAction(false).execute();
        } else {
            showChoiceDialog("To hear the game and for best result, please use headphones with microphone.", "Ok", "Cancel", createConfirmAction(false), createModeAction());
        }
    }

    /**
     * Clears the current overlay, then shows camera before microphone, using trimmed tracks when
     * isTrimmed is set and raw tracks otherwise. Example: isTrimmed true, no CAMERA_TRIMMED items
     * and some MICROPHONE_TRIMMED items shows the microphone overlay.
     */
    public final void updateCommentaryView(boolean isTrimmed) {
        if (this.viewToAddOnProgress != null) {
            removeComponent(this.viewToAddOnProgress);
            this.viewToAddOnProgress = null;
        }
        if (isTrimmed) {
            if (this.session.getItems(TrackType.CAMERA_TRIMMED).size() != 0) {
                showCameraCommentary();
            } else if (this.session.getItems(TrackType.MICROPHONE_TRIMMED).size() != 0) {
                showMicrophoneCommentary();
            }
        } else if (this.session.getItems(TrackType.CAMERA).size() != 0) {
            showCameraCommentary();
        } else if (this.session.getItems(TrackType.MICROPHONE).size() != 0) {
            showMicrophoneCommentary();
        }
    }

    @Override
    public final void onPermissionResult(String call, String[] permissions, int[] grantResults) {
        // Clears the callback on PermissionActivity before reading the results.
        GalveraDevice.PermissionActivity.setCallback(null);
        // Permissions missing from the result stay null and count as not granted; both must be
        // granted for the face-cam call.
        this.hasCameraPermission = null;
        this.hasAudioPermission = null;
        for (int i = 0; i < permissions.length; i++) {
            // A grant result of 0 is PackageManager.PERMISSION_GRANTED. Names are matched with
            // contains, not equality.
            if (permissions[i].contains("android.permission.CAMERA")) {
                this.hasCameraPermission = Boolean.valueOf(grantResults[i] == 0);
            }
            if (permissions[i].contains("android.permission.RECORD_AUDIO")) {
                this.hasAudioPermission = Boolean.valueOf(grantResults[i] == 0);
            }
        }
        if (call.contains("onFaceCamButtonClicked") && Boolean.TRUE.equals(this.hasAudioPermission) && Boolean.TRUE.equals(this.hasCameraPermission)) {
            // Re-enters the camera flow 1000 ms later on a Handler bound to the calling thread's
            // looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    CommentaryPlayerView.this.stopProgressTimer();
                }
            }, 1000);
        }
        // The microphone flow needs only the audio permission.
        if (call.contains("onMicrophoneButtonClicked") && Boolean.TRUE.equals(this.hasAudioPermission)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    CommentaryPlayerView.this.startMicrophoneCommentary();
                }
            }, 1000);
        }
    }

    // Int constants describing which commentary track the session already has
    private static final class CommentaryMode {
        /**
         * The values returned by getCommentaryMode and compared in createModeAction and
         * createConfirmAction.
         */
        public static final int NONE = 1;
        public static final int CAMERA = 2;
        public static final int MICROPHONE = 3;
        private static final int[] VALUES = {NONE, CAMERA, MICROPHONE};
    }

    /**
     * A one-method callback used for dialog buttons and for starting a recording.
     */
    interface Action {
        void execute();
    }
}
