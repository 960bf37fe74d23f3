/*
 * Keeps a static registry of encoder sessions by integer id, and each session feeds raw frames
 * into up to two MediaCodec tracks and writes their encoded output to a muxer. A caller gets a
 * session through create and get, sets its callback and path store, calls loadLimits, then start,
 * which builds the tracks and launches an EncodingWorker thread. Producers call getBuffer to fill
 * a track's input buffer and then writeFrame to queue it, while the worker repeatedly calls
 * drainEncoder. Both sides share the track objects and the running, restartPending and
 * muxerStarted flags, and input queuing is serialized against worker teardown through lock.
 */
package com.galvera.Galvera.encoding;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.SparseArray;

import com.galvera.Galvera.recording.storage.PathStore;
import com.galvera.Galvera.recording.storage.RecordSource;
import com.galvera.Galvera.communication.EncodingCallback;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.GalveraLog;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

@TargetApi(16)
public final class EncoderManager {
	/**
	 * Registry of every session created through create, keyed by session id; it is created lazily
	 * and entries leave it only through releaseTracks.
	 */
	private static SparseArray<EncoderManager> sessions = null;

	private int sessionId = -1;

	RecordSource source = null;
	boolean running = false;

	boolean muxerStarted=false;
	/**
	 * Monitor shared with EncodingWorker, so an input buffer is never queued while the worker
	 * stops, releases or reconfigures the codecs.
	 */
	Object lock = new Object();
	/**
	 * Set by the worker when every track reached end of stream in block mode; while set, getBuffer
	 * hands out no input buffers.
	 */
	boolean restartPending = false;
	
	Muxer muxer = null;
	String outputPath = null;
	SparseArray<EncoderTrack> tracks=null;
	
	EncodingCallback callback = null;
	PathStore pathStore = null;
	
	long maxBlockTime = 0;
	int maxItemsPerSession = 0;
	
	EncodingWorker worker = null;
	Thread workerThread = null;
	
	private EncoderManager(int sessionId) {
		this.sessionId = sessionId;
	}
	
	/**
	 * Replaces any earlier callback; passing null leaves the session with no callback.
	 */
	public final void setCallback(EncodingCallback callback) {
		if (this.callback != null) this.callback = null;
		if (callback != null && this.callback == null) this.callback = callback;
	}

	public final void setPathStore(PathStore pathStore) {
		if (this.pathStore != null) this.pathStore = null;
		if (pathStore != null && this.pathStore == null) this.pathStore = pathStore;
	}
	
	/**
	 * A limit of 0 disables that feature: block rotation needs maxBlockTime above 0. Always
	 * returns true.
	 */
	public final boolean loadLimits() {
		this.maxBlockTime = GalveraNativeBridge.getLong("continuous-max-record-block-time", 0);
		this.maxItemsPerSession = GalveraNativeBridge.getInt("continuous-max-items-per-session", 0);
		return true;
	}

	/**
	 * Tracks and the worker are created only on the first call; a track whose init fails is left
	 * out, so the map may hold fewer than two entries. Returns true.
	 */
	public final boolean start(RecordSource source) {
		this.source = source;
		
		if (this.tracks == null) {
			this.tracks = new SparseArray<EncoderTrack>(2);
			
			for (int trackId=0; trackId<2; trackId++) {
				EncoderTrack track = new EncoderTrack(this);
				
				if (track.init(trackId)) this.tracks.put(trackId, track);
			}
		}
		
		// The worker clears its own reference when its loop ends, so a later start after finishing
		// launches a fresh thread.
		if (this.worker == null) {
			this.worker = new EncodingWorker(this, this);
			
			if (this.workerThread == null) this.workerThread = new Thread(this.worker);
			this.worker.setState(WorkerState.RUNNING);
			this.workerThread.start();
		}
		
		this.restartPending = false;
		this.running = true;
		return this.running;
	}
	
	/**
	 * Only flags the worker; the worker sees it after its next sleep, then stops the session and
	 * signals end of stream on the tracks.
	 */
	public final void cancel() {
		if (this.workerThread != null && this.worker != null) {
			worker.setState(WorkerState.CANCELLED);
		}
	}
	
	/**
	 * Expects the track's input buffer to have been obtained through getBuffer first; a call with
	 * no pending input index does nothing.
	 */
	public final void writeFrame(int trackIndex, long timestamp, int limit) {
		if (this.running) {
			EncoderTrack track = this.tracks.get(trackIndex);
			
			if (track != null) {
				if (track.eosSignaled) {
					// End of stream was already signaled for this track
					return;
				}
			}

			if (track != null) {
				synchronized (this.lock) {
					if (track.getInputBufferIndex() >= 0) {
						int flags = 0;
						
						// Once a track's block spans more than maxBlockTime, this frame is queued
						// as end of stream, which lets the worker rotate to a new file. For
						// example, with a limit of 60000 and a span of 60001 the EOS flag is
						// added.
						if (this.maxBlockTime > 0 && track.lastFrameTime - track.blockStartTime > this.maxBlockTime && !track.eosSignaled) {
							flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
						}
						
						// Either branch leaves the offset equal to this timestamp, so the queued
						// frame starts at 0. With offset 0 and timestamp 5000 the offset becomes
						// 5000; with offset 3000 and timestamp 8000, delta is 5000 and the offset
						// again becomes 8000.
						if (track.lastFrameTime == -1) { // initial delta
							if (track.timestampOffset == 0) {
								track.timestampOffset += timestamp;
							} else {
								long delta = (timestamp - track.timestampOffset); 
								track.timestampOffset += delta;
							}
						}
						
						timestamp -= track.timestampOffset;
						track.queueInputBuffer(track.getInputBufferIndex(), limit, timestamp, flags);
						// The index is consumed, so another getBuffer call is needed before the
						// next frame.
						track.inputBufferIndex = -1;
						
						if (flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
							track.eosSignaled = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null when the session is not running, a restart is pending, the index has no track,
	 * or the track already reached end of stream.
	 */
	public final ByteBuffer getBuffer(int trackIndex) {
		if (this.running) {
			EncoderTrack track = this.tracks.get(trackIndex);
			
			if (this.restartPending) return null;
			
			if (track != null) {
				if (track.endOfStream) return null;
				return track.getInputBuffer();
			}
		}

		return null;
	}
	
	public final void resetTracks() {
		if (tracks != null) {
			for (int i=0; i<this.tracks.size(); i++) {
				EncoderTrack track = this.tracks.valueAt(i);
				
				if (track != null) track.reset();
			}
		}
	}
	
	/**
	 * Only drops this session from the static registry; the session's fields are left untouched.
	 */
	public final void releaseTracks() {
		int id = this.sessionId;
		
		if (sessions != null && sessions.get(id) != null) {
			sessions.remove(id);
		}
	}

	/**
	 * Stops the muxer only if it was started, and always releases it. If either step reports
	 * failure, the output file is dropped from the path store. The outputPath and muxerStarted
	 * fields are then cleared and the flag is published to the native side.
	 */
	final void closeMuxer() {
		if (this.muxer != null) {
			boolean error = false;
			if (this.muxerStarted && !this.muxer.stop()) error = true;
			if (!this.muxer.release()) error = true;
			
			this.muxer = null;
			if (error && this.outputPath != null) {
				GalveraLog.error("Muxer error, removing " + this.outputPath);
				this.pathStore.removePath(this.source, this.outputPath);
			}
			this.outputPath = null;
			
			this.muxerStarted = false;
			GalveraNativeBridge.setBoolean("muxer-started", this.muxerStarted);
		}
	}
	
	final int getTrackCount() {
		if (tracks == null) return 0;
		return tracks.size();
	}
	
	/**
	 * Counts the tracks whose format has been added to the muxer, not the ones that reached end of
	 * stream.
	 */
	private int countFinishedTracks() {
		if (tracks == null) return 0;
		int count = 0;
		
		for (int i=0; i<tracks.size(); i++) {
			EncoderTrack track = tracks.valueAt(i);
			
			if (track.formatAdded) count++;
		}
		
		return count;
	}
	
	/**
	 * Registers a track's format with the muxer once per cycle. Adding a format after the muxer
	 * has started is refused with an exception. When the last track gets its format, the muxer's
	 * start method is looked up once, cached in startMethod, and invoked reflectively.
	 */
	private void onFormatChanged(EncoderTrack track, MediaFormat format) {
		if (!track.formatAdded) {
			if (this.muxerStarted) {
				throw new RuntimeException(track.type + ": format changed after muxer start");
			}
			
			track.outputFormat = format;
			track.muxerTrackIndex = this.muxer.addTrack(track.outputFormat);
			track.formatAdded = true;
			
			// Only the first track reports codec initialization
			if (track.type == 0) GalveraNativeBridge.setBoolean("codec-initialized", true);
			
			// Wait for both tracks to be ready
			if (countFinishedTracks() == getTrackCount()) {
				// every track has its format now, start the muxer
				if (this.muxer.startMethod == null) {
					try {
						this.muxer.startMethod = this.muxer.muxerObject.getClass().getMethod("start");
					} catch (Exception e) {
						GalveraLog.warning("Couldn't find method 'start': " + e.getMessage());
					}
				}
				if (this.muxer.startMethod != null) {
					try {
						this.muxer.startMethod.setAccessible(true);
						this.muxer.startMethod.invoke(this.muxer.muxerObject);
					} catch (IllegalArgumentException e) {
						GalveraLog.error("IllegalArgumentException: " + e.getCause().getMessage());
					} catch (IllegalAccessException e) {
						GalveraLog.error("IllegalAccessException" + e.getCause().getMessage());
					} catch (InvocationTargetException e) {
						GalveraLog.error("InvocationTargetException: " + e.getCause().getMessage());
					}
				}
				this.muxerStarted = true;
				GalveraNativeBridge.setBoolean("muxer-started", this.muxerStarted);
			}
		}
	}

	/**
	 * Pulls encoded output until the codec has none ready within 10 ms or the track reports end of
	 * stream. Returns 1 if at least one data buffer was dequeued, otherwise -1; the worker reads
	 * -1 as nothing drained.
	 */
	int drainEncoder(EncoderTrack track) {
		int readBytes = -1;
		
		int frameCount = -1;
		
		while (true) {
			MediaCodec.BufferInfo info = track.bufferInfo;
			
			try {
				readBytes = track.codec.dequeueOutputBuffer(info, 10000);
			} catch (Exception e) {
				// invalid encoder state
				return frameCount;
			}
			
			if (readBytes == MediaCodec.INFO_TRY_AGAIN_LATER) {
				break;
			} else if (readBytes == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				try {
					track.outputBuffers = track.codec.getOutputBuffers();
				} catch (Exception e) {
					GalveraLog.warning("Weird coded error while setting output buffers.");
				}

			} else if (readBytes == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				if (!EncodingManager.isCustomMuxer()) {
					onFormatChanged(track, track.codec.getOutputFormat());
				}
			} else if (readBytes < 0) {
				GalveraLog.warning(track.type + ": unexpected result from dequeueOutputBuffer: " + readBytes);
			} else {
				ByteBuffer encoderOutputBuffer = null;
				
				frameCount = 1;
				try {
					encoderOutputBuffer = track.outputBuffers[readBytes];
				} catch (Exception e) {
					GalveraLog.warning("Weird coded error while fetching encoded data");
				}
				
				if (encoderOutputBuffer == null) {
					throw new RuntimeException(track.type + ": encoderOutputBuffer " + readBytes + " was null");
				}

				// info.size is zeroed so the config buffer is never written as a sample.
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// The platform muxer got the codec config with INFO_OUTPUT_FORMAT_CHANGED;
					// the custom muxer takes it as "ep-csd" in the format.
					if (EncodingManager.isCustomMuxer()) {
						MediaFormat format = track.outputFormat;
						byte[] csd = new byte[info.size];
						encoderOutputBuffer.get(csd, 0, info.size);
						format.setByteBuffer("ep-csd", ByteBuffer.wrap(csd));
						onFormatChanged(track, format);
					}
					info.size = 0;
				}
				
				if (track.type == 0) {
					// Compares the flags exactly, so a sync frame carrying other flags as well is
					// not counted.
					if (info.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME && !track.syncFrameSeen) {
						if (this.muxerStarted) track.syncFrameSeen = true;
					}
				} 

				if (info.size != 0 && this.muxerStarted) {
					// adjust the ByteBuffer values to match BufferInfo
					encoderOutputBuffer.position(info.offset);
					encoderOutputBuffer.limit(info.offset + info.size);
					
					if (info.presentationTimeUs < 0) {
						info.presentationTimeUs = 0;
					}
					
					long ts = track.lastPresentationTimeUs;
					// Keeps audio timestamps increasing: 1024*1000000/44100 is 23219 µs in integer
					// math, so with a last time of 100000 a sample stamped 99000 becomes 123219.
					if (track.type == 1 && info.presentationTimeUs < ts) {
						// one AAC frame: 1024 samples at 44.1 kHz
						info.presentationTimeUs = ts + 1024 * 1000000L / 44100L;
					}

					track.lastPresentationTimeUs = info.presentationTimeUs;
					
					// The writeSampleData lookup is cached after its first success; if it fails,
					// samples are skipped without a log message.
					if (this.muxer.writeSampleMethod == null) {
						try {
							this.muxer.writeSampleMethod = this.muxer.muxerObject.getClass().getMethod("writeSampleData", new Class[]{int.class, ByteBuffer.class, MediaCodec.BufferInfo.class});
						} catch (Exception e) {
						}
					}
					if (this.muxer.writeSampleMethod != null) {
						try {
							this.muxer.writeSampleMethod.setAccessible(true);
							this.muxer.writeSampleMethod.invoke(this.muxer.muxerObject, track.muxerTrackIndex, encoderOutputBuffer, info);
						} catch (IllegalArgumentException e) {
							GalveraLog.error("IllegalArgumentException");
						} catch (IllegalAccessException e) {
							GalveraLog.error("IllegalAccessException");
						} catch (InvocationTargetException e) {
							GalveraLog.error("InvocationTargetException: " + e.getCause().getMessage());
						}
					}
				}
				
				try {
					track.codec.releaseOutputBuffer(readBytes, false);
				} catch (Exception e2) {
					// could not release output buffer
				}
				
				// Marking endOfStream makes getBuffer stop handing out input and lets the worker
				// count this track as finished.
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					track.endOfStream = true;
					break;      // out of while
				}
			} 
		}
		return frameCount;
	}

	/**
	 * Returns false, keeping the existing session, when the id is already registered.
	 */
	public static boolean create(int sessionId) {
		if (sessions == null) sessions = new SparseArray<EncoderManager>();
		
		if (sessions.get(sessionId) == null) {
			sessions.put(sessionId, new EncoderManager(sessionId));
			return true;
		}
		
		return false;
	}
	
	public static EncoderManager get(int sessionId) {
		if (sessions != null) {
			return sessions.get(sessionId);
		}
		
		return null;
	}

}
