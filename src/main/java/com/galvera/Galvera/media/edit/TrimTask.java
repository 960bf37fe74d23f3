/*
 * Cuts the first file of a source track type to a time range given in seconds and writes it to the
 * first file of the target type, or to a new path from the session. Microphone sources hold one
 * audio track, which is cut at plain sample start times. For other sources, both ends are first
 * moved to the nearest sync sample of the first track that has sync samples, and then every track
 * is cropped to that range. Any failure is thrown inside trimVideo, caught once and stored in
 * error, and onPostExecute reads it to pick the callback.
 */
package com.galvera.Galvera.media.edit;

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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TrimTask extends AsyncTask
{
	private EditSession	storage;
	private TrackType		source;
	private TrackType		target;
	private TrimCallback	listener;
	/**
	 * Both times are in seconds. For video sources they are overwritten with the snapped values
	 * during the run.
	 */
	private double			startTime;
	private double			endTime;
	private Exception		error;

	public TrimTask(EditSession storage, TrackType source, TrackType target, double startTime, double endTime, TrimCallback listener)
	{
		this.storage = storage;
		this.source = source;
		this.target = target;
		this.listener = listener;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	private String trimVideo()
	{
		try
		{
			String inputFilename = null;
			ArrayList filenames;
			// Only the first item of the source type is trimmed.
			if (source != null && (filenames = storage.getItems(source)).size() > 0)
			{
				inputFilename = (String) filenames.get(0);
			}
			if (inputFilename == null)
			{
				throw new Exception("Source filename is null", error);
			}
			new StringBuilder("Trying to trim file ").append(inputFilename).toString();
			// Equal start and end times are rejected as well as reversed ones.
			if (startTime >= endTime)
			{
				throw new Exception("End time must be greater than the start time");
			}
			if (startTime < 0.0D)
			{
				throw new Exception("Start time cannot be negative");
			}
			new StringBuilder("Trimming range is from ").append(startTime).append(" to ").append(endTime).append(" with total duration of ").append(endTime - startTime).append(" seconds").toString();
			if (source == TrackType.MICROPHONE || source == TrackType.MICROPHONE_TRIMMED)
			{
				// Microphone recordings hold a single audio track and are cut without sync sample snapping
				Movie movie = loadMovie(storage.getItems(source).get(0));
				List originalTracks = movie.getTracks();
				// Java assertions only run when they are enabled, so this does not stop other
				// track counts; only track 0 is cropped and written.
				assert originalTracks.size() == 1;
				Track track = movie.getTracks().get(0);
				movie.setTracks(new LinkedList());
				long timeScale = 0L;
				double cumulative = 0.0D;
				double previous = 0.0D;
				long startOffset = -1L;
				long endOffset = -1L;
				// At sample i, cumulative is that sample's start time in seconds. startOffset ends
				// as the last sample starting at or before startTime, and endOffset as the last
				// starting at or before endTime. Example with timescale 1000 and 500-unit samples
				// (starts 0, 0.5, 1.0, 1.5, 2.0) for the range 0.7 to 1.6: the offsets are 1 and
				// 3. CroppedTrack's end index is exclusive, so samples 1 and 2 (0.5 to 1.5 s) are
				// kept. Sample 0, and any sample after one of zero duration, is skipped by the
				// cumulative > previous test.
				for (int i = 0; i < track.getSampleDurations().length; i++)
				{
					long duration = track.getSampleDurations()[i];
					if (cumulative > previous)
					{
						if (cumulative <= startTime)
							startOffset = timeScale;
						if (cumulative <= endTime)
							endOffset = timeScale;
					}
					previous = cumulative;
					cumulative += (double) duration / (double) track.getTrackMetaData().getTimescale();
					timeScale++;
				}

				// No match leaves a value of -1. A missing start crops from sample 0, and a
				// missing end crops to the sample count, so to the end of the track.
				if (startOffset < 0L)
					startOffset = 0L;
				if (endOffset < 0L)
					endOffset = timeScale;
				Container oOutput = null;
				movie.addTrack(new AppendTrack(new Track[] { new CroppedTrack(track, startOffset, endOffset) }));
				try
				{
					// If the build throws, oOutput stays null and writeContainer below fails. The
					// catch then turns that into the saving failure.
					oOutput = (new DefaultMp4Builder()).build(movie);
				}
				catch (Exception e)
				{
					e.toString();
				}
				String outputFilename = null;
				FileOutputStream fos = null;
				FileChannel fc = null;
				try
				{
					// An existing target item is overwritten; otherwise the session creates a path
					// for it. A null target ends in the null destination exception.
					if (target != null)
					{
						ArrayList outputFilenames;
						outputFilenames = storage.getItems(target);
						if (outputFilenames.size() > 0)
						{
							outputFilename = (String) outputFilenames.get(0);
						}
						else
						{
							outputFilename = storage.createItemPath(target);
							new StringBuilder("trimmed identifier updated: ").append(target.toString()).toString();
						}
					}
					if (outputFilename == null)
					{
						throw new Exception("Destination filename is null", error);
					}
					fos = new FileOutputStream(outputFilename);
					fc = fos.getChannel();
					oOutput.writeContainer(fc);
				}
				catch (Exception ex)
				{
					// On any write failure, the output path is removed from the session's target
					// items, even when it was an existing item, before the error is rethrown.
					if (outputFilename != null)
					{
						storage.removeItem(target, outputFilename);
					}
					throw new Exception("Saving trimmed video to a file failed", ex);
				}
				finally
				{
					if (fc != null)
						fc.close();
					if (fos != null)
						fos.close();
				}
				return outputFilename;
			}
			// Path for video sources: all tracks are cleared from the movie and re-added cropped
			// to one shared range in seconds.
			Movie movie = loadMovie(inputFilename);
			List originalTracks = movie.getTracks();
			movie.setTracks(new LinkedList());
			Track syncTrack = findSyncTrack(originalTracks);
			if (syncTrack == null)
			{
				throw new Exception("No track with sync samples was found");
			}
			new StringBuilder("Sync track was found with total length of ").append(durationOf(syncTrack)).append(" seconds").toString();
			// Both ends can snap to the same sync point, for example 1.1 to 1.4 with sync points
			// at 0 and 2 both become 2, which the check below rejects.
			startTime = snapToSyncSample(syncTrack, startTime);
			endTime = snapToSyncSample(syncTrack, endTime);
			if (startTime >= endTime)
			{
				throw new Exception("Trimming range was too short");
			}
			new StringBuilder("Sync sample converted trimming range is from ").append(startTime).append(" to ").append(endTime).append(" with total duration of ").append(endTime - startTime).append(" seconds").toString();
			// Every track, audio included, uses the same sample start time rule as the microphone
			// path, so each track is cut near the snapped times.
			for (Iterator iterator = originalTracks.iterator(); iterator.hasNext();)
			{
				Track track = (Track) iterator.next();
				long timeScale = 0L;
				double cumulative = 0.0D;
				double previous = 0.0D;
				long startOffset = -1L;
				long endOffset = -1L;
				for (int i = 0; i < track.getSampleDurations().length; i++)
				{
					long duration = track.getSampleDurations()[i];
					if (cumulative > previous)
					{
						if (cumulative <= startTime)
							startOffset = timeScale;
						if (cumulative <= endTime)
							endOffset = timeScale;
					}
					previous = cumulative;
					cumulative += (double) duration / (double) track.getTrackMetaData().getTimescale();
					timeScale++;
				}

				if (startOffset < 0L)
					startOffset = 0L;
				if (endOffset < 0L)
					endOffset = timeScale;
				movie.addTrack(new AppendTrack(new Track[] { new CroppedTrack(track, startOffset, endOffset) }));
			}

			Container oOutput = (new DefaultMp4Builder()).build(movie);
			String outputFilename = null;
			FileOutputStream fos = null;
			FileChannel fc = null;
			try
			{
				if (target != null)
				{
					ArrayList outputFilenames;
					outputFilenames = storage.getItems(target);
					if (outputFilenames.size() > 0)
					{
						outputFilename = (String) outputFilenames.get(0);
					}
					else
					{
						outputFilename = storage.createItemPath(target);
						new StringBuilder("trimmed identifier updated: ").append(target.toString()).toString();
					}
				}
				if (outputFilename == null)
				{
					throw new Exception("Destination filename is null", error);
				}
				fos = new FileOutputStream(outputFilename);
				fc = fos.getChannel();
				oOutput.writeContainer(fc);
			}
			catch (Exception ex)
			{
				if (outputFilename != null)
				{
					storage.removeItem(target, outputFilename);
				}
				throw new Exception("Saving trimmed video to a file failed", ex);
			}
			finally
			{
				if (fc != null)
					fc.close();
				if (fos != null)
					fos.close();
			}
			return outputFilename;
		}
		catch (Exception e)
		{
			error = e;
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the first track with a non-empty sync sample array, or null when there is none.
	 */
	private static Track findSyncTrack(List tracks)
	{
		Iterator iterator = tracks.iterator();
		do
		{
			if (!iterator.hasNext())
				break;
			Track track = (Track) iterator.next();
			if (track.getSyncSamples() != null && track.getSyncSamples().length > 0)
				return track;
		} while (true);
		return null;
	}

	/**
	 * Converts the summed sample durations to seconds, for example 300 samples of 3000 at
	 * timescale 90000 give 900000 / 90000 = 10 s.
	 */
	private static double durationOf(Track track)
	{
		long duration = 0L;
		long durations[] = track.getSampleDurations();
		long sampleDurations[] = durations;
		int i = sampleDurations.length;
		for (int j = 0; j < i; j++)
		{
			long delta = sampleDurations[j];
			duration += delta;
		}

		return (double) duration / (double) track.getTrackMetaData().getTimescale();
	}

	// Moves a time point to the nearest sync sample time of the track
	private static double snapToSyncSample(Track track, double timepoint)
	{
		// Sync sample numbers are 1-based, hence timeScale + 1. binarySearch needs getSyncSamples
		// to be sorted, and syncPoints[k] gets the start time of the k-th sync sample. The second
		// loop finds the first sync point after timepoint and picks the closer of it and the one
		// before it, with ties going to the earlier one. For points 0, 2, 4: 2.9 gives 2 (1.1
		// against 0.9), and 3.2 gives 4 (0.8 against 1.2). A timepoint past every point returns
		// the last point, and a timepoint of zero or less returns 0.
		double result;
		if (timepoint > 0.0D)
		{
			double syncPoints[] = new double[track.getSyncSamples().length];
			long timeScale = 0L;
			double cumulative = 0.0D;
			for (int i = 0; i < track.getSampleDurations().length; i++)
			{
				long duration = track.getSampleDurations()[i];
				if (Arrays.binarySearch(track.getSyncSamples(), timeScale + 1L) >= 0)
					syncPoints[Arrays.binarySearch(track.getSyncSamples(), timeScale + 1L)] = cumulative;
				cumulative += (double) duration / (double) track.getTrackMetaData().getTimescale();
				timeScale++;
			}

			double previous = 0.0D;
			double points[] = syncPoints;
			int count = points.length;
			for (int i = 0; i < count; i++)
			{
				double current = points[i];
				if (current > timepoint)
				{
					if (current - timepoint < Math.abs(previous - timepoint))
						result = current;
					else
						result = previous;
					return result;
				}
				previous = current;
			}

			result = syncPoints[syncPoints.length - 1];
		}
		else
		{
			result = 0.0D;
		}
		return result;
	}

	private static Movie loadMovie(String filename) throws IOException
	{
		File source;
		FileDataSourceImpl dataSource;
		IsoFile mp4Reader;
		LinkedList otherList;
		Movie movie;
		try
		{
			source = new File(filename);
			dataSource = new FileDataSourceImpl(source);
			mp4Reader = new IsoFile(dataSource);
			otherList = new LinkedList();

			movie = new Movie();
			for (Iterator iterator = mp4Reader.getMovieBox().getBoxes(TrackBox.class).iterator(); iterator.hasNext();)
			{
				TrackBox trackBox = (TrackBox) iterator.next();
				movie.addTrack(new Mp4TrackImpl(filename, trackBox, (IsoFile[]) otherList.toArray(new IsoFile[otherList.size()])));
			}

			movie.setMatrix(mp4Reader.getMovieBox().getMovieHeaderBox().getMatrix());
			return movie;
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null listener is tolerated. onError receives no arguments, and onSuccess receives the
	 * target type and the written path.
	 */
	protected void onPostExecute(Object filename)
	{
		String result = (String) filename;
		if (error != null)
		{
			if (listener != null)
			{
				listener.onError();
			}
		}
		else if (listener != null)
		{
			listener.onSuccess(target, result);
		}
	}

	/**
	 * The params are ignored; the range and the track types come from the constructor.
	 */
	protected Object doInBackground(Object params[])
	{
		return trimVideo();
	}
}
