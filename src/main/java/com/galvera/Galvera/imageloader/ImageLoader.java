/*
 * Starts image loads by posting a DownloadStarter through Config.createMainHandler(), which then
 * launches the download task. parseUrlCredentials extracts Basic-auth user info from a URL for the
 * task's requests.
 */
package com.galvera.Galvera.imageloader;

import java.io.File;
import java.util.ArrayList;

import com.galvera.Galvera.config.Config;

public final class ImageLoader
{
	public static void loadImage(final String imageUrl, final ImageCallback callback)
	{
		loadImageToFile(imageUrl, new File(imageUrl).getName(), callback);
	}

	public static void loadImageToFile(final String imageUrl, final String savePath,
			final ImageCallback callback)
	{
		Config.createMainHandler().post(
				new DownloadStarter(callback, imageUrl, savePath));
	}

	public static ArrayList parseUrlCredentials(final String url)
	{
		if (url == null || !url.contains("@"))
		{
			return null;
		}
		final String scheme = url.startsWith("https://") ? "https://"
				: "http://";
		// Only an at sign before the first "/", "?" or "#" ends user info; one in the path does not.
		final String authority = (url.startsWith(scheme) ? url.substring(scheme.length())
				: url).split("[/?#]", 2)[0];
		if (!authority.contains("@"))
		{
			return null;
		}
		final String userInfoAndHost = authority.substring(0,
				authority.lastIndexOf("@"));
		final int colon = userInfoAndHost.indexOf(":");
		final String userInfo = colon < 0 ? userInfoAndHost
				: userInfoAndHost.substring(0, colon);
		final String password = colon < 0 ? "" : userInfoAndHost
				.substring(colon + 1);

		final ArrayList result = new ArrayList();
		result.add(userInfo);
		result.add(password);
		return result;
	}
}
