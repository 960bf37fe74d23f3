/*
 * Runs one encode-and-mux pipeline per registered id, with the instances kept in a static
 * SparseArray that register, get and unregister reach. Each instance owns up to two MediaEncoder
 * tracks and a ReflectiveMuxer that writes to a path supplied by the EditSession. An EncodeLoop on
 * a worker thread configures and starts the encoders, opens the muxer and then repeatedly drains
 * encoder output through drainEncoder. onFormatChanged starts the muxer only after every track has
 * added its format, and drainEncoder writes samples only after that. When every track reaches
 * output end of stream during a running session, the loop rebuilds the encoders and the muxer on a
 * new path; when running is cleared and a pass yields no output, it releases everything and exits.
 */
package com.galvera.Galvera.encoding;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.SparseArray;

import com.galvera.Galvera.communication.EncodingListener;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.TrackType;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

@TargetApi(16)
public final class TrackMuxer {
    /**
     * Registry keyed by the id given to register; it is created on the first registration.
     */
    private static SparseArray<TrackMuxer> instances;
    /**
     * Passed to the EditSession both when asking for an output path and when removing a failed
     * output.
     */
    public TrackType sink;
    private ReflectiveMuxer muxer;
    public EditSession fileStore;
    private String outputPath;
    /**
     * createTracks uses keys 0 and 1, and EncodeLoop treats key 0 as its video track and key 1 as
     * its audio track. A key is absent when that encoder failed to initialize.
     */
    public SparseArray<MediaEncoder> tracks;
    private EncodingListener listener;
    /**
     * While this is true the loop keeps going even without output. Clearing it, directly or
     * through DrainMode.MODE_THIRD, lets the loop shut down at the first pass in which neither
     * track produced a buffer.
     */
    public boolean running;
    /**
     * Set only in onFormatChanged, once all tracks have added their formats. drainEncoder writes
     * samples only while it is true, and stopMuxer calls stop only then.
     */
    private boolean muxerStarted;
    /**
     * The id this instance was registered under.
     */
    public int trackIndex;
    /**
     * Only compared against zero in this class: segment rotation is considered only while it is
     * positive.
     */
    public long startTimeUs;
    /**
     * EncodeLoop holds this monitor while it decides whether to rotate, continue or shut down.
     */
    public Object lock;
    /**
     * Set when every track has reached output end of stream. While it is set, the loop's next
     * locked step rebuilds the encoders and the muxer and then clears it.
     */
    public boolean changing;
    /**
     * Passed with sink to createLimitedItemPath to choose each output path; this class never
     * changes it.
     */
    public int segmentIndex;
    /**
     * EncodeLoop.run clears both of these as its last step.
     */
    public EncodeLoop worker;
    public Thread thread;

    /**
     * Values for EncodeLoop.state. EncodeLoop starts in MODE_SECOND, and within this class only
     * MODE_THIRD changes behaviour.
     */
    public static final class DrainMode {
        public static final int MODE_FIRST = 1;
        public static final int MODE_SECOND = 2;
        public static final int MODE_THIRD = 3;
        private static final int[] MODES;

        static {
            MODES = new int[]{MODE_FIRST, MODE_SECOND, MODE_THIRD};
        }
    }

    /**
     * Every step of encoder setup, draining, segment rotation and final teardown happens on the
     * thread that runs this loop.
     */
    public final class EncodeLoop implements Runnable {
        public int state;
        private MediaEncoder videoTrack;
        private MediaEncoder audioTrack;
        private TrackMuxer owner;
        /**
         * True when prepare could not get the video format out within its five drains. While it is
         * set, the main loop holds off draining video until a track has been added.
         */
        private boolean needsData;

        public EncodeLoop(TrackMuxer owner) {
            this.state = DrainMode.MODE_SECOND;
            this.videoTrack = null;
            this.audioTrack = null;
            this.owner = null;
            this.needsData = false;
            this.owner = owner;
        }

        /**
         * Drains the track up to five times and stops as soon as onFormatChanged has marked it
         * stopped, meaning its format was added to the muxer. Each empty drain waits 10 ms for
         * output, so a silent track costs about 50 ms here. The outcome goes into needsData and is
         * published as codec-needs-data. A null track is ignored and leaves needsData unchanged.
         */
        private void prepare(MediaEncoder track) {
            if (track != null) {
                int result = 0;
                for (int i = 0; i < 5; i++) {
                    result = TrackMuxer.this.drainEncoder(track);
                    if (track.stopped) {
                        break;
                    }
                }

                if (!track.stopped) {
                    new StringBuilder().append(track.trackType)
                                       .append(": could not prepare without data (")
                                       .append(result)
                                       .append(")");
                    this.needsData = true;
                }
                else {
                    this.needsData = false;
                }

                GalveraNativeBridge.setBoolean("codec-needs-data", this.needsData);
            }
        }

        /**
         * The order of steps matters. The encoders are configured and then started, any previous
         * muxer is closed, and a new path and muxer are created. Only then is the video track
         * prepared, because onFormatChanged adds its format to this.muxer.
         */
        @Override
        public final void run() {
            boolean ready = false;
            // These lookups give null for keys that createTracks left out, and the drain logic
            // below checks each track for null.
            this.videoTrack = TrackMuxer.this.tracks.get(0);
            this.audioTrack = TrackMuxer.this.tracks.get(1);
            if (TrackMuxer.this.tracks != null) {
                for (int i = 0; i < TrackMuxer.this.tracks.size(); i++) {
                    MediaEncoder track = TrackMuxer.this.tracks.valueAt(i);
                    if (track != null) {
                        track.stopped = false;
                        track.configureCodec();
                    }
                }
            }

            if (TrackMuxer.this.tracks != null) {
                for (int i = 0; i < TrackMuxer.this.tracks.size(); i++) {
                    MediaEncoder track = TrackMuxer.this.tracks.valueAt(i);
                    if (track != null) {
                        track.startEncoder();
                    }
                }
            }

            if (TrackMuxer.this.muxer != null) {
                TrackMuxer.this.stopMuxer();
            }

            TrackMuxer.this.outputPath = TrackMuxer.this.fileStore.createLimitedItemPath(TrackMuxer.this.sink, TrackMuxer.this.segmentIndex);
            TrackMuxer.this.muxer = new ReflectiveMuxer(TrackMuxer.this.outputPath);

            // On success the started flag is reset and published; a failed open changes neither.
            if (TrackMuxer.this.muxer.open(EncoderInfo.useMpeg4Fallback())) {
                TrackMuxer.this.muxerStarted = false;
                GalveraNativeBridge.setBoolean("muxer-started", TrackMuxer.this.muxerStarted);
            }

            // Only the video track is prepared up front; audio gets its format added through the
            // normal drains below.
            this.prepare(this.videoTrack);
            if (TrackMuxer.this.listener != null) {
                // The listener's onEncodingCancelled is called once here, after setup and before
                // the first drain pass.
                TrackMuxer.this.listener.onEncodingCancelled();
            }

            while (true) {
                // The loop pauses 3 ms between passes while output is flowing; below, this is
                // raised to 15 ms when neither track yielded a buffer.
                long sleepTime = 3L;

                int result = -1;
                // Video is skipped only while needsData is set and neither track has been added,
                // so audio adds its format first. For example, in pass 1 audio drains and is
                // added, and in pass 2 video drains again.
                if (this.videoTrack != null) {
                    ready = true;
                    if (this.audioTrack != null && !this.videoTrack.stopped && this.needsData && !this.audioTrack.stopped) {
                        ready = false;
                    }

                    if (ready == true) {
                        result = TrackMuxer.this.drainEncoder(this.videoTrack);
                    }
                }

                int audioResult = -1;
                // Audio is skipped once it has been added but video has not. While it is skipped,
                // its output stays queued in the codec instead of being dequeued and released
                // unwritten, which drainEncoder does before the muxer starts.
                if (this.audioTrack != null) {
                    ready = true;
                    if (this.videoTrack != null && !this.videoTrack.stopped && this.audioTrack.stopped) {
                        ready = false;
                    }

                    if (ready == true) {
                        audioResult = TrackMuxer.this.drainEncoder(this.audioTrack);
                    }
                }

                // Rotation is considered only after a start time is set, while running, and when
                // no rotation is already under way. It triggers when the number of tracks flagged
                // outputEos equals trackCount, for example 2 of 2.
                if (TrackMuxer.this.startTimeUs > 0L && TrackMuxer.this.running && !TrackMuxer.this.changing) {
                    int stoppedTracks = 0;
                    if (TrackMuxer.this.tracks != null) {
                        for (int i = 0; i < TrackMuxer.this.tracks.size(); i++) {
                            if (TrackMuxer.this.tracks.valueAt(i).outputEos) {
                                stoppedTracks++;
                            }
                        }

                    }

                    if (stoppedTracks == TrackMuxer.this.trackCount()) {
                        TrackMuxer.this.changing = true;
                        GalveraNativeBridge.setBoolean("muxer-changing", TrackMuxer.this.changing);
                    }
                }

                synchronized (TrackMuxer.this.lock) {
                    // The loop continues while running or while either drain returned output.
                    // After running is cleared, it therefore keeps draining until the first pass
                    // in which both results are -1.
                    if (TrackMuxer.this.running || result >= 0 || audioResult >= 0) {
                        // Rotation signals end of stream, stops and releases every encoder, and
                        // closes the current muxer. It then configures and starts the encoders
                        // again and opens a new muxer on a fresh path, repeating the start-up
                        // steps of run while holding the lock.
                        if (TrackMuxer.this.changing) {

                            if (TrackMuxer.this.tracks != null) {
                                int i = 0;
                                while (true) {
                                    if (i >= TrackMuxer.this.tracks.size()) {
                                        break;
                                    }
                                    MediaEncoder track = TrackMuxer.this.tracks.valueAt(i);
                                    if (track != null) {
                                        track.stopped = false;
                                        track.signalEndOfStream();
                                        if (track.codec != null) {
                                            track.codec.stop();
                                            track.inputIndex = -1;
                                        }

                                        track.release();
                                    }

                                    i++;
                                }
                            }

                            // This closes the old segment before the encoders are rebuilt. The
                            // stopMuxer call further down then finds muxer null and does nothing.
                            TrackMuxer.this.stopMuxer();
                            if (TrackMuxer.this.tracks != null) {
                                for (int i = 0; i < TrackMuxer.this.tracks.size(); i++) {
                                    MediaEncoder track = TrackMuxer.this.tracks.valueAt(i);
                                    if (track != null) {
                                        track.stopped = false;
                                        track.configureCodec();
                                    }
                                }
                            }

                            if (TrackMuxer.this.tracks != null) {
                                for (int i = 0; i < TrackMuxer.this.tracks.size(); i++) {
                                    MediaEncoder track = TrackMuxer.this.tracks.valueAt(i);

                                    if (track != null) {
                                        track.startEncoder();
                                    }
                                }
                            }

                            if (TrackMuxer.this.muxer != null) {
                                TrackMuxer.this.stopMuxer();
                            }

                            TrackMuxer.this.outputPath = TrackMuxer.this.fileStore.createLimitedItemPath(TrackMuxer.this.sink, TrackMuxer.this.segmentIndex);
                            TrackMuxer.this.muxer = new ReflectiveMuxer(TrackMuxer.this.outputPath);
                            if (TrackMuxer.this.muxer.open(EncoderInfo.useMpeg4Fallback())) {
                                TrackMuxer.this.muxerStarted = false;
                                GalveraNativeBridge.setBoolean("muxer-started", TrackMuxer.this.muxerStarted);
                            }

                            // After configureCodec the video track is no longer marked stopped, so
                            // it is prepared again to add its format to the new muxer before
                            // changing is cleared.
                            this.prepare(this.videoTrack);
                            TrackMuxer.this.changing = false;
                            GalveraNativeBridge.setBoolean("muxer-changing", TrackMuxer.this.changing);
                        }
                    }
                    else {
                        // The shutdown path is reached only when running is false and neither
                        // drain produced output in this pass. The tracks are ended and released
                        // and the muxer is closed before the loop exits.
                        if (TrackMuxer.this.tracks != null) {
                            for (int i = 0; i < TrackMuxer.this.tracks.size(); i++) {
                                MediaEncoder track = TrackMuxer.this.tracks.valueAt(i);
                                if (track != null) {
                                    track.stopped = false;
                                    track.signalEndOfStream();
                                    if (track.codec != null) {
                                        track.codec.stop();
                                        track.inputIndex = -1;
                                    }

                                    track.release();
                                }
                            }
                        }

                        TrackMuxer.this.stopMuxer();
                        break;
                    }
                }

                // For example, video 1 with audio -1 keeps the 3 ms pause, while both at -1 gives
                // 15 ms.
                if (result < 0 && audioResult < 0) {
                    sleepTime = 15L;
                }

                try {
                    Thread.sleep(sleepTime);
                }
                catch (InterruptedException ex) {
                    // An interrupt leaves the loop at once and skips the teardown in the locked
                    // block; the completion steps after the loop still run.
                    break;
                }

                // MODE_THIRD takes effect once: it clears running and signals end of stream to
                // both encoders. The loop then drains the remaining output and shuts down through
                // the locked block.
                if (DrainMode.MODE_THIRD == this.state && TrackMuxer.this.running) {
                    TrackMuxer.this.running = false;
                    if (this.videoTrack != null) {
                        this.videoTrack.signalEndOfStream();
                    }

                    if (this.audioTrack != null) {
                        this.audioTrack.signalEndOfStream();
                    }
                }
            }

            // Runs after shutdown or an interrupt: it drops the track references, reports
            // completion with the owning instance, then clears thread and worker.
            this.videoTrack = null;
            this.audioTrack = null;
            if (TrackMuxer.this.listener != null) {
                TrackMuxer.this.listener.onEncodingComplete(this.owner);
            }

            TrackMuxer.this.thread = null;
            TrackMuxer.this.worker = null;
        }
    }

    /**
     * Instances are made only through register, which stores the id in trackIndex. Everything else
     * starts empty, so createTracks must be called and fileStore set before the loop runs.
     */
    private TrackMuxer(int id) {
        this.trackIndex = -1;
        this.sink = null;
        this.running = false;
        this.muxerStarted = false;
        this.lock = new Object();
        this.changing = false;
        this.muxer = null;
        this.outputPath = null;
        this.tracks = null;
        this.listener = null;
        this.fileStore = null;
        this.startTimeUs = 0L;
        this.segmentIndex = 0;
        this.worker = null;
        this.thread = null;
        this.trackIndex = id;
    }

    /**
     * The net effect is to replace the current listener with the argument; passing null clears it.
     */
    public final void setListener(EncodingListener listener) {
        if (this.listener != null) {
            this.listener = null;
        }

        if (listener != null && this.listener == null) {
            this.listener = listener;
        }
    }

    /**
     * Builds the track array once, and later calls do nothing. Keys 0 and 1 are tried in turn, and
     * a track that fails initialize is left out, so trackCount can be 0, 1 or 2.
     */
    public final void createTracks() {
        if (this.tracks == null) {
            this.tracks = new SparseArray(2);
            for (int i = 0; i < 2; i++) {
                MediaEncoder track = new MediaEncoder(this);
                if (track.initialize(i)) {
                    this.tracks.put(i, track);
                }
            }

        }
    }

    /**
     * Stops the muxer only if it was started, always releases it, and removes the current output
     * from the EditSession if either call fails. Afterwards muxer and outputPath are null and
     * muxer-started is published as false, so a second call does nothing.
     */
    private void stopMuxer() {
        if (this.muxer != null) {
            boolean close = false;
            if (this.muxerStarted && !this.muxer.stop()) {
                close = true;
            }

            if (!this.muxer.release()) {
                close = true;
            }

            this.muxer = null;
            if (close == true && this.outputPath != null) {
                GalveraLog.error(new StringBuilder().append("Muxer error, removing ")
                                                       .append(this.outputPath)
                                                       .toString());
                this.fileStore.removeItem(this.sink, this.outputPath);
            }

            this.outputPath = null;
            this.muxerStarted = false;
            GalveraNativeBridge.setBoolean("muxer-started", this.muxerStarted);
        }

    }

    /**
     * Counts the tracks that are present rather than the two keys tried, so the muxer start and
     * the rotation check compare against what createTracks actually created.
     */
    private int trackCount() {
        if (this.tracks == null) {
            return 0;
        }
        return this.tracks.size();
    }

    /**
     * Counts tracks whose stopped flag is set; onFormatChanged sets that flag once a track's
     * format has been added. When this count reaches trackCount, the muxer is started.
     */
    private int countReadyTracks() {
        if (this.tracks == null) {
            return 0;
        } else {
            int i;
            int count = 0;
            for (i = 0; i < this.tracks.size(); i++) {
                if (this.tracks.valueAt(i).stopped) {
                    count++;
                }
            }

            return count;
        }
    }

    /**
     * Registers a track's output format with the muxer and starts the muxer once every track has
     * one. A track that has already been added is ignored, and a format change after the muxer has
     * started throws.
     */
    private void onFormatChanged(MediaEncoder track, MediaFormat format) {
        if (track.stopped) {
            return;
        }

        if (this.muxerStarted) {
            throw new RuntimeException(new StringBuilder().append(track.trackType)
                                                          .append(": format changed after muxer start")
                                                          .toString());
        }

        track.format = format;
        // The index returned here is the one drainEncoder passes to writeSampleData for this
        // track.
        track.typeIndex = this.muxer.addTrack(track.format);
        track.stopped = true;
        new StringBuilder().append(track.trackType)
                           .append(": encoder output format changed: ")
                           .append(track.format)
                           .append(". Added track index: ")
                           .append(track.typeIndex);

        if (track.trackType == 0) {
            GalveraNativeBridge.setBoolean("codec-initialized", true);
        }

        // For example, with two tracks the first format leaves the count at 1 of 2, and only the
        // second call starts the muxer; with a single track the first call starts it.
        if (this.countReadyTracks() == this.trackCount()) {
            ReflectiveMuxer muxer = this.muxer;

            // The lookup is cached on the ReflectiveMuxer; a failed lookup leaves it null and
            // skips the start call.
            if (muxer.startMethod == null) {
                try {
                    muxer.startMethod = 
                        muxer.muxerObject.getClass().getMethod("start");
                } catch (Exception ex) {
                    GalveraLog.warning(new StringBuilder().append("Couldn't find method 'start': ")
                                                            .append(ex.getMessage())
                                                            .toString());
                }
            }

            if (muxer.startMethod != null) {
                try {
                    muxer.startMethod.setAccessible(true);
                    muxer.startMethod.invoke(muxer.muxerObject);
                } catch (IllegalArgumentException ex) {
                    GalveraLog.error(new StringBuilder().append("IllegalArgumentException: ")
                                                          .append(ex.getCause()
                                                                    .getMessage())
                                                          .toString());
                } catch (IllegalAccessException ex) {
                    GalveraLog.error(new StringBuilder().append("IllegalAccessException")
                                                          .append(ex.getCause()
                                                                    .getMessage())
                                                          .toString());
                } catch (InvocationTargetException ex) {
                    GalveraLog.error(new StringBuilder().append("InvocationTargetException: ")
                                                          .append(ex.getCause()
                                                                    .getMessage())
                                                          .toString());
                }

            }

            // From here on drainEncoder writes samples, and stopMuxer calls stop before release.
            this.muxerStarted = true;
            GalveraNativeBridge.setBoolean("muxer-started", this.muxerStarted);
        }

    }

    /**
     * Pulls each available output buffer from the track's codec until no output arrives within 10
     * ms, the dequeue throws, or end of stream is flagged. It returns 1 if at least one buffer was
     * dequeued in this call and -1 otherwise, and EncodeLoop uses this to pace its sleep and to
     * decide when shutdown may proceed.
     */
    private int drainEncoder(MediaEncoder track) {
        boolean result = false;
        int encoderStatus = -1;

        while (true) {
            MediaCodec.BufferInfo bufferInfo = track.bufferInfo;

            try {
                // The timeout is in microseconds, so each empty wait lasts 10 ms. A dequeue that
                // throws ends this drain.
                encoderStatus = track.codec.dequeueOutputBuffer(bufferInfo, 10000L);
            }
            catch (Exception ex) {
                new StringBuilder().append(track.trackType)
                                   .append(": invalid encoder state: ")
                                   .append(encoderStatus);
                break;
            }

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                try {
                    // Refreshes the cached array that the dequeued buffer index is looked up in
                    // below.
                    track.outputBuffers = track.codec.getOutputBuffers();
                }
                catch (Exception ex) {
                    GalveraLog.warning("Weird coded error while setting output buffers.");
                }
            }
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Without the MPEG-4 fallback the codec's reported format is what gets added. With
                // the fallback, the format is added from the codec-config buffer below instead.
                if (!EncoderInfo.useMpeg4Fallback()) {
                    this.onFormatChanged(track, track.codec.getOutputFormat());
                }
            }
            else if (encoderStatus >= 0) {
                result = true;
                ByteBuffer buffer = null;

                try {
                    // The index must fall within track.outputBuffers; a failed fetch leaves buffer
                    // null, which throws just below.
                    buffer = track.outputBuffers[encoderStatus];
                }
                catch (Exception ex) {
                    GalveraLog.warning("Weird coded error while fetching encoded data");
                }

                if (buffer == null) {
                    throw new RuntimeException(new StringBuilder().append(track.trackType)
                                                                  .append(": encoderOutputBuffer ")
                                                                  .append(encoderStatus)
                                                                  .append(" was null")
                                                                  .toString());
                }

                // Codec-config data is never written as a sample, because its size is zeroed after
                // use. In fallback mode its bytes are first copied into track.format under
                // "ep-csd", and that format is passed to onFormatChanged.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    if (EncoderInfo.useMpeg4Fallback()) {
                        MediaFormat setCSD = track.format;
                        byte[] data = new byte[bufferInfo.size];
                        buffer.get(data, 0, bufferInfo.size);
                        setCSD.setByteBuffer("ep-csd", ByteBuffer.wrap(data));
                        this.onFormatChanged(track, setCSD);
                    }
                    else {
                        new StringBuilder().append(track.trackType)
                                           .append(": ignoring BUFFER_FLAG_CODEC_CONFIG");
                    }
                    bufferInfo.size = 0;
                }

                // For track type 0, flushed is set by the first buffer whose flags equal exactly
                // BUFFER_FLAG_SYNC_FRAME once the muxer has started; buffers carrying extra flags
                // don't count. The flag does not affect whether samples are written here.
                if (track.trackType == 0) {
                    if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME && !track.flushed) {
                        new StringBuilder().append(track.trackType)
                                           .append(": saw BUFFER_FLAG_SYNCFRAME: ")
                                           .append(bufferInfo.presentationTimeUs);
                        if (this.muxerStarted) {
                            track.flushed = true;
                        }
                    }
                    else if (!track.flushed) {
                        new StringBuilder().append(track.trackType)
                                           .append(": haven't seen BUFFER_FLAG_SYNCFRAME yet: ")
                                           .append(bufferInfo.presentationTimeUs);
                    }
                }

                // Position and limit narrow the buffer to the sample's bytes, from offset to
                // offset + size. A buffer with no payload, or one that arrives before the muxer
                // starts, is released without being written.
                if (bufferInfo.size != 0 && this.muxerStarted) {
                    buffer.position(bufferInfo.offset);
                    buffer.limit(bufferInfo.offset + bufferInfo.size);
                    if (bufferInfo.flags != 0 && bufferInfo.flags != MediaCodec.BUFFER_FLAG_SYNC_FRAME) {
                        new StringBuilder().append(track.trackType)
                                           .append(": flags: ")
                                           .append(bufferInfo.flags);
                    }

                    // Negative timestamps are clamped to 0 before the ordering check.
                    if (bufferInfo.presentationTimeUs < 0L) {
                        bufferInfo.presentationTimeUs = 0L;
                    }

                    long pTime = track.pendingTimestamp;
                    // Audio timestamps must not go backwards: push them one 1024-sample frame at 44.1 kHz ahead
                    if (track.trackType == 1 && bufferInfo.presentationTimeUs < pTime) {
                        // 1024000000 / 44100 truncates to 23219 µs, so a previous 500000 and an
                        // incoming 480000 give 523219. Equal timestamps pass unchanged.
                        bufferInfo.presentationTimeUs = pTime + (1024 * 1000000L) / 44100L;
                    }

                    // Recorded for each written sample on either track, but only track type 1
                    // compares against it.
                    track.pendingTimestamp = bufferInfo.presentationTimeUs;
                    ReflectiveMuxer muxer = this.muxer;
                    int index = track.typeIndex;
                    MediaCodec.BufferInfo info = bufferInfo;
                    ByteBuffer muxed = buffer;
                    int trackIndex = index;

                    // Lookup failures are swallowed here, and the sample is then skipped without a
                    // log.
                    if (muxer.writeSampleMethod == null) {
                        try {
                            muxer.writeSampleMethod = 
                                muxer.muxerObject.getClass().getMethod("writeSampleData", 
                                                                       int.class, 
                                                                       ByteBuffer.class, 
                                                                       MediaCodec.BufferInfo.class);
                        } catch (Exception ex) { }
                    }

                    if (muxer.writeSampleMethod != null) {
                        try {
                            muxer.writeSampleMethod.setAccessible(true);
                            muxer.writeSampleMethod.invoke(muxer.muxerObject, trackIndex, muxed, info);
                        } catch (IllegalArgumentException ex) {
                            GalveraLog.error("IllegalArgumentException");
                        } catch (IllegalAccessException ex) {
                            GalveraLog.error("IllegalAccessException");
                        } catch (InvocationTargetException ex) {
                            GalveraLog.error(new StringBuilder().append("InvocationTargetException: ")
                                                                  .append(ex.getCause()
                                                                            .getMessage())
                                                                  .toString());
                        }
                    }
                }
                else if (!this.muxerStarted) {
                    new StringBuilder().append(track.trackType)
                                       .append(": has data, but no muxer started yet");
                }

                try {
                    // Every dequeued buffer is returned to the codec, whether it was written or
                    // not.
                    track.codec.releaseOutputBuffer(encoderStatus, false);
                }
                catch (Exception ex) {
                    new StringBuilder().append(track.trackType)
                                       .append(": could not release output buffer!");
                }

                // End of stream sets outputEos, which the rotation check in EncodeLoop counts, and
                // ends this drain.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    track.outputEos = true;
                    new StringBuilder().append(track.trackType)
                                       .append(": reached end of stream unexpectedly");
                    break;
                }
            }
            else {
                // Any other status is logged, and the loop dequeues again.
                GalveraLog.warning(new StringBuilder().append(track.trackType)
                                                        .append(": unexpected result from dequeueOutputBuffer: ")
                                                        .append(encoderStatus)
                                                        .toString());
            }
        }

        return result == true ? 1 : -1;
    }

    /**
     * Creates an instance for a new id and returns true; for an id that is already present it
     * keeps the existing instance and returns false.
     */
    public static boolean register(int id) {
        if (instances == null) {
            instances = new SparseArray();
        }

        if (instances.get(id) == null) {
            instances.put(id, new TrackMuxer(id));
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns null when nothing has been registered or the id is unknown.
     */
    public static TrackMuxer get(int id) {
        if (instances != null) {
            return instances.get(id);
        }
        else {
            return null;
        }
    }

    /**
     * Removes only the registry entry; the instance's thread, encoders and muxer are left as they
     * are.
     */
    public static void unregister(int id) {
        if (instances != null && instances.get(id) != null) {
            instances.remove(id);
        }
    }
}
