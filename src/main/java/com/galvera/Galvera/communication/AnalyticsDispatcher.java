/*
 * Sends analytics event batches either to a web endpoint or to a local file. For the web target,
 * each batch with fewer than maxAttempts tries is posted as JSON to the configured analytics base
 * URL joined with the batch id, and the reply goes to an AnalyticsResponseHandler that holds the
 * batch. For the device target, the JSON of every batch is gathered into one object keyed by its
 * path and written to the event file named by AnalyticsEventQueue. maxAttempts is a public static
 * field that all calls share.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.data.AnalyticsEventBatch;
import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.device.GalveraLog;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public final class AnalyticsDispatcher {

	public static void dispatch(AnalyticsTarget target, HashMap eventMapData)
	{
		// A null or empty map returns at once, so neither target does any work; a null target
		// would throw NullPointerException at the equals call below.
		if(eventMapData == null || eventMapData.size() <= 0)
			return;
		if(target.equals(AnalyticsTarget.WEB))
		{
			Set set = eventMapData.keySet();
			for(Iterator iterator = set.iterator(); iterator.hasNext();)
			{
				Object next = iterator.next();
				String path = (String)next;
				if(eventMapData.containsKey(path) && eventMapData.get(path) != null)
				{
					AnalyticsEventBatch current = (AnalyticsEventBatch)eventMapData.get(path);
					// Batches that have reached maxAttempts tries are skipped; this method never
					// changes tries itself.
					if(current.tries < maxAttempts)
					{
						String baseUrl = Config.getConfigValue("kGalveraAnalyticsBaseWebUrlKey");
						URL url = null;
						// A missing or empty base URL leaves url null, so the batch is skipped
						// without a log line.
						if(baseUrl != null && baseUrl.length() > 0)
						{
							// Example: base "x" with id 7 becomes "x/7", and base "x/" also
							// becomes "x/7", because the slash is added only when it is absent.
							if(!baseUrl.endsWith("/"))
								baseUrl = (new StringBuilder()).append(baseUrl).append("/").toString();
							StringBuilder urlBuilder = new StringBuilder();
							urlBuilder.append(baseUrl);
							urlBuilder.append(current.id);
							baseUrl = urlBuilder.toString();
							try
							{
								url = new URL(baseUrl);
							}
							catch(Exception exception)
							{
								// A malformed URL is logged and url stays null, so only this batch
								// is skipped and the loop goes on.
								url = null;
								StringBuilder errorBuilder = new StringBuilder();
								errorBuilder.append("Could not create url from: ");
								errorBuilder.append(baseUrl);
								baseUrl = errorBuilder.toString();
								GalveraLog.info(baseUrl);
							}
						}
						if(url != null)
						{
							JSONObject jsondata = current.toJson();
							if(jsondata != null)
							{
								StringBuilder logBuilder = new StringBuilder();
								logBuilder.append(url.toExternalForm());
								logBuilder.append(", ");
								logBuilder.append(jsondata.toString());
								String logMessage = logBuilder.toString();
								// The body is built by a second toJson call; the first result only
								// decides whether the post is made.
								HttpHelper.executeJson(HttpMethod.POST, url.toExternalForm(), current.toJson(), new AnalyticsResponseHandler(current));
							}
						}
					}
				}
			}

		} else
		if(target.equals(AnalyticsTarget.DEVICE))
			dispatchDeviceData(eventMapData);
	}

	/**
	 * A batch whose toJson returns null is left out, and if no batch yields JSON nothing is
	 * written.
	 */
	private static void dispatchDeviceData(HashMap eventMapData)
	{
		Set set = eventMapData.keySet();
		JSONObject eventsByPath = null;
		Object next;
		for(Iterator iterator = set.iterator(); iterator.hasNext();)
		{
			next = iterator.next();
			String path = (String)next;
			if(eventMapData.containsKey(path) && eventMapData.get(path) != null)
			{
				AnalyticsEventBatch current = (AnalyticsEventBatch)eventMapData.get(path);
				JSONObject eventData = current.toJson();
				if(eventData != null)
				{
					if(eventsByPath == null)
						eventsByPath = new JSONObject();
					try
					{
						// Each key is the map's path string, so the file holds one object that
						// maps each path to its batch JSON.
						eventsByPath.put(path, eventData);
					}
					catch(Exception exception)
					{
						StringBuilder errorBuilder = new StringBuilder();
						errorBuilder.append("Couldn't add path: ");
						errorBuilder.append(path);
						errorBuilder.append(" and jsonData: ");
						errorBuilder.append(eventData);
						String logMessage = errorBuilder.toString();
						GalveraLog.error(logMessage);
					}
				}
			}
		}
		if(eventsByPath != null)
		{
			String jsonStr = eventsByPath.toString();
			String eventsPath = AnalyticsEventQueue.getEventFilePath();
			// The file is written only when AnalyticsEventQueue supplies a path and the JSON text
			// is non-empty.
			if(eventsPath != null && jsonStr != null && jsonStr.length() > 0)
				FileStorage.writeText(eventsPath, jsonStr);
		}
	}

	/**
	 * Upper bound on tries for a web batch, 10 by default; it is public and can be changed at
	 * runtime.
	 */
	public static int maxAttempts = 10;

}
