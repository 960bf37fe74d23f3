/*
 * Trims an MP4 file on an AsyncTask background thread with mp4parser. trimVideo takes the first
 * session file of the source type, checks the range, snaps start and end to sync-sample times of
 * the first track that has sync samples, crops every track to matching sample ranges and writes
 * the new movie to the destination item path. onPostExecute then reports onError if any step
 * failed, or onSuccess with the destination type and the written path.
 */
package com.galvera.Galvera.videotrim;

import android.os.AsyncTask;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.session.TrimCallback;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class VideoTrimTask extends AsyncTask {

	private EditSession session;
	private TrimCallback listener;
	private TrackType sourceFile;
	private TrackType destinationFile;
	/**
	 * Set by trimVideo on any failure; onPostExecute chooses the callback from this, not from the
	 * null result.
	 */
	private Exception error;
	/**
	 * Times are in seconds; both are overwritten with snapped values during trimVideo.
	 */
	private double endTime;
	private double startTime;

	public VideoTrimTask(EditSession session, TrackType sourceFile, TrackType destinationFile, double startTime, double endTime, TrimCallback callback) {
		this.session = session;
		this.sourceFile = sourceFile;
		this.destinationFile = destinationFile;
		this.listener = callback;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	private String trimVideo()
	{
		String trimmedFilePath = null;
		
		try {			
			String filePath = null;
			if (sourceFile != null)
			{
				// Only the first path stored for this type is trimmed.
				ArrayList<String> filePaths = session.getItems(sourceFile);
				if (filePaths.size() > 0)
				{
					filePath = filePaths.get(0);
				}
			}
			
			if (filePath == null)
			{
				throw new Exception("Source filename is null", error);
			}
			
			// Checked before snapping: a range of 5.0 to 5.0 or a negative start is rejected.
			if (startTime >= endTime)
			{
				throw new Exception("End time must be greater than the start time");
			}
			
			if (startTime < 0)
			{
				throw new Exception("Start time cannot be negative");
			}
			
			Movie m = openMovie(filePath);
		
			List<Track> tracks = m.getTracks();
			// Cleared so only the cropped tracks added below end up in the output; the originals
			// stay in tracks.
			m.setTracks(new LinkedList<Track>());
			
			// Trimming needs a track with sync samples
			Track videoTrack = findSyncTrack(tracks);
			if (videoTrack == null)
			{
				throw new Exception("No track with sync samples was found");
			}
			
			// We need to snap start and end time positions to fit sync samples
			startTime = findSyncSampleTime(videoTrack, startTime);
			endTime = findSyncSampleTime(videoTrack, endTime);
			
			if (startTime >= endTime)
			{
				throw new Exception("Trimming range was too short");
			}
			
			// Each track, including the one used for snapping, is cut by its own sample times.
			for (Track track : tracks) {
				
				long currentSample = 0;
				double currentTime = 0;
				double lastTimeH264 = 0;
				long startSample = -1;
				long endSample = -1;
				
				for (int i = 0; i < track.getSampleDurations().length; i++) {
					long delta = track.getSampleDurations()[i];
					// Only a sample whose start time is later than the previous one's can be
					// chosen; sample 0, starting at 0 like its initial lastTimeH264, never is.
					// startSample ends as the last such sample starting at or before startTime,
					// endSample the last at or before endTime.
					if (currentTime > lastTimeH264) {
						// only samples that advance the time can start or end the cut
						if (currentTime <= startTime) {
							startSample = currentSample;
						}
						if (currentTime <= endTime) {
							endSample = currentSample;
						}
					}
					lastTimeH264 = currentTime;
					currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
					currentSample++;
				}
				
				// Example: with startTime 0 no sample qualifies, so cropping starts at sample 0.
				if (startSample < 0) {
				  startSample = 0;
				}
				
				if (endSample < 0) {
				  // currentSample now equals the sample count, so the crop runs to the last
				  // sample.
				  endSample = currentSample;
				}
				
				// Example: durations of 1000 at timescale 1000 put sample i at i s; start 2 and
				// end 5 give CroppedTrack(track, 2, 5), which keeps samples 2 to 4.
				m.addTrack(new AppendTrack(new CroppedTrack(track, startSample, endSample)));
			}
			
			DefaultMp4Builder amp4Builder = new DefaultMp4Builder();
			// Built before the output file is opened, so a build failure leaves no file behind.
			Container moovStartContainer = amp4Builder.build(m);	
			
			FileOutputStream outputStream = null;
			FileChannel outputChannel = null;
			String filename = null;
			try	{
				if (destinationFile != null)
				{
					ArrayList<String> filenames = session.getItems(destinationFile);
					if (filenames.size() > 0)
					{
						filename = filenames.get(0);
					}
					else
					{
						// No existing item for this type, so the session creates a new path.
						filename = session.createItemPath(destinationFile);
					}
				}
			
				if (filename == null)
				{
					throw new Exception("Destination filename is null", error);
				}
				
				outputStream = new FileOutputStream(filename);
				outputChannel = outputStream.getChannel();
				moovStartContainer.writeContainer(outputChannel);
				
				trimmedFilePath = filename;
			} 
			catch (Exception e)	{
				// A failed write removes the destination item from the session; the rethrown error
				// reaches the outer catch, which records it.
				if (filename != null)
				{
					session.removeItem(destinationFile, filename);
				}
				throw new Exception("Saving trimmed video to a file failed", e);
			}
			finally	{
				// Both are closed whether or not writing succeeded.
				if (outputChannel != null) {
				  outputChannel.close();
				}
				if (outputStream != null) {
				  outputStream.close();
				}
			}
		
		} catch (Exception e) {
			error = e;
			e.printStackTrace();
			trimmedFilePath = null;
		}
		
		return trimmedFilePath;
	}

	/**
	 * First track, in the movie's order, with at least one sync sample; null when none has any.
	 */
	private static Track findSyncTrack(List<Track> tracks) {
		for (Track track : tracks) {
			if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
				return track;
			}
		}
		return null;
	}

	/**
	 * Returns the track's duration in seconds.
	 */
	private static double getDuration(Track track) {
		long duration = 0;
		for (long delta : track.getSampleDurations()) {
			duration += delta;
		}
		return (double) duration / track.getTrackMetaData().getTimescale();
	}

	// Snaps the given time to the nearest sync sample time
	private static double findSyncSampleTime(Track videoTrack, double startTime) {
		// Zero, negative or NaN input gives 0.0, since !(x > 0) holds for all three.
		if (!(startTime > 0)) {
			return 0.0;
		}

		// One slot per sync sample, filled with that sample's start time; sync numbers are 1-based
		// and binarySearch needs them sorted ascending.
		double[] snappedTimesArray = new double[videoTrack.getSyncSamples().length];
		double currentTime = 0;
		long currentSample = 0;
		for (int i = 0; i < videoTrack.getSampleDurations().length; i++) {
			long delta = videoTrack.getSampleDurations()[i];
			if (Arrays.binarySearch(videoTrack.getSyncSamples(), currentSample + 1) >= 0) {
				// samples always start with 1 but we start with zero therefore +1
				snappedTimesArray[Arrays.binarySearch(videoTrack.getSyncSamples(), currentSample + 1)] = currentTime;
			}
			currentTime += (double) delta / (double) videoTrack.getTrackMetaData().getTimescale();
			currentSample++;
		}
		
		// Picks the closer of the last sync time at or below the target and the first above it;
		// ties go to the lower. Example: times 0, 2, 4 and target 3 give 4 - 3 = 1, not below |2 -
		// 3| = 1, so 2 is returned.
		double previous = 0;
		for (double snappedTime : snappedTimesArray) {
			if (snappedTime > startTime) {
				if (snappedTime - startTime < Math.abs(previous - startTime)) {
					return snappedTime;
				} 
				return previous;
			}
			previous = snappedTime;
		}
		
		// A target at or past the last sync time snaps to that last time.
		return snappedTimesArray[snappedTimesArray.length - 1];
	}

	private static Movie openMovie(String filePath) throws IOException {
		Movie movie = null;
		try {
			FileDataSourceImpl file = new FileDataSourceImpl(new File(filePath));
			IsoFile isoFile = new IsoFile(file);
			List<IsoFile> ifiles = new LinkedList<IsoFile>();
			movie = new Movie();
			for (TrackBox trackBox : isoFile.getMovieBox().getBoxes(TrackBox.class)) {
				movie.addTrack(new Mp4TrackImpl(filePath, trackBox, ifiles.toArray(new IsoFile[ifiles.size()])));
			}
			movie.setMatrix(isoFile.getMovieBox().getMovieHeaderBox().getMatrix());
		} catch (NullPointerException nullExc) {
			nullExc.printStackTrace();
			return null;
		}
		return movie;
	}
		
	@Override
	protected final void onPostExecute(Object result)
	{
		// The path from trimVideo, or null when it failed.
		String filename = (String)result;
		
		if (error != null) {
			if (listener != null) {
				listener.onError();
			}
		} else if (listener != null){
		listener.onSuccess(destinationFile, filename);
		}
	}
	
	@Override
	protected final Object doInBackground(Object[] param)
	{
		// The task's parameters are ignored; everything comes from the constructor.
		return trimVideo();
	}

}
