/*
 * Wraps one MediaCodec encoder for a video track (type 0) or an audio track (type 1), with
 * settings read from the native bridge's key store. A caller configures the track, creates the
 * codec, optionally evaluates and creates an input surface, and starts it. It then fetches input
 * buffers and queues them with strictly increasing timestamps, calls flush to queue end of stream,
 * and releases it. Video can take frames through an EGL helper bound to the current EGL context
 * instead of codec byte buffers, and the input methods branch on that mode.
 */
package com.galvera.Galvera.encoding;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.view.Surface;

import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.GalveraLog;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

@TargetApi(16) @SuppressLint("NewApi") public final class EncoderTrack
{
    /**
     * -1 until configure succeeds; then 0 for video or 1 for audio.
     */
    int trackType;
    MediaCodec.BufferInfo bufferInfo;
    MediaCodec codec;
    ByteBuffer[] outputBuffers;
    private ByteBuffer[] inputBuffers;
    /**
     * Index of a dequeued codec input buffer still held, or -1 when none; surface mode reports 0.
     */
    int inputIndex;
    MediaFormat format;
    private MediaFormat pendingFormat;
    /**
     * Microsecond timestamps of the first and last accepted input since start, both -1 before any
     * input.
     */
    long firstTimestamp;
    long lastTimestamp;
    boolean endOfStreamQueued;
    boolean stopped;
    /**
     * Held weakly so this track does not keep the muxer reachable.
     */
    private WeakReference callbackRef;
    /**
     * Guards queueInputBuffer so only one thread submits input at a time.
     */
    private Object lock;
    private boolean useSurface;
    private EglHelper surfaceHelper;
    private ByteBuffer surfaceBuffer;
    int type;
    public boolean enabled;
    private MediaCodecInfo codecInfo;
    private String mimeType;
    long timestampOffset;
    long pendingTimestamp;
    boolean outputEndOfStream;

    public EncoderTrack(TrackMuxer callback)
    {
        type = 0;
        trackType = -1;
        enabled = false;
        codec = null;
        bufferInfo = null;
        inputBuffers = null;
        outputBuffers = null;
        inputIndex = -1;
        format = null;
        pendingFormat = null;
        codecInfo = null;
        mimeType = null;
        firstTimestamp = -1;
        lastTimestamp = -1;
        pendingTimestamp = -1;
        timestampOffset = 0;
        endOfStreamQueued = false;
        outputEndOfStream = false;
        stopped = false;
        callbackRef = null;
        lock = new Object();
        useSurface = false;
        surfaceHelper = null;
        surfaceBuffer = null;
        if(callbackRef == null && callback != null)
            callbackRef = new WeakReference(callback);
    }

    /**
     * Unknown track types return false without changing state; a missing selected encoder for the
     * type also returns false.
     */
    public final boolean configure(int trackTypeValue)
    {
        if(trackTypeValue == 0)
        {
            trackType = trackTypeValue;
            // Only video reads the surface flag; an audio track keeps its earlier value, false
            // after construction.
            useSurface = GalveraNativeBridge.getBoolean("encoder-has-surface", false);
            if(EncoderInfo.selectedVideoEncoder == null || EncoderInfo.selectedVideoEncoder.codecInfo == null)
            {
                GalveraLog.warning("Unable to find an appropriate codec for video");
                return false;
            }
            codecInfo = EncoderInfo.selectedVideoEncoder.codecInfo;
            mimeType = EncoderInfo.selectedVideoEncoder.mimeType;
            // Missing keys fall back to defaults: width and height 0, bitrate 3 × 1024 × 1000 =
            // 3,072,000 bits per second, 30 frames per second, a key frame every 1 second.
            format = MediaFormat.createVideoFormat(mimeType, GalveraNativeBridge.getInt("width", 0), GalveraNativeBridge.getInt("height", 0));
            format.setInteger("color-format", GalveraNativeBridge.getInt("color-format", 0));
            format.setInteger("bitrate", GalveraNativeBridge.getInt("bitrate", 3 * 1024 * 1000));
            format.setInteger("frame-rate", GalveraNativeBridge.getInt("frame-rate", 30));
            format.setInteger("i-frame-interval", GalveraNativeBridge.getInt("i-frame-interval", 1));
            format.setInteger("stride", GalveraNativeBridge.getInt("stride", 0));
            format.setInteger("slice-height", GalveraNativeBridge.getInt("slice-height", 0));
        } else
        if(trackTypeValue == 1)
        {
            trackType = trackTypeValue;
            if(EncoderInfo.selectedAudioEncoder == null || EncoderInfo.selectedAudioEncoder.codecInfo == null)
            {
                GalveraLog.warning("Unable to find an appropriate codec for audio");
                return false;
            }
            codecInfo = EncoderInfo.selectedAudioEncoder.codecInfo;
            mimeType = EncoderInfo.selectedAudioEncoder.mimeType;
            // Audio defaults to 44100 Hz stereo, with a fixed 64000 bits per second and at most
            // 16384 bytes per input buffer.
            format = MediaFormat.createAudioFormat(mimeType, GalveraNativeBridge.getInt("sample-rate", 44100), GalveraNativeBridge.getInt("channel-count", 2));
            format.setInteger("aac-profile", 5);
            format.setInteger("bitrate", 64000);
            format.setInteger("max-input-size", 16384);
        } else
        {
            return false;
        }
        GalveraLog.info((new StringBuilder("Initialized: type=")).append(trackType).append(" codec=").append(codecInfo.getName()).append(" format=").append(format).toString());
        // Staged rather than applied; createCodec copies it into format when it configures the
        // codec.
        pendingFormat = format;
        return true;
    }

    /**
     * Reuses an existing codec instance and reconfigures it with the staged format. configure
     * must come before createInputSurface in evaluateSurface or createSurface. Any exception
     * returns false.
     */
    public final boolean createCodec()
    {
        boolean success;
        try
        {
            // Created once from the selected codec's name; without a successful configure
            // codecInfo is null and the exception makes this return false.
            if(codec == null)
                codec = MediaCodec.createByCodecName(codecInfo.getName());
            format = pendingFormat;
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The ready-for-surface flag stays true until createSurface builds the surface and
            // clears it.
            if(useSurface) {
            	GalveraNativeBridge.setBoolean("ready-for-surface", true);
            }
            success = true;
        }
        catch(Exception exception)
        {
            (new StringBuilder("Error configuring ")).append(trackType).append(" MediaCodec: ").append(exception.getCause()).append(", ").append(exception.getMessage()).toString();
            success = false;
        }
        return success;
    }
    
    /**
     * Publishes a new input surface under evaluate-surface only for the duration of the setObject
     * call, then removes the key and releases it. Without surface mode nothing happens and true is
     * returned.
     */
    public final boolean evaluateSurface() 
    {
        boolean result = false;
		Surface surface = null;
    	try {
			if (useSurface) {
				surface = codec.createInputSurface();
				if (surface != null) {
					GalveraNativeBridge.setObject("evaluate-surface", surface);
					GalveraNativeBridge.removeKey("evaluate-surface");
					surface.release();
				}
			}
			result = true;
		}
    	catch (Exception e) 
    	{
    		GalveraLog.error((new StringBuilder()).append("Error configuring surface ").append(trackType).append(" MediaCodec: ").append(e.getCause()).append(", ").append(e.getMessage()).toString());
		}
    	return result;
    }

    /**
     * Must run on a thread with a current EGL context, since the helper is keyed by that context.
     * The 512-byte direct buffer is only what getInputBuffer returns in surface mode; frames
     * travel through the surface.
     */
    public final boolean createSurface()
    {
        boolean success = false;
		Surface surface = null;
        try
        {
            if(useSurface)
            {
                surface = codec.createInputSurface();
                EGLContext eglContext = EGL14.eglGetCurrentContext();
                // Replace any helper already bound to this context
                if (EglHelper.find(eglContext) != null)
                    EglHelper.release(eglContext);
                EglHelper.attach(eglContext, surface);
                surfaceHelper = EglHelper.find(eglContext);
                surfaceBuffer = ByteBuffer.allocateDirect(512);
                GalveraNativeBridge.setBoolean("ready-for-surface", false);
            }
            success = true;
        }
        catch(Exception exception)
        {
            GalveraLog.error((new StringBuilder("Error creating surface ")).append(trackType).append(" MediaCodec: ").append(exception.getCause()).append(", ").append(exception.getMessage()).toString());
            success = false;
        }
        return success;
    }

    /**
     * Surface mode first polls for surfaceHelper up to 100 times with 15 ms sleeps, about 1.5
     * seconds, stopping early on interruption, then starts the codec whether or not the helper
     * appeared.
     */
    public final boolean start()
    {
        if(useSurface)
        {
            int cnt = 0;
            do
            {
                if(surfaceHelper != null || cnt >= 100)
                    break;
                cnt++;
                try
                {
                    Thread.sleep(15L);
                }
                catch(InterruptedException e) { break; }
            } while(true);
        }
        try
        {
            codec.start();
        }
        catch(Exception exception)
        {
        	(new StringBuilder("Error starting ")).append(trackType).append(" encoder: ").append(exception.getCause()).append(", ").append(exception.getMessage()).toString();
            return false;
        }
        // Buffer arrays are read only after codec.start; getInputBuffer indexes inputBuffers by
        // the dequeued index.
        inputBuffers = codec.getInputBuffers();
        outputBuffers = null;
        try
        {
            outputBuffers = codec.getOutputBuffers();
        }
        catch(Exception exception)
        {
            return false;
        }
        bufferInfo = new MediaCodec.BufferInfo();
        // Resets end-of-stream flags and timestamps so a later start begins a fresh stream;
        // setTimestamp(-1) puts lastTimestamp back to -1.
        endOfStreamQueued = false;
        outputEndOfStream = false;
        stopped = false;
        firstTimestamp = -1L;
        setTimestamp(-1L);
        pendingTimestamp = -1L;
        return true;
    }

    public final void queueInputBuffer(int index, int size, long presentationTimeUs, int flags)
    {
        // Input after end of stream, or with no codec, is dropped.
        if(codec == null || endOfStreamQueued) {
        	if(!endOfStreamQueued)
            	(new StringBuilder("queueInputBuffer ")).append(trackType).append(" EOS was already signaled").toString();
            return;
        }
        synchronized(lock) {
            try {
            	// Timestamps must strictly increase: with lastTimestamp 1000, a call at 1000 is
            	// ignored and one at 1033 is accepted and becomes the new last.
            	if (lastTimestamp < presentationTimeUs) {
                    if(useSurface) {
                        // Returning inside synchronized releases the lock; no timestamp is
                        // recorded.
                        if(surfaceHelper == null)
                            return;
                        surfaceHelper.setPresentationTime(presentationTimeUs);
                        // A surface input cannot carry flags, so end of stream is signalled on the codec
                        // instead of swapping a frame.
                        if(flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            codec.signalEndOfInputStream();
                        else
                            surfaceHelper.swapBuffers();
                    } else {
                        // Data always starts at offset 0; resetting inputIndex makes the next
                        // getInputBuffer dequeue a fresh buffer.
                        codec.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
                        inputIndex = -1;
                    }
                    setTimestamp(presentationTimeUs);
                } else {
                	(new StringBuilder("queueInputBuffer ")).append(trackType).append(" timeStamp invalid: ").append(lastTimestamp).append(" > ").append(presentationTimeUs).toString();
                }
            }
            catch(Exception e) {
                (new StringBuilder("queueInputBuffer ")).append(trackType).append(" MediaCodec: ").append(e.getCause()).append(", ").append(e.getMessage()).toString();
            }
        }
    }

    public final boolean flush()
    {
        boolean success = true;
        // Does nothing unless a codec exists, at least one input was accepted and end of stream is
        // not yet queued; those cases return true.
        if(codec != null && lastTimestamp != -1 && !endOfStreamQueued)
        {
            try
            {
                // Surface mode uses index 0 since no codec buffer is needed; otherwise it waits up
                // to 10000 µs (10 ms) for one.
                if(useSurface) 
                	inputIndex = 0;
                else 
                	inputIndex = codec.dequeueInputBuffer(10000L);
            }
            catch(Exception e)
            {
                (new StringBuilder("dequeueInputBuffer ")).append(trackType).append(" MediaCodec: ").append(e.getCause()).append(", ").append(e.getMessage()).toString();
                return false;
            }
            // A negative index means no buffer came free in time; flush then returns true without
            // queueing end of stream.
            if(inputIndex >= 0)
            {
                try
                {
                    // The end-of-stream stamp is 100000 µs (0.1 s) past the last input so it
                    // passes the strictly-increasing check; lastTimestamp 5000000 gives 5100000.
                    // After this, further input is dropped.
                    queueInputBuffer(inputIndex, 0, lastTimestamp + 100000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    endOfStreamQueued = true;
                }
                catch(Exception exception)
                {
                    return false;
                }
                (new StringBuilder("Flushing ")).append(trackType).append(" encoder: firstTimestamp=").append(firstTimestamp).append(" lastTimestamp=").append(lastTimestamp).toString();
            }
            else
                (new StringBuilder("Flushing ")).append(trackType).append(" encoder: _inputIndex not valid: ").append(inputIndex).toString();
        }
        return success;
    }

    /**
     * Drops the codec, helper and buffer; always returns true, and a later createCodec builds a
     * new codec.
     */
    public final boolean release()
    {
        if(codec != null) {
        	codec.release();
        	codec = null;
        }
        
        if(surfaceHelper != null) {
        	surfaceHelper = null;
        }
        if (surfaceBuffer != null) {
            surfaceBuffer = null;
        }
        return true;
    }

    public final ByteBuffer getInputBuffer()
    {
        ByteBuffer buffer = null;
        try
        {
        	// Surface mode returns null until createSurface has set the helper; otherwise it
        	// prepares the helper and returns the small direct buffer.
        	if(useSurface) {
        		if(surfaceHelper == null)
                    return null;
				surfaceHelper.prepare();
				buffer = surfaceBuffer;
        	} else {
        		// A buffer dequeued but not yet queued is reused; with none free after 10 ms, or
        		// on an exception, null is returned.
        		if (inputIndex < 0)
        			inputIndex = codec.dequeueInputBuffer(10000L);
        		if(inputIndex >= 0) {
        			buffer = inputBuffers[inputIndex];
        			// clear resets position and limit so the caller writes from the start of the
        			// buffer.
        			buffer.clear();
        		}
        	}
        }
        catch(Exception exception)
        {
            (new StringBuilder("dequeueInputBuffer ")).append(trackType).append(" MediaCodec: ").append(exception.getCause()).append(", ").append(exception.getMessage()).toString();
        }
        return buffer;
    }

    /**
     * Surface mode always reports index 0; otherwise the held index, or -1 when none.
     */
    public final int getInputIndex()
    {
    	if(useSurface) 
    		inputIndex = 0;
        return inputIndex;
    }

    /**
     * firstTimestamp is taken only while it is -1, so after start inputs at 1000 then 2000 leave
     * first 1000 and last 2000.
     */
    private void setTimestamp(long timeStamp)
    {
        if(firstTimestamp == -1)
            firstTimestamp = timeStamp;
        lastTimestamp = timeStamp;
    }
}
