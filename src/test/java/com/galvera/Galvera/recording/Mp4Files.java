package com.galvera.Galvera.recording;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Small mp4 files for the tests, written with isoparser: one video track of 4 frames a second. */
public final class Mp4Files {
    static final long TIMESCALE = 1000;
    static final long FRAME = 250;

    private Mp4Files() {
    }

    /** A video track of the given length, a sync frame at each whole second. */
    public static void writeVideo(String path, int seconds) throws IOException {
        Movie movie = new Movie();
        movie.addTrack(new FrameTrack(seconds * (int) (TIMESCALE / FRAME)));
        Container container = new DefaultMp4Builder().build(movie);
        FileOutputStream out = new FileOutputStream(path);
        try {
            container.writeContainer(out.getChannel());
        } finally {
            out.close();
        }
    }

    /** The length of the file's movie in seconds. */
    public static double duration(String path) throws IOException {
        IsoFile file = new IsoFile(path);
        try {
            return (double) file.getMovieBox().getMovieHeaderBox().getDuration()
                    / file.getMovieBox().getMovieHeaderBox().getTimescale();
        } finally {
            file.close();
        }
    }

    private static final class FrameTrack extends AbstractTrack {
        private final List<Sample> samples = new ArrayList<Sample>();
        private final long[] durations;
        private final long[] syncSamples;
        private final TrackMetaData metaData = new TrackMetaData();
        private final SampleDescriptionBox description = new SampleDescriptionBox();

        FrameTrack(int frames) {
            super("video");
            durations = new long[frames];
            Arrays.fill(durations, FRAME);
            int perSecond = (int) (TIMESCALE / FRAME);
            syncSamples = new long[(frames + perSecond - 1) / perSecond];
            for (int i = 0; i < syncSamples.length; i++) {
                syncSamples[i] = i * perSecond + 1;
            }
            for (int i = 0; i < frames; i++) {
                samples.add(new SampleImpl(ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, (byte) i })));
            }
            metaData.setTimescale(TIMESCALE);
            metaData.setWidth(64);
            metaData.setHeight(48);
            VisualSampleEntry entry = new VisualSampleEntry("avc1");
            entry.setWidth(64);
            entry.setHeight(48);
            description.addBox(entry);
        }

        @Override
        public SampleDescriptionBox getSampleDescriptionBox() {
            return description;
        }

        @Override
        public long[] getSampleDurations() {
            return durations;
        }

        @Override
        public long[] getSyncSamples() {
            return syncSamples;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return metaData;
        }

        @Override
        public String getHandler() {
            return "vide";
        }

        @Override
        public List<Sample> getSamples() {
            return samples;
        }

        @Override
        public void close() {
        }
    }
}
