/*
 * Loads images over HTTP in background AsyncTasks, keeps a copy in the images directory, and
 * reuses that copy when a HEAD request's headers allow; the decoded Bitmap goes to an
 * ImageCallback. downloadFile starts a DownloadTask from the main handler; doInBackground checks
 * the cached file, falls back to downloadToFile, and onPostExecute calls the listener. URLs
 * carrying user:password@ send Basic auth on both the HEAD and the GET request. CacheCleanupTask
 * separately deletes the cache-root directories that CleanupFileFilter accepts.
 */
package com.galvera.Galvera.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.imageloader.ImageCallback;
import com.galvera.Galvera.model.Features;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class ImageLoader {

  /**
   * Used for asynchronously loading an image.
   *
   * @param url
   *            Potentially identifier for loaded image
   * @param callback
   *            Implements ImageCallback interface to get callbacks from
   *            ImageLoader
   *
   */
  public static void loadImage(String url, ImageCallback callback) {
    File file = new File(url);
    String mFileName = file.getName();
    downloadFile(url, mFileName, callback);
  }

  /**
   * Used for asynchronously downloading a file.
   *
   * @param url
   *            Url of required image
   * @param fileName
   *            Filename to save to
   * @param callback
   *            Implements ImageCallback interface to get callbacks from
   *            ImageLoader
   *
   */
  public static void downloadFile(final String url, final String fileName, final ImageCallback callback) {
    // The task is created and started from a Runnable posted to the main handler, since AsyncTask
    // must be executed from the main thread, and onPostExecute then runs there.
    Config.createMainHandler().post(new Runnable() {

      @Override
      public void run() {
        DownloadTask task = new DownloadTask(callback);
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
        // lets several downloads proceed at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, fileName);
        } else {
          task.execute(url, fileName);
        }
      }
    });
  }

  /**
   * Parses the user name and password embedded in a url.
   *
   * @param url
   *            Url of image
   *
   */
  public static ArrayList<String> parseCredentials(String url) {
    ArrayList<String> creds = null;
    if (url != null && url.contains("@")) {
      String protocol = "http://";
      if (url.startsWith("https://")) {
        protocol = "https://";
      }
      String noProtoUrl = url.startsWith(protocol) ? url.substring(protocol.length()) : url;
      noProtoUrl = noProtoUrl.split("[/?#]", 2)[0];
      int at = noProtoUrl.lastIndexOf("@");
      if (at >= 0) {
        noProtoUrl = noProtoUrl.substring(0, at);
        int colon = noProtoUrl.indexOf(":");
        String username = colon >= 0 ? noProtoUrl.substring(0, colon) : noProtoUrl;
        // Without a colon, the whole userinfo is the username and the password is empty.
        String password = colon >= 0 ? noProtoUrl.substring(colon + 1) : "";
        creds = new ArrayList<String>();
        creds.add(username);
        creds.add(password);
      }
    }
    return creds;
  }

  /**
   * Background loading tasks extend this AsyncTask.
   *
   */
  private final static class DownloadTask extends AsyncTask<String, Void, Boolean> {

    /**
     * url and fileName are filled from the execute arguments in doInBackground, and bitmap holds
     * the decoded result for onPostExecute.
     */
    private String url = null;
    private String fileName = null;
    private Bitmap bitmap = null;
    private ImageCallback listener = null;
    private HttpURLConnection connection = null;
    private boolean cancelled = false;

    /**
     * Constructor for calling downloadFile
     *
     * @param listener
     *            Connect to listeners using this callbacks interface
     *
     */
    public DownloadTask(ImageCallback listener) {
      this.listener = listener;
    }

    @Override
    protected void onCancelled() {
      this.cancelled = true;
    }

    /**
     * Sends "user:password" Base64-encoded as a Basic Authorization header; NO_WRAP keeps the
     * value on one line, as a header requires.
     */
    private static void addCredentials(HttpURLConnection connection, ArrayList<String> credentials) {
      String auth = credentials.get(0) + ":" + credentials.get(1);
      connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
    }

    private HttpURLConnection openHeadConnection(String url) {
      HttpURLConnection connection = null;
      // setFollowRedirects is a static setting, so it applies to every HttpURLConnection opened
      // afterwards in the process. On an exception, the connection is returned as far as it was
      // assigned, possibly null, and the header helpers below then report no information.
      try {
        // accept redirects
        HttpURLConnection.setFollowRedirects(true);
        final ArrayList<String> credentials = parseCredentials(url);

        URL mURL = new URL(url);

        // open connection
        connection = (HttpURLConnection) mURL.openConnection();
        if (credentials != null) {
          addCredentials(connection, credentials);
        }

        // make a HEAD request
        connection.setRequestMethod("HEAD");

      } catch (Exception e) {
        new StringBuilder("Error opening head connection: ").append(e.getMessage());
      }

      return connection;
    }

    /**
     * Returns true only for a 304 response; any error, including a null connection, leaves the
     * code at -1 and gives false.
     */
    private static boolean isNotModified(HttpURLConnection connection) {
      boolean result = false;
      int respCode = -1;

      try {
        respCode = connection.getResponseCode();
      } catch (Exception e) {
        // safe to ignore
        new StringBuilder("Error getting remote file changed status: ").append(e.getMessage());
      }

      if (respCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
        result = true;
      }

      return result;
    }

    /**
     * getLastModified gives 0 when the header is missing, so only positive values become a Date.
     */
    private static Date getRemoteLastModified(HttpURLConnection connection) {
      Date result = null;
      long lastModified = -1;

      try {
        lastModified = connection.getLastModified();
      } catch (Exception e) {
        // safe to ignore
        new StringBuilder("Error fetching last-modified info: ").append(e.getMessage());
      }

      if (lastModified > 0) {

        result = new Date(lastModified);
      }

      return result;
    }

    /**
     * Buffers the whole body in memory, decodes it into bitmap and, when fileName is given, writes
     * the raw bytes under the images directory. It returns false on a malformed URL or on any
     * failure while reading, decoding or writing. A failure in setup or connect is only logged,
     * and reading is still tried if the connection object exists.
     */
    private boolean downloadToFile(String url, String fileName) {
      URL connectionUrl = null;
      try {
        connectionUrl = new URL(url);
      } catch (Exception e) {
        GalveraLog.info(new StringBuilder("Problems with url: ").append(e.getMessage()).toString());
        onCancelled();
        return false;
      }

      try {
        final ArrayList<String> credentials = parseCredentials(url);

        // open connection
        connection = (HttpURLConnection) connectionUrl.openConnection();
        if (credentials != null) {
          addCredentials(connection, credentials);
        }

        connection.setUseCaches(false);

        // attempt to make connection.
        connection.setConnectTimeout(10 * 1000); // 10 seconds
        connection.setReadTimeout(10 * 1000); // 10 seconds
        connection.connect();
      } catch (Exception e) {
        GalveraLog.info(new StringBuilder("Problems opening connection: ").append(e.getMessage()).toString());
      }
      if (connection != null) {
        InputStream inputStream = null;
        try {
          // open stream to read file contents
          inputStream = new BufferedInputStream(connection.getInputStream());
        } catch (Exception e) {
          GalveraLog.info(new StringBuilder("Problems opening stream: ").append(e.getMessage()).toString());
        }

        // create output stream and read file from internet.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        onCancelled();

        byte data[] = new byte[1024];
        int count;
        try {
          // A null inputStream makes this loop throw, which the catch below turns into false.
          while ((count = inputStream.read(data)) != -1) {
            publishProgress();
            outputStream.write(data, 0, count);
          }

          InputStream mInputStream = new ByteArrayInputStream(outputStream.toByteArray());
          // decodeStream returns null for bytes that are not an image, and the method still
          // returns true, so the listener can receive a null bitmap.
          bitmap = BitmapFactory.decodeStream(mInputStream);

          // save to file if filename is not null
          if (fileName != null) {
            // Only the base name of fileName is used, so any directory part is dropped and the
            // file lands directly in the images directory.
            OutputStream writer = Features.openOutputStream(Features.getImagesDir() + "/" + new File(fileName).getName());
            writer.write(outputStream.toByteArray());
            writer.flush();
            writer.close();
          }

        } catch (Exception e) {
          GalveraLog.info(new StringBuilder("Problems downloading file: ").append(e.getMessage()).toString());
          return false;
        }

        // close streams, the input stream may be null
        try {
          outputStream.flush();
          outputStream.close();
          inputStream.close();
        } catch (Exception e) {
          new StringBuilder("Problems closing connection: ").append(e.getMessage());
        }
        return true;
      }

      return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // The callback fires only on success and gets the url and the possibly null bitmap; the
      // fields are then cleared to drop the references.
      if (result && listener != null) {
        listener.onImageLoaded(url, bitmap);
      }
      url = null;
      listener = null;
      connection = null;
      listener = null;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
      boolean result = false;

      // Argument 0 is the URL and argument 1 the optional file name; missing ones stay null.
      if (strings != null) {

        if (strings.length > 0) {
          url = strings[0];
        }
        if (strings.length > 1) {
          fileName = strings[1];
        }
      }

      boolean fileExists;

      // only consider cached image if a filename has been provided
      if (fileName != null) {
        // Without a file name there is no cache lookup: the image is always downloaded and never
        // saved.
        fileExists = Features.exists(Features.getImagesDir() + "/" + new File(fileName).getName());
      } else {
        fileExists = false;
      }

      if (fileExists) {

        // get last modified info
        Date remoteLastModified;
        // The HEAD connection is used only for its headers; if it could not be opened, both
        // helpers report no information.
        HttpURLConnection conn = openHeadConnection(url);

        // retrieve header info
        remoteLastModified = getRemoteLastModified(conn);
        boolean isRemoteNotModified = isNotModified(conn);

        // retrieving file info
        Date cachedFileLastModified = Features.lastModified(Features.getImagesDir() + "/" + new File(fileName).getName());
        long cachedFileSize = Features.fileSize(Features.getImagesDir() + "/" + new File(fileName).getName());


        // cached file stays valid unless the remote file is newer
        boolean isCachedFileRemovedNotModified;

        // A cached file written before the remote Last-Modified time counts as stale; with no
        // Last-Modified header, the cached copy counts as current.
        if (remoteLastModified != null && cachedFileLastModified.before(remoteLastModified)) {
          // remote has been changed, hence cached file is not valid
          isCachedFileRemovedNotModified = false;
        } else {
          isCachedFileRemovedNotModified = true;
        }

        // The cached file is decoded only if it is non-empty, the HEAD code was not 304 and the
        // file is not stale. Any other case falls through to a full download that rewrites it.
        if (cachedFileSize > 0 && !isRemoteNotModified && isCachedFileRemovedNotModified) {

          // use the cached file
          bitmap = BitmapFactory.decodeFile(Features.getImagesDir() + "/" + new File(fileName).getName());
          result = true;
        }

      }

      if (!result) {
        result = downloadToFile(url, fileName);
      }

      return result;
    }
  }

  /**
   * Deletes leftover directories under the external cache root in the background and always
   * reports true.
   */
  static final class CacheCleanupTask extends AsyncTask<String, Void, Boolean> {

    private CacheCleanupTask() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
      result.booleanValue();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
      // Top-level directories with these names are never removed; the keepFiles names do not count
      // as content when an installed package's directory is judged.
      List<String> ignoreDirectories = Arrays.asList(
        "images", "prefetch", "driver");
      List<String> keepFiles = Arrays.asList(
        ".nomedia", "settings.json", "cache.json",
        "failsafe.json", "success.json");

      java.io.File fsRoot = new File(Features.getExternalCacheRoot());

      // listFiles returns null if the root is missing or unreadable, and then nothing is deleted.
      File[] filesToRemove = fsRoot.listFiles(new CleanupFileFilter(this, ignoreDirectories, keepFiles));
      if(filesToRemove != null) {
        for(File file : filesToRemove) {

          new StringBuilder("Removing: ").append(file.toString());

          Features.deleteRecursive(file);
        }
      }

      return true;
    }
  }
}
