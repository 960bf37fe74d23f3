package galvera.standin;

import com.galvera.Galvera.communication.GalveraNativeBridge;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the screen recorder inside the native library libgalvera.so. The JNI shim
 * stubs/native/galvera.c forwards every native method of GalveraNativeBridge here.
 *
 * Like the recorder, it keeps the values the Java side stores through storeKeyChangedEvent,
 * reports itself ready for recording once "initialized" is set, opens a session and reports
 * onGalveraRecordingStarted when recording starts, reports onGalveraRecordingStopped when it
 * stops, and hands a thumbnail to the Java side as a texture id or as a JPEG file in the session.
 * It supports FaceCam (a preview texture id): it tells the Java side when its graphics are
 * initialized and has FaceCam record while the game records. It captures no frames.
 */
public final class NativeRecorder {
    private static final Map<String, Object> keys = new HashMap<String, Object>();
    private static boolean recording = false;
    private static boolean paused = false;
    private static final List<String> voidCalls = new ArrayList<String>();

    private NativeRecorder() {
    }

    /** Forgets all state, as a freshly loaded library. */
    public static synchronized void reset() {
        keys.clear();
        recording = false;
        paused = false;
        voidCalls.clear();
    }

    /** The names of the void calls made so far, oldest first. */
    public static synchronized List<String> calls() {
        return new ArrayList<String>(voidCalls);
    }

    /** The value the Java side last stored under key, or null. */
    public static synchronized Object key(String key) {
        return keys.get(key);
    }

    public static synchronized void keyChanged(String key, Object value) {
        keys.put(key, value);
        if ("initialized".equals(key) && Boolean.TRUE.equals(value)) {
            GalveraNativeBridge.faceCamGraphicsInitialized();
            GalveraNativeBridge.onGalveraReadyForRecording(isRecordingSupported() ? 1 : 0);
        }
    }

    private static int intKey(String key, int defaultValue) {
        Object value = keys.get(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    private static boolean isSingleCoreDevice() {
        return Runtime.getRuntime().availableProcessors() < 2;
    }

    private static boolean isRecordingSupported() {
        return !(intKey("disableSingleCoreDevices", 0) != 0 && isSingleCoreDevice());
    }

    public static synchronized boolean callBoolean(String name, Object[] args) {
        if ("isRecordingSupported".equals(name)) {
            return isRecordingSupported();
        } else if ("isRecording".equals(name)) {
            return recording;
        } else if ("isPaused".equals(name)) {
            return recording && paused;
        } else if ("snapshotRenderbuffer".equals(name)) {
            // the frame of a running recording is kept as the snapshot
            return recording && !paused;
        } else if ("isSingleCoreDevice".equals(name)) {
            return isSingleCoreDevice();
        } else if ("isFaceCamNativeSupported".equals(name)) {
            return true;
        }
        return false;
    }

    public static synchronized int callInt(String name, Object[] args) {
        if ("faceCamGetTextureId".equals(name)) {
            // the texture the recorder renders the camera preview into
            return 1;
        }
        return 0;
    }

    public static synchronized long callLong(String name, Object[] args) {
        return 0L;
    }

    public static synchronized float callFloat(String name, Object[] args) {
        return 0.0f;
    }

    public static synchronized String callString(String name, Object[] args) {
        return null;
    }

    public static synchronized Object callObject(String name, Object[] args) {
        return null;
    }

    public static void callVoid(String name, Object[] args) {
        synchronized (NativeRecorder.class) {
            voidCalls.add(name);
        }
        if ("startRecording".equals(name)) {
            synchronized (NativeRecorder.class) {
                if (recording || !isRecordingSupported()) {
                    return;
                }
                recording = true;
                paused = false;
            }
            GalveraNativeBridge.openSession();
            GalveraNativeBridge.onGalveraRecordingStarted();
            GalveraNativeBridge.faceCamStartRecording();
        } else if ("stopRecording".equals(name)) {
            synchronized (NativeRecorder.class) {
                if (!recording) {
                    return;
                }
                recording = false;
                paused = false;
            }
            GalveraNativeBridge.faceCamStopRecording();
            GalveraNativeBridge.onGalveraRecordingStopped();
        } else if ("pauseRecording".equals(name)) {
            synchronized (NativeRecorder.class) {
                paused = recording;
            }
        } else if ("resumeRecording".equals(name)) {
            synchronized (NativeRecorder.class) {
                paused = false;
            }
        } else if ("takeThumbnail".equals(name)) {
            takeThumbnail();
        }
        // activity lifecycle calls (onActivityCreated, ...) need nothing here
    }

    private static void takeThumbnail() {
        int textureId;
        int width;
        int height;
        synchronized (NativeRecorder.class) {
            textureId = intKey("thumbnailTargetTextureId", 0);
            width = intKey("thumbnailTargetTextureWidth", 0);
            height = intKey("thumbnailTargetTextureHeight", 0);
            if (textureId <= 0) {
                width = intKey("thumbnailWidth", 128);
                height = Math.max(1, width * 9 / 16);
            }
        }
        if (textureId > 0) {
            GalveraNativeBridge.onGalveraThumbnailReadyAtTextureId(textureId, height > width ? 1 : 0);
            return;
        }
        String path;
        try {
            path = GalveraNativeBridge.addItemToCurrentSession("THUMBNAIL");
        } catch (NullPointerException e) {
            // no session to keep the thumbnail in
            return;
        }
        BufferedImage image = new BufferedImage(Math.max(1, width), height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.DARK_GRAY);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        try {
            ImageIO.write(image, "jpg", new File(path));
        } catch (IOException e) {
            return;
        }
        GalveraNativeBridge.onGalveraThumbnailReadyAtFilePath(path);
    }
}
