/*
 * Reads device identifiers lazily and caches each one in a static field, returning "unknown" when
 * a value cannot be obtained. Most values come from the platform (secure Android ID, telephony
 * device ID, the serial system property, a network hardware address) and go through Utils.md5 and
 * then lower-casing. getOdin1Id instead hex-encodes a SHA-1 digest. The context-based lookups need
 * DeviceInfo.getCurrentActivity() to return an activity. getHashedAndroidId builds on
 * getAndroidId's cache, and getMacAddress combines DeviceUtils.getNetworkInterface with
 * formatMacAddress.
 */
package com.galvera.Galvera.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galvera.Galvera.Utils;
import com.galvera.Galvera.config.DeviceInfo;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Tries to fetches device ids
 */
public final class DeviceIds {
    /**
     * Per-identifier caches; where a getter leaves its field null after a failed attempt, the next
     * call tries again.
     */
    private static String odin1Id = null;
    private static String androidId = null;
    private static String hashedAndroidId = null;
    private static String hashedTelephonyId = null;
    private static String hashedSerialId = null;
    private static String macAddress = null;
    private static String openUdid = null;

    public static String getOdin1Id() {
        if(odin1Id == null) {
            try {
                // With no current activity or no Android ID, the resulting exception is caught
                // below and the field stays null.
                String id = Settings.Secure.getString(DeviceInfo.getCurrentActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                byte[] bytes;
                // ISO-8859-1 encodes one byte per character, so id.length() matches the byte count
                // for characters in that charset.
                digest.update(id.getBytes("iso-8859-1"), 0, id.length());
                bytes = digest.digest();

                StringBuilder builder = new StringBuilder();
                byte[] array = bytes;
                int length = array.length;

                for(int i = 0; i < length; i++) {
                    int value = array[i];
                    // The mask drops the sign bits that >>> leaves after widening a negative byte,
                    // so byte 0xAB (-85) yields nibbles 10 and 11, written as "ab".
                    int nibble = (value >>> 4) & 0xF;
                    int pass = 0;

                    // Two passes: high nibble, then low nibble
                    while(true) {
                        char c;
                        // Values 10..15 map to 'a'..'f' (97 is 'a'), and 0..9 map to '0'..'9' (48
                        // is '0').
                        if(nibble < 0 || nibble > 9) {
                            c = (char) ((nibble - 10) + 97);
                        } else {
                            c = (char) (48 + nibble);
                        }
                        builder.append(c);
                        nibble = value & 0xF;

                        // The first check sees 0 and loops again; the second sees 1 and stops, so
                        // each byte adds exactly two characters and the 20-byte SHA-1 digest gives
                        // 40.
                        if(pass++ > 0) {
                            break;
                        }
                    }
                }

                odin1Id = builder.toString();
            } catch (Exception e) {
                odin1Id = null;
                new StringBuilder("Could not resolve ODIN1 Id: ").append(e.getMessage()).toString();
            }
        }

        // "unknown" is only returned and never stored, so a later call retries the lookup.
        if (odin1Id != null) {
            return odin1Id;
        } else {
            return "unknown";
        }
    }

    /** Gets Android ID for the device that can be used to uniquely identify specific Android device */
    public static String getAndroidId() {
        // Without a current activity nothing is attempted and nothing is cached.
        if(androidId == null && DeviceInfo.getCurrentActivity() != null) {
            try {
                androidId = Settings.Secure.getString(DeviceInfo.getCurrentActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                androidId = null;
                new StringBuilder("Problems fetching androidId: ").append(e.getMessage()).toString();
            }
        }

        if(androidId != null) {
            return androidId;
        } else {
            return "unknown";
        }
    }

    /** Gets hashed Android ID for the device that can be used to uniquely identify specific Android device */
    @SuppressLint("DefaultLocale")
    public static String getHashedAndroidId() {
        // getAndroidId also fills the androidId field that is checked right after hashing.
        if(hashedAndroidId == null) {
            try {
                // Hashes "unknown" when no Android ID could be read; that hash is returned but not
                // cached, so the real ID is hashed later.
                String hash = Utils.md5(getAndroidId()).toLowerCase();
                if(androidId == null) {
                    return hash;
                }
                hashedAndroidId = hash;
            } catch (Exception e) {
                hashedAndroidId = null;
                new StringBuilder("Problems fetching androidId: ").append(e.getMessage()).toString();
            }
        }

        if(hashedAndroidId != null) {
            return hashedAndroidId;
        } else {
            return "unknown";
        }
    }

    /** Gets hashed IMEI for the device that can be used to uniquely identify specific Android device */
    @SuppressLint("DefaultLocale")
    public static String getTelephonyId() {
        if(hashedTelephonyId == null) {
            try {
                // A missing activity or a refused telephony lookup throws here; the catch leaves
                // the field null, so the lookup runs again next time.
                TelephonyManager manager = (TelephonyManager) DeviceInfo.getCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE);
                hashedTelephonyId = Utils.md5(manager.getDeviceId());
                hashedTelephonyId = hashedTelephonyId.toLowerCase();
            } catch (Exception e) {
                new StringBuilder("Problems fetching telephonyId: ").append(e.getMessage()).toString();
            }
        }

        if(hashedTelephonyId != null) {
            return hashedTelephonyId;
        } else {
            return "unknown";
        }
    }

    /** Gets hashed Serial ID for the device that can be used to uniquely identify specific Android device */
    @SuppressLint("DefaultLocale")
    public static String getSerialId() {
        if(hashedSerialId == null) {
            try {
                // android.os.SystemProperties is reached by reflection. Its get(String) is static,
                // so the receiver passed to invoke is ignored.
                Class c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                // Until the md5 step below replaces it, the field briefly holds the raw serial
                // value.
                hashedSerialId = (String) get.invoke(c, "ro.serialno");
                hashedSerialId = Utils.md5(hashedSerialId);
                hashedSerialId = hashedSerialId.toLowerCase();
            } catch (Exception e) {
                new StringBuilder("Could not resolve android serialId: ").append(e.getMessage()).toString();
            }
        }

        if(hashedSerialId != null) {
            return hashedSerialId;
        } else {
            return "unknown";
        }
    }

    /** Gets hashed physical MAC address (eth0 or wlan0) for the device that can be used to uniquely identify specific Android device */
    public static String getMacAddress() {
        // eth0 is tried first and wlan0 second. formatMacAddress returns "unknown" rather than
        // null on failure, and that string gets cached, so this getter does not retry.
        if(macAddress == null) {
            NetworkInterface intf = DeviceUtils.getNetworkInterface("eth0");

            if(intf == null) {
                intf = DeviceUtils.getNetworkInterface("wlan0");
            }

            macAddress = formatMacAddress(intf);
        }

        if(macAddress != null) {
            return macAddress;
        } else {
            return "unknown";
        }
    }

    @SuppressLint("DefaultLocale")
    public static String getOpenUdid() {
        // OpenUdid.id is checked before any lookup; when it is already set, only its md5 is taken
        // here.
        if(openUdid == null && DeviceInfo.getCurrentActivity() != null) {
            if(DeviceInfo.getCurrentActivity() != null) {
                Context context = DeviceInfo.getCurrentActivity();

                if(OpenUdid.id == null) {
                    try {
                        // The preferences of the package "net.openudid.android" are read when it
                        // is installed; otherwise this app's own context is used. The fallbacks
                        // run in order: stored value, Wi-Fi MAC, Android ID, IMEI, Bluetooth
                        // address, random UUID. Each source except the random UUID gets a prefix
                        // naming it.
                        context = context.createPackageContext("net.openudid.android", Context.CONTEXT_IGNORE_SECURITY);
                    } catch (PackageManager.NameNotFoundException e) {
                        // fall back to the own context
                    }

                    SharedPreferences preferences = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
                    String storedId = preferences.getString("openudid", null);

                    if(storedId == null) {
                        Log.d("OpenUDID", "Generating openUDID");

                        try {
                            WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                            Log.d("OpenUDID", String.format("%s", wifiInfo.getMacAddress()));
                            String wifiMac = wifiInfo.getMacAddress();

                            if(wifiMac != null) {
                                OpenUdid.id = new StringBuilder("WIFIMAC:").append(wifiMac).toString();
                            }
                        } catch (Exception e) {
                        }

                        if(OpenUdid.id == null) {
                            String secureId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                            if(secureId != null) {
                                secureId = secureId.toLowerCase();
                            }

                            // The Android ID is accepted only when it is longer than 14 characters
                            // and differs from the excluded constant; a typical 16-character ID
                            // passes.
                            if(secureId != null && secureId.length() > 14 && !secureId.equals("9774d56d682e549c")) {
                                OpenUdid.id = new StringBuilder("ANDROID:").append(secureId).toString();
                            } else {
                                OpenUdid.id = null;

                                try {
                                    String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

                                    // A device ID starting with "000" is rejected. An ID shorter
                                    // than three characters makes substring throw, which the
                                    // surrounding catch absorbs.
                                    if(deviceId != null && !deviceId.substring(0, 3).equals("000")) {
                                        OpenUdid.id = new StringBuilder("IMEI:").append(deviceId).toString();
                                    }
                                } catch (Exception e) {
                                }

                                if(OpenUdid.id == null) {
                                    OpenUdid.id = null;

                                    try {
                                        String bluetoothAddress = BluetoothAdapter.getDefaultAdapter().getAddress();

                                        if(bluetoothAddress != null) {
                                            OpenUdid.id = new StringBuilder("BTMAC:").append(bluetoothAddress).toString();
                                        }
                                    } catch (Exception e) {
                                    }

                                    if(OpenUdid.id == null) {
                                        // The random UUID is hashed, and it is persisted below so
                                        // later launches reuse the same value.
                                        OpenUdid.id = OpenUdid.hash(UUID.randomUUID().toString());
                                    }

                                    Log.d("OpenUDID", OpenUdid.id);
                                    Log.d("OpenUDID", "done");
                                }
                            }
                        }

                        // Whichever value was chosen is stored; commit writes it synchronously.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("openudid", OpenUdid.id);
                        editor.commit();
                    } else {
                        OpenUdid.id = storedId;
                    }
                }

                // The prefixed value, such as "WIFIMAC:...", is hashed. Unlike the other getters,
                // the result is not lower-cased.
                openUdid = Utils.md5(OpenUdid.id);
            }
        }

        if(openUdid != null) {
            return openUdid;
        } else {
            return "unknown";
        }
    }

    /**
     * Formats the interface's hardware address as colon-separated upper-case hex pairs and returns
     * its lower-cased md5. "unknown" is returned when there is no interface, the reflective call
     * fails, or no address exists. For example, bytes 0x0A, 0xFB become "0A:FB" before hashing;
     * Formatter renders a negative byte as its unsigned value.
     */
    @SuppressLint("DefaultLocale") private static String formatMacAddress(NetworkInterface intf) {
        String macStr = null;

        if(intf == null) {
            return "unknown";
        }

        // getHardwareAddress is looked up reflectively
        byte[] mac = null;
        try {
            Class interfaceClass = null;
            interfaceClass = NetworkInterface.class;
            Method hardwareAddressMethod = interfaceClass.getMethod("getHardwareAddress");
            mac = (byte[]) hardwareAddressMethod.invoke(intf);
        } catch (Exception e) {
        }

        if(mac == null) {
            return "unknown";
        }

        StringBuilder buf = new StringBuilder();

        for (int idx=0; idx<mac.length; idx++) {
            buf.append(String.format("%02X:",mac[idx]));
        }

        // A zero-length address leaves the buffer empty, so there is no trailing colon to remove.
        if (buf.length()>0) {
            buf.deleteCharAt(buf.length()-1);
        }

        macStr = buf.toString();

        macStr = Utils.md5(macStr);
        macStr = macStr.toLowerCase();

        return macStr;
    }

}
