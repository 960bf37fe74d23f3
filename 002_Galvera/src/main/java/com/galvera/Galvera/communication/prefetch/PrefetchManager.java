/*
 * Fetches a manifest of files from the API, keeps one CachedResource per manifest key in a static
 * map, and downloads each file whose checksum differs from the manifest md5 into the cache
 * directory. Per-file outcomes are gathered into a JSON results array, and the shared static
 * pendingCount decides when the optional PrefetchCallback receives it. Separately, getResponse
 * turns a WebView request URL into a key and serves the cached file for keys a manifest has
 * already registered, so prefetch or prefetchAll must run before getResponse can find anything.
 */
package com.galvera.Galvera.communication.prefetch;

import android.webkit.WebResourceResponse;

import com.galvera.Galvera.utils.Features;
import com.galvera.Galvera.utils.Features.ChecksumListener;
import com.galvera.Galvera.utils.Theme;
import com.galvera.Galvera.communication.http.ApiClient;
import com.galvera.Galvera.communication.http.RequestListener;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.core.ApiConfig;
import com.galvera.Galvera.core.DeviceInfo;

import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrefetchManager {
	/**
	 * Last manifest received; replaced on each successful manifest response.
	 */
	static JSONObject manifest;

	/**
	 * Keyed by the manifest's "k" value, which is also the cached file name.
	 */
	private static HashMap<String, CachedResource> entries = new HashMap<String, CachedResource>();

	/**
	 * Reset to the file count by each manifest response.
	 */
	static int pendingCount = 0;

	public static WebResourceResponse getResponse(String key) {
		// extractKey replaces the URL with its key; a URL with no key, or a key not yet
		// registered, gives null, so lookups never add entries. For a query "v=1&epkey=abc" with
		// abc registered, the file for abc is served.
		if (key != null && !entries.containsKey(key = extractKey(key))) {
			return null;
		}
		return key != null ? getOrCreateEntry(key).createResponse() : null;
	}

	private static String buildPrefetchUrl() {
		String host = ApiConfig.getValue("kGalveraAppAPIURLKey");
		host += "api/prefetch";
		JSONObject settings = DeviceInfo.getSettings();
		HashMap<String, String> args = new HashMap<String, String>();
		try {
			args.put("build", settings.getString("build"));
			args.put("platform", settings.getString("platform"));
			args.put("platformVersion", settings.getString("platformVersion"));
			args.put("deviceType", settings.getString("deviceType"));
			args.put("tablet", settings.getBoolean("tablet") ? "true" : "false");
			args.put("sandbox", settings.getBoolean("sandbox") ? "true" : "false");
			args.put("v", "2");

			if (settings.has("installerPackageName")) {
				args.put("ipn",
						settings.getString("installerPackageName"));
			}
			JSONObject theme = Theme.toJson(Theme.getCurrent());
			if (theme != null) {
				args.put("theme", theme.toString());
			}
		} catch (JSONException e) {
			GalveraLog.warning("ERROR: settings object contains invalid data");
		}
		host = ApiClient.buildUrl(host, args);
		return host;
	}

	private static String extractKey(String url) {
		URL parsedUrl;
		try {
			parsedUrl = new URL(url);
		} catch (Exception ex) {
			return null;
		}
		String host = parsedUrl.getHost();
		// Only galvera.com hosts whose URL mentions epkey or ep_key carry a cache key.
		if (host.endsWith("galvera.com") && (url.contains("epkey") || url.contains("ep_key"))) {
			if (parsedUrl.getQuery() == null) {
				return null;
			}
			// The text test above matches anywhere in the URL, so the key must still appear as a
			// query field name; the first epkey or ep_key field wins.
			String[] fields = parsedUrl.getQuery().split("&");
			for (String pair : fields) {
				// For "epkey=a=b" the split gives three parts and only "a" is returned.
				String[] parts = pair.split("=");
				String field = parts[0];
				// A pair without "=" has no value.
				String value = parts.length > 1 ? parts[1] : null;
				if (field != null) {
					if ((field.equals("epkey")) || (field.equals("ep_key"))) {
						new StringBuilder("Returning key: ").append(field).append(" for: ").append(url).toString();
						return value;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Reusing one instance per key keeps its listeners and loading flag across manifest fetches.
	 */
	private static CachedResource getOrCreateEntry(String key) {
		CachedResource entry;
		if (!entries.containsKey(key)) {
			entry = new CachedResource();
			entry.fileName = key;
			entries.put(key, entry);
		} else {
			entry = entries.get(key);
		}
		return entry;
	}

	/**
	 * A request error or malformed manifest JSON goes to onFailure; files already started before a
	 * JSON error keep downloading.
	 */
	private static void requestManifest(final PrefetchCallback callback) {
		RequestListener requestListener = new RequestListener() {
			@Override
			public final void onProgress(long l) {
			}

			@Override
			public final void onError(Exception e) {
				if (callback != null) {
					callback.onFailure(e);
				}
			}

			@Override
			public final void onComplete(Object o) {
				JSONObject response = (JSONObject) o;
				PrefetchManager.manifest = response;
				try {
					final String baseUrl = PrefetchManager.manifest.getString("b");
					final JSONArray results = new JSONArray();
					JSONArray files = PrefetchManager.manifest.getJSONArray("f");
					// The callback fires once this count reaches zero, with one results entry per
					// file; with an empty list it fires at once.
					PrefetchManager.pendingCount = files.length();
					if (files.length() == 0 && callback != null) {
						callback.onSuccess(results);
					}
					for (int i = 0; i < files.length(); i++) {
						final JSONObject file = files.getJSONObject(i);
						final String md5 = file.getString("md5");
						final String mimeType = file.getString("mt");
						String path = file.getString("f");
						if ((!path.startsWith("http:")) && (!path.startsWith("https"))) {
							path = baseUrl + path;
						}
						String key = file.getString("k");
						new StringBuilder().append(key).append(" = ").append(path);
						final CachedResource resource;
						{
							resource = getOrCreateEntry(key);
							// Set before the checksum runs so createResponse does not serve a file
							// that may be replaced.
							resource.loading = true;
							resource.mimeType = mimeType;
							resource.url = path;
						}

						final ChecksumListener checksumListener = new ChecksumListener() {
							@Override
							public final void onChecksum(String localChecksum, String remoteChecksum) {
								// Downloads when the second checksum reported for the local file
								// is missing or differs from the manifest md5, ignoring case.
								if ((remoteChecksum == null) || (!md5.equalsIgnoreCase(remoteChecksum))) {

									PrefetchListener readyListener = new PrefetchListener()
									{
										@Override
										public final void onReady(CachedResource cached) {
											try {
												JSONObject entry = new JSONObject();
												entry.put("updated", true);
												entry.put("file", file);
												entry.put("base", baseUrl);
												results.put(entry);
											} catch (Exception ex) {}
											// With three files the count goes 3, 2, 1, 0, and the
											// third outcome of any kind fires onSuccess.
											PrefetchManager.pendingCount -= 1;
											if (PrefetchManager.pendingCount == 0) {
												if (callback != null) {
													callback.onSuccess(results);
												}
											}
										}

										@Override
										public final void onFailed(CachedResource cached, Exception e) {
											// The entry holds the exception's message, or its
											// cause's message when that is null.
											try {
												JSONObject entry = new JSONObject();
												String msg = e.getMessage();
												if ((msg == null) && (e.getCause() != null)) {
													msg = e.getCause().getMessage();
												}
												entry.put("error", msg);

												entry.put("updated", false);
												entry.put("file", file);
												entry.put("base", baseUrl);
												results.put(entry);
											} catch (Exception ex) {}
											PrefetchManager.pendingCount -= 1;
											if (PrefetchManager.pendingCount == 0) {
												if (callback != null) {
													callback.onSuccess(results);
												}
											}
										}
									};
									synchronized (resource.listeners) {
										final PrefetchListener listener = readyListener;

										// one-shot wrapper that unregisters itself after the first notification
										resource.listeners.add(new PrefetchListener()
										{
											@Override
											public final void onReady(CachedResource cached) {
												listener.onReady(cached);
												resource.removeListener(this);
											}

											@Override
											public final void onFailed(CachedResource cached, Exception e) {
												listener.onFailed(cached, e);
												resource.removeListener(this);
											}
										});
									}
									// loading stays set while the request runs; SaveTask
									// clears it once the file is written.
									resource.loading = true;
									// The resource is the transfer listener, so the download ends
									// in SaveTask and then in one of the listeners above.
									ApiClient.request(
											ApiClient.HttpMethod.GET,
											resource.url, (HttpEntity) null, resource);
								} else {
									new StringBuilder().append("LOCAL: ").append(localChecksum).append(", REMOTE: ").append(resource.url).append(" has not changed since it was last prefetched");
									try {
										JSONObject entry = new JSONObject();
										entry.put("updated", false);
										entry.put("file", file);
										entry.put("base", baseUrl);
										results.put(entry);
									} catch (Exception ex) {}
									// Clearing loading and notifying lets any listeners waiting on
									// this resource go on with the existing file.
									resource.loading = false;
									resource.notifyReady();
									PrefetchManager.pendingCount -= 1;
									if (PrefetchManager.pendingCount == 0) {
										if (callback != null) {
											callback.onSuccess(results);
										}
									}
								}

							}
						};
						// The wrapping listener stores the second checksum as remoteMd5 before the
						// download decision is made.
						Features.computeChecksum(resource.getPath(), new ChecksumListener() {
							@Override
							public final void onChecksum(String localChecksum, String remoteChecksum) {
								resource.remoteMd5 = remoteChecksum;
								checksumListener.onChecksum(localChecksum, remoteChecksum);
							}
						});
					}
				} catch (JSONException e) {
					if (callback != null) {
						callback.onFailure(e);
					}
				}
			}
		};
		ApiClient.request(ApiClient.HttpMethod.GET,
				buildPrefetchUrl(), (HttpEntity) null, requestListener);
	}

	public static void prefetchAll() {
		// The cache directory must exist before SaveTask opens a file in it; every callback use in
		// requestManifest is null-checked, so no callback is needed here.
		Features.ensureDirectory(Features.getCacheDirectory());
		requestManifest(null);
	}

	public static void prefetch(PrefetchCallback callback) {
		Features.ensureDirectory(Features.getCacheDirectory());
		requestManifest(callback);
	}

}
