package com.galvera.Galvera.encoding;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.SparseArray;

import com.galvera.Galvera.communication.EncodingListener;
import com.galvera.Galvera.data.ConfigStore;
import com.galvera.Galvera.data.session.EncoderOptions;
import com.galvera.Galvera.data.session.RecordingSession;
import com.galvera.Galvera.device.GalveraLog;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

/**
 * A MediaCodec encoder simple API.
 * 
 */
@TargetApi(16)
public final class EncodingSession {

	/**
	 * Registered instances.
	 */
	private static SparseArray instances = null;
	
	/**
	 * This recorder id
	 */
	private int id = -1;
	
	/**
	 * Current encoder options
	 */
	EncoderOptions options = null;

	/**
	 * Is worker running.
	 */
	boolean running = false;

	/**
	 * Is MediaMuxer start signaled.
	 */
	boolean muxerStarted = false;

	/**
	 * Synchronizer.
	 */
	Object lock = new Object();
	
	/**
	 * Is worker paused.
	 */
	boolean paused = false;
	
	/**
	 * Muxer wrapper.
	 */
	MuxerWrapper muxer = null;

	/**
	 * Encoders that are attached to the muxer.
	 */
	SparseArray tracks = null;
	
	/**
	 * Encoding listener
	 */
	EncodingListener listener = null;
	
	/**
	 * Muxer factory for MediaMuxer instances.
	 */
	RecordingSession muxerFactory = null;

	/**
	 * Customized settings.
	 */
	private ConfigStore settings = null;

	/**
	 * Maximum record block time.
	 */
	long maxRecordBlockTime = 0;
	
	/**
	 * Maximum number of items per session.
	 */
	int maxItemsPerSession = 0;

    /**
     * Worker for reading input from video and audio sources.
     */
	EncoderWorker worker = null;

	/**
	 * Thread that contains the worker.
	 */
	Thread thread = null;
	
	/**
	 * Constructs instance.
	 */
	private EncodingSession(int id) {
		this.id = id;
	}
	
	/**
	 * Sets encoding listener for this instance.
	 * 
	 * @param listener Listener for the instance.
	 */
	public final void setListener(EncodingListener listener) {
		if (this.listener != null)
			this.listener = null;
		if (listener != null && this.listener == null)
			this.listener = listener;
	}

	/**
	 * Sets muxer factory for this instance.
	 * 
	 * @param muxerFactory RecordingSession.
	 */
	public final void setMuxerFactory(RecordingSession muxerFactory) {
		if (this.muxerFactory != null)
			this.muxerFactory = null;
		if (muxerFactory != null && this.muxerFactory == null)
			this.muxerFactory = muxerFactory;
	}
	
	/**
	 * Configures properties for this instance.
	 * 
	 * @param params Configuration params.
	 */
	public final boolean configure(ConfigStore params) {
		this.settings = params;
		
		this.maxRecordBlockTime = this.settings.getLong("continuous-max-record-block-time", 0);
		this.maxItemsPerSession = this.settings.getInt("continuous-max-items-per-session", 0);
		
		return true;
	}

	/**
	 * Starts encoding the input.
	 * 
	 * @param options Encoding options.
	 */
	public final boolean start(EncoderOptions options) {
		
		this.options = options;

		// Tracks are built only on the first start; later starts reuse them with the options given
		// here.
		if (this.tracks == null)
		{
			this.tracks = new SparseArray(2);
			for (int i = 0; i < 2; i++) {
				EncoderTrack track = new EncoderTrack(this);
				boolean initialized = true;
				if (track.owner != null) {
					ConfigStore settings = ((EncodingSession) track.owner.get()).settings;
					if (i == 0) {
						track.trackType = 0;
						if (GalveraCodecInfo.selectedVideoCodec == null || GalveraCodecInfo.selectedVideoCodec.codecInfo == null) {
							initialized = false;
							GalveraLog.error("Unable to find an appropriate codec for video");
						} else {
							track.codecInfo = GalveraCodecInfo.selectedVideoCodec.codecInfo;
							track.mimeType = GalveraCodecInfo.selectedVideoCodec.mimeType;
							// The video format is built only from the width, height, color-format,
							// bitrate, frame-rate, i-frame-interval, stride and slice-height
							// settings; a missing width or height defaults to 0.
							track.format = MediaFormat.createVideoFormat(track.mimeType, settings.getInt("width", 0), settings.getInt("height", 0));
							track.format.setInteger(MediaFormat.KEY_COLOR_FORMAT, settings.getInt("color-format", 0));
							track.format.setInteger(MediaFormat.KEY_BIT_RATE, settings.getInt("bitrate", 3072000));
							track.format.setInteger(MediaFormat.KEY_FRAME_RATE, settings.getInt("frame-rate", 30));
							track.format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, settings.getInt("i-frame-interval", 1));
							track.format.setInteger(MediaFormat.KEY_STRIDE, settings.getInt("stride", 0));
							track.format.setInteger(MediaFormat.KEY_SLICE_HEIGHT, settings.getInt("slice-height", 0));
						}
					} else if (i == 1) {
						track.trackType = 1;
						if (GalveraCodecInfo.selectedAudioCodec == null || GalveraCodecInfo.selectedAudioCodec.codecInfo == null) {
							initialized = false;
							GalveraLog.error("Unable to find an appropriate codec for audio");
						} else {
							track.codecInfo = GalveraCodecInfo.selectedAudioCodec.codecInfo;
							track.mimeType = GalveraCodecInfo.selectedAudioCodec.mimeType;
							track.format = MediaFormat.createAudioFormat(track.mimeType, settings.getInt("sample-rate", 44100), settings.getInt("channel-count", 2));
							// Audio always uses HE-AAC at 64000 bit/s with 16384-byte input
							// buffers, whatever the configured settings hold.
							track.format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE);
							track.format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
							track.format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
						}
					} else {
						initialized = false;
					}
					if (initialized) {
						GalveraLog.info("Initialized: " + "type=" + track.trackType + " codec=" + track.codecInfo.getName() + " format=" + track.format);
						// The format built here is kept as inputFormat because format is later
						// replaced by the encoder output format once the track is added to the
						// muxer.
						track.inputFormat = track.format;
					}
				} else {
					initialized = false;
				}
				// A track whose codec is missing is left out of the array, so getTrackCount can be
				// 1 and the muxer then starts after that single track is added.
				if (initialized)
					this.tracks.put(i, track);
			}
		}

		// Create a encoder worker
		if (this.worker == null) {
			this.worker = new EncoderWorker(this, this);
			// Init thread wrapper
			if (this.thread == null) {
				this.thread = new Thread(this.worker);
			}
			// Start encoding
			this.worker.setState(WorkerState.RUNNING);			
			this.thread.start();
		}
		
		paused = false;
		running = true;
		return running;
	}

	/**
	 * Stop recording.
	 */
	public final void stop() {
		// Stop only marks the worker cancelled; the thread, tracks and muxer stay in place.
		if (this.thread != null && this.worker != null) {
			this.worker.setState(WorkerState.CANCELLED);
		}
	}

	/**
	 * Queue frame to be encoded.
	 * 
	 * @param trackIndex Track type.
	 * @param timeStamp Timestamp of the frame.
	 * @param size Data size of the frame in bytes.
	 */
	public final void queueFrame(int trackIndex, long timeStamp, int size) {
		
		// Drop the frame when not in recording state.
		if (!running)
			return;
		
		EncoderTrack track = (EncoderTrack)this.tracks.get(trackIndex);

		// Drop the frame if end of stream is already signaled.
		if (track != null && track.eosQueued) {
			String msg = "Mark frame " + trackIndex + " EOS was signaled";
			return;
		}

		// Drop the frame when encoder does not have anymore input buffers available.
		if (track != null) {
			synchronized(this.lock) {
				// A frame is queued only if getInputBuffer has already reserved an input index;
				// otherwise it is dropped.
				if (track.inputIndex >= 0)
				{
					int flags = 0;
					
					// Signal end of stream with max record block time.
					if (this.maxRecordBlockTime > 0 && track.lastTimestamp - track.firstTimestamp > this.maxRecordBlockTime && track.eosQueued == false) {
						String msg = "Track '" + track.trackType + "' signaling EOS";
						flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
					}
					
					// Set delta timestamp
					if (track.lastTimestamp == -1) {
						String msg = "Track '" + track.trackType + "' setDeltaTimestamp";
						if (track.timestampOffset == 0) {
							track.timestampOffset += timeStamp;
						} else {
							long delta = timeStamp - track.timestampOffset;
							track.timestampOffset += delta;
						}
					}

					// Queue input buffer.
					long adjustedTimeStamp = timeStamp - track.timestampOffset;
					track.queueInputBuffer(track.inputIndex, size, adjustedTimeStamp, flags);
					// The index is consumed, so the caller must fetch a new buffer before the next
					// frame.
					track.inputIndex = -1;
					
					// This is set after queueing so that the EOS buffer itself still passes the
					// eosQueued check in queueInputBuffer.
					if (flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
						track.eosQueued = true;
					}
				}
			}
		}
	}

	/**
	 * Returns next available encoder input buffer.
	 * 
	 * @param trackIndex Track type to get input buffer for.
	 * @return Next available encoder input buffer or null, when no buffers are available.
	 */
	public final ByteBuffer getInputBuffer(int trackIndex) {
		
		// Return null, when not in recording state.
		if (!running)
			return null;

		EncoderTrack track = (EncoderTrack)this.tracks.get(trackIndex);
		
		// Return null, when paused
		if (paused)
			return null;
		
		if (track != null) {
			// Return null, if track has finished
			if (track.finished)
				return null;
			// Return next input buffer
			return track.getInputBuffer();
		} else {
			return null;
		}
	}
	
	/**
	 * Unregisters this instance.
	 */
	public final void unregister() {
		int id = this.id;
		if ( instances != null ) {
			if ( instances.get(id) != null ) {
				instances.remove(id);
			}
		}
	}

	/**
	 * Releases MediaMuxer instance.
	 */
	final void releaseMuxer()
	{
		if (this.muxer != null) {
			// The muxer is driven through reflection.
			if (this.muxerStarted) {
				MuxerWrapper wrapper = this.muxer;
				if (wrapper.stopMethod == null) {
					try {
						wrapper.stopMethod = wrapper.target.getClass().getMethod("stop");
					} catch (Exception e) {
						GalveraLog.error("Couldn't find method 'stop': " + e.getMessage());
					}
				}
				if (wrapper.stopMethod != null) {
					try {
						wrapper.stopMethod.invoke(wrapper.target);
					} catch (IllegalArgumentException e) {
						GalveraLog.warning("IllegalArgumentException");
					} catch (IllegalAccessException e) {
						GalveraLog.warning("IllegalAccessException");
					} catch (InvocationTargetException e) {
						GalveraLog.warning("InvocationTargetException: " + e.getCause().getMessage());
					}
				}
			}
			MuxerWrapper wrapper = this.muxer;
			if (wrapper.releaseMethod == null) {
				try {
					wrapper.releaseMethod = wrapper.target.getClass().getMethod("release");
				} catch (Exception e) {
					GalveraLog.error("Couldn't find method 'release': " + e.getMessage());
				}
			}
			if (wrapper.releaseMethod != null) {
				try {
					wrapper.releaseMethod.invoke(wrapper.target);
				} catch (IllegalArgumentException e) {
					GalveraLog.warning("IllegalArgumentException");
				} catch (IllegalAccessException e) {
					GalveraLog.warning("IllegalAccessException");
				} catch (InvocationTargetException e) {
					GalveraLog.warning("InvocationTargetException: " + e.getCause().getMessage());
				}
			}
			this.muxer = null;
			this.muxerStarted = false;
		}
	}

	/**
	 * Returns tracks.
	 * 
	 * @return track count.
	 */
	final int getTrackCount() {
		if (this.tracks == null)
			return 0;
		return this.tracks.size();
	}
	
	/**
	 * Returns the number of added tracks.
	 * 
	 * @return Number of added tracks.
	 */
	private int countAddedTracks() {
		if (this.tracks == null)
			return 0;
		int added = 0;
		for (int i = 0; i < this.tracks.size(); i++) {
			// Entries are read by position, so the stored keys need not be contiguous when a
			// track was left out of the array.
			EncoderTrack track = (EncoderTrack)this.tracks.valueAt(i);
			if (track.formatAdded) {
				added++;
			}
		}
		return added;
	}
	
	/**
	 * Adds track to the MediaMuxer.
	 * 
	 * @param track EncoderTrack instance.
	 * @param format MediaFormat of the track.
	 */
	private void addTrack(EncoderTrack track, MediaFormat format) {
		if (track.formatAdded)
			return;
		
		// Once the muxer is started, a new track cannot be added; a second format from the same
		// track is ignored by the formatAdded check above.
		if (this.muxerStarted)
			throw new RuntimeException(track.trackType + ": format changed after muxer start");

		// Set track format
		track.format = format;
		
		// Add track
		track.trackIndex = this.muxer.addTrack(track.format);
		track.formatAdded = true;
		String msg = new String(track.trackType + ": encoder output format changed: " + track.format + ". Added track index: " + track.trackIndex);
		
		// Start the muxer once all tracks are added
		if (this.countAddedTracks() == this.getTrackCount()) {
			MuxerWrapper wrapper = this.muxer;
			if (wrapper.startMethod == null) {
				try {
					wrapper.startMethod = wrapper.target.getClass().getMethod("start");
				} catch (Exception e) {
					GalveraLog.error("Couldn't find method 'start': " + e.getMessage());
				}
			}
			if (wrapper.startMethod != null) {
				try {
					wrapper.startMethod.setAccessible(true);
					wrapper.startMethod.invoke(wrapper.target);
				} catch (IllegalArgumentException e) {
					GalveraLog.warning("IllegalArgumentException: " + e.getCause().getMessage());
				} catch (IllegalAccessException e) {
					GalveraLog.warning("IllegalAccessException" + e.getCause().getMessage());
				} catch (InvocationTargetException e) {
					GalveraLog.warning("InvocationTargetException: " + e.getCause().getMessage());
				}
			}
			// This is set even if the reflective start call failed or was not found.
			this.muxerStarted = true;
		}
	}

	/**
	 * Drains encoder output.
	 * @param track EncoderTrack
	 * @return 1 if any output buffer was handled, -1 otherwise.
	 */
	private int drainEncoder(EncoderTrack track) {

		MediaCodec.BufferInfo info = null;
		int index = -1;
		int drained = -1;

		while (true) {

			try {
				info = track.bufferInfo;
				// This waits up to 10000 microseconds for output; on a timeout the method returns
				// whatever result it had so far.
				index = track.codec.dequeueOutputBuffer(info, 10000);
			} catch (Exception e) {
				// Shouldn't happen
				String msg = new String(track.trackType + ": invalid encoder state: " + index);
				return drained;
			}
			
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				return drained;
			}

			if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				try {
					track.outputBuffers = track.codec.getOutputBuffers();
				} catch (Exception e) {
					GalveraLog.error("Weird coded error while setting output buffers.");
				}
				continue;
			}
			
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// With MPEG-4 preferred, the track is added from the codec-config buffer instead
				// of the output format.
				if (!GalveraCodecInfo.isMpeg4Preferred()) {
					MediaFormat newFormat = track.codec.getOutputFormat();
					this.addTrack(track, newFormat);
				}
				continue;
			}

			if (index < 0) {
				GalveraLog.error(track.trackType + ": unexpected result from dequeueOutputBuffer: " + index);
				continue;
			}

			drained = 1;

			ByteBuffer encoderOutputBuffer = null;
			
			try {
				encoderOutputBuffer = track.outputBuffers[index];
			} catch (Exception e) {
				GalveraLog.error("Weird coded error while fetching encoded data");
			}

			if (encoderOutputBuffer == null)
				throw new RuntimeException(track.trackType + ": encoderOutputBuffer " + index + " was null");

			if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				if (GalveraCodecInfo.isMpeg4Preferred()) {
					MediaFormat format = track.format;
					// The codec config bytes are stored in the format under "ep-csd" before the
					// track is added to the muxer.
					byte[] csd = new byte[info.size];
					encoderOutputBuffer.get(csd, 0, info.size);
					format.setByteBuffer("ep-csd", ByteBuffer.wrap(csd));
					this.addTrack(track, format);
				} else {
					String msg = new String(track.trackType + ": ignoring BUFFER_FLAG_CODEC_CONFIG");
				}
				// A size of zero keeps the config buffer from being written as a sample.
				info.size = 0;
			}

			if (info.size != 0 && this.muxerStarted) 
			{
				encoderOutputBuffer.position(info.offset);
				encoderOutputBuffer.limit(info.offset + info.size);

				if (info.flags == MediaCodec.BUFFER_FLAG_SYNCFRAME && !track.syncFrameSeen) {
					String msg = new String(track.trackType + ": saw BUFFER_FLAG_SYNCFRAME");
					track.syncFrameSeen = true;
				}

				// The first written sample of each track is marked as a sync frame even if the
				// encoder did not flag it.
				if (!track.syncFrameSeen) {
					track.syncFrameSeen = true;
					String msg = new String(track.trackType + ": forcing BUFFER_FLAG_SYNCFRAME");
					info.flags = MediaCodec.BUFFER_FLAG_SYNCFRAME;
				}

				if (!(info.flags == 0 || info.flags == MediaCodec.BUFFER_FLAG_SYNCFRAME)) {
					String msg = new String(track.trackType + ": flags: " + info.flags);
				}

				// Clamp negative presentation times.
				if (info.presentationTimeUs < 0)
					info.presentationTimeUs = 0;

				long lastPresentationTime = track.lastPresentationTime;

				// Correct audio presentation times that go backwards.
				if (track.trackType == 1 && info.presentationTimeUs < lastPresentationTime) {
					// A backwards audio timestamp is moved 23219 microseconds past the previous
					// one, which is the length of 1024 samples at 44100 Hz.
					info.presentationTimeUs = lastPresentationTime + 23219L;
				} 
				
				track.lastPresentationTime = info.presentationTimeUs;

				MuxerWrapper wrapper = this.muxer;
				if (wrapper.writeSampleDataMethod == null) {
					try {
						wrapper.writeSampleDataMethod = wrapper.target.getClass().getMethod("writeSampleData", int.class, ByteBuffer.class, MediaCodec.BufferInfo.class);
					} catch (Exception e) {
						// Leave the method unresolved.
					}
				}
				if (wrapper.writeSampleDataMethod != null) {
					try {
						wrapper.writeSampleDataMethod.setAccessible(true);
						wrapper.writeSampleDataMethod.invoke(wrapper.target, track.trackIndex, encoderOutputBuffer, info);
					} catch (IllegalArgumentException e) {
						GalveraLog.warning("IllegalArgumentException");
					} catch (IllegalAccessException e) {
						GalveraLog.warning("IllegalAccessException");
					} catch (InvocationTargetException e) {
						GalveraLog.warning("InvocationTargetException: " + e.getCause().getMessage());
					}
				}
			} else if (!this.muxerStarted) {
				String msg = new String(track.trackType + ": has data, but no muxer started yet");
			}

			// The buffer is returned to the codec whether or not it was written, so the encoder
			// does not run out of output buffers.
			try {
				// Release encoder stream when done.
				track.codec.releaseOutputBuffer(index, false);
			} catch (Exception e) {
				String msg = new String(track.trackType + ": could not release output buffer!");
			}

			// After an EOS buffer the track counts as finished and getInputBuffer gives no more
			// input for it.
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				track.finished = true;
				String msg = new String(track.trackType + ": reached end of stream unexpectedly");
				break;
			}
		}

		return drained;
	}

	/**
	 * Configures and starts the encoders of all tracks.
	 */
	void startTracks() {
		if (this.tracks != null) {
			for (int i = 0; i < this.tracks.size(); i++) {
				EncoderTrack track = (EncoderTrack) this.tracks.valueAt(i);
				if (track != null) {
					// formatAdded is cleared so that each new muxer receives the formats again.
					track.formatAdded = false;
					track.configure();
					track.start();
				}
			}
		}
	}

	/**
	 * Replaces the muxer with a new one from the muxer factory.
	 */
	void prepareMuxer() {
		if (this.muxer != null) {
			this.releaseMuxer();
		}
		// Any previous muxer is released first, because only one muxer is held at a time.
		this.muxer = new MuxerWrapper(this.muxerFactory.createMuxer(this.options, this.maxItemsPerSession));
		// muxerStarted is cleared only if setup succeeds.
		if (this.muxer.setup(GalveraCodecInfo.isMpeg4Preferred())) {
			this.muxerStarted = false;
		}
	}

	/**
	 * Returns the number of tracks that reached end of stream.
	 * 
	 * @return Number of finished tracks.
	 */
	int countFinishedTracks() {
		if (this.tracks == null)
			return 0;
		int finished = 0;
		for (int i = 0; i < this.tracks.size(); i++) {
			if (((EncoderTrack) this.tracks.valueAt(i)).finished) {
				finished++;
			}
		}
		return finished;
	}

	/**
	 * Signals end of stream and stops and releases the encoders of all tracks.
	 */
	void stopTracks() {
		if (this.tracks != null) {
			for (int i = 0; i < this.tracks.size(); i++) {
				EncoderTrack track = (EncoderTrack) this.tracks.valueAt(i);
				if (track != null) {
					track.formatAdded = false;
					// End of stream is queued before stop so that the encoder can flush its last
					// frames.
					track.signalEndOfStream();
					if (track.codec != null) {
						track.codec.stop();
						track.inputIndex = -1;
					}
					if (track.codec != null) {
						track.codec.release();
						track.codec = null;
					}
				}
			}
		}
	}
	
	/**
	 * Register this instance.
	 * 
	 * @param id Instance id.
	 * @return true if registered, false otherwise.
	 */
	public static boolean register(int id) {
		if (instances == null) {
			instances = new SparseArray();
		}
		if (instances.get(id) == null) {
			instances.put(id, new EncodingSession(id));
			return true;
		}
		return false;
	}
	
	/**
	 * Get EncodingSession instance for given id.
	 * 
	 * @param id Instance id.
	 * @return EncodingSession instance or null if none is registered.
	 */
	public static EncodingSession getInstance(int id) {
		if ( instances != null ) {
			return (EncodingSession) instances.get(id);
		}
		return null;
	}
}
