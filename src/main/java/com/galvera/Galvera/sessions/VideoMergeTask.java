/*
 * Background task that joins all clips of one track type in a session into a single MP4 file in
 * the session directory. It loads each clip and groups the clip's audio and video tracks by the
 * clip's video resolution. It then chooses one group by its total video duration and appends that
 * group's tracks end to end. Failures are stored in the error field rather than thrown, and
 * onPostExecute reports either the output path or that error to the listener, which is called
 * without a null check.
 */
package com.galvera.Galvera.sessions;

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

public final class VideoMergeTask extends AsyncTask {
    private EditSession session;
    private TrackType source;
    private MergeListener listener;
    /**
     * Set only when the merge fails; onPostExecute picks the failure callback whenever it is
     * non-null.
     */
    private Exception error;

    public VideoMergeTask(EditSession session, TrackType source, MergeListener listener) {
        this.session = session;
        this.source = source;
        this.listener = listener;
    }

    // Picks the resolution whose video tracks have the longest combined duration
    private static String pickLargestResolution(HashMap tracksMap) {
        String result = "";
        long longest = 0;
        Iterator i = tracksMap.keySet().iterator();

        while (i.hasNext()) {
            Object resolution = i.next();
            List videoTracks = (List) ((HashMap) tracksMap.get(resolution)).get("vide");
            if (videoTracks != null) {
                long len = 0;

                for (Iterator j = videoTracks.iterator(); j.hasNext(); ) {
                    Track track = (Track) j.next();
                    long[] durations = track.getSampleDurations();
                    long trackLength = 0L;

                    // Durations are summed in each track's own timescale units, not seconds; 300
                    // samples of delta 1000 add 300000.
                    for (long delta : durations) {
                        trackLength += delta;
                    }
                    len += trackLength;
                }

                // Strictly greater, so a group totalling 0 is never picked and a tie keeps
                // whichever key the HashMap yielded first. If no group wins, the result stays the
                // empty string.
                if (len > longest) {
                    result = (String) resolution;
                    longest = len;
                }

                Object[] logArgs = {resolution, len};
            }
        }

        Object[] resultArgs = {result};
        return result;
    }

    /**
     * Wraps each track box of the file's movie box as an Mp4TrackImpl and copies the movie
     * header's transform matrix into the Movie.
     */
    private static Movie loadMovie(String fileNameWithPath) throws IOException {
        FileDataSourceImpl dataSource = new FileDataSourceImpl(new File(fileNameWithPath));
        IsoFile isoFile = new IsoFile(dataSource);
        Movie movie = new Movie();
        Iterator isoTracks = isoFile.getMovieBox().getBoxes(TrackBox.class).iterator();

        while (isoTracks.hasNext()) {
            TrackBox track = (TrackBox) isoTracks.next();
            Track t = new Mp4TrackImpl(fileNameWithPath, track);
            movie.addTrack(t);
        }

        movie.setMatrix(isoFile.getMovieBox().getMovieHeaderBox().getMatrix());
        return movie;
    }

    /**
     * Returns the output path, or null after storing the cause in error; only IOException is
     * caught here.
     */
    private String mergeSessions() {
        try {
            String filename = this.session.getDirectory() + "/" + this.source.getMergedFileName();
            ArrayList clips = this.session.getItems(this.source);
            ArrayList movies = new ArrayList();

            Iterator i;
            // Clips load in the order getItems returns them, and that order fixes the order of the
            // appended tracks.
            for (i = clips.iterator(); i.hasNext(); movies.add(loadMovie((String) i.next()))) {
                ;
            }

            HashMap tracksByResolution = new HashMap();

            for (i = movies.iterator(); i.hasNext(); ) {
                Movie movie = (Movie) i.next();
                // A clip with no video track keeps the empty key, so audio-only clips share one
                // group.
                String resolution = "";

                Iterator j = movie.getTracks().iterator();
                Track track;
                while (j.hasNext()) {
                    track = (Track) j.next();
                    if (track.getHandler() != null && track.getHandler().equals("vide")) {
                        TrackMetaData meta = track.getTrackMetaData();
                        // For example, a 1920 by 1080 video track gives the key "1920x1080"; only
                        // the first video track of a clip sets the key.
                        resolution = String.format("%dx%d", Integer.valueOf((int) meta.getWidth()), Integer.valueOf((int) meta.getHeight()));
                        break;
                    }
                }

                for (j = movie.getTracks().iterator(); j.hasNext(); ) {
                    track = (Track) j.next();
                    // Each new key gets both lists, so later adds never find a list missing.
                    if (!tracksByResolution.containsKey(resolution)) {
                        tracksByResolution.put(resolution, new HashMap());
                        ((HashMap) tracksByResolution.get(resolution)).put("soun", new LinkedList());
                        ((HashMap) tracksByResolution.get(resolution)).put("vide", new LinkedList());
                    }

                    // Tracks whose handler is null or is neither sound nor video are left out of
                    // the merge.
                    if (track.getHandler() != null) {
                        if (track.getHandler().equals("soun")) {
                            ((List) ((HashMap) tracksByResolution.get(resolution)).get("soun")).add(track);
                        } else if (track.getHandler().equals("vide")) {
                            ((List) ((HashMap) tracksByResolution.get(resolution)).get("vide")).add(track);
                        }
                    }
                }
            }

            // With no clips the map is empty and "" is returned, so the group lookup returns null
            // and the merge reports that there is nothing to write.
            String bestResolution = pickLargestResolution(tracksByResolution);
            // Example: clips of 1920x1080 for 10 s, 1280x720 for 4 s and 1920x1080 for 3 s, all at
            // the same timescale, make the 1920x1080 group win with 13 s, and the 1280x720 clip is
            // left out.
            HashMap bestGroup = (HashMap) tracksByResolution.get(bestResolution);
            if (bestGroup == null) {
                this.error = new Exception("Nothing to write to the file");
                return null;
            }
            List videoTracks = (List) bestGroup.get("vide");
            List soundTracks = (List) bestGroup.get("soun");
            Movie merged = new Movie();
            // Set once either track list is appended; without any appended track no file is opened
            // and the same error as for a missing group is stored.
            byte contentExists = 0;
            if (soundTracks != null && soundTracks.size() > 0) {
                contentExists = 1;
                // Sound is added before video, and AppendTrack plays the clips' tracks back to
                // back in list order.
                merged.addTrack(new AppendTrack((Track[]) soundTracks.toArray(new Track[soundTracks.size()])));
            }

            if (videoTracks != null && videoTracks.size() > 0) {
                contentExists = 1;
                merged.addTrack(new AppendTrack((Track[]) videoTracks.toArray(new Track[videoTracks.size()])));
            }

            if (contentExists != 0) {
                // The container is built before the file is opened, so an exception from the build
                // leaves the target file untouched.
                Container container = (new DefaultMp4Builder()).build(merged);
                // Opened "rw" and truncated, so no bytes of an existing longer file remain.
                RandomAccessFile file = new RandomAccessFile(filename, "rw");
                file.setLength(0);
                FileChannel channel = file.getChannel();
                container.writeContainer(channel);
                channel.close();
                file.close();
                return filename;
            } else {
                this.error = new Exception("Nothing to write to the file");
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            this.error = e;
            return null;
        }
    }

    protected final Object doInBackground(Object[] params) {
        return this.mergeSessions();
    }

    /**
     * The error field, not a null result, decides which callback runs.
     */
    protected final void onPostExecute(Object result) {
        String filename = (String) result;
        if (this.error != null) {
            this.listener.onMergeFailed(this.source, this.error);
        } else {
            this.listener.onMergeComplete(this.source, filename);
        }

    }
}
