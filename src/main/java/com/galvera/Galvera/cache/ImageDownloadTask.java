/*
 * Loads one image for an ImageCallback, reusing a copy in the shared images directory unless the
 * server reports a newer one, and downloading otherwise. doInBackground takes a URL and an
 * optional cache path; only the cache path's file name is used, to place the copy under
 * CacheFiles.getImagesDir(). A HEAD request supplies the freshness check, and a full GET fills the
 * bitmap field and rewrites the cached copy. On success onPostExecute hands the URL and bitmap to
 * the listener, then clears the task's references.
 */
package com.galvera.Galvera.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.galvera.Galvera.storage.CacheFiles;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.imageloader.DownloadAuthenticator;
import com.galvera.Galvera.imageloader.HeadRequestAuthenticator;
import com.galvera.Galvera.imageloader.ImageCallback;
import com.galvera.Galvera.imageloader.ImageLoader;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

final class ImageDownloadTask extends AsyncTask
{
    private String url;
    private String cachePath;
    private Bitmap bitmap;
    private ImageCallback listener;
    private HttpURLConnection connection;
    private boolean cancelled;

    public ImageDownloadTask(ImageCallback loadListener) {
        url = null;
        cachePath = null;
        bitmap = null;
        connection = null;
        cancelled = false;
        listener = null;
        listener = loadListener;
    }

    protected final void onCancelled() {
        cancelled = true;
    }

    /**
     * When the URL carries credentials, this sets the process-wide default Authenticator, so it
     * also applies to later connections. The method returns null if the URL cannot be opened. The
     * two helpers below then hit an exception on the null, catch it, and yield no date and false.
     */
    private HttpURLConnection openHeadConnection(String url) {
        HttpURLConnection conn = null;
        try {
            HttpURLConnection.setFollowRedirects(true);
            if (ImageLoader.parseUrlCredentials(url) != null) {
                ArrayList credentials = ImageLoader.parseUrlCredentials(url);
                Authenticator.setDefault(new HeadRequestAuthenticator(this, credentials));
            }
            conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
        } catch (Exception e) {
            new StringBuilder("Error opening head connection: ").append(e.getMessage()).toString();
        }
        return conn;
    }

    private static boolean isNotModified(HttpURLConnection connection) {
        try {
            return connection.getResponseCode() == 304;
        } catch (Exception e) {
            new StringBuilder("Error getting remote file changed status: ").append(e.getMessage()).toString();
            return false;
        }
    }

    /**
     * getLastModified gives 0 when the header is absent, so only a positive value becomes a Date.
     * A missing header and an error both return null.
     */
    private static Date getLastModifiedDate(HttpURLConnection connection) {
        long lastModified = -1;
        try {
            lastModified = connection.getLastModified();
        } catch (Exception e) {
            new StringBuilder("Error fetching last-modified info: ").append(e.getMessage()).toString();
        }
        if (lastModified > 0) {
            return new Date(lastModified);
        }
        return null;
    }

    /**
     * Reads the whole body into memory, decodes it into the bitmap field, and writes the same
     * bytes to the images directory under the base name of imagePath. The file is written only
     * after the full body has been read. Returns false on a malformed URL, a null connection, or
     * any exception while reading or writing.
     */
    private boolean downloadToFile(String imageUrl, String imagePath) {
        URL url = null;
        InputStream is = null;
        try {
            url = new URL(imageUrl);
        } catch (Exception e) {
            GalveraLog.info(new StringBuilder("Problems with url: ").append(e.getMessage()).toString());
            onCancelled();
            return false;
        }

        try {
            if (ImageLoader.parseUrlCredentials(imageUrl) != null) {
                Authenticator.setDefault(new DownloadAuthenticator(this, ImageLoader.parseUrlCredentials(imageUrl)));
            }
            connection = (HttpURLConnection)url.openConnection();
            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
        } catch (Exception e) {
            GalveraLog.info(new StringBuilder("Problems opening connection: ").append(e.getMessage()).toString());
        }

        if (connection != null) {
            // The body comes from a fresh stream opened from the URL, not from the configured
            // connection. If that stream cannot be opened, is stays null and the read loop throws,
            // so the method returns false.
            try {
                is = new BufferedInputStream(url.openStream());
            } catch (Exception e) {
                GalveraLog.info(new StringBuilder("Problems opening stream: ").append(e.getMessage()).toString());
            }

            ByteArrayOutputStream outstream = new ByteArrayOutputStream();

            onCancelled();

            byte[] buffer = new byte[1024];
            int len = 0;
            try {
                while ((len = is.read(buffer)) != -1) {
                    // Progress is published once per chunk of up to 1024 bytes, with no values.
                    publishProgress();
                    outstream.write(buffer, 0, len);
                }
                bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(outstream.toByteArray()));
                if (imagePath != null) {
                    OutputStream fos = CacheFiles.openOutputStream(CacheFiles.getImagesDir() + "/" + new File(imagePath).getName());
                    fos.write(outstream.toByteArray());
                    fos.flush();
                    fos.close();
                }
            }
            catch (Exception e) {
                GalveraLog.info(new StringBuilder("Problems downloading file: ").append(e.getMessage()).toString());
                return false;
            }

            try {
                outstream.flush();
                outstream.close();
                is.close();
            } catch (Exception e) {
                new StringBuilder("Problems closing connection: ").append(e.getMessage()).toString();
            }
            return true;
        }
        return false;
    }

    protected final void onPostExecute(Object response) {
        // The callback fires only on a true result, so a failed load leaves the listener uncalled.
        if (((Boolean)response).booleanValue() && listener != null) {
            listener.onImageLoaded(url, bitmap);
        }
        // Clearing the fields drops the references to the URL, listener and connection once the
        // result is delivered.
        url = null;
        listener = null;
        connection = null;
        listener = null;
    }

    protected final Object doInBackground(Object[] aurl) {
        String[] urls = (String[])aurl;
        boolean hasLocalFile = false;
        if (urls != null) {
            if (urls.length > 0) {
                url = urls[0];
            }
            if (urls.length > 1) {
                cachePath = urls[1];
            }
        }

        // Only the base name of the cache path is used, so "a/b/pic.png" and "pic.png" map to the
        // same file in the images directory.
        if (cachePath != null && CacheFiles.existsAt(CacheFiles.getImagesDir() + "/" + new File(cachePath).getName())) {
            hasLocalFile = true;
        }

        // Use the cached image unless the server reports a newer one
        if (hasLocalFile && CacheFiles.existsAt(CacheFiles.getImagesDir() + "/" + new File(cachePath).getName())) {
            HttpURLConnection connection = openHeadConnection(url);
            Date lastModified = getLastModifiedDate(connection);
            boolean notModified = isNotModified(connection);
            Date fileDate = CacheFiles.getLastModifiedDate(CacheFiles.getImagesDir() + "/" + new File(cachePath).getName());
            long fileSize = CacheFiles.getFileLength(CacheFiles.getImagesDir() + "/" + new File(cachePath).getName());
            // The cached copy is used when it is non-empty, the HEAD status was not 304, and the
            // server sent no Last-Modified or the file is not older than it. For example, a file
            // time of 500 ms against a header of 400 is reused; against a header of 600 the image
            // is downloaded again.
            if (fileSize > 0 && !notModified && fileDate != null && (lastModified == null || !fileDate.before(lastModified))) {
                bitmap = BitmapFactory.decodeFile(CacheFiles.getImagesDir() + "/" + new File(cachePath).getName());
                return true;
            }
        }

        if (downloadToFile(url, cachePath)) {
            return true;
        }
        return false;
    }
}
