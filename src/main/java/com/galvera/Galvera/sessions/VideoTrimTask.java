/*
 * Background task that cuts the first clip of a source track type to a time range. It saves the
 * result as the first clip of a destination type, or under a new item path for that type. The
 * requested start and end are snapped to sync samples of the first track that has them. Every
 * track of the clip is then cropped to the samples whose start times fall in that snapped range,
 * so all tracks are cut at matching times. Any failure is stored in error and reported through the
 * optional listener without its cause.
 */
package com.galvera.Galvera.sessions;

import android.os.AsyncTask;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TimeToSampleBox;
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

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class VideoTrimTask extends AsyncTask {
    private EditSession session;
    private TrackType source;
    private TrackType destination;
    private TrimListener listener;
    private String outputPath;
    private Exception error;
    /**
     * Times are in seconds from the clip start; startTime must be at least 0 and below endTime.
     */
    private double startTime;
    private double endTime;

    public VideoTrimTask(EditSession session, TrackType source, TrackType destination, double startTime, double endTime, TrimListener listener) {
        this.session = session;
        this.source = source;
        this.destination = destination;
        this.listener = listener;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Each check throws, and the outer catch turns every exception into error plus a null result,
     * so no exception escapes to the AsyncTask.
     */
    private String trimSession() {
        try {
            String sourceFile;
            ArrayList sourceFiles;
            // A null source, or a source with no items, leaves sourceFile null, which is rejected
            // just below; only the first item is used.
            if (this.source != null && (sourceFiles = this.session.getItems(this.source)).size() > 0) {
                sourceFile = (String) sourceFiles.get(0);
            } else {
                sourceFile = null;
            }

            if (sourceFile == null) {
                throw new Exception("Source filename is null", this.error);
            } else {
                new StringBuilder("Trying to trim file ").append(sourceFile).toString();
                if (this.startTime >= this.endTime) {
                    throw new Exception("End time must be greater than the start time");
                } else if (this.startTime < 0.0D) {
                    throw new Exception("Start time cannot be negative");
                } else {
                    new StringBuilder("Trimming range is from ").append(this.startTime).append(" to ").append(this.endTime).append(" with total duration of ").append(this.endTime - this.startTime).append(" seconds").toString();
                    Movie outputMovie = loadMovie(sourceFile);
                    List originalTracks2 = outputMovie.getTracks();
                    // The original tracks stay in originalTracks2 while the movie is emptied, so
                    // the cropped copies replace them rather than join them.
                    outputMovie.setTracks(new LinkedList());
                    Track syncTrack = findSyncTrack(originalTracks2);
                    if (syncTrack == null) {
                        throw new Exception("No track with sync samples was found");
                    } else {
                        double totalLength = getDurationSeconds(syncTrack);
                        new StringBuilder("Sync track was found with total length of ").append(totalLength).append(" seconds").toString();
                        // Example: sync samples at 0, 2 and 4 s with a request of 1.2 to 2.8 s
                        // snap to 2 and 2, which fails the check below as too short.
                        double startCrop = findSyncSampleTime(syncTrack, this.startTime);
                        double endCrop = findSyncSampleTime(syncTrack, this.endTime);
                        if (startCrop >= endCrop) {
                            throw new Exception("Trimming range was too short");
                        } else {
                            new StringBuilder("Sync sample converted trimming range is from ").append(startCrop).append(" to ").append(endCrop).append(" with total duration of ").append(endCrop - startCrop).append(" seconds").toString();
                            Iterator movie = originalTracks2.iterator();

                            while (movie.hasNext()) {
                                Track container = (Track) movie.next();
                                // timescale here holds the crop's start sample index and e holds
                                // its end index; -1 marks an index not yet found.
                                long e = -1L;
                                long timescale = -1L;
                                double currentTime = 0.0D;
                                double lastTime = 0.0D;
                                long sampleIndex = 0L;
                                double timescale1 = container.getTrackMetaData().getTimescale();

                                // Each sample becomes an entry of count 1, so the inner loop runs
                                // once per sample, with that sample's duration as delta.
                                for (int writer = 0; writer < container.getSampleDurations().length; ++writer) {
                                    TimeToSampleBox.Entry fos = new TimeToSampleBox.Entry(1L, container.getSampleDurations()[writer]);

                                    for (int channel = 0; channel < fos.getCount(); ++channel) {
                                        // currentTime is the current sample's start in seconds.
                                        // The first sample, and any sample after a zero-length
                                        // one, fail this test, so neither index is set from them.
                                        if (currentTime > lastTime) {
                                            // The start index ends as the last sample starting at
                                            // or before startCrop, and the end index as the last
                                            // sample starting at or before endCrop. Example with 1
                                            // s samples: startCrop 2 and endCrop 5 give indices 2
                                            // and 5, which keep samples 2 to 4.
                                            if (currentTime <= startCrop) {
                                                timescale = sampleIndex;
                                            }

                                            if (currentTime <= endCrop) {
                                                e = sampleIndex;
                                            }
                                        }

                                        lastTime = currentTime;
                                        currentTime += fos.getDelta() / timescale1;
                                        ++sampleIndex;
                                    }
                                }

                                // No sample matched the start, as when startCrop is 0, so cropping
                                // begins at the first sample.
                                if (timescale < 0L) {
                                    timescale = 0L;
                                }

                                // With no match for the end, the crop runs to the track's last
                                // sample, since sampleIndex now equals the sample count.
                                if (e < 0L) {
                                    e = sampleIndex;
                                }

                                // Each cropped track is wrapped in a one-track AppendTrack before
                                // it is added to the output movie.
                                outputMovie.addTrack(new AppendTrack(new CroppedTrack(container, timescale, e)));
                            }

                            Container output = (new DefaultMp4Builder()).build(outputMovie);
                            FileOutputStream stream = null;
                            FileChannel outputChannel = null;
                            String destFile = null;

                            try {
                                // An existing first destination item is overwritten; otherwise the
                                // session supplies a new item path.
                                if (this.destination != null) {
                                    ArrayList destinationFiles = this.session.getItems(this.destination);
                                    if (destinationFiles.size() > 0) {
                                        destFile = (String) destinationFiles.get(0);
                                    } else {
                                        destFile = this.session.createItemPath(this.destination);
                                    }
                                }

                                if (destFile == null) {
                                    // Thrown inside the try, so it reaches the outer catch wrapped
                                    // as the saving failure.
                                    throw new Exception("Destination filename is null", this.error);
                                }

                                stream = new FileOutputStream(destFile);
                                outputChannel = stream.getChannel();
                                output.writeContainer(outputChannel);
                            } catch (Exception saveError) {
                                // On any save failure the destination path, whether it existed
                                // before or was just created, is removed from the session before
                                // the error is wrapped.
                                if (destFile != null) {
                                    this.session.removeItem(this.destination, destFile);
                                }

                                throw new Exception("Saving trimmed video to a file failed", saveError);
                            } finally {
                                // The channel and the stream are closed on both success and
                                // failure, the channel first.
                                if (outputChannel != null) {
                                    outputChannel.close();
                                }

                                if (stream != null) {
                                    stream.close();
                                }

                            }

                            // The written path is kept in outputPath and passed to onTrimSaved.
                            this.outputPath = destFile;
                            return destFile;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            this.error = ex;
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the first track with a non-empty sync sample table, or null if no track has one.
     */
    private static Track findSyncTrack(List tracks) {
        Iterator i = tracks.iterator();

        Track t;
        do {
            if (!i.hasNext()) {
                return null;
            }

            t = (Track) i.next();
        } while (t.getSyncSamples() == null || t.getSyncSamples().length <= 0);

        return t;
    }

    /**
     * Sums all sample durations and divides by the timescale; for example, 300 samples of 1000 at
     * timescale 30000 give 10 seconds.
     */
    private static double getDurationSeconds(Track syncTrack) {
        long totalSamples = 0L;

        TimeToSampleBox.Entry entry;
        for (int i = 0; i < syncTrack.getSampleDurations().length; totalSamples += entry.getCount() * entry.getDelta()) {
            entry = new TimeToSampleBox.Entry(1L, syncTrack.getSampleDurations()[i++]);
        }

        return (double) totalSamples / syncTrack.getTrackMetaData().getTimescale();
    }

    // Snaps the desired time to the nearest sync sample time
    private static double findSyncSampleTime(Track syncTrack, double desiredTime) {
        // Zero and negative times map to 0 without scanning the track.
        if (!(desiredTime > 0.0D)) {
            return 0.0D;
        } else {
            double[] times = new double[syncTrack.getSyncSamples().length];
            double currentTime = 0.0D;
            long sampleIndex = 0L;

            for (int i = 0; i < syncTrack.getSampleDurations().length; ++i) {
                TimeToSampleBox.Entry entry = new TimeToSampleBox.Entry(1L, syncTrack.getSampleDurations()[i]);

                for (int j = 0; j < entry.getCount(); ++j) {
                    // Sync tables hold one-based sample numbers, hence sampleIndex + 1. Each sync
                    // sample's start time is stored at that sample's position in the table.
                    if (Arrays.binarySearch(syncTrack.getSyncSamples(), sampleIndex + 1L) >= 0) {
                        times[Arrays.binarySearch(syncTrack.getSyncSamples(), sampleIndex + 1L)] = currentTime;
                    }

                    currentTime += (double) entry.getDelta() / syncTrack.getTrackMetaData().getTimescale();
                    ++sampleIndex;
                }
            }

            // Picks the nearer of the first sync time above desiredTime and the one before it,
            // with ties going to the earlier. For sync times 0, 2 and 4, a request of 2.9 gives 2
            // and a request of 3.1 gives 4.
            double lastTime = 0.0D;
            double[] syncTimes = times;
            int count = times.length;

            for (int i = 0; i < count; ++i) {
                double val = syncTimes[i];
                if (val > desiredTime) {
                    return val - desiredTime < Math.abs(lastTime - desiredTime) ? val : lastTime;
                }

                lastTime = val;
            }

            // A request past the last sync time snaps to that last time.
            return times[times.length - 1];
        }
    }

    /**
     * Loads the same way as in the merge task: every track box becomes an Mp4TrackImpl and the
     * header matrix is copied.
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
     * params are ignored; the written path, or null, comes back as the result.
     */
    protected final Object doInBackground(Object[] params) {
        return this.trimSession();
    }

    /**
     * Both callbacks are skipped when no listener was given, and the failure callback carries no
     * exception.
     */
    protected final void onPostExecute(Object result) {
        if (this.error != null) {
            if (this.listener != null) {
                this.listener.onTrimFailed();
            }
        } else if (this.listener != null) {
            this.listener.onTrimSaved(this.outputPath);
        }

    }
}
