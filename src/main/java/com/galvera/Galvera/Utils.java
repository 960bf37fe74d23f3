/*
 * Static helpers that move data between Java collections and org.json, plus standalone tools for
 * MD5 hex digests, ISO timestamp parsing, Base64 encoding through reflection and JPEG video
 * thumbnails. merge folds any number of JSON objects into a fresh one through mergeInto. mergeInto
 * uses toJson to turn Maps, Iterables and arrays into JSONObject or JSONArray values. fromJson
 * goes the other way through toMap and toList. A single entry that fails to convert is dropped and
 * the rest are kept.
 */
package com.galvera.Galvera;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.galvera.Galvera.device.GalveraLog;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseValueOf")
public final class Utils {
	/**
	 * recursively merge two JSON objects
	 * 
	 * @param allowDeepCopy if true, then deeply merge embedded objects; otherwise, just clobber  
	 * @param source
	 * @param target
	 * @returns the merged object (target is modified directly)
	 */
	private static JSONObject mergeInto(boolean allowDeepCopy, JSONObject source, JSONObject target) {
		// Treating a null source as empty means target is returned unchanged.
		if (source == null) {
			source = new JSONObject();
	    }
		
		String[] keys;
		if (source.length() == 0) {
			String[] _keys = {};
			keys = _keys;
		} else {
		
			Iterator keys_iterator = source.keys();
			// The keys are copied into an array sized from length() before any entry of target is
			// written.
			String[] _keys = new String[source.length()];
			int i = 0;
			while (keys_iterator.hasNext())
			{
				String key = (String) keys_iterator.next();
			    _keys[i] = key;
			    i++;
			} 
			keys = _keys;
		}
		for (String key: keys) {
			Object sourceValue;
			try {
				sourceValue = source.get(key);
			} catch (JSONException e) {
				// A source entry that cannot be read becomes null, and org.json's put with a null
				// value removes that key from target.
				sourceValue = null;
			}
			Object targetValue = null;

			// A key absent from target is always copied in through toJson, whatever allowDeepCopy
			// says.
			if (!target.has(key)) {
				// new value for "key" not present in target.
				// We simply add sourceValue to target
				try {
					targetValue = toJson(sourceValue);
					target.put(key, targetValue);
				} catch (JSONException e) {
				}
			} else {
				// allowDeepCopy: we must try to embed values:
				if (allowDeepCopy && sourceValue instanceof JSONObject) {
					JSONObject embeddedSourceObject = (JSONObject) sourceValue;
					
					JSONObject embeddedTargetJson;
					try {
						embeddedTargetJson = target.getJSONObject(key);
						// No put is needed afterwards: the nested target object is changed in
						// place and is already stored under key.
						targetValue = mergeInto(allowDeepCopy, embeddedSourceObject, embeddedTargetJson);
					} catch (JSONException e) {
						// target value is not an object; it is left unchanged
					}
				} else {
					// 1. Source value is not an embedded object
					// 2. We don't want to perform Deep Copy: In any case
					// we'll do a shallow merge by clobbering 
					try {
						targetValue = toJson(sourceValue);
						target.put(key, targetValue);
					} catch (JSONException e) {
					}
				}
			}
		}
		return target;
	}
	
	/**
	 * Later arguments win. For example, {a:1,b:1} then {b:2} gives {a:1,b:2}. Because the merge is
	 * shallow, a nested object in a later argument replaces the earlier one whole, and nested
	 * JSONObjects are shared with the arguments rather than copied. A null argument merges as
	 * empty.
	 */
	public static JSONObject merge(JSONObject... jsonObjects){
        JSONObject json = new JSONObject();
        for(JSONObject jsonObject : jsonObjects) {
            json = mergeInto(false,jsonObject, json);
        }
        return json;
	}
	
	// Recursively attempts to convert Java types that can be converted to JSON to JSON
	@SuppressWarnings("rawtypes")
	public static Object toJson(Object object) {
		if (object instanceof Map) {
			JSONObject json = new JSONObject();
			Map map = (Map) object;
			for (Object key : map.keySet()) {
				try {
					// Only JSONException is caught, so a null map key makes key.toString() throw
					// out of this method.
					json.put(key.toString(), toJson(map.get(key)));
				} catch (JSONException e) {
					// entries that can't be stored are skipped
				} 
			}
			return json;
		} else if (object instanceof Iterable) {
			JSONArray json = new JSONArray();
			for (Object value : ((Iterable) object)) {
				json.put(toJson(value));
			}
			return json;
		} else if (object instanceof String[]) {
			JSONArray json = new JSONArray();
			for (String value : ((String[]) object)) {
				json.put(value);
			}
			return json;
		} else if (object instanceof boolean[]) {
			JSONArray json = new JSONArray();
			for (boolean value : ((boolean[]) object)) {
				json.put(new Boolean(value));
			}
			return json;
		} else if (object instanceof byte[]) {
			JSONArray json = new JSONArray();
			for (byte value : ((byte[]) object)) {
				// Bytes keep their sign, so (byte)0xFF is stored as -1.
				json.put(new Integer(value));
			}
			return json;
		} else if (object instanceof short[]) {
			JSONArray json = new JSONArray();
			for (short value : ((short[]) object)) {
				json.put(new Integer(value));
			}
			return json;
		} else if (object instanceof char[]) {
			JSONArray json = new JSONArray();
			for (char value : ((char[]) object)) {
				// Chars are stored as their numeric code, for example 'A' becomes 65, not as a
				// one-letter string.
				json.put(new Integer(value));
			}
			return json;
		} else if (object instanceof int[]) {
			JSONArray json = new JSONArray();
			for (int value : ((int[]) object)) {
				json.put(new Integer(value));
			}
			return json;
		} else if (object instanceof long[]) {
			JSONArray json = new JSONArray();
			for (long value : ((long[]) object)) {
				json.put(new Long(value));
			}
			return json;
		} else if (object instanceof float[]) {
			JSONArray json = new JSONArray();
			for (float value : ((float[]) object)) {
				// Floats are widened to Double, so 0.1f is stored as 0.10000000149011612.
				json.put(new Double(value));
			}
			return json;
		} else if (object instanceof double[]) {
			JSONArray json = new JSONArray();
			for (double value : ((double[]) object)) {
				json.put(new Double(value));
			}
			return json;
		} else {
			return object;
		}
	}
	
	private static Map toMap(JSONObject object) {
		// A HashMap does not keep the key order of the JSON object.
		Map map = new HashMap();
		Iterator keys = object.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			try {
				map.put(key, fromJson(object.get(key)));
			} catch (JSONException e) {
				// entries that can't be read are skipped
			}
		}
		return map;
	}
	
	private static List toList(JSONArray array) {
		List list = new ArrayList();
		// Elements are added in index order, so when one fails to read, later elements move down
		// one position.
		for (int i = 0; i < array.length(); i++) {
			try {
				list.add(fromJson(array.get(i)));
			} catch (JSONException e) {
				// entries that can't be read are skipped
			}
		}
		return list;
	}

	// Attempts to convert JSON to {Map, List, String, Number, null}
	public static Object fromJson(Object json) {
		// This is an identity comparison: org.json represents JSON null by the single
		// JSONObject.NULL sentinel, which becomes Java null here.
		if (json == JSONObject.NULL) {
			return null;
		} else if (json instanceof JSONObject) {
			return toMap((JSONObject) json);
		} else if (json instanceof JSONArray) {
			return toList((JSONArray) json);
		} else {
			return json;
		}
	}

	@SuppressLint("DefaultLocale")
	public static String md5(String base64text) {
		MessageDigest digest = null;
	    try {
	        digest = MessageDigest.getInstance("MD5");
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    
	    byte[] bytes = base64text.getBytes();
	    digest.update(bytes, 0, bytes.length);
	    byte[] hash = digest.digest();

	    StringBuilder buffer = new StringBuilder();

	    for (int i = 0; i < hash.length; i++) {
	    	int value = 0xFF & hash[i];
	        // Each byte is padded to two digits: 0x0A gives "0a" rather than "a", which is later
	        // uppercased to "0A".
	        if (value<=0xF) buffer.append("0");
	        buffer.append(Integer.toHexString(value));
	    }
	    return buffer.toString().toUpperCase();
	}
	
	
	// Parse date in ISO format
	@SuppressLint("SimpleDateFormat") 
	public static Date parseDate(String date) {
	    if (date != null) {
	        String[] parts = date.split("\\.");

	        Date d = null;
	        // A string without a dot is never parsed, and d stays null.
	        if (parts != null && parts.length > 1) {
	            try {
	                // Parses in UTC when the string ends with Z, otherwise in the device's default time zone.
	                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	                if (parts[1].endsWith("Z")) {
	                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
	                }
	                d = format.parse(parts[0]);
	                // A fraction that is not an integer once Z is removed, or text that
	                // format.parse rejects, ends in the catch, which returns null.
	                int offset = Integer.parseInt(parts[1].replace("Z", "")); 
	                d.setTime(d.getTime() + offset);
	            } catch (Exception e) {
	                StringBuilder sb = new StringBuilder();
	                sb.append("Error parsing date from string: ");
	                sb.append(date);
	                sb.append(", ");
	                sb.append(e.getMessage());
	                
	                // message is built but not logged
	                sb.toString();
	                
	                return null;
	            }
	        }
	        
	        return d;
	    }
	    
	    return null;
	}
	
	/**
	 * Looks up android.util.Base64.encodeToString by reflection and calls it with flags 0, the
	 * DEFAULT setting, whose output includes line breaks. A null array returns null.
	 */
	public static String base64Encode(byte[] bytes) {
		if (bytes != null) {
			Method m = null;
			try {
				Class<?> cls = Class.forName("android.util.Base64");
				if (cls != null) {
					m = cls.getMethod("encodeToString", new Class[] {(new byte[1]).getClass(), int.class});
				}
	        } catch (Exception e) {
			}

			String encoded = null;
			try {
				// Any failure in the lookup above or in this call is caught, so the method returns
				// null instead of throwing.
				encoded = (String) m.invoke(null, new Object[] { bytes, 0 });
			} catch (Exception e) {
			}
			return encoded;
		}
		return null;
	}
	
	/**
	 * Makes a MINI_KIND thumbnail from the video and writes it as a JPEG at quality 90. Returns
	 * true only when the file was written and closed. Returns false when no thumbnail could be
	 * made or when writing threw.
	 */
	public static boolean saveThumbnail(String videoFilePath, String thumbnailFilePath) {
		Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoFilePath, MediaStore.Images.Thumbnails.MINI_KIND);
		
		if (thumbnail != null) {
			try {
				// FileOutputStream truncates by default, so an existing file at thumbnailFilePath
				// is overwritten.
				FileOutputStream stream = new FileOutputStream(thumbnailFilePath);
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, stream);
				stream.close();
				// message is built but not logged
				new StringBuilder("Succesfully generated thumbnail ").append(thumbnailFilePath).toString();
				
				return true;
			} catch (Exception e) {
				GalveraLog.error("Failed to generate thumbnail from the video: " + e.getMessage());
			}
		}
		
		return false;
	}
}
