/*
 * Plays back an editing session's recordings and drives adding a new commentary over them. The
 * constructor adds the plugins, picks one track type per kind and loads them in sequence, after
 * which a track chosen by the session plays with a preview plugin for any existing camera or
 * microphone commentary. Starting a commentary runs pausePlayback, an optional headphone warning,
 * an optional dialog about deleting the previous commentary, and then StartFaceCamCommentary or
 * StartMicrophoneCommentary. Permission results arrive as local broadcasts on the
 * GalveraVideoEditor action, update the granted flags and retry the request a second later.
 */
package com.galvera.Galvera.view.videoplayer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.galvera.Galvera.editor.session.EditorSession;
import com.galvera.Galvera.editor.session.TrackCallback;
import com.galvera.Galvera.editor.session.TrackType;
import com.galvera.Galvera.communication.AppContextProvider;
import com.galvera.Galvera.communication.EventDispatcher;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.view.videoplayer.plugins.BufferingIndicator;
import com.galvera.Galvera.view.videoplayer.plugins.CameraPreviewView;
import com.galvera.Galvera.view.videoplayer.plugins.CommentaryControls;
import com.galvera.Galvera.view.videoplayer.plugins.CommentaryPreview;
import com.galvera.Galvera.view.videoplayer.plugins.EventsPlugin;
import com.galvera.Galvera.view.videoplayer.plugins.FaceCamOverlay;
import com.galvera.Galvera.view.videoplayer.plugins.IdleStatePlugin;
import com.galvera.Galvera.view.videoplayer.plugins.MicrophoneOverlay;
import com.galvera.Galvera.view.videoplayer.plugins.MicrophonePreviewView;
import com.galvera.Galvera.view.videoplayer.plugins.RecordingControls;
import com.galvera.Galvera.view.videoplayer.plugins.StateController;

import java.util.ArrayList;

/**
 * Its public fields are shared state: StartFaceCamCommentary and StartMicrophoneCommentary read
 * and replace the plugins held here.
 */
public final class VideoEditorPlayerView extends GalveraGenericVideoPlayerView implements EditorPlayer {
    public EditorSession session;
    public boolean screenActive;
    /**
     * Both flags start from device availability plus permission and are later overwritten by the
     * permission broadcast; in this class only that receiver reads them.
     */
    public boolean microphoneGranted = false;
    public boolean cameraGranted = false;
    public MicrophoneOverlay microphoneOverlay = null;
    /**
     * Preview plugin for the session's existing commentary track, or null; the paths that replace
     * it remove the old plugin and null the field first, since attachCameraView and
     * attachMicrophoneView overwrite it without removing anything.
     */
    public PlayerPlugin commentaryView = null;
    public FaceCamOverlay faceCamOverlay = null;
    public StateController stateController = null;
    public RecordingControls recordingControls = null;
    public CommentaryControls commentaryControls = null;
    public CommentaryPreview commentaryPreview = null;
    private BroadcastReceiver galveraVideoEditorBroadcastReceiver;

    /**
     * Zero-argument callback used as a dialog button handler and as the body of a deferred
     * commentary step.
     */
    interface CommentaryAction {
        void run();
    }

    /**
     * Plain int constants returned by getCommentaryMode and compared with ==.
     */
    private static final class CommentaryMode {
        public static final int NONE = 1;
        public static final int CAMERA = 2;
        public static final int MICROPHONE = 3;
        private static final int[] MODES = new int[]{
                NONE,
                CAMERA,
                MICROPHONE
        };
    }

    public VideoEditorPlayerView(final Context context, final EditorSession editorSession) {
        super(context);
        this.session = editorSession;
        this.screenActive = false;
        this.controlsMargin = 20;
        this.editorMode = true;

        // Check permissions.
        if (GalveraDevice.isMicrophoneAvailable() && GalveraDevice.hasMicrophonePermission()) {
            this.microphoneGranted = true;
        } else {
            this.microphoneGranted = false;
        }

        if (GalveraDevice.isCameraAvailable() && GalveraDevice.hasCameraPermission()) {
            this.cameraGranted = true;
        } else {
            this.cameraGranted = false;
        }

        // Create plugin instances.
        this.stateController = new StateController(context);
        this.addPlugin(this.stateController);
        this.commentaryPreview = new CommentaryPreview(context);
        this.addPlugin(this.commentaryPreview);
        // The idle plugin is bound to PlayerState.IDLE through the object addPlugin returns.
        this.addPlugin(new IdleStatePlugin(context)).setActiveState(PlayerState.IDLE);
        this.recordingControls = new RecordingControls(context);
        this.addPlugin(this.recordingControls);
        BufferingIndicator bufferingIndicator = new BufferingIndicator(context);
        this.addPlugin(bufferingIndicator);

        // Retries the requested commentary action once the permission result arrives.
        this.galveraVideoEditorBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent intent) {
                // The extras carry parallel arrays, so result[i] is the outcome for
                // permissions[i]; a permission absent from the array leaves its flag as it was,
                // and matching uses contains rather than equality.
                Bundle bundle = intent.getExtras();
                String[] permissions = bundle.getStringArray("permissions");
                int[] result = bundle.getIntArray("result");
                final String callingFunction = intent.getStringExtra("callingFunction");
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].contains(Manifest.permission.CAMERA)) {
                        cameraGranted = result[i] == PackageManager.PERMISSION_GRANTED;
                    }
                    if (permissions[i].contains(Manifest.permission.RECORD_AUDIO)) {
                        microphoneGranted = result[i] == PackageManager.PERMISSION_GRANTED;
                    }
                }
                // Face cam needs both camera and microphone, the microphone path only the
                // microphone; the retry is posted 1000 ms later on a Handler bound to the looper
                // of the thread running onReceive, and nothing is retried while a needed grant is
                // missing.
                if (callingFunction.contains("onFaceCamButtonClicked") && microphoneGranted && cameraGranted) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            requestFaceCam();
                        }
                    }, 1000);
                }
                if (callingFunction.contains("onMicrophoneButtonClicked") && microphoneGranted) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            requestMicrophone();
                        }
                    }, 1000);
                }
            }
        };
        // Registered with the application context; onDetachedFromWindow unregisters it when the
        // view is discarded.
        LocalBroadcastManager.getInstance(AppContextProvider.getApplicationContext()).registerReceiver(
                galveraVideoEditorBroadcastReceiver,
                new IntentFilter("GalveraVideoEditor")
        );

        // Inline plugin with no view that fires a playVideo event each time the player enters
        // INIT.
        this.addPlugin(new PlayerPlugin(context) {
            @Override
            public void onStateChanged(GalveraGenericVideoPlayerView view, PlayerState state) {
                if (state == PlayerState.INIT) {
                    EventDispatcher.sendEvent((VideoEditorPlayerView) player, "playVideo");
                }
            }

            @Override
            public View getView() {
                return null;
            }

            @Override
            public String getPluginName() {
                return "events";
            }
        });
        this.addPlugin(new EventsPlugin(context));

        // At most one type is chosen per kind, trimmed preferred over untrimmed, in the fixed
        // order screen, camera, microphone. Example: a session with SCREEN, CAMERA_TRIMMED and
        // CAMERA tracks yields [SCREEN, CAMERA_TRIMMED].
        ArrayList<TrackType> types = new ArrayList<>();

        if (this.session.getTracks(TrackType.SCREEN_TRIMMED).size() > 0) {
            types.add(TrackType.SCREEN_TRIMMED);
        } else if (this.session.getTracks(TrackType.SCREEN).size() > 0) {
            types.add(TrackType.SCREEN);
        }

        if (this.session.getTracks(TrackType.CAMERA_TRIMMED).size() > 0) {
            types.add(TrackType.CAMERA_TRIMMED);
        } else if (this.session.getTracks(TrackType.CAMERA).size() > 0) {
            types.add(TrackType.CAMERA);
        }

        if (this.session.getTracks(TrackType.MICROPHONE_TRIMMED).size() > 0) {
            types.add(TrackType.MICROPHONE_TRIMMED);
        } else if (this.session.getTracks(TrackType.MICROPHONE).size() > 0) {
            types.add(TrackType.MICROPHONE);
        }

        if (types.size() > 0) {
            this.playTracksInOrder(types);
        } else {
            // With no tracks of any kind nothing is loaded and the player goes straight to ERROR.
            this.setState(PlayerState.ERROR);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(AppContextProvider.getApplicationContext()).unregisterReceiver(this.galveraVideoEditorBroadcastReceiver);
    }

    /**
     * Loads the types one at a time: it removes the head of the list, loads it, and recurses from
     * the load callback, so the next load starts only after the previous one reports. The list
     * passed in is consumed. Example: [SCREEN, CAMERA] loads SCREEN, leaves [CAMERA], then loads
     * CAMERA and, with the list now empty, starts playback.
     */
    private void playTracksInOrder(final ArrayList<TrackType> trackTypes) {
        if (!(trackTypes == null || trackTypes.size() <= 0)) {
            TrackType t = trackTypes.get(0);
            trackTypes.remove(0);
            this.session.loadTrack(t, new TrackCallback() {
                @Override
                public final void onTrackError(final TrackType trackType, final Exception ex) {
                    // Only a failed screen track puts the player in ERROR; a failed camera or
                    // microphone track is skipped and loading goes on as after a success.
                    if (trackType == TrackType.SCREEN || trackType == TrackType.SCREEN_TRIMMED) {
                        setState(PlayerState.ERROR);
                    } else {
                        onTrackLoaded(trackType, null);
                    }
                }

                @Override
                public final void onTrackLoaded(final TrackType trackType, final String path) {
                    // After the last load, session.getNextTrackType picks what to play;
                    // screenActive is true only for SCREEN_TRIMMED, which makes swapCommentaryView
                    // pick the trimmed commentary preview.
                    if (trackTypes.size() <= 0) {
                        TrackType t = session.getNextTrackType();
                        if (session.getTracks(t).size() > 0) {
                            if (session != null) {
                                screenActive = t == TrackType.SCREEN_TRIMMED;
                                swapCommentaryView(screenActive);
                                playFile((String) session.getTracks(t).get(0), false, 0);
                            }
                        }
                    } else {
                        playTracksInOrder(trackTypes);
                    }
                }
            });
        }
    }

    /**
     * Plays the first trimmed screen track with the trimmed commentary preview; without a trimmed
     * screen track nothing happens and screenActive is unchanged.
     */
    public final void playScreenVideo() {
        if (this.session.getTracks(TrackType.SCREEN_TRIMMED).size() > 0) {
            if (this.session != null) {
                this.screenActive = true;
                this.swapCommentaryView(this.screenActive);
                this.playFile((String) this.session.getTracks(TrackType.SCREEN_TRIMMED).get(0), false, 0);
            }
        }
    }

    /**
     * Pauses the inherited media player rather than stopping it, then marks playback COMPLETED and
     * shows the controls.
     */
    public final void finishPlayback() {
        super.mediaPlayer.pause();
        this.setState(PlayerState.COMPLETED);
        this.showControls(true);
    }

    public final EditorSession getSession() {
        return this.session;
    }

    /**
     * Microphone tracks are checked first, so a session holding both microphone and camera tracks,
     * trimmed or not, reports MICROPHONE; NONE is returned only when neither kind exists.
     */
    private int getCommentaryMode() {
        if (this.session.getTracks(TrackType.MICROPHONE).size() > 0
                || this.session.getTracks(TrackType.MICROPHONE_TRIMMED).size() > 0) {
            return CommentaryMode.MICROPHONE;
        } else if (this.session.getTracks(TrackType.CAMERA).size() > 0
                || this.session.getTracks(TrackType.CAMERA_TRIMMED).size() > 0) {
            return CommentaryMode.CAMERA;
        }
        return CommentaryMode.NONE;
    }

    /**
     * Each button runs its own action once; closing the dialog without pressing a button runs
     * neither. Both actions are built by the caller before the dialog appears.
     */
    private void showConfirmDialog(final String message, final String positiveButtonText, final String negativeButtonText, final CommentaryAction onPositive, final CommentaryAction onNegative) {
        new AlertDialog.Builder(AppContextProvider.getActivity())
                .setMessage(message)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPositive.run();
                    }
                })
                .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNegative.run();
                    }
                })
                .show();
    }

    /**
     * The choice is made when the action is built, not when it runs: if no preview is attached at
     * that moment, the action attaches the preview matching getCommentaryMode, otherwise it does
     * nothing. Callers pass it as the Cancel and No action.
     */
    private CommentaryAction createModeAction() {
        if (this.commentaryView == null) {
            if (this.getCommentaryMode() == CommentaryMode.CAMERA) {
                return new CommentaryAction() {
                    @Override
                    public final void run() {
                        attachCameraView();
                    }
                };
            } else if (this.getCommentaryMode() == CommentaryMode.MICROPHONE) {
                return new CommentaryAction() {
                    @Override
                    public final void run() {
                        attachMicrophoneView();
                    }
                };
            }
        }
        return new CommentaryAction() {
            @Override
            public final void run() {
            }
        };
    }

    /**
     * Overwrites commentaryView without removing a previous plugin, so callers first make sure the
     * field is null.
     */
    private void attachCameraView() {
        this.commentaryView = new CameraPreviewView(this.getContext());
        if (this.commentaryView != null) {
            this.addPlugin(this.commentaryView);
        }
    }

    private void attachMicrophoneView() {
        this.commentaryView = new MicrophonePreviewView(this.getContext());
        if (this.commentaryView != null) {
            this.addPlugin(this.commentaryView);
        }
    }

    /**
     * When the session already has commentary, the returned action asks before deleting it: Yes
     * runs the matching Start action, No runs createModeAction, which is built only when the
     * dialog is shown. Otherwise the Start action runs at once. withMicrophone picks microphone
     * over face cam.
     */
    private CommentaryAction createConfirmAction(final boolean withMicrophone) {
        if (this.getCommentaryMode() != CommentaryMode.NONE) {
            return new CommentaryAction() {
                @Override
                public final void run() {
                    showConfirmDialog("Delete previous commentary?",
                            "Yes",
                            "No",
                            (withMicrophone) ? new StartMicrophoneCommentary(VideoEditorPlayerView.this) : new StartFaceCamCommentary(VideoEditorPlayerView.this),
                            createModeAction());
                }
            };
        } else {
            return new CommentaryAction() {
                @Override
                public final void run() {
                    if (withMicrophone) {
                        (new StartMicrophoneCommentary(VideoEditorPlayerView.this)).run();
                    } else {
                        (new StartFaceCamCommentary(VideoEditorPlayerView.this)).run();
                    }
                }
            };
        }
    }

    /**
     * Pauses playback first. Without a headset a warning comes first: Ok continues to the confirm
     * step, Cancel runs createModeAction; both are built now, so the commentary mode is read
     * before the dialog shows. The permission flags are not read here; the receiver calls this
     * after camera and microphone are granted.
     */
    public final void requestFaceCam() {
        this.pausePlayback();
        if (!GalveraDevice.isHeadsetConnected()) {
            showConfirmDialog("To hear the game and for best result, please use headphones with microphone.",
                    "Ok",
                    "Cancel",
                    createConfirmAction(false),
                    createModeAction());
        } else {
            createConfirmAction(false).run();
        }
    }

    /**
     * Same flow as requestFaceCam but ends in StartMicrophoneCommentary; the receiver calls it
     * after the microphone grant alone.
     */
    public final void requestMicrophone() {
        this.pausePlayback();
        if (!GalveraDevice.isHeadsetConnected()) {
            showConfirmDialog("To hear the game and for best result, please use headphones with microphone.",
                    "Ok",
                    "Cancel",
                    createConfirmAction(true),
                    createModeAction());
        } else {
            createConfirmAction(true).run();
        }
    }

    /**
     * Removes the current preview, then attaches one for the matching track kind: trimmed tracks
     * when fromTrimmed, untrimmed otherwise. Camera wins over microphone here, the reverse of
     * getCommentaryMode. Example: fromTrimmed with CAMERA_TRIMMED and MICROPHONE_TRIMMED present
     * attaches the camera preview; with neither, no preview remains.
     */
    public final void swapCommentaryView(boolean fromTrimmed) {
        if (this.commentaryView != null) {
            this.removePlugin(this.commentaryView);
            this.commentaryView = null;
        }
        if (fromTrimmed) {
            if (this.session.getTracks(TrackType.CAMERA_TRIMMED).size() != 0) {
                this.attachCameraView();
            } else if (this.session.getTracks(TrackType.MICROPHONE_TRIMMED).size() != 0) {
                this.attachMicrophoneView();
            }
        } else {
            if (this.session.getTracks(TrackType.CAMERA).size() != 0) {
                this.attachCameraView();
            } else if (this.session.getTracks(TrackType.MICROPHONE).size() != 0) {
                this.attachMicrophoneView();
            }
        }
    }
}
