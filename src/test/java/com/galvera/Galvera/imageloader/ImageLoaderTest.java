package com.galvera.Galvera.imageloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.data.FileStorage;

/**
 * The image loader: an image is downloaded once into the images cache and then read from there;
 * the cache cleanup removes stale directories only.
 */
@RunWith(GalveraTestRunner.class)
public class ImageLoaderTest {

    /** A 2x2 red PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==");

    private static Activity resumedHost() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new GalveraActivityCallbacks().onActivityResumed(activity);
        return activity;
    }

    /** Runs the main looper until the background work has produced what the test waits for. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void anImageIsDownloadedOnceThenReadFromTheCache() throws Exception {
        resumedHost();
        final List<String> requests = new ArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img/", exchange -> {
            synchronized (requests) {
                requests.add(exchange.getRequestMethod());
            }
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(200, head ? -1 : PNG.length);
            if (!head) {
                OutputStream body = exchange.getResponseBody();
                body.write(PNG);
            }
            exchange.close();
        });
        server.start();
        try {
            String name = "avatar-" + System.nanoTime() + ".png";
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/" + name;
            final List<Object[]> loaded = new ArrayList<Object[]>();
            ImageCallback callback = new ImageCallback() {
                public void onImageLoaded(String imageUrl, Bitmap bitmap) {
                    loaded.add(new Object[] { imageUrl, bitmap });
                }
            };

            ImageLoader.loadImage(url, callback);
            waitFor(() -> loaded.size() == 1);
            assertEquals(url, loaded.get(0)[0]);
            assertNotNull(loaded.get(0)[1]);
            File cached = new File(FileStorage.getImagesDir() + "/" + name);
            assertArrayEquals(PNG, Files.readAllBytes(cached.toPath()));
            synchronized (requests) {
                assertFalse(requests.contains("HEAD"));
                assertTrue(requests.contains("GET"));
                requests.clear();
            }

            // the second load asks the server only whether the image changed
            ImageLoader.loadImage(url, callback);
            waitFor(() -> loaded.size() == 2);
            assertEquals(url, loaded.get(1)[0]);
            assertNotNull(loaded.get(1)[1]);
            synchronized (requests) {
                assertEquals("[HEAD]", requests.toString());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theCleanupKeepsImagesPrefetchAndInstalledPackages() throws Exception {
        Activity activity = resumedHost();
        // the cleanup looks at the cache root, where each game keeps a folder named after it
        String cache = FileStorage.getExternalCacheRoot();
        final File stale = new File(cache, "com.uninstalled.oldgame");
        File images = new File(cache, "images");
        File prefetch = new File(cache, "prefetch");
        File installed = new File(cache, activity.getPackageName());
        File file = new File(cache, "settings.json");
        for (File dir : new File[] { stale, images, prefetch, installed }) {
            assertTrue(dir.mkdirs() || dir.isDirectory());
        }
        assertTrue(new File(stale, "a.bin").createNewFile());
        assertTrue(file.createNewFile() || file.isFile());

        new CacheCleanupStarter().run();
        waitFor(() -> !stale.exists());

        assertTrue(images.isDirectory());
        assertTrue(prefetch.isDirectory());
        assertTrue(installed.isDirectory());
        assertTrue(file.isFile());
    }
}
