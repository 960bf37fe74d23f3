/*
 * Wraps one Android MediaCodec encoder for either a video or an audio track, with settings read
 * through GalveraNativeBridge. The calls are meant to run in order: initialize picks the selected
 * codec and builds its format, configureCodec creates and configures the codec, createEglSurface
 * attaches the codec's input surface to the current EGL context when surface input is on, and
 * startEncoder starts the codec and resets timestamps. Frames then come in one of two ways. Either
 * the caller fills the ByteBuffer from getInputBuffer and passes getInputIndex to
 * queueInputBuffer, or, in surface mode, queueInputBuffer stamps and swaps the EGL surface.
 * lastTimestamp, shared with signalEndOfStream, keeps presentation times strictly increasing and
 * places the end-of-stream marker.
 */
package com.galvera.Galvera.encoding;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLExt;
import android.view.Surface;

import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.GalveraLog;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
@TargetApi(16)
public final class MediaEncoder
{
	int typeIndex;
	/**
	 * Stays -1 until initialize accepts type 0 (video) or 1 (audio); it also appears in log
	 * messages.
	 */
	public int trackType;
	public boolean stopped;
	MediaCodec codec;
	MediaCodec.BufferInfo bufferInfo;
	private ByteBuffer[] inputBuffers;
	ByteBuffer[] outputBuffers;
	/**
	 * Index of the dequeued codec input buffer the caller is filling, with -1 meaning none is
	 * held; in surface mode it is forced to 0.
	 */
	public int inputIndex;
	MediaFormat format;
	private MediaFormat configuredFormat;
	private MediaCodecInfo codecInfo;
	private String mimeType;
	/**
	 * Presentation times in microseconds of the first and latest accepted input, both -1 until a
	 * frame is queued after startEncoder.
	 */
	public long firstTimestamp;
	public long lastTimestamp;
	long pendingTimestamp;
	public long offset;
	/**
	 * Once set, queueInputBuffer ignores all further input and signalEndOfStream does nothing.
	 */
	public boolean eosSignaled;
	public boolean outputEos;
	boolean flushed;
	
	private WeakReference<TrackMuxer> listenerRef = null;
	
	/**
	 * Makes the timestamp check, the queue or swap, and the timestamp update in queueInputBuffer
	 * one step.
	 */
	private Object lock = new Object();
	
	private boolean useSurface;
	private EglHelper eglState;
	private ByteBuffer surfaceBuffer;
	
	public MediaEncoder(TrackMuxer listener) {
		typeIndex 			= 0;
		trackType          	= -1;
		stopped            	= false;
		codec              	= null;
		bufferInfo         	= null;
		inputBuffers       	= null;
		outputBuffers      	= null;
		inputIndex         	= -1;
		format             	= null;
		configuredFormat 	= null;
		codecInfo          	= null;
		mimeType           	= null;
		firstTimestamp     	= -1;
		lastTimestamp      	= -1;
		pendingTimestamp   	= -1;
		offset             	= 0;
		eosSignaled        	= false;
		outputEos          	= false;
		flushed            	= false;
		
		listenerRef			= null;
		
		lock 				= new Object();
		
		useSurface 			= false;
		eglState 			= null;
		surfaceBuffer 		= null;
		
		// listenerRef is null at this point, so a reference is kept whenever a listener is given;
		// being weak, it does not keep the listener alive.
		if (listenerRef == null && listener != null) {
			listenerRef = new WeakReference<TrackMuxer>(listener);
		}
	}
	
	// type 0 is video, type 1 is audio
	public final boolean initialize(int type) {
		
		if (type == 0) {
			trackType = type;
			// Read only for video; an audio initialize leaves the value as it was.
			useSurface = GalveraNativeBridge.getBoolean("encoder-has-surface", false);
			// select codec for video
			if (EncoderInfo.selectedVideoEncoder == null || (EncoderInfo.selectedVideoEncoder != null && EncoderInfo.selectedVideoEncoder.codecInfo == null)) {
				// Either no video encoder was selected or it has no codec info, so codecInfo and
				// format are not set.
				GalveraLog.warning("Unable to find an appropriate codec for video");
				return false;
			}
			
			codecInfo = EncoderInfo.selectedVideoEncoder.codecInfo;
			mimeType = EncoderInfo.selectedVideoEncoder.mimeType;
			
			// init video parameters
			format = MediaFormat.createVideoFormat(mimeType, GalveraNativeBridge.getInt("width", 0), GalveraNativeBridge.getInt("height", 0));
			// Width, height, colour format, stride and slice height default to 0 when the bridge
			// has no value, and bitrate defaults to 3000 * 1024 = 3,072,000 bits per second.
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, GalveraNativeBridge.getInt("color-format", 0));
			format.setInteger(MediaFormat.KEY_BIT_RATE, GalveraNativeBridge.getInt("bitrate", 3000 * 1024));
			format.setInteger(MediaFormat.KEY_FRAME_RATE, GalveraNativeBridge.getInt("frame-rate", 30));
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, GalveraNativeBridge.getInt("i-frame-interval", 1));
			format.setInteger("stride", GalveraNativeBridge.getInt("stride", 0));
			format.setInteger("slice-height", GalveraNativeBridge.getInt("slice-height", 0));
		} else if (type == 1) {
			trackType = type;
			// select codec for audio
			if (EncoderInfo.selectedAudioEncoder == null || (EncoderInfo.selectedAudioEncoder != null && EncoderInfo.selectedAudioEncoder.codecInfo == null)) {
				GalveraLog.warning("Unable to find an appropriate codec for audio");
				return false;
			}
			
			codecInfo = EncoderInfo.selectedAudioEncoder.codecInfo;
			mimeType = EncoderInfo.selectedAudioEncoder.mimeType;
			
			// init audio parameters
			format = MediaFormat.createAudioFormat(mimeType, GalveraNativeBridge.getInt("sample-rate", 44100), GalveraNativeBridge.getInt("channel-count", 2));
			// Audio uses fixed values whatever the bridge holds: the HE-AAC profile, 64000 bits
			// per second and at most 16384 bytes per input buffer.
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE);
			format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
		} else {
			return false;
		}
		
		GalveraLog.info("Initialized: type=" + trackType + " codec=" + codecInfo.getName() + " format=" + format);
		
		// Kept separately because configureCodec copies it back into format before each configure.
		configuredFormat = format;
		
		return true;
	}
	
	public final boolean configureCodec() {
		try {
			// An existing codec is reused; if initialize failed, codecInfo is null and the
			// exception is caught below.
			if (codec == null) {
				codec = MediaCodec.createByCodecName(codecInfo.getName());
			}
			
			format = configuredFormat;
			
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			
			if (useSurface) {
				// Set only in surface mode; createEglSurface clears it again once the EGL surface
				// is attached.
				GalveraNativeBridge.setBoolean("ready-for-surface", true); 
			}
		} catch (Exception e) {
			// Any failure returns false without logging.
			return false;
		}
		
		return true;
	}
	
	public final boolean probeInputSurface() {
		try {
			Surface mSurface = null;
			if (useSurface) {
				// This surface is handed to the bridge under evaluate-surface, then the key is
				// removed and the surface is released.
				mSurface = codec.createInputSurface();
				
				if (mSurface != null) {
					GalveraNativeBridge.setObject("evaluate-surface", mSurface);
					GalveraNativeBridge.removeKey("evaluate-surface");
					mSurface.release();
				}
			}
		} catch (Exception e) {
			GalveraLog.error("Error configuring surface " + trackType + " MediaCodec: " + e.getCause() + ", " + e.getMessage());
			return false;
		}
		return true;
	}
	
	public final boolean createEglSurface() {
		try {
			if (useSurface) {
				Surface mSurface = null;
				mSurface = codec.createInputSurface();
				
				// Uses the EGL context current on the calling thread, so this must run on the
				// thread that has the GL context bound.
				EGLContext eglContext = EGL14.eglGetCurrentContext();
				EglHelper eglHelper = EglHelper.find(eglContext);
				if (eglHelper != null) {
					// Already some eglHelper exists, cleaning up
					EglHelper.release(eglContext);
				}
				EglHelper.attach(eglContext, mSurface);
			
				eglState = EglHelper.find(eglContext);
				// Returned by getInputBuffer in surface mode, where the frame itself reaches the
				// codec by swapping the EGL surface.
				surfaceBuffer = ByteBuffer.allocateDirect(512);
				// Disable input surface
				GalveraNativeBridge.setBoolean("ready-for-surface", false);
			}
		} catch (Exception e) {
			GalveraLog.error("Error creating surface " + trackType + " MediaCodec: " + e.getCause() + ", " + e.getMessage());
			return false;
		}
		return true;
	}
	
	public final boolean startEncoder() {
		
		// Polls up to 100 times at 15 ms, about 1.5 s, for eglState to be set; an interrupt ends
		// the wait early, and the codec starts even if eglState is still null.
		if (useSurface) {
			// Wait for the EGL state to become available
			for(int tries = 0; eglState == null && tries < 100; tries++) {
				try {
					Thread.sleep(15);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		
		try {
			codec.start();
		} catch (Exception e) {
			return false;
		}
		
		// getInputBuffer picks its buffer from this array by inputIndex.
		inputBuffers = codec.getInputBuffers();
		outputBuffers = null;
		
		try {
			outputBuffers = codec.getOutputBuffers();
		} catch (Exception e) {
			return false;
		}
		
		bufferInfo = new MediaCodec.BufferInfo();
		eosSignaled = false;
		outputEos = false;
		flushed = false;
		firstTimestamp = -1;
		// With firstTimestamp already -1 this sets lastTimestamp to -1, so the first frame at any
		// time of 0 or more passes the ordering check.
		updateTimestamps(-1);
		pendingTimestamp = -1;
		
		return true;
	}
	
	public final void queueInputBuffer(int bufferIndex, int offset, long presentationTimeUs, int flags) {
		// Checked before taking the lock, so input after end of stream or release returns at once.
		if (codec == null || eosSignaled) {
			return;
		}
		
		synchronized(lock) {
			try {
				// Times that do not increase are dropped; for example, with lastTimestamp 33333 a
				// second frame at 33333 is ignored.
				if (lastTimestamp >= presentationTimeUs) {
					return;
				}
				
				if (useSurface)
				{
					// Without EGL state the frame is dropped and timestamps stay unchanged.
					if (eglState == null) {
						return;
					}
					// Surface gives time in ns
					EGLExt.eglPresentationTimeANDROID(eglState.display, eglState.eglSurface, presentationTimeUs * 1000);
					
					// signaleos
					if (flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
						// In surface mode end of stream goes through signalEndOfInputStream, and
						// only when flags is exactly BUFFER_FLAG_END_OF_STREAM; any other value
						// swaps the surface.
						codec.signalEndOfInputStream();
					} else {
						EGL14.eglSwapBuffers(eglState.display, eglState.eglSurface);	
					}
				} else {
					codec.queueInputBuffer(bufferIndex, 0, offset, presentationTimeUs, flags);
					// The buffer now belongs to the codec, so the next getInputBuffer call
					// dequeues a new one.
					inputIndex = -1;
				}
				
				// Reached only when the queue or swap did not throw; on an exception the input is
				// lost and timestamps stay unchanged.
				updateTimestamps(presentationTimeUs);
			} catch (Exception e) {
				// the input is dropped
			}
		}
	}
	
	public final boolean signalEndOfStream() {
		// Needs at least one accepted frame, since the marker time is derived from lastTimestamp.
		if (codec != null && lastTimestamp != -1 && !eosSignaled) {
			try {
				
				if (useSurface) {
					inputIndex = 0;
				} else {
					// Waits up to 10000 µs (10 ms); if no buffer frees up, this returns true
					// without signalling, so a later call can try again.
					inputIndex = codec.dequeueInputBuffer(10000);
				}
				
			} catch (Exception e) {
				return false;
			}
			if (inputIndex >= 0) {
				try {
					// The marker is placed 100000 µs after the last frame; for example, with last
					// 2,000,000 it goes at 2,100,000, which passes the ordering check.
					final long presentationTimeUs = lastTimestamp + 100000;
					queueInputBuffer(inputIndex, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					// Set whatever happened inside queueInputBuffer, because that method catches
					// its own exceptions and returns nothing.
					eosSignaled = true;
				} catch (Exception e) {
					return false;
				}
			}
		}
		return true;
	}
	
	public final boolean release() {
		if (codec != null) {
			codec.release();
			codec = null;
		}
		
		if (eglState != null) {
			eglState = null;
		}
		
		if (surfaceBuffer != null) {
			surfaceBuffer = null;
		}
		
		return true;
	}
	
	public final ByteBuffer getInputBuffer() {
		try
		{
			if (useSurface) {
				if (eglState == null) {
					return null;
				}

				// The EGL surface is made current before drawing; a failure throws, is caught
				// below and yields null.
				if (!EGL14.eglMakeCurrent(eglState.display, eglState.eglSurface, eglState.eglSurface, eglState.eglContext)) {
					throw new RuntimeException("eglMakeCurrent failed");
				}
				return surfaceBuffer;
			}
			else {
				// A held index is reused, so repeated calls without queueing return the same
				// buffer, cleared again each time.
				if (inputIndex < 0) {
					inputIndex = codec.dequeueInputBuffer(10000);
				}
				
				if (inputIndex >= 0) {
					ByteBuffer byteBuffer = inputBuffers[inputIndex];
					byteBuffer.clear();
					return byteBuffer;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
	
	public final int getInputIndex ()
	{
		// Surface mode has no codec buffers, so 0 stands for the EGL surface.
		if (useSurface) {
			inputIndex = 0;
		}
		
		return inputIndex;
	}
	
	/**
	 * The first call after a reset records firstTimestamp, and every call moves lastTimestamp;
	 * passing -1 leaves both at -1.
	 */
	private void updateTimestamps(long presentationTimeUs)
	{
		// store first timestamp
		if (firstTimestamp == -1) { firstTimestamp = presentationTimeUs; }
		
		// store last timestamp
		lastTimestamp = presentationTimeUs;
	}
}
