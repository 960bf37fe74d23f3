/*
 * Runs on the session's worker thread and drains encoder output into a muxer until the session
 * stops. It first resets and clears the session's tracks, builds a fresh Muxer from the sink and
 * reports onStarted. It then loops: it drains video and audio through drainOutput, and once every
 * track has finished it moves on to a new muxer. It tears everything down and exits when the
 * session is no longer started and neither drain produced data. It reads and writes the owning
 * session's fields, and EncoderSession.stop signals it through setState(CANCELLED).
 */
package com.galvera.Galvera.encoding;

final class EncodeLoop implements Runnable
{
	/**
	 * Session whose tracks, muxer, flags and lock this loop works on; start passes the same
	 * session here and as session.
	 */
	final EncoderSession owner;

	/**
	 * Only CANCELLED is tested in run; it is set by stop() or by an interrupt during the sleep.
	 */
	private EncoderState state			= EncoderState.PAUSED;
	private Track videoTrack 			= null;
	private Track audioTrack 			= null;
	/**
	 * Handed back to the listener in onStopped.
	 */
	private EncoderSession session		= null;
	
	public EncodeLoop(final EncoderSession owner, final EncoderSession session)
	{
		this.owner = owner;
		this.state = EncoderState.PAUSED;
		this.videoTrack = null;
		this.audioTrack = null;
		this.session = session;
	}
	
	public final void run()
	{
		// Key 0 holds video and key 1 audio; a track whose codec was not found is never stored, so
		// its slot is null and its drain is skipped.
		this.videoTrack = (Track)this.owner.tracks.get(0);
		this.audioTrack = (Track)this.owner.tracks.get(1);
		
		if (this.owner.tracks != null)
		{
			for (int i = 0; i < this.owner.tracks.size(); i++)
			{
				final Track track = (Track)this.owner.tracks.get(i);
				if (track != null)
				{
					// Clearing added lets onFormatChanged register each track again with the new
					// muxer.
					track.added = false;
					track.reset();
				}
			}
		}
		
		if (this.owner.tracks != null)
		{
			for (int i = 0; i < this.owner.tracks.size(); i++)
			{
				final Track track = (Track)this.owner.tracks.get(i);
				if (track != null)
				{
					track.clear();
				}
			}
		}
		
		// A muxer left from an earlier run is released before it is replaced.
		if (this.owner.muxer != null)
		{
			this.owner.releaseMuxer();
		}
		
		final Muxer muxer = new Muxer(this.owner.sink.create(this.owner.config, this.owner.maxItemsPerSession));
		
		this.owner.muxer = muxer;
		
		if (this.owner.muxer.configure(CodecSelector.supportsCodecConfig()))
		{
			this.owner.muxerStarted = false;
		}
		
		if (this.owner.listener != null)
		{
			this.owner.listener.onStarted();
		}
		
		boolean interrupted = false;
		
		for (;;)
		{
			int videoResult = -1;
			int audioResult = -1;
			
			if (this.videoTrack != null)
			{
				videoResult = this.owner.drainOutput(this.videoTrack);
			}
			
			if (this.audioTrack != null)
			{
				audioResult = this.owner.drainOutput(this.audioTrack);
			}
			
			// Finished tracks are counted only while a record block limit is set and the session
			// is running. For example, with two stored tracks that have both hit end of stream, 2
			// == getTrackCount() sets limitReached.
			if (this.owner.maxRecordBlockTime > 0L && this.owner.started && !this.owner.limitReached)
			{
				int finished = 0;
				
				if (this.owner.tracks != null)
				{
					for (int i = 0; i < this.owner.tracks.size(); i++)
					{
						final Track track = (Track)this.owner.tracks.get(i);
						if (track.finished)
						{
							finished++;
						}
					}
				}
				
				if (finished == this.owner.getTrackCount())
				{
					this.owner.limitReached = true;
				}
			}
			
			synchronized(this.owner.lock)
			{
				// Teardown waits until stop has cleared started and both drains return -1, so
				// output still pending in the codecs is written first.
				if (!this.owner.started && videoResult < 0 && audioResult < 0)
				{
					if (this.owner.tracks != null)
					{
						for (int i = 0; i < this.owner.tracks.size(); i++)
						{
							final Track track = (Track)this.owner.tracks.get(i);
							if (track != null)
							{
								track.added = false;
								track.cancel();
								if (track.codec != null)
								{
									track.codec.stop();
									track.inputIndex = -1;
								}
								if (track.codec != null)
								{
									track.codec.release();
									track.codec = null;
								}
								if (track.surface != null)
								{
									track.surface = null;
								}
								if (track.encoderSurface != null)
								{
									track.encoderSurface = null;
								}
							}
						}
					}
					
					this.owner.releaseMuxer();
					break;
				}
				
				// Moves on to a new muxer: it stops and releases the codecs and the muxer, resets
				// the tracks, opens a new sink target, and then clears limitReached so that
				// recording continues.
				if (this.owner.limitReached)
				{
					if (this.owner.tracks != null)
					{
						for (int i = 0; i < this.owner.tracks.size(); i++)
						{
							final Track track = (Track)this.owner.tracks.get(i);
							if (track != null)
							{
								track.added = false;
								track.cancel();
								if (track.codec != null)
								{
									track.codec.stop();
									track.inputIndex = -1;
								}
								if (track.codec != null)
								{
									track.codec.release();
									track.codec = null;
								}
								if (track.surface != null)
								{
									track.surface = null;
								}
								if (track.encoderSurface != null)
								{
									track.encoderSurface = null;
								}
							}
						}
					}
					
					this.owner.releaseMuxer();
					
					if (this.owner.tracks != null)
					{
						for (int i = 0; i < this.owner.tracks.size(); i++)
						{
							final Track track = (Track)this.owner.tracks.get(i);
							if (track != null)
							{
								track.added = false;
								track.reset();
							}
						}
					}
					
					if (this.owner.tracks != null)
					{
						for (int i = 0; i < this.owner.tracks.size(); i++)
						{
							final Track track = (Track)this.owner.tracks.get(i);
							if (track != null)
							{
								track.clear();
							}
						}
					}
					
					if (this.owner.muxer != null)
					{
						this.owner.releaseMuxer();
					}
					
					this.owner.muxer = new Muxer(this.owner.sink.create(this.owner.config, this.owner.maxItemsPerSession));
					
					if (this.owner.muxer.configure(CodecSelector.supportsCodecConfig()))
					{
						this.owner.muxerStarted = false;
					}
					
					this.owner.limitReached = false;
				}
			}

			// The loop polls faster while output is flowing: 3 ms if either drain wrote a sample,
			// 15 ms if both returned -1.
			final long sleeptime = videoResult < 0 && audioResult < 0 ? 15L : 3L;
			try {
				Thread.sleep(sleeptime);
			} catch (InterruptedException ex) {
				// An interrupt is treated as a stop request, and the flag is restored after the
				// loop exits.
				interrupted = true;
				this.state = EncoderState.CANCELLED;
			}
			
			// Clearing started here lets the teardown branch run on a later pass, once both drains
			// come back empty.
			if (EncoderState.CANCELLED == this.state && this.owner.started)
			{
				this.owner.started = false;
				
				if (this.videoTrack != null)
				{
					this.videoTrack.cancel();
				}
				
				if (this.audioTrack != null)
				{
					this.audioTrack.cancel();
				}
			}
		}
		
		this.videoTrack = null;
		this.audioTrack = null;
		
		if (this.owner.listener != null)
		{
			this.owner.listener.onStopped(this.session);
		}
		
		// Clearing these lets the next start() create a new loop and thread.
		this.owner.thread = null;
		this.owner.loop = null;
		
		if (interrupted)
		{
			Thread.currentThread().interrupt();
		}
	}
	
	public final void setState(final EncoderState state)
	{
		this.state = state;
	}
}
