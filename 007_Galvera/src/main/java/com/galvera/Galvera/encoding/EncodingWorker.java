/*
 * Runs the background loop for one EncoderManager session, which configures and starts every
 * track, opens a muxer at the next path from the path store, and repeatedly drains the video and
 * audio encoders into it. When block rotation is on and every track hits end of stream, it tears
 * down the codecs and muxer under the manager's lock and starts a new file. The loop ends once the
 * session is no longer running and a pass drains nothing, or the thread is interrupted. After the
 * loop it reports onFinished and clears the manager's worker fields so start can launch a new
 * worker.
 */
package com.galvera.Galvera.encoding;

import com.galvera.Galvera.communication.GalveraNativeBridge;

final class EncodingWorker implements Runnable {
	final EncoderManager manager;
	
	private WorkerState state;
	
	private EncoderTrack videoTrack;
	private EncoderTrack audioTrack;
	private EncoderManager callback=null;
	
	private boolean needsData = false;
	
	/**
	 * State starts as PAUSED; EncoderManager.start sets RUNNING before starting the thread.
	 */
	public EncodingWorker(EncoderManager parent, EncoderManager callback) {
		this.manager = parent;
		this.state=WorkerState.PAUSED;
		this.videoTrack = null;
		this.audioTrack = null;
		this.callback = null;
		
		this.needsData = false;
		
		this.callback = callback;
	}
	
	/**
	 * Drains the track up to five times so its output format can reach the muxer early, and
	 * publishes whether it still lacks a format as codec-needs-data, which also gates video
	 * draining in run.
	 */
	private void feedTrack(EncoderTrack track) {
		if (track != null) {
			// Drain until the track's format is known, at most five times
			int frameCount = 0;
			
			for (int iter=0; iter<5; iter++) {
				frameCount=this.manager.drainEncoder(track);
				if (track.formatAdded) break;
			}
			
			if (!track.formatAdded) {
				needsData = true;
			} else {
				needsData = false;
			}
			
			GalveraNativeBridge.setBoolean("codec-needs-data", needsData);
		}
	}
	
	@Override
	public void run() {
		int countVideo = -1, countAudio = -1; // drain results, negative when nothing was drained
		
		// Key 0 is treated as video and key 1 as audio, matching the type checks in drainEncoder.
		videoTrack = this.manager.tracks.get(0);
		audioTrack = this.manager.tracks.get(1);
		
		// Prepare tracks for an encoding cycle
		if (this.manager.tracks != null) {
			for (int i=0; i<this.manager.tracks.size(); i++) {
				EncoderTrack track = this.manager.tracks.get(i);
				
				if (track != null) {
					track.formatAdded = false;
					track.configure();
				}
			}
		}

		if (this.manager.tracks != null) {
			for (int i=0; i<this.manager.tracks.size(); i++) {
				EncoderTrack track = this.manager.tracks.get(i);
				
				if (track != null) track.start();
			}
		}
		
		if (this.manager.muxer != null) this.manager.closeMuxer();
		// Open muxer
		this.manager.outputPath = this.manager.pathStore.nextOutputPath(this.manager.source, this.manager.maxItemsPerSession);
		this.manager.muxer = new Muxer(this.manager.outputPath);
		if (this.manager.muxer.open(EncodingManager.isCustomMuxer())) {
			this.manager.muxerStarted = false;
			GalveraNativeBridge.setBoolean("muxer-started", this.manager.muxerStarted);
		}
		
		// Write configuration
		feedTrack(videoTrack);
		
		if (this.manager.callback != null) this.manager.callback.onStarted();
		
		// here we simply loop, drain audio and video data
		while (true) {
			countAudio = -1;
			countVideo = -1;
			
			// Video is drained when there is no audio track, or when video's format is in, audio's
			// format is in, or needsData is false.
			if (this.videoTrack != null && ((this.audioTrack != null && (this.videoTrack.formatAdded || !needsData || this.audioTrack.formatAdded)) || this.audioTrack == null)) countVideo = this.manager.drainEncoder(this.videoTrack);
			// Once audio's format is in but video's is not, audio is held back until video catches
			// up, so the muxer is not starting with an audio track alone.
			if (this.audioTrack != null && ((this.videoTrack != null && (this.videoTrack.formatAdded || !this.audioTrack.formatAdded)) || this.videoTrack == null)) countAudio = this.manager.drainEncoder(this.audioTrack);
			
			// Count number of codecs that have finished
			int finishedCount = 0;
			if (this.manager.tracks != null) {
				for (int i=0; i<this.manager.tracks.size(); i++) {
					EncoderTrack track = this.manager.tracks.get(i);
					if (track != null && track.endOfStream) finishedCount++;
				}
			}
			
			// Whether to restart muxer
			if (manager.maxBlockTime > 0 && manager.running && !manager.restartPending && finishedCount == manager.getTrackCount()) {
				manager.restartPending = true;
			}
			
			synchronized (manager.lock) {
				// If recording has finished and no data is being extracted from codecs break 
				if (!manager.running && countAudio < 0 && countVideo < 0) {
					// First clear flags
					if (manager.tracks != null) {
						for (int i=0; i<this.manager.tracks.size(); i++) {
							EncoderTrack track = manager.tracks.get(i);
							if (track != null) {
								track.formatAdded = false;
								track.signalEndOfStream();
								if (track.codec != null) {
									track.codec.stop();
									track.inputBufferIndex = -1;
								}
								track.release();
							}
						}
					}
					
					this.manager.closeMuxer();
					break;
				} else if (manager.restartPending) {
					// First clear flags, but don't remove codecs
					if (manager.tracks != null) {
						for (int i=0; i<this.manager.tracks.size(); i++) {
							EncoderTrack track = manager.tracks.get(i);
							if (track != null) {
								track.formatAdded = false;
								track.signalEndOfStream();
								if (track.codec != null) {
									track.codec.stop();
									track.inputBufferIndex = -1;
								}
								track.release();
							}
						}
					}
					
					// Stop muxer
					this.manager.closeMuxer();
					
					// Then prepare as for another encoding cycle
					if (manager.tracks != null) {
						for (int i=0; i<this.manager.tracks.size(); i++) {
							EncoderTrack track = this.manager.tracks.get(i);
							if (track != null) {
								track.formatAdded = false;
								track.configure();
							}
						}
					}
					
					if (this.manager.tracks != null) {
						for (int i=0; i<this.manager.tracks.size(); i++) {
							EncoderTrack track = this.manager.tracks.get(i);
							
							if (track != null) track.start();
						}
					}
					
					if (this.manager.muxer != null) this.manager.closeMuxer();
					// Open muxer again with a new output path
					this.manager.outputPath = this.manager.pathStore.nextOutputPath(this.manager.source, this.manager.maxItemsPerSession);
					this.manager.muxer = new Muxer(this.manager.outputPath);
					if (this.manager.muxer.open(EncodingManager.isCustomMuxer())) {
						this.manager.muxerStarted = false;
						GalveraNativeBridge.setBoolean("muxer-started", this.manager.muxerStarted);
					}
					// Write configuration
					feedTrack(videoTrack);
					
					this.manager.restartPending = false;
				}
			}
			
			// Sleeps 15 ms when idle and 3 ms after moving data; an interrupt leaves the loop
			// straight away.
			if (countVideo < 0 && countAudio < 0) { // means nothing was transferred
				try { Thread.sleep(15); } catch (InterruptedException e) { break; }
			} else { 
				try { Thread.sleep(3); } catch (InterruptedException e) { break; }
			}
			
			// Handle cancel
			if (WorkerState.CANCELLED == state && this.manager.running) {
				this.manager.running = false;
				if (this.videoTrack!=null) this.videoTrack.signalEndOfStream();
				if (this.audioTrack!=null) this.audioTrack.signalEndOfStream();
			}
		}
		
		this.videoTrack=null;
		this.audioTrack=null;
		
		// Passes the manager given at construction back to the callback.
		if (this.manager.callback != null) this.manager.callback.onFinished(this.callback);
		this.manager.workerThread = null;
		this.manager.worker = null;
	}
	
	public final void setState(WorkerState state) { this.state = state; }
}
