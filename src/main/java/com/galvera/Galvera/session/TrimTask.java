/*
 * Cuts one time range out of the first file stored for a source track type and writes the result
 * to a file of the destination track type, on a background thread. trimSession checks the range
 * and loads the file. It then moves both ends to the nearest sync sample time of the first track
 * that has sync samples. Every track is cropped to the samples covering that range, and the movie
 * is written with DefaultMp4Builder. Failures go into error, and onPostExecute reports through the
 * TrimCallback if one is given.
 */
package com.galvera.Galvera.session;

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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class TrimTask extends AsyncTask<Void, Void, String>
{
	private Exception error;
	private EditSession session;
	private TrackType source;
	private TrackType destination;
	private TrimCallback callback;
	/**
	 * Range in seconds; trimSession overwrites both ends with the snapped sync times.
	 */
	private double startTime;
	private double endTime;
	
	public TrimTask(final EditSession session, final TrackType source, final TrackType destination, final double start, final double end, final TrimCallback callback)
	{
		this.session = session;
		this.source = source;
		this.destination = destination;
		this.callback = callback;
		this.startTime = start;
		this.endTime = end;
	}
	
	/**
	 * Returns the written path, or null with the cause in error. Every failure ends in the outer
	 * catch, including a null movie from loadMovie.
	 */
	private String trimSession()
	{
		try
		{
			String input = null;
				
			// Only the first stored file of the source type is trimmed. A null source or an empty
			// list gives the "Source filename is null" error.
			if(source != null)
			{
				final ArrayList fileNames = session.getItems(source);
				if(fileNames.size() > 0)
				{
					input = (String)fileNames.get(0);
				}
			}
			
			if(input == null)
			{
				throw new Exception("Source filename is null", error);
			}
			new StringBuilder("Trying to trim file ").append(input).toString();
			
			// Checked before loading, so a reversed or negative range fails at once.
			if(this.startTime >= this.endTime)
			{
				throw new Exception("End time must be greater than the start time");
			}
			if(this.startTime < 0)
			{
				throw new Exception("Start time cannot be negative");
			}
			new StringBuilder("Trimming range is from ").append(this.startTime).append(" to ").append(this.endTime)
					.append(" with total duration of ").append(this.endTime - this.startTime).append(" seconds").toString();
					
			Movie m = loadMovie("" + input + "");
	
				// remove all tracks we will create new tracks from the old
			final List tracks = m.getTracks();
			m.setTracks(new LinkedList());
					
		// find sync track
			final Track syncTrack = findSyncTrack(tracks);
			if(syncTrack != null)
			{
				new StringBuilder("Sync track was found with total length of ").append(getDuration(syncTrack)).append(" seconds").toString();
			}				
			else
			{
				throw new Exception("No track with sync samples was found");
			}
				
		// convert the trimming times to sync sample times
			this.startTime = findNearestSyncTime(syncTrack, this.startTime);
			this.endTime = findNearestSyncTime(syncTrack, this.endTime);
				
				// Both ends can snap to the same time; with sync times 0 and 2, the range 0.2 to
				// 0.6 becomes 0 to 0.
				if(this.startTime >= this.endTime)
				{
					throw new Exception("Trimming range was too short");
				}
				
				new StringBuilder("Sync sample converted trimming range is from ").append(this.startTime).append(" to ").append(this.endTime)
						.append(" with total duration of ").append(this.endTime - this.startTime).append(" seconds").toString();
				
		// create new movie
				for(final Object trackObj : tracks)
				{
					final Track track = (Track)trackObj;
					double previousTime = 0;
					double time = 0;
					long currentSample = 0;
					long startSample = -1;
					long endSample = -1;
					
					track.getTrackMetaData().getTimescale();
					for(int i=0; i<track.getSampleDurations().length; i++)
					{
						final long delta = track.getSampleDurations()[i];
						// time is the start of sample i in seconds. The check is false for sample
						// 0, so the loop picks indices from 1 on: the last sample starting at or
						// before startTime, and the last starting at or before endTime. With 0.5 s
						// samples and a range of 1.0 to 2.0, this gives startSample 2 and
						// endSample 4.
						if(time > previousTime)
						{
							if(time <= this.startTime)
							{ 					   // current sample is still before the new starttime
								startSample = currentSample;
						 		} 
							if(time <= this.endTime)
							{						// current sample is after the new starttime and still before new endtime
								endSample =  currentSample;
							} 
						}
						previousTime = time;
						time += (double)delta / (double)track.getTrackMetaData().getTimescale();
						currentSample++;
					}
					// Indices left unset fall back to the first sample and to the sample count.
					if(startSample < 0) startSample = 0;
					if(endSample < 0) endSample = currentSample;
					
					m.addTrack(new AppendTrack(new CroppedTrack(track, startSample, endSample)));
				}
				
				// create the final movie file
				final Container out = new DefaultMp4Builder().build(m);
				
				// write file
				String output = null;
				FileOutputStream fos = null;
				FileChannel fc = null;
				try
				{
					// Reuses the first existing destination file, which FileOutputStream
					// truncates, or else asks the session for a new item path.
					if(this.destination != null)
					{
						final ArrayList destinationFiles = session.getItems(this.destination);
						if(destinationFiles.size() > 0)
						{
							output = (String)destinationFiles.get(0);
						}
						else
						{
							output = session.createItemPath(this.destination);
						}
					}
					
					if(output == null)
					{
						throw new Exception("Destination filename is null", error);
					}
									
					fos = new FileOutputStream(output);
					fc = fos.getChannel();
					out.writeContainer(fc);
				}
				catch(final Exception e)
				{
					// delete the file if we failed to save it
					if(output != null)
					{
						// On any write failure, the destination item is removed from the session
						// before the error is rethrown to the outer catch.
						session.removeItem(this.destination, output);
					}
					throw new Exception("Saving trimmed video to a file failed", e);
				}
				finally
				{
					if(fc != null)
						fc.close();
					if(fos != null)
						fos.close();
				}
				
				return output;
		}
		catch(final Exception e)
		{
			error = e;
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the first track, in list order, with a non-empty sync sample table, or null.
	 */
	private static Track findSyncTrack(final List tracks)
	{
		for(final Object trackObj : tracks)
		{
			final Track track = (Track)trackObj;
			if(track.getSyncSamples() != null && track.getSyncSamples().length > 0)
			{
				return track;
			}
		}
		return null;
	}
		
	/**
	 * For example, 300 samples of duration 1000 at timescale 30000 give 10.0 seconds.
	 */
	private static double getDuration(final Track track)
	{
		long duration = 0;
		for(final long delta : track.getSampleDurations())
		{
			duration += delta;
		}
		return (double)duration / (double)track.getTrackMetaData().getTimescale();
	}

	/**
	 * Returns the sync sample start time nearest targetTime, or 0 when targetTime is 0 or
	 * negative.
	 */
	private static double findNearestSyncTime(final Track track, final double targetTime)
	{
		// convert the time to sync sample
		if(targetTime > 0)
		{
			// create a times array
			final double[] times = new double[track.getSyncSamples().length];
			long currentSample = 0;
			double time = 0;
			for(int i=0; i<track.getSampleDurations().length; i++)
			{
				final long delta = track.getSampleDurations()[i];
				if(Arrays.binarySearch(track.getSyncSamples(), currentSample+1) >= 0)
				{
					// samples always start with 1 but we start with zero therefore +1
					times[Arrays.binarySearch(track.getSyncSamples(), currentSample+1)] = time;
				}
				time += (double)delta / (double)track.getTrackMetaData().getTimescale();
				currentSample++;
			}
			
			// find best sync frame for target time
			double previousTime = 0;
			for(final double timeKey : times)
			{
				if (timeKey > targetTime) {
				    if ((timeKey - targetTime) < Math.abs(previousTime - targetTime)) {
				        return timeKey;
				    } else {
				        return previousTime;
				    }
				}
		 		previousTime = timeKey;
		     } 
			
			return times[times.length-1];
		}
		return 0;
	}
		
	private static Movie loadMovie(final String fileName) throws IOException
	{
		// loading track file
		try
		{
			final FileDataSourceImpl dataSource = new FileDataSourceImpl(new File(fileName));
	
			// read boxes from track
			final IsoFile reader = new IsoFile(dataSource);
			final List boxList = new LinkedList();
			
			// create movie and add all tracks to it
			final Movie movie = new Movie();
			for (final Object trackBoxObj : reader.getMovieBox().getBoxes(TrackBox.class)) {
				final TrackBox trackBox = (TrackBox)trackBoxObj;
				movie.addTrack(new Mp4TrackImpl(fileName, trackBox, (IsoFile[])boxList.toArray(new IsoFile[boxList.size()])));
			}
	
			// add matrix
			movie.setMatrix(reader.getMovieBox().getMovieHeaderBox().getMatrix());
			return movie;
		}
		catch (final NullPointerException e)
		{
			e.printStackTrace();
			return null;
		}	
	}
	
	/**
	 * With a null callback the outcome is dropped. onError gets no cause, which is kept only in
	 * error.
	 */
	@Override
	protected void onPostExecute(final String file)
	{
		if(error != null)
		{
			if(callback != null)
			{
				callback.onError();
			}
		}
		else
		{
			if(callback != null)
			{
				callback.onSuccess(destination, file);
			}
		}
	}

	@Override
	protected String doInBackground(Void... arg0)
	{
		return trimSession();
	}
}
