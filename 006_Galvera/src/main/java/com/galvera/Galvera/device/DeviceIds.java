/*
 * Collects device identifiers, each through its own static getter that resolves the value once,
 * keeps it in a static field and returns "unknown" while it cannot be resolved. Most getters need
 * the activity from GalveraActivityCallbacks and do nothing until one exists, so a later call
 * retries. Apart from getAndroidId, values are hashed (StringHasher, or SHA-1 directly in
 * getOdin1Id) and lowercased before being cached. getOpenUdid also persists its raw value in
 * shared preferences so it survives restarts.
 */
package com.galvera.Galvera.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galvera.Galvera.StringHasher;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.UUID;

public final class DeviceIds {
	/**
	 * Each cache field is null until resolved; a null field makes the next call try again, and a
	 * non-null one is returned as is.
	 */
	private static String odin1Id = null;
	private static String androidId = null;
	private static String hashedAndroidId = null;
	private static String imei = null;
	private static String serialId = null;
	private static String macAddress = null;
	private static String openUdid = null;

	public static String getOdin1Id() {
		final Activity launchActivity = GalveraActivityCallbacks.getCurrentActivity();
		if (odin1Id == null && launchActivity != null) {
			try {
				String id = Settings.Secure.getString(launchActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
				MessageDigest digester = MessageDigest.getInstance("SHA-1");
				// The digest covers the ANDROID_ID string's ISO-8859-1 bytes, and the result is
				// rendered below as 40 lowercase hex characters.
				digester.update(id.getBytes("iso-8859-1"), 0, id.length());
				byte[] sha1Hash = digester.digest();

				StringBuilder builder = new StringBuilder();
				for (byte b : sha1Hash) {
					// Each byte yields two characters: the first pass takes the high nibble, the
					// second the low nibble, and then j > 0 breaks. For b = (byte) 0xAF the int
					// promotion gives 0x0FFFFFFA after >>> 4, which masks to 10 ('a'); the low
					// nibble gives 15 ('f'), so the output is "af".
					for (int i = (b >>> 4) & 0x0f, j = 0; true; i = b & 0x0f, j++) {
						char c = (i >= 0) && (i <= 9) ? (char) ('0' + i) : (char) ('a' + i - 10);
						builder.append(c);
						if (j > 0)
							break;
					}

				}
				odin1Id = builder.toString();

			} catch (Exception e) {
				odin1Id = null;
				new StringBuilder("Could not resolve ODIN1 Id: ").append(e.getMessage()).toString();
			}
		}
		return odin1Id != null ? odin1Id : "unknown";
	}

	public static String getAndroidId() {
		final Activity launchActivity = GalveraActivityCallbacks.getCurrentActivity();
		if (androidId == null && launchActivity != null) {
			try {
				androidId = Settings.Secure.getString(launchActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

			} catch (Exception e) {
				androidId = null;
				new StringBuilder("Problems fetching androidId: ").append(e.getMessage()).toString();
			}
		}
		return androidId != null ? androidId : "unknown";
	}

	@SuppressLint("DefaultLocale")
	public static String getHashedAndroidId() {
		if (hashedAndroidId == null) {
			try {
				// getAndroidId returns the literal "unknown" when no activity is available, and
				// that string is then hashed and cached like a real id.
				hashedAndroidId = StringHasher.hash(getAndroidId());
				hashedAndroidId = hashedAndroidId.toLowerCase();

			} catch (Exception e) {
				hashedAndroidId = null;
				new StringBuilder("Problems fetching androidId: ").append(e.getMessage()).toString();
			}
		}
		return hashedAndroidId != null ? hashedAndroidId : "unknown";
	}

	@SuppressLint("DefaultLocale")
	public static String getImei() {
		final Activity launchActivity = GalveraActivityCallbacks.getCurrentActivity();
		if (imei == null && launchActivity != null) {
			try {
				TelephonyManager telephonyManager = (TelephonyManager) launchActivity.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager != null) {
					// A null device id leaves imei null, so the next call queries again.
					String tmp = telephonyManager.getDeviceId();
					if (tmp != null) {
						imei = StringHasher.hash(tmp);
						imei = imei.toLowerCase();
					}
				}
			} catch (Exception e) {
				new StringBuilder("Problems fetching telephonyId: ").append(e.getMessage()).toString();
			}
		}
		return imei != null ? imei : "unknown";
	}

	@SuppressLint("DefaultLocale")
	public static String getSerialId() {
		if (serialId == null) {
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				// SystemProperties is reached by reflection, and because get is static the
				// receiver passed to invoke is ignored.
				serialId = (String) get.invoke(c, "ro.serialno");

				serialId = StringHasher.hash(serialId);
				serialId = serialId.toLowerCase();
			} catch (Exception e) {
				new StringBuilder("Could not resolve android serialId: ").append(e.getMessage()).toString();
			}
		}
		return serialId != null ? serialId : "unknown";
	}

	public static String getMacAddress() {
		if (macAddress == null) {
			// eth0 is preferred over wlan0. formatInterfaceMac returns "unknown" rather than null
			// when neither exists, and that string is cached, so the lookup is never repeated.
			NetworkInterface iface = SystemInfo.findNetworkInterface("eth0");
			if (iface == null) {
				iface = SystemInfo.findNetworkInterface("wlan0");
			}
			macAddress = formatInterfaceMac(iface);
		}
		return macAddress != null ? macAddress : "unknown";
	}

	@SuppressLint("DefaultLocale")
	public static String getOpenUdid() {

		Context launchActivity = GalveraActivityCallbacks.getCurrentActivity();

		if (openUdid == null && launchActivity != null) {
			Context context = launchActivity;

			// OpenUdidCache.value holds the raw, unhashed id shared across calls; when it is
			// already set, lookup and generation are skipped and only the hash is taken.
			if (OpenUdidCache.value == null) {
				Context openUdidPkgContext = null;
				try {
					// Preferences are read from the net.openudid.android package's context when
					// that package is installed, otherwise from this app's own context.
					openUdidPkgContext = context.createPackageContext("net.openudid.android", Context.CONTEXT_IGNORE_SECURITY);
				} catch (NameNotFoundException e) {
					openUdidPkgContext = null;
				}

				Context preferencesContext = openUdidPkgContext != null ? openUdidPkgContext : context;

				android.content.SharedPreferences prefs = preferencesContext.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);

				String storedValue = prefs.getString("openudid", null);

				// With nothing stored, sources are tried in order, each only when the previous one
				// gave null: Wi-Fi MAC, ANDROID_ID, device id, Bluetooth address, then a random
				// UUID, each tagged with a prefix naming its source.
				if (storedValue == null) {
					Log.d("OpenUDID", "Generating openUDID");

					Context syncContext = preferencesContext;

					try {
						WifiManager manager = (WifiManager) syncContext.getSystemService(Context.WIFI_SERVICE);
						WifiInfo info = manager.getConnectionInfo();
						Log.d("OpenUDID", String.format("%s", info.getMacAddress()));

						String value = info.getMacAddress();
						if (value != null) {
							OpenUdidCache.value = "WIFIMAC:" + value;
						}
					} catch (Exception e) {
					}

					if (OpenUdidCache.value == null) {
						String _val = Settings.Secure.getString(syncContext.getContentResolver(), Settings.Secure.ANDROID_ID);
						if (_val != null) {
							_val = _val.toLowerCase();
						}

						// ANDROID_ID is accepted only when it is longer than 14 characters and
						// differs from this one excluded value, compared after lowercasing.
						if (_val == null || _val.length() <= 14 || _val.equals("9774d56d682e549c")) {
							OpenUdidCache.value = null;
						} else {

							OpenUdidCache.value = "ANDROID:" + _val;
						}

						if (OpenUdidCache.value == null) {
							OpenUdidCache.value = null;
							try {
								TelephonyManager tm = (TelephonyManager) syncContext.getSystemService(Context.TELEPHONY_SERVICE);
								String value = tm.getDeviceId();
								// Values starting with "000" are rejected; a value shorter than
								// three characters throws inside substring, the catch swallows it,
								// and the value stays null.
								if (value != null && !value.substring(0, 3).equals("000")) {
									OpenUdidCache.value = "IMEI:" + value;
								}
							} catch (Exception e) {
							}

							if (OpenUdidCache.value == null) {
								OpenUdidCache.value = null;
								try {
									BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
									String value = adapter.getAddress();
									if (value != null) {
										OpenUdidCache.value = "BTMAC:" + value;
									}
								} catch (Exception e) {
								}

								if (OpenUdidCache.value == null) {
									String _id = UUID.randomUUID().toString();
									OpenUdidCache.value = OpenUdidCache.formatUdid(_id);
								}
								Log.d("OpenUDID", OpenUdidCache.value);
								Log.d("OpenUDID", "done");
							}
						}
					}

					// commit writes synchronously, so the generated id is stored before hashing,
					// and later calls and launches read it back through storedValue.
					android.content.SharedPreferences.Editor editor = prefs.edit();
					editor.putString("openudid", OpenUdidCache.value);
					editor.commit();

				} else {
					OpenUdidCache.value = storedValue;
				}
			}
			// Only the hash of the raw value is cached and returned.
			openUdid = StringHasher.hash(OpenUdidCache.value);
		}
		return openUdid != null ? openUdid : "unknown";
	}

	@SuppressLint("DefaultLocale")
	private static String formatInterfaceMac(NetworkInterface iface) {
		String formattedMac = "unknown";

		if (iface == null) {
			return formattedMac;
		}
		byte[] macBytes = null;

		try {
			// getHardwareAddress is called by reflection; if it fails or returns null, the result
			// stays "unknown".
			Method getHardwareAddress = NetworkInterface.class.getMethod("getHardwareAddress");
			macBytes = (byte[]) getHardwareAddress.invoke(iface);
		} catch (Exception e) {
		}

		if (macBytes != null) {
			StringBuilder builder = new StringBuilder();

			// Each byte becomes two uppercase hex digits plus a colon, and the trailing colon is
			// then removed: bytes 0x00, 0x1A, 0x2B give 00:1A:2B, which is then hashed and
			// lowercased.
			for (int i = 0; i < macBytes.length; i++) {
				builder.append(String.format("%02X:", macBytes[i]));
			}

			if (builder.length() > 0) {
				builder.deleteCharAt(builder.length() - 1);
			}

			formattedMac = StringHasher.hash(builder.toString());
			formattedMac = formattedMac.toLowerCase();
		}
		return formattedMac;
	}
}
