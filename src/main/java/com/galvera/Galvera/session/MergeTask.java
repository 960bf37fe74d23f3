/*
 * Concatenates all of a session's clips of one track type into a single MP4 on a background
 * thread, then reports the output path or the error through a MergeCallback on the UI thread.
 * mergeSessions loads each clip with loadMovie and groups the clips' tracks by the resolution of
 * their first video track. findLargestVideoKey then picks one group, and only that group is
 * appended and written, so clips of other resolutions are left out. Failures go into the error
 * field, which onPostExecute reads to choose the callback.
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
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public final class MergeTask extends AsyncTask<Void, Void, String>
{
	private Exception error;
	private EditSession session;
	private TrackType source;
	private MergeCallback callback;
	
	public MergeTask(final EditSession session, final TrackType source, final MergeCallback callback)
	{
		this.session = session;
		this.source = source;
		this.callback = callback;
	}
	
	/**
	 * Returns the resolution key whose "vide" tracks have the greatest summed sample durations, in
	 * timescale units. A key must be strictly larger to win, so among ties the first met in
	 * HashMap order stays. If no key has a positive sum, the result is the empty string.
	 */
	private static String findLargestVideoKey(final HashMap tracks)
	{
		long videoSize = 0;
		String videoTrackKey = "";
		for(final Object key : tracks.keySet())
		{
			final List videoTracks = (List)(((HashMap)tracks.get(key)).get("vide"));
			
			// calculate video size for the key
			if(videoTracks != null)
			{
				long size = 0;
				for(final Object trackObj : videoTracks)
				{
					final Track track = (Track) trackObj;
					long trackSize = 0;
					for(long i : track.getSampleDurations())
					{
						trackSize += i;
					}
					size += trackSize;
				}
				if(size > videoSize)
				{
					videoSize = size;
					videoTrackKey = (String)key;
				}
			}
		}
		
		return videoTrackKey;
	}
	
	/**
	 * Builds a Movie from every track box in the file plus the movie header's matrix. A
	 * NullPointerException while reading the boxes is printed and gives null, which mergeSessions
	 * skips.
	 */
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
			for (final Object trackBoxObj : reader.getMovieBox().getBoxes(TrackBox.class))
			{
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
	 * Returns the written path, or null with the cause stored in error. A clip that fails to load
	 * is skipped rather than failing the merge.
	 */
	private String mergeSessions()
	{
		try
		{ 
			final String output = session.getDirectory() + "/" + source.getMergedFileName();
			final ArrayList fileNames = session.getItems(source);

			// open all files and create movies for them
			final ArrayList movies = new ArrayList();
			for(final Object movieObj : fileNames)
			{
				final String fileName = (String)movieObj;
				Movie movie = null;
				
				// loading track file
				try
				{
					movie = loadMovie(fileName);
				}
				catch(final IOException e)
				{
					e.printStackTrace();
					continue;
				}
				catch(final NullPointerException e)
				{
					e.printStackTrace();
					continue;
				}
				
				if(movie != null) movies.add(movie);
			}
			
			// loop through movies and seperate the tracks to categories based on the resolution
			final HashMap tracks = new HashMap();
			for(final Object movieObj : movies)
			{
				final Movie track = (Movie)movieObj;
				// A clip without a video track keeps the empty key, so its audio forms a group of
				// its own.
				String resolutionKey = "";
				for(final Object trackObj : track.getTracks())
				{
					final Track t = (Track)trackObj;
					if(t.getHandler() != null && t.getHandler().equals("vide"))
					{
						final TrackMetaData meta = t.getTrackMetaData();
						// Width and height are truncated to int, so 1280.0 by 720.0 gives
						// "1280x720".
						resolutionKey = String.format("%dx%d", (int)meta.getWidth(), (int)meta.getHeight());
						break;
					}
				}
				for(final Object trackObj : track.getTracks())
				{
					final Track t = (Track)trackObj;

					HashMap trackType;
					if(tracks.containsKey(resolutionKey))
					{
						trackType = (HashMap)tracks.get(resolutionKey);
					}
					else
					{
						trackType = new HashMap();
						trackType.put("soun", new LinkedList());
						trackType.put("vide", new LinkedList());
						tracks.put(resolutionKey, trackType);
					}
					
					// Tracks with any other handler type, or none, never reach the output.
					if(t.getHandler() != null)
					{
						if(t.getHandler().equals("soun"))
					    {
					    	List audioTracks = (List)trackType.get("soun");
					    	audioTracks.add(t);
					    }
						else if(t.getHandler().equals("vide"))
						{
							List videoTracks = (List)trackType.get("vide");
							videoTracks.add(t);
						}						
					}									
				}
 		 	}

            // the video key with largest data size
			final String videoTrackKey = findLargestVideoKey(tracks);

            // create the file from the tracks of the largest video key
			
			final List videoTracks = (List)((HashMap)tracks.get(videoTrackKey)).get("vide");
			// When no clip loaded, the empty key has no group, the lookup just above throws
			// NullPointerException, and the handler at the end records it in error.
			final List audioTracks = (List)((HashMap)tracks.get(videoTrackKey)).get("soun");
			
			// Audio is added before video. Each AppendTrack plays its tracks back to back, in the
			// order session.getItems returned the files.
			final Movie result = new Movie();			
			// Stays false when the chosen group has neither audio nor video, which leads to the
			// "Nothing to write" error instead of an empty file.
			boolean tracksFound = false;

			if(audioTracks != null && audioTracks.size() > 0)
			{
				tracksFound = true;
				final Track[] audioArray = (Track[])audioTracks.toArray(new Track[audioTracks.size()]);
				result.addTrack(new AppendTrack(audioArray)); // concatenate				
			}		
			if(videoTracks != null && videoTracks.size() > 0)
			{
				tracksFound = true;
				final Track[] videoArray = (Track[])videoTracks.toArray(new Track[videoTracks.size()]);
				result.addTrack(new AppendTrack(videoArray)); // concatenate
			}	
			
			// write the merged movie to file
			if(tracksFound)
			{
				// The output is opened "rw" and cut to zero length first, so no bytes of a file
				// already at that path remain.
				final Container muxer = new DefaultMp4Builder().build(result);
				final RandomAccessFile file = new RandomAccessFile(output, "rw");
				file.setLength(0);
				final FileChannel chan = file.getChannel();
				muxer.writeContainer(chan);
				chan.close();
				file.close();
				
				return output;
			}
			error = new Exception("Nothing to write to the file");
		}
		catch(final IOException e)
		{
			e.printStackTrace();
			error = e;
		}
		catch(final NullPointerException e)
		{
			e.printStackTrace();
			error = e;
		}
		
		return null;
	}
	
	/**
	 * Runs on the UI thread. file is null whenever error is set.
	 */
	@Override
	protected void onPostExecute(final String file)
	{
		if(error != null)
		{
			callback.onError(source, error);
		}
		else
		{
			callback.onSuccess(source, file);
		}
	}
	
	@Override
	protected String doInBackground(Void... params)
	{
		return mergeSessions();
	}
}
