/*
 * Keeps a static registry of encoder sessions keyed by int id, and for each session it builds a
 * video track (key 0) and an audio track (key 1) from native-bridge settings. start launches an
 * EncodeLoop thread that calls drainOutput. submitFrame queues input with timestamps rebased to
 * the first frame, and it signals end of stream once a track's span passes maxRecordBlockTime.
 * drainOutput adds each track to the muxer when its format is known, starts the muxer once all
 * stored tracks are added, and writes samples. The muxer target is reached only by reflection, and
 * lock is shared with the loop to guard input queueing and teardown.
 */
package com.galvera.Galvera.encoding;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.SparseArray;

import com.galvera.Galvera.recording.output.CodecDescriptor;
import com.galvera.Galvera.recording.output.MuxerFactory;
import com.galvera.Galvera.communication.EncodeCallback;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.GalveraLog;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

@TargetApi(16)
public final class EncoderSession
{

	/**
	 * Created on the first create() call; until then get() returns null.
	 */
	private static SparseArray	sessions	= null;
	private int					id			= -1;

	CodecDescriptor				config		= null;
	boolean						started		= false;
	/**
	 * True once every stored track has been added and the muxer start was attempted; releaseMuxer
	 * resets it.
	 */
	boolean						muxerStarted = false;
	Object						lock		= new Object();
	/**
	 * Set by the loop when every track has finished; getOutputBuffer returns null while it holds.
	 */
	boolean						limitReached = false;
	
	Muxer 						muxer		= null;
	/**
	 * Holds at most two tracks; a track whose codec is missing is left out, which lowers
	 * getTrackCount.
	 */
	SparseArray					tracks		= null;
	EncodeCallback				listener	= null;
	MuxerFactory				sink		= null;
	
	/**
	 * Compared against lastTime - firstTime in submitFrame; 0 turns off end-of-stream signaling
	 * and muxer rotation.
	 */
	long						maxRecordBlockTime = 0;
	int							maxItemsPerSession = 0;
	
	EncodeLoop					loop = null;
	Thread						thread = null;

	private EncoderSession(final int id)
	{
		this.id = id;
	}

	/**
	 * Replaces any earlier listener; passing null clears it.
	 */
	public final void setListener(final EncodeCallback listener)
	{
		if (this.listener != null)
		{
			this.listener = null;
		}
		if ((listener != null) && (this.listener == null))
			this.listener = listener;
	}
	
	/**
	 * Same replace-or-clear rule as setListener.
	 */
	public final void setSink(final MuxerFactory sink)
	{
		if (this.sink != null)
		{
			this.sink = null;
		}
		if ((sink != null) && (this.sink == null))
			this.sink = sink;
	}

	/**
	 * Both settings default to 0, and the method always returns true.
	 */
	public final boolean loadSettings()
	{
		this.maxRecordBlockTime = GalveraNativeBridge.getLong("continuous-max-record-block-time", 0L);
		this.maxItemsPerSession = GalveraNativeBridge.getInt("continuous-max-items-per-session", 0);
		return true;
	}
	
	/**
	 * Tracks are built only while tracks is null, so later calls reuse them, and a new thread
	 * starts only when no loop is live. The method always returns true.
	 */
	public final boolean start(CodecDescriptor config)
	{
		
		this.config = config;
		EncoderSession self = this;

		if (self.tracks == null)
		{
			self.tracks = new SparseArray(2);
			for (int i = 0; i < 2; i++)
			{
				boolean changed = false;
				final Track track = new Track(self);
				if (track.owner != null)
				{
					switch (i)
					{
						case 0:
							track.type = i;
							// Width and height default to 0 when the native side gives no value.
							track.hasSurface = GalveraNativeBridge.getBoolean("encoder-has-surface", false);
							if (CodecSelector.videoCodec != null && CodecSelector.videoCodec.codecInfo != null)
							{
								track.codecInfo = CodecSelector.videoCodec.codecInfo;
								track.mime = CodecSelector.videoCodec.mimeType;
								track.format = MediaFormat.createVideoFormat(track.mime, GalveraNativeBridge.getInt("width", 0), GalveraNativeBridge.getInt("height", 0));
								track.format.setInteger(MediaFormat.KEY_COLOR_FORMAT, GalveraNativeBridge.getInt("color-format", 0));
								track.format.setInteger(MediaFormat.KEY_BIT_RATE, GalveraNativeBridge.getInt("bitrate", 3072000));
								track.format.setInteger(MediaFormat.KEY_FRAME_RATE, GalveraNativeBridge.getInt("frame-rate", 30));
								track.format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, GalveraNativeBridge.getInt("i-frame-interval", 1));
								track.format.setInteger("stride", GalveraNativeBridge.getInt("stride", 0));
								track.format.setInteger("slice-height", GalveraNativeBridge.getInt("slice-height", 0));
								changed = true;
							}
							else
							{
								GalveraLog.error("Unable to find an appropriate codec for video");
							}
							break;
						case 1:
							track.type = i;
							if (CodecSelector.audioCodec != null && CodecSelector.audioCodec.codecInfo != null)
							{
								track.codecInfo = CodecSelector.audioCodec.codecInfo;
								track.mime = CodecSelector.audioCodec.mimeType;
								track.format = MediaFormat.createAudioFormat(track.mime, GalveraNativeBridge.getInt("sample-rate", 44100), GalveraNativeBridge.getInt("channel-count", 2));
								track.format.setInteger(MediaFormat.KEY_AAC_PROFILE, 5);
								track.format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
								track.format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
								changed = true;
							}
							else
							{
								GalveraLog.error("Unable to find an appropriate codec for audio");
							}
							break;
						default:
							break;
					}
					if (changed)
					{
						GalveraLog.info("Initialized: type=" + track.type + " codec=" + track.codecInfo.getName() + " format=" + track.format);
						// The output format starts as the requested format.
						track.outputFormat = track.format;
					}
				}
				
				if (changed)
				{
					self.tracks.put(i, track);
				}
			}
		}

		if (this.loop == null)
		{
			this.loop = new EncodeLoop(this, this);
			if (this.thread == null)
			{
				this.thread = new Thread(this.loop);
			}
			// The state is set before the thread runs, so the loop never starts in a state other
			// than RUNNING.
			this.loop.setState(EncoderState.RUNNING);
			this.thread.start();
		}
		
		this.limitReached = false;
		// The loop's limit check and submitFrame both need started set.
		this.started = true;
		
		return this.started;
	}
	
	/**
	 * Only flags the loop; codecs and muxer are torn down later on the loop thread, and nothing
	 * happens when no loop exists.
	 */
	public final void stop()
	{
		if (this.thread != null && this.loop != null)
		{
			this.loop.setState(EncoderState.CANCELLED);
		}
	}

	/**
	 * Drops the frame when the session is not started, the track is absent, or the track has
	 * already signaled end of stream.
	 */
	public final void submitFrame(final int trackType, final long time, final int size)
	{
		if (this.started)
		{
			Track track = (Track)this.tracks.get(trackType);
			if (track != null)
			{
				if (track.endOfStream)
				{
					String msg = "Mark frame " + trackType + " EOS was signaled";
					return;
				}
			}
			
			if (track != null)
			{
				boolean isEOS = false;
				int index = -1;
				synchronized(this.lock)
				{
					if ((index = track.dequeueInputBuffer()) >= 0)
					{
						if (this.maxRecordBlockTime > 0L)
						{
							// For example, with firstTime 0, lastTime 5000 and a limit of 4000,
							// this buffer is queued with BUFFER_FLAG_END_OF_STREAM.
							if ((track.lastTime - track.firstTime) > this.maxRecordBlockTime)
							{
								if (!track.endOfStream)
								{
									String msg = "Track '" + track.type + "' signaling EOS";
									isEOS = true;
								}
							}
						}
						
						// Both branches leave timeOffset equal to time, so the first frame gets
						// stamp 0; for example, time 1000000 with offset 0 gives offset 1000000
						// and stamp 0.
						if (track.lastTime == -1L)
						{
							String msg = "Track '" + track.type + "' setDeltaTimestamp";
							if (track.timeOffset == 0L)
							{
								track.timeOffset += time;
							}
							else
							{
								long diff = time - track.timeOffset;
								track.timeOffset += diff;
							}
						}
						
						final long stamp = time - track.timeOffset;
						track.queueInput(track.dequeueInputBuffer(), size, stamp, isEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
						track.inputIndex = -1;
						if (isEOS)
						{
							// Later frames for this track return early until the tracks are reset.
							track.endOfStream = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null when the session is not started, the limit is reached, the track is missing or
	 * the track has finished.
	 */
	public final ByteBuffer getOutputBuffer(final int trackType)
	{
		if (this.started)
		{
			final Track track = (Track)this.tracks.get(trackType);
			if (this.limitReached)
			{
				return null;
			}
			if (track != null)
			{
				return track.finished ? null : track.getOutputBuffer();
			}
		}
		return null;
	}
	
	public final void flushTracks()
	{
		if (this.tracks != null)
		{
			// Tracks are read by position, so a missing track leaves no key unreached.
			for (int i = 0; i < this.tracks.size(); i++)
			{
				final Track track = (Track)this.tracks.valueAt(i);
				if (track != null)
				{
					track.flush();
				}
			}
		}
	}
	
	/**
	 * Only removes the registry entry; the loop and its thread keep running.
	 */
	public final void removeSession()
	{
		if (sessions != null && sessions.get(this.id) != null)
		{
			sessions.remove(this.id);
		}
	}
	
	// The muxer target is driven through reflection on its stop/release/start/writeSampleData methods.
	final void releaseMuxer()
	{
		if (this.muxer != null)
		{
			// The muxer is stopped only if it was started, but it is always released. Method
			// handles are looked up once and cached on the Muxer, and any lookup or call failure
			// is logged and skipped.
			if (this.muxerStarted)
			{
				final Muxer muxer = this.muxer;
				if (muxer.stopMethod == null)
				{
					try
					{
						muxer.stopMethod = muxer.target.getClass().getMethod("stop");
					}
					catch (Exception e)
					{
						GalveraLog.error("Couldn't find method 'stop': " + e.getMessage());
					}
				}
				if (muxer.stopMethod != null)
				{
					try
					{
						muxer.stopMethod.invoke(muxer.target);
					}
					catch (IllegalArgumentException e)
					{
						GalveraLog.warning("IllegalArgumentException");
					}
					catch (IllegalAccessException e)
					{
						GalveraLog.warning("IllegalAccessException");
					}
					catch (InvocationTargetException e)
					{
						GalveraLog.warning("InvocationTargetException: " + e.getCause().getMessage());
					}
				}
			}
			final Muxer muxer = this.muxer;
			if (muxer.releaseMethod == null)
			{
				try
				{
					muxer.releaseMethod = muxer.target.getClass().getMethod("release");
				}
				catch (Exception e)
				{
					GalveraLog.error("Couldn't find method 'release': " + e.getMessage());
				}
			}
			if (muxer.releaseMethod != null)
			{
				try
				{
					muxer.releaseMethod.invoke(muxer.target);
				}
				catch (IllegalArgumentException e)
				{
					GalveraLog.warning("IllegalArgumentException");
				}
				catch (IllegalAccessException e)
				{
					GalveraLog.warning("IllegalAccessException");
				}
				catch (InvocationTargetException e)
				{
					GalveraLog.warning("InvocationTargetException: " + e.getCause().getMessage());
				}
			}
			// Cleared whatever the reflective calls did, so the next muxer starts from a clean
			// state.
			this.muxer = null;
			this.muxerStarted = false;
		}
	}
	
	/**
	 * Counts stored tracks only, so with no audio codec a single video track is enough to start
	 * the muxer or hit the limit.
	 */
	final int getTrackCount()
	{
		return this.tracks == null ? 0 : this.tracks.size();
	}
	
	/**
	 * Counts tracks already added to the current muxer.
	 */
	private int countStartedTracks()
	{
		if (this.tracks == null)
		{
			return 0;
		}
		
		int count = 0;
		for (int i = 0; i < this.tracks.size(); i++)
		{
			final Track track = (Track)this.tracks.valueAt(i);
			if (track.added)
			{
				count++;
			}
		}
		
		return count;
	}

	/**
	 * Each track registers once per muxer, and a track that arrives after the muxer started
	 * throws. The muxer starts when added tracks equal stored tracks: with two tracks, video alone
	 * gives 1 of 2 and waits, and adding audio makes 2 of 2. muxerStarted is set after the start
	 * attempt whatever its outcome.
	 */
	private void onFormatChanged(final Track track, final MediaFormat format)
	{
		if (!track.added)
		{
			if (this.muxerStarted)
			{
				throw new RuntimeException(track.type + ": format changed after muxer start");
			}
			track.format = format;
			track.trackIndex = this.muxer.addTrack(track.format);
			track.added = true;
			String msg = track.type + ": encoder output format changed: " + track.format + ". Added track index: " + track.trackIndex;

			if (countStartedTracks() == getTrackCount())
			{
				final Muxer muxer = this.muxer;
				if (muxer.startMethod == null)
				{
					try
					{
						muxer.startMethod = muxer.target.getClass().getMethod("start");
					}
					catch (Exception e)
					{
						GalveraLog.error("Couldn't find method 'start': " + e.getMessage());
					}
				}
				if (muxer.startMethod != null)
				{
					try
					{
						muxer.startMethod.setAccessible(true);
						muxer.startMethod.invoke(muxer.target);
					}
					catch (IllegalArgumentException e)
					{
						GalveraLog.warning("IllegalArgumentException: " + e.getCause().getMessage());
					}
					catch (IllegalAccessException e)
					{
						GalveraLog.warning("IllegalAccessException" + e.getCause().getMessage());
					}
					catch (InvocationTargetException e)
					{
						GalveraLog.warning("InvocationTargetException: " + e.getCause().getMessage());
					}
				}
				this.muxerStarted = true;
			}
		}
	}

	/**
	 * Pulls output with a 10 ms timeout until the codec has nothing more. It returns -1 if no data
	 * buffer was seen and 1 otherwise. MediaCodec reports -1 for try again later, -2 for format
	 * changed and -3 for output buffers changed.
	 */
	int drainOutput(final Track track)
	{
		int index = -1;
		int outcode = -1;
		
		for (;;)
		{
			final MediaCodec.BufferInfo info = track.bufferInfo;
			try
			{
				index = track.codec.dequeueOutputBuffer(info, 10000L);
			}
			catch (Exception e)
			{
				String msg = track.type + ": invalid encoder state: " + index;
				return outcode;
			}
			
			if (index == -1)
			{
				return outcode;
			}
			
			if (index == -3)
			{
				try
				{
					track.outputBuffers = track.codec.getOutputBuffers();
				}
				catch(Exception e)
				{
					GalveraLog.error("Weird coded error while setting output buffers.");
				}
			}
			
			else if (index == -2)
			{
				// When codec-config mode is supported, tracks are added from the config buffer
				// below instead of here.
				if (!CodecSelector.supportsCodecConfig())
				{
					onFormatChanged(track, track.codec.getOutputFormat());
				}
			}
			else
			{
				if (index < 0)
				{
					GalveraLog.error(track.type + ": unexpected result from dequeueOutputBuffer: " + index);
				}
				else
				{
					outcode = 1;
					ByteBuffer encoderOutputBuffer = null;
					try
					{
						encoderOutputBuffer = track.outputBuffers[index];
					}
					catch (Exception e)
					{
						GalveraLog.error("Weird coded error while fetching encoded data");
					}
					
					if (encoderOutputBuffer == null)
					{
						throw new RuntimeException(track.type + ": encoderOutputBuffer " + index + " was null");
					}
					else
					{
						if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
						{
							if (CodecSelector.supportsCodecConfig())
							{
								// The config bytes are copied into the track's format under
								// "ep-csd" before the track is added.
								MediaFormat format = track.format;
								byte[] data = new byte[info.size];
								encoderOutputBuffer.get(data, 0, info.size);
								format.setByteBuffer("ep-csd", ByteBuffer.wrap(data));
								onFormatChanged(track, format);
							}
							else
							{
								String msg = track.type + ": ignoring BUFFER_FLAG_CODEC_CONFIG";
							}
							// Zeroing the size keeps the config buffer from being written as a
							// sample.
							info.size = 0;
						}
						
						// Samples that arrive before the muxer starts are dropped, but their
						// buffer is still released below.
						if ((info.size != 0) && this.muxerStarted)
						{
							encoderOutputBuffer.position(info.offset);
							encoderOutputBuffer.limit(info.offset + info.size);

							if ((info.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME) && !track.syncFrameSeen)
							{
								String msg = track.type + ": saw BUFFER_FLAG_SYNCFRAME";
								track.syncFrameSeen = true;
							}
							// The first sample written for a track is always flagged as a sync
							// frame, even if the codec did not mark it.
							if (!track.syncFrameSeen)
							{
								track.syncFrameSeen = true;
								String msg = track.type + ": forcing BUFFER_FLAG_SYNCFRAME";
								info.flags = MediaCodec.BUFFER_FLAG_SYNC_FRAME;
							}
							if ((info.flags != 0) && (info.flags != MediaCodec.BUFFER_FLAG_SYNC_FRAME))
							{
								String msg = track.type + ": flags: " + info.flags;
							}
							// Negative timestamps are clamped to 0.
							if (info.presentationTimeUs < 0L)
							{
								info.presentationTimeUs = 0L;
							}
							
							long dt = 0L;
							long pt = info.presentationTimeUs;
							final long ppt = track.lastPresentationTime;
							
							// Audio timestamps must not go backwards; step about one AAC frame (1024 samples at 44.1 kHz) ahead.
							if ((track.type == 1) && (pt < ppt))
							{
								// For example, with a previous time of 100000 and a new one of
								// 90000, the sample is stamped 123219.
								dt = 23219L;
								pt = ppt + dt;
								info.presentationTimeUs = pt;
							}
							
							track.lastPresentationTime = pt;
							
							final Muxer muxer = this.muxer;
							// Looked up once and cached on the Muxer.
							if (muxer.writeSampleDataMethod == null)
							{
								try
								{
									muxer.writeSampleDataMethod = muxer.target.getClass().getMethod("writeSampleData", int.class, ByteBuffer.class, MediaCodec.BufferInfo.class);
								}
								catch (Exception e)
								{
									// Method stays unresolved; the sample is not written.
								}
							}
							if (muxer.writeSampleDataMethod != null)
							{
								try
								{
									muxer.writeSampleDataMethod.setAccessible(true);
									muxer.writeSampleDataMethod.invoke(muxer.target, track.trackIndex, encoderOutputBuffer, info);
								}
								catch (IllegalArgumentException e)
								{
									GalveraLog.warning("IllegalArgumentException");
								}
								catch (IllegalAccessException e)
								{
									GalveraLog.warning("IllegalAccessException");
								}
								catch (InvocationTargetException e)
								{
									GalveraLog.warning("InvocationTargetException: " + e.getCause().getMessage());
								}
							}
						}
						else
						{
							if (!this.muxerStarted)
							{
								String msg = track.type + ": has data, but no muxer started yet";
							}
						}
						
						try
						{
							// Every dequeued buffer goes back to the codec, whether or not it was
							// written.
							track.codec.releaseOutputBuffer(index, false);
						}
						catch (Exception e)
						{
							String msg = track.type + ": could not release output buffer!";
						}
						if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
					}
				}
			}
		}
		// Reached only after an end-of-stream buffer, and finished then counts toward limitReached
		// in the loop.
		track.finished = true;
		String msg = track.type + ": reached end of stream unexpectedly";
		return outcode;
	}
	
	
	/**
	 * Returns false without replacing anything when the id is already registered.
	 */
	public static boolean create(final int id)
	{
		if (sessions == null)
		{
			sessions = new SparseArray();
		}
		
		if(sessions.get(id) == null)
		{
			EncoderSession session = new EncoderSession(id);
			sessions.put(id, session);
			return true;
		}
		
		return false;
	}
	
	public static EncoderSession get(final int id)
	{
		return sessions != null ? (EncoderSession)sessions.get(id) : null;
	}
}
