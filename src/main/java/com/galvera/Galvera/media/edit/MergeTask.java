/*
 * Merges the recorded clips of one track type into a single MP4 on a background thread and reports
 * the outcome to a callback. Each clip path from the edit session is parsed into a movie, and its
 * tracks are grouped by the width and height of its video track. Only the group whose video runs
 * longest is kept. Its audio and video tracks are concatenated in clip order and written to the
 * session directory. The background step stores any failure in the error field, and onPostExecute
 * reads it to choose between the error and success callbacks.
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
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.MergeCallback;
import com.galvera.Galvera.session.TrackType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class MergeTask extends AsyncTask
{
	private EditSession	storage;
	private MergeCallback	listener;
	private TrackType		source;
	/**
	 * Written by mergeVideos on the worker thread and read in onPostExecute; a non-null value
	 * means onError is called instead of onSuccess.
	 */
	private Exception		error;

	public MergeTask(EditSession storage, TrackType source, MergeCallback listener)
	{
		super();
		this.storage = storage;
		this.source = source;
		this.listener = listener;
	}

	// Picks the resolution group whose video tracks have the largest total sample duration
	private static String pickLongestGroup(HashMap groups)
	{
		// Ties keep the group met first, because the comparison is strict, and HashMap iteration
		// order decides which one that is. If groups is empty, or every group sums to zero, the
		// initial value is returned.
		String longest = "";
		long longestVideoLength = 0;
		Set keySet = groups.keySet();
		for (Iterator iterator = keySet.iterator(); iterator.hasNext();)
		{
			String resolution = (String) iterator.next();
			HashMap group = (HashMap) groups.get(resolution);
			List videos = (List) group.get("vide");
			if (videos != null)
			{
				long videoLength = 0;
				Iterator videoIterator = videos.iterator();
				while (videoIterator.hasNext())
				{
					Track video = (Track) videoIterator.next();
					// Durations are summed in each track's own timescale units, for example
					// samples {1000, 1000, 1001} add 3001 to the group total.
					long videoLengths[] = video.getSampleDurations();
					long durations[] = videoLengths;
					int i = durations.length;
					for (int j = 0; j < i; j++)
					{
						long details = durations[j];
						videoLength += details;
					}

				}
				if (videoLength > longestVideoLength)
				{
					longestVideoLength = videoLength;
					longest = resolution;
				}
				Object[] logArgs = { resolution, videoLength };
			}
		}

		(new Object[1])[0] = longest;
		return longest;
	}

	/**
	 * Wraps every TrackBox in the file's movie box as a track and copies the movie matrix. A
	 * NullPointerException while reading the boxes is printed and yields null, while an
	 * IOException from opening the file propagates to the caller.
	 */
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

	private String mergeVideos()
	{
		try
		{
			// The output path is the session directory, a slash and the merged file name for this
			// track type.
			String filename = (new StringBuilder()).append(storage.getDirectory()).append("/").append(source.getMergedFileName()).toString();
			ArrayList files = storage.getItems(source);
			ArrayList mp4s = new ArrayList();
			// A clip that fails to load is only printed and skipped, so the merge goes on with the
			// clips that did load.
			for (Iterator iterator = files.iterator(); iterator.hasNext();)
			{
				String file = (String) iterator.next();
				Movie movie = null;
				try
				{
					movie = loadMovie(file);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (NullPointerException e)
				{
					e.printStackTrace();
				}
				if (movie != null)
				{
					mp4s.add(movie);
				}
			}

			// Group the audio and video tracks of all clips by video resolution
			String resolution;
			Iterator trackIterator;
			HashMap groups = new HashMap();
			Iterator movieIterator = mp4s.iterator();
			do
			{
				HashMap groupVideos;
				if (!movieIterator.hasNext())
				{
					break;
				}
				Movie mp4 = (Movie) movieIterator.next();
				// Reset for each clip, so a clip without a "vide" track keeps the initial value
				// and lands in a shared group under that key.
				resolution = "";
				trackIterator = mp4.getTracks().iterator();
				do
				{
					if (!trackIterator.hasNext())
					{
						break;
					}
					Track track = (Track) trackIterator.next();
					if (track.getHandler() != null && track.getHandler().equals("vide"))
					{
						TrackMetaData metaData = track.getTrackMetaData();
						// Width and height are truncated to ints and give keys such as "1280x720".
						resolution = String.format("%dx%d", new Object[] { (int) metaData.getWidth(), (int) metaData.getHeight() });
						break;
					}
				} while (true);
				// The group is created on the first track, so a clip with no tracks adds no group.
				// Tracks whose handler is neither "soun" nor "vide" are dropped.
				trackIterator = mp4.getTracks().iterator();
				while (trackIterator.hasNext())
				{
					Track track = (Track) trackIterator.next();
					if (groups.containsKey(resolution))
					{
						groupVideos = (HashMap) groups.get(resolution);
					}
					else
					{
						groupVideos = new HashMap();
						groupVideos.put("soun", new LinkedList());
						groupVideos.put("vide", new LinkedList());
						groups.put(resolution, groupVideos);
					}
					if (track.getHandler() != null)
					{
						if (track.getHandler().equals("soun"))
						{
							((List) groupVideos.get("soun")).add(track);
						}
						else if (track.getHandler().equals("vide"))
						{
							((List) groupVideos.get("vide")).add(track);
						}
					}
				}
			} while (true);
			// Clips in any other resolution group are left out of the output.
			resolution = pickLongestGroup(groups);
			// If the chosen key is absent, for example when no clip loaded, the chained get throws
			// a NullPointerException, which the catch below stores in error.
			List videos = (List) ((HashMap) groups.get(resolution)).get("vide");
			List sounds = (List) ((HashMap) groups.get(resolution)).get("soun");
			Movie merged = new Movie();
			boolean validMovie = false;
			// The lists keep the order of storage.getItems, so AppendTrack plays the clips back to
			// back in that order, audio first and then video.
			if (sounds != null && sounds.size() > 0)
			{
				merged.addTrack(new AppendTrack((Track[]) sounds.toArray(new Track[sounds.size()])));
				validMovie = true;
			}
			if (videos != null && videos.size() > 0)
			{
				merged.addTrack(new AppendTrack((Track[]) videos.toArray(new Track[videos.size()])));
				validMovie = true;
			}
			if (validMovie)
			{
				Container oOutput = (new DefaultMp4Builder()).build(merged);
				// RandomAccessFile in "rw" mode does not truncate, so the existing file is emptied
				// before the new content is written.
				RandomAccessFile ram = new RandomAccessFile(filename, "rw");
				ram.setLength(0);
				FileChannel fc = ram.getChannel();
				oOutput.writeContainer(fc);
				fc.close();
				ram.close();
				return filename;
			}
			// Reached when the chosen group holds neither audio nor video tracks.
			error = new Exception("Nothing to write to the file");
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			error = e;
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			error = e;
		}
		return null;
	}

	/**
	 * Runs on the UI thread after doInBackground; filename is null whenever error was set.
	 */
	protected final void onPostExecute(Object filename)
	{
		String result = (String) filename;
		if (error != null)
		{
			listener.onError(source, error);
		}
		else
		{
			listener.onSuccess(source, result);
		}
	}

	/**
	 * The params are ignored; all inputs come from the constructor.
	 */
	protected final Object doInBackground(Object params[])
	{
		return mergeVideos();
	}
}
