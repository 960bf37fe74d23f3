package com.galvera.Galvera.encoding;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Encoder track.
 * 
 */
@TargetApi(16)
final public class EncoderTrack {
	
	/**
	 * Track index in the MediaMuxer. Undefined before the track is added to the MediaMuxer.
	 */
	int trackIndex = 0;
	
	/**
	 * Track type. 0 for video and 1 for audio.
	 */
	int trackType = -1;
	
	/**
	 * true if MediaFormat is added to the MediaMuxer.
	 */
	boolean formatAdded = false;
	
	/**
	 * MediaCodec implementation.
	 */
	MediaCodec codec = null;
	
	/**
	 * Latest buffer info.
	 */
	MediaCodec.BufferInfo bufferInfo = null;

	/**
	 * MediaCodec input buffers.
	 */
	private ByteBuffer[] inputBuffers = null;

	/**
	 * MediaCodec output buffers.
	 */
	ByteBuffer[] outputBuffers = null;
	
	/**
	 * Latest input buffer id.
	 */
	int inputIndex = -1;
	
	/**
	 * Latest MediaCodec queued track format.
	 */
	MediaFormat format = null;
	
	/**
	 * Latest MediaCodec input format.
	 */
	MediaFormat inputFormat = null;
	
	/**
	 * Track supported MediaCodecInfo.
	 */
	MediaCodecInfo codecInfo = null;

	/**
	 * Codec mime type.
	 */
	String mimeType = null;
	
	/**
	 * First timestamp of this track.
	 */
	long firstTimestamp = -1;
	
	/**
	 * Last timestamp of this track.
	 */
	long lastTimestamp = -1;
	
	/**
	 * Last track presentation time used to correct timestamp on buggy encoders.
	 */
	long lastPresentationTime = 0;
	
	/**
	 * Offset subtracted from input timestamps.
	 */
	long timestampOffset = 0;
	
	/**
	 * Is EOS signaled on this track.
	 */
	boolean eosQueued = false;
	
	/**
	 * Did this track reach end of stream.
	 */
	boolean finished = false;
	
	/**
	 * Is a sync frame seen in the encoded stream.
	 */
	boolean syncFrameSeen = false;
	
	/**
	 * Track owner.
	 */
	WeakReference owner = null;
	
	/**
	 * Synchronizer
	 */
	private Object lock = new Object();

	/**
	 * Structure constructor.
	 */
	public EncoderTrack(EncodingSession owner) {
		if (this.owner == null && owner != null) {
			this.owner = new WeakReference(owner);
		}
	}
	
	/**
	 * Configures this instance MediaCodec.
	 * 
	 * @returns true if configuration succeeds, false on any error.
	 */
	public final boolean configure() {
		try {
			if (this.codec == null) {
				// A codec is created only once per track; stopTracks releases it and sets it to
				// null, so the next configure creates a new one.
				this.codec = MediaCodec.createByCodecName(this.codecInfo.getName());
			}
			// Each configure starts again from the input format, replacing any output format
			// stored from the previous run.
			this.format = this.inputFormat;
			this.codec.configure(this.format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		} catch (Exception e) {
			String msg = "Error configuring " + this.trackType + " MediaCodec: " + e.getCause() + ", " + e.getMessage();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Starts this instance MediaCodec.
	 * 
	 * @returns true if start succeeds, false on any error.
	 */
	public final boolean start() {
		try {
			this.codec.start();
		} catch (Exception e) {
			String msg = "Error starting " + this.trackType + " encoder: " + e.getCause() + ", " + e.getMessage();
			return false;
		}
		
		this.inputBuffers = this.codec.getInputBuffers();
		this.outputBuffers = null;
		
		try {
			this.outputBuffers = this.codec.getOutputBuffers();
		} catch (Exception e) {
			return false;
		}
		
		this.bufferInfo = new MediaCodec.BufferInfo();
		this.eosQueued = false;
		this.finished = false;
		this.syncFrameSeen = false;
		// firstTimestamp is reset before updateTimestamps(-1), so both timestamps become -1 and
		// the next queued frame is treated as the first one.
		this.firstTimestamp = -1;

		this.updateTimestamps(-1);
		this.lastPresentationTime = 0;
		
		return true;
	}
	
	/**
	 * Queues input buffer to the MediaCodec.
	 * 
	 * @param bufferIndex MediaCodec input buffer index.
	 * @param size Data size in bytes.
	 * @param timeStamp Buffer timestamp.
	 * @param flags Buffer flags.
	 */
	public final void queueInputBuffer(int bufferIndex, int size, long timeStamp, int flags) {
		// Don't publish encoder frames when EOS is signaled.
		if (this.codec == null || eosQueued) {
			if (!this.eosQueued) {
				String msg = "queueInputBuffer " + this.trackType + " EOS was already signaled";
			}
			return;
		}

		synchronized (this.lock) {
			// Timestamps must strictly increase, and a frame with an equal or older timestamp is
			// dropped. After a start, lastTimestamp is -1, so a timestamp of 0 is accepted.
			if (this.lastTimestamp < timeStamp) {
				this.codec.queueInputBuffer(bufferIndex, 0, size, timeStamp, flags);
				this.inputIndex = -1;
				this.updateTimestamps(timeStamp);
			} else {
				String msg = "queueInputBuffer " + this.trackType + " timeStamp invalid: " + this.lastTimestamp + " > " + timeStamp;
			}
		}
	}
	
	/**
	 * Signals end of stream for encoder.
	 */
	public final boolean signalEndOfStream() {
		
		// No EOS is sent if the track never queued a frame or has already signalled one.
		if (this.codec == null || this.lastTimestamp == -1 || eosQueued)
			return true;
		
		// Acquire ByteBuffer
		try {
			this.inputIndex = this.codec.dequeueInputBuffer(10000);
		} catch (Exception e) {
			String msg = "dequeueInputBuffer " + this.trackType + " MediaCodec: " + e.getCause() + ", " + e.getMessage();
			return false;
		}
		if (this.inputIndex >= 0) {
			// Queue end of stream
			try {
				// The EOS buffer is stamped 100000 microseconds after the last frame so that it
				// passes the increasing-timestamp check.
				this.queueInputBuffer(this.inputIndex, 0, lastTimestamp+100000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				this.eosQueued = true;
			} catch (Exception e) {
				return false;
			}
			String msg = new String("Flushing " + trackType + 
"" +
					" encoder: firstTimestamp=" + firstTimestamp + " lastTimestamp=" + lastTimestamp);
		} else {
			String msg = new String("Flushing " + trackType + " encoder: _inputIndex not valid: " + inputIndex);
		}
		return true;
	}
	
	/**
	 * Returns next available input buffer from encoder.
	 * 
	 * @return Encoder input buffer.
	 */
	public final ByteBuffer getInputBuffer() {
		try {
			// Resolve the latest input buffer id.
			if (this.inputIndex < 0) {
				this.inputIndex = this.codec.dequeueInputBuffer(10000);
			}
			if (this.inputIndex < 0) {
				return null;
			}
			
			ByteBuffer inputBuffer = this.inputBuffers[this.inputIndex];
			// clear resets position and limit only; the old bytes stay in the buffer until they
			// are overwritten.
			inputBuffer.clear();

			return inputBuffer;
		} catch (Exception e) {
			String msg = "dequeueInputBuffer " + this.trackType + " MediaCodec: " + e.getCause() + ", " + e.getMessage();
			return null;
		}
	}
	
	/**
	 * Updates timestamps.
	 */
	private void updateTimestamps(long timeStamp) {
		if (this.firstTimestamp == -1) {
			this.firstTimestamp = timeStamp;
		}
		this.lastTimestamp = timeStamp;
	}
}
