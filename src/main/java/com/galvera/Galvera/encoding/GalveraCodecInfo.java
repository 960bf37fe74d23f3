/*
 * Finds the device's OMX hardware encoders for H.264, MPEG-4 and AAC. It wraps each one with size,
 * bitrate and frame-rate limits taken from its highest reported level, and publishes JSON
 * descriptions of them to the native bridge. It then picks one video and one audio encoder, using
 * server hints first and the first-found encoder as a fallback. discoverCodecs fills three static
 * lists that applyEncoderHints reads, so it has to run first. applyEncoderHints sets the static
 * selections, pushes color formats and maximum frame size to native code, and clears the lists
 * once both codecs are chosen.
 */
package com.galvera.Galvera.encoding;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.os.Build;

import com.galvera.Galvera.communication.DeviceSettings;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance describes one encoder for one MIME type, while the static members hold discovery
 * results and the current selection that all calls share.
 */
@TargetApi(16)
public final class GalveraCodecInfo {
	/**
	 * These hold GalveraCodecInfo records and stay null until discoverCodecs finds at least one
	 * encoder of that type. applyEncoderHints sets them back to null only when it reaches its end
	 * with both codecs selected.
	 */
	public static ArrayList avcEncoders = null;
	public static ArrayList mpeg4Encoders = null;
	public static ArrayList aacEncoders = null;

	/**
	 * Selections persist across calls: a matching hint overwrites them, but the first-found
	 * fallback only fills them while they are null.
	 */
	public static GalveraCodecInfo selectedVideoCodec = null;
	public static GalveraCodecInfo selectedAudioCodec = null;

	/**
	 * The name of this platform record is what server hints are matched against and what toJson
	 * reports.
	 */
	public MediaCodecInfo codecInfo = null;

	public String mimeType = null;

	/**
	 * Video records get these values from the level table in createCodecInfo; audio records keep
	 * -1, -1, 0 and 0.
	 */
	public int width = -1;
	public int height = -1;
	public double frameRate = 0;
	/**
	 * Stored in bits per second, because createCodecInfo multiplies the table's kbps value by
	 * 1000.
	 */
	public int bitrate = 0;
	/**
	 * Set only for video, straight from the codec capabilities; it stays null for audio records.
	 */
	public int colorFormats[] = null;

	/**
	 * Returns true as soon as any entry is one of the six listed layouts, since later entries
	 * never reset the flag. For example, {COLOR_FormatYUV420SemiPlanar, some other value} gives
	 * true, and an empty array gives false.
	 */
	private static boolean hasSupportedColorFormat(int[] colorFormats) {
		boolean hasSupportedFormat = false;
		for (int colorFormat: colorFormats) {
			switch (colorFormat) {
				// these are the formats we know how to handle
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYCrYCb:
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
				case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
				case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
					hasSupportedFormat = true;
			}
		}
		return hasSupportedFormat;
	}

	/**
	 * Returns the capabilities of the first supported type that matches case-insensitively and
	 * reports them. If getCapabilitiesForType throws, the exception is swallowed and the loop
	 * tries the next matching type; it returns null when none work.
	 */
	private static CodecCapabilities findCapabilities(MediaCodecInfo codecInfo, String mimeType) {
		if (codecInfo == null) return null;

        for(String type: codecInfo.getSupportedTypes())
        {
            if(type.equalsIgnoreCase(mimeType))
            {
    			CodecCapabilities capabilities = null;
    			try {
    				capabilities = codecInfo.getCapabilitiesForType(type);
    			} catch (Exception ex) {}

        		if (capabilities != null) {
        			return capabilities;
        		}
            }
        }

        return null;
	}

	/**
	 * If getCodecCount throws, count stays 0 and the result is an empty list. A codec that throws
	 * while being inspected is skipped without stopping the scan.
	 */
	private static ArrayList findEncoders(String mimeType) {
		int count = 0;
		try {
			count = MediaCodecList.getCodecCount();
		} catch (Exception ex) {}

		ArrayList matchingCodecs = new ArrayList();
		for (int i = 0; i < count; ++i) {
			try {
				MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
				String[] types = info.getSupportedTypes();
				/* Skipping codecs that don't implement OpenMAX (OMX) */
				if (true == info.isEncoder()) {
					// Only codecs whose names start with "OMX." are kept, so other encoders are
					// never offered even if they support the type.
					if (info.getName().startsWith("OMX.")) {
						for (String type : types) {
							// Keep encoders that support the requested type
							if (type.equalsIgnoreCase(mimeType)) {
								matchingCodecs.add(info);
							}
						}
					}
					else {
						new StringBuilder("Skipping '").append(info.getName()).append("'.").toString();
					}
				}
			} catch (Exception ex) {}
		}
		return matchingCodecs;
	}

	/**
	 * Formats encoder names as "[a, b]" and returns "[]" for an empty collection. Every element
	 * must be a MediaCodecInfo, or the cast throws.
	 */
	private static String describeCodecs(Collection x) {
		Iterator i = x.iterator();
		if (! i.hasNext())
            return "[]";

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (;;) {
			MediaCodecInfo e = (MediaCodecInfo)i.next();
            sb.append(e.getName());
            if (! i.hasNext())
                return sb.append(']').toString();
            sb.append(',').append(' ');
        }
	}

	/**
	 * Below API 18 this answers true whatever is selected; otherwise it is true only when the
	 * selected video codec is MPEG-4.
	 */
	public static boolean isMpeg4Preferred() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return true;

		if (selectedVideoCodec != null && selectedVideoCodec.mimeType != null && selectedVideoCodec.mimeType.equals("video/mp4v-es"))
			return true;

		return false;
	}

	@Override
	public String toString() {
		// For example, 1280x720 at level 3.1 prints "1280x720 @ 30.0 / 14000 kBps", because
		// bitrate 14000000 is divided back by 1000.
		if (mimeType.contains("video"))	{
			return new StringBuilder("GalveraCodecInfo(").append(mimeType).append(": ").append(width).append("x").append(height).append(" @ ").append(frameRate).append(" / ").append((bitrate/1000)).append(" kBps)").toString();
		} else {
			return new StringBuilder("GalveraCodecInfo(").append(mimeType).append(")").toString();
		}
	}

	/**
	 * If a JSONException occurs, it is swallowed and the keys already added are returned.
	 */
	private JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.put("mime-type", mimeType);
			result.put("name", codecInfo.getName());
			if (mimeType.contains("video")) {
				result.put("color-formats", Utils.toJson(colorFormats));
			}
		} catch (JSONException ex) {}
		return result;
	}

	/**
	 * Audio types return a record carrying only codecInfo and mimeType. Video returns null when no
	 * capabilities are found or when the type is neither AVC nor MPEG-4.
	 */
	private static GalveraCodecInfo createCodecInfo(MediaCodecInfo codecInfo, String mimeType) {
		GalveraCodecInfo ec = new GalveraCodecInfo();
		ec.codecInfo = codecInfo;
		ec.mimeType = mimeType;

		if (mimeType.contains("video")) {
			CodecCapabilities capabilities = findCapabilities(codecInfo, mimeType);
			if (capabilities == null)
				return null;

			ec.colorFormats = capabilities.colorFormats;

			// Compares the level constants numerically and keeps the profile paired with the
			// largest one; a tie keeps the earlier entry. An empty profileLevels array leaves both
			// values at 0.
			int maxLevel = 0;
			int profile = 0;
			for (CodecProfileLevel cpl : capabilities.profileLevels) {
				if (cpl.level > maxLevel) {
					maxLevel = cpl.level;
					profile = cpl.profile;
				}
			}

			int width = 0;
			int height = 0;
			int bitrate = 0;
			double frameRate = 0;

			// Limits per codec level
			if (mimeType.equals("video/avc")) {
				String profileStr = "not found(" + profile + ")";

				switch (profile) {
					case CodecProfileLevel.AVCProfileBaseline: profileStr = "AVCProfileBaseline"; break;
					case CodecProfileLevel.AVCProfileMain: profileStr = "AVCProfileMain"; break;
					case CodecProfileLevel.AVCProfileExtended: profileStr = "AVCProfileExtended"; break;
					case CodecProfileLevel.AVCProfileHigh: profileStr = "AVCProfileHigh"; break;
					case CodecProfileLevel.AVCProfileHigh10: profileStr = "AVCProfileHigh10"; break;
					case CodecProfileLevel.AVCProfileHigh422: profileStr = "AVCProfileHigh422"; break;
					case CodecProfileLevel.AVCProfileHigh444: profileStr = "AVCProfileHigh444"; break;
				}

				new StringBuilder("Profile: ").append(profileStr).toString();
				// Maps the level to maximum frame size, kbps and fps. For example, AVCLevel31
				// gives 1280x720, 14000 kbps and 30 fps.
				switch (maxLevel) {
					case CodecProfileLevel.AVCLevel1:
						width = 176;
						height = 144;
						bitrate = 64;
						frameRate = 15;
						break;
					case CodecProfileLevel.AVCLevel1b:
						width = 176;
						height = 144;
						bitrate = 128;
						frameRate = 15;
						break;
					case CodecProfileLevel.AVCLevel11:
						width = 320;
						height = 240;
						bitrate = 192;
						frameRate = 10;
						break;
					case CodecProfileLevel.AVCLevel12:
						width = 320;
						height = 240;
						bitrate = 384;
						frameRate = 20;
						break;
					case CodecProfileLevel.AVCLevel13:
						width = 352;
						height = 288;
						bitrate = 768;
						frameRate = 30;
						break;
					case CodecProfileLevel.AVCLevel2:
						width = 352;
						height = 288;
						bitrate = 2000;
						frameRate = 30;
						break;
					case CodecProfileLevel.AVCLevel21:
						width = 352;
						height = 480;
						bitrate = 4000;
						frameRate = 30;
						break;
					case CodecProfileLevel.AVCLevel22:
						width = 720;
						height = 480;
						bitrate = 4000;
						frameRate = 15;
						break;
					case CodecProfileLevel.AVCLevel3:
						width = 720;
						height = 480;
						bitrate = 10000;
						frameRate = 30;
						break;
					case CodecProfileLevel.AVCLevel31:
						width = 1280;
						height = 720;
						bitrate = 14000;
						frameRate = 30;
						break;
					case CodecProfileLevel.AVCLevel32:
						width = 1280;
						height = 1024;
						bitrate = 20000;
						frameRate = 42.2;
						break;
					case CodecProfileLevel.AVCLevel4:
						width = 1920;
						height = 1080;
						bitrate = 20000;
						frameRate = 30.1;
						break;
					case CodecProfileLevel.AVCLevel41:
						width = 1920;
						height = 1080;
						bitrate = 50000;
						frameRate = 30.1;
						break;
					case CodecProfileLevel.AVCLevel42:
						width = 2048;
						height = 1080;
						bitrate = 50000;
						frameRate = 60.0;
						break;
					case CodecProfileLevel.AVCLevel5:
						width = 2560;
						height = 1920;
						bitrate = 135000;
						frameRate = 26.7;
						break;
					case CodecProfileLevel.AVCLevel51:
						width = 4096;
						height = 2048;
						bitrate = 240000;
						frameRate = 30.0;
						break;
					// Any level not listed, including the 0 that an empty profileLevels produces,
					// gets the 4096x2048 limits and a warning.
					default:
						GalveraLog.warning("CodecProfileLevel unknown, falling to default");
						width = 4096;
						height = 2048;
						bitrate = 240000;
						frameRate = 30.0;
						break;
				}

			}
			else if (mimeType.equals("video/mp4v-es")) {
				String profileStr = "not found(" + profile + ")";
				switch (profile) {
					case CodecProfileLevel.MPEG4ProfileSimple: 			profileStr = "MPEG4ProfileSimple"; break;
					case CodecProfileLevel.MPEG4ProfileSimpleScalable: 	profileStr = "MPEG4ProfileSimpleScalable"; break;
					case CodecProfileLevel.MPEG4ProfileCore: 			profileStr = "MPEG4ProfileCore"; break;
					case CodecProfileLevel.MPEG4ProfileMain: 			profileStr = "MPEG4ProfileMain"; break;
					case CodecProfileLevel.MPEG4ProfileNbit: 			profileStr = "MPEG4ProfileNbit"; break;
					case CodecProfileLevel.MPEG4ProfileScalableTexture: profileStr = "MPEG4ProfileScalableTexture"; break;
					case CodecProfileLevel.MPEG4ProfileSimpleFace: 		profileStr = "MPEG4ProfileSimpleFace"; break;
					case CodecProfileLevel.MPEG4ProfileSimpleFBA: 		profileStr = "MPEG4ProfileSimpleFBA"; break;
					case CodecProfileLevel.MPEG4ProfileBasicAnimated: 	profileStr = "MPEG4ProfileBasicAnimated"; break;
					case CodecProfileLevel.MPEG4ProfileHybrid: 			profileStr = "MPEG4ProfileHybrid"; break;
					case CodecProfileLevel.MPEG4ProfileAdvancedRealTime:profileStr = "MPEG4ProfileAdvancedRealTime"; break;
					case CodecProfileLevel.MPEG4ProfileCoreScalable: 	profileStr = "MPEG4ProfileCoreScalable"; break;
					case CodecProfileLevel.MPEG4ProfileAdvancedCoding: 	profileStr = "MPEG4ProfileAdvancedCoding"; break;
					case CodecProfileLevel.MPEG4ProfileAdvancedCore: 	profileStr = "MPEG4ProfileAdvancedCore"; break;
					case CodecProfileLevel.MPEG4ProfileAdvancedScalable:profileStr = "MPEG4ProfileAdvancedScalable"; break;
					case CodecProfileLevel.MPEG4ProfileAdvancedSimple: 	profileStr = "MPEG4ProfileAdvancedSimple"; break;
				}

				new StringBuilder("Profile: ").append(profileStr).toString();
				// There is no default case, so an unlisted MPEG-4 level, or 0, leaves width,
				// height, bitrate and frame rate at 0. These zeros are later sent as the maximum
				// size.
				switch (maxLevel) {
					case CodecProfileLevel.MPEG4Level0:
						width = 176;
						height = 144;
						bitrate = 64;
						frameRate = 15;
						break;
					case CodecProfileLevel.MPEG4Level0b:
						width = 176;
						height = 144;
						bitrate = 128;
						frameRate = 15;
						break;
					case CodecProfileLevel.MPEG4Level1:
						width = 176;
						height = 144;
						bitrate = 128;
						frameRate = 30;
						break;
					case CodecProfileLevel.MPEG4Level2:
						width = 256;
						height = 192;
						bitrate = 384;
						frameRate = 30;
						break;
					case CodecProfileLevel.MPEG4Level3:
						width = 352;
						height = 288;
						bitrate = 1500;
						frameRate = 30;
						break;
					case CodecProfileLevel.MPEG4Level4:
						width = 352;
						height = 576;
						bitrate = 3000;
						frameRate = 30;
						break;
					case CodecProfileLevel.MPEG4Level4a:
						width = 352;
						height = 576;
						bitrate = 3000;
						frameRate = 30;
						break;
					case CodecProfileLevel.MPEG4Level5:
						width = 720;
						height = 576;
						bitrate = 8000;
						frameRate = 30;
						break;
				}
			}
			else {
				return null;
			}

			ec.width = width;
			ec.height = height;
			// Table values are kbps, so 14000 becomes 14000000 bits per second.
			ec.bitrate = bitrate * 1000;
			ec.frameRate = frameRate;
			ec.toString();
		}

		return ec;
	}

	/**
	 * For each type, a non-empty search replaces the static list and publishes a JSON array under
	 * its key, logging an error when more than one encoder is found. Encoders whose record is null
	 * or throws are left out, so the array can be "[]". An empty search leaves the old list
	 * untouched and publishes nothing.
	 */
	public static void discoverCodecs() {
		// Check H264
		ArrayList encoders = findEncoders("video/avc");
		if (!encoders.isEmpty()) {
			if (encoders.size() != 1) {
				GalveraLog.error((new StringBuilder("Multiple video codecs found for video/avc: ")).append(describeCodecs(encoders)).toString());
			}

			avcEncoders = new ArrayList();
			JSONArray result = new JSONArray();
			for (Iterator i = encoders.iterator(); i.hasNext();) {
				MediaCodecInfo encoder = (MediaCodecInfo)i.next();
				try {
					GalveraCodecInfo ec = createCodecInfo(encoder, "video/avc");
					if (ec != null) {
						avcEncoders.add(ec);
						result.put(ec.toJson());
					}
				} catch (Exception ex) {}
			}
			GalveraNativeBridge.setString("encoder-avc", result.toString());
		}

		// Check MPEG4
		encoders = findEncoders("video/mp4v-es");
		if (!encoders.isEmpty()) {
			if (encoders.size() != 1) {
				GalveraLog.error((new StringBuilder("Multiple video codecs found for video/mp4v-es: ")).append(describeCodecs(encoders)).toString());
			}

			mpeg4Encoders = new ArrayList();
			JSONArray result = new JSONArray();
			for (Iterator i = encoders.iterator(); i.hasNext();) {
				MediaCodecInfo encoder = (MediaCodecInfo)i.next();
				try {
					GalveraCodecInfo ec = createCodecInfo(encoder, "video/mp4v-es");
					if (ec != null) {
						mpeg4Encoders.add(ec);
						result.put(ec.toJson());
					}
				} catch (Exception ex) {}
			}
			GalveraNativeBridge.setString("encoder-mpeg4", result.toString());
		}

		// Check AAC
		encoders = findEncoders("audio/mp4a-latm");
		if (!encoders.isEmpty()) {
			if (encoders.size() != 1) {
				GalveraLog.error((new StringBuilder("Multiple audio codecs found for audio/mp4a-latm: ")).append(describeCodecs(encoders)).toString());
			}

			aacEncoders = new ArrayList();
			JSONArray result = new JSONArray();
			for (Iterator i = encoders.iterator(); i.hasNext();) {
				MediaCodecInfo encoder = (MediaCodecInfo)i.next();

				try {
					GalveraCodecInfo ec = createCodecInfo(encoder, "audio/mp4a-latm");
					if (ec != null) {
						aacEncoders.add(ec);
						result.put(ec.toJson());
					}
				} catch (Exception ex) {}
			}
			GalveraNativeBridge.setString("encoder-aac", result.toString());
		}
	}

	public static void applyEncoderHints() {

		// When this is true, both hints are thrown away and only the first-found fallback
		// selection applies.
		boolean useSoftwareFallback = DeviceSettings.isDisabled();

		// Check video codec settings the server has pushed
		HashMap videoHint = (HashMap)Utils.fromJson(DeviceSettings.getSettingObject("encoder-video-hint"));
		if (videoHint != null) {
			if (useSoftwareFallback == true){
				//Software fallback mode is on, don't use the encoder hints
				videoHint = null;
			}
		}

		// A missing "format", "type" or padding value defaults to 0, and a missing NV12 flag
		// defaults to false. A missing mime-type, or a value of the wrong type, throws inside this
		// try, and the catch prints it and skips the rest of the video hint.
		if (videoHint != null) {
			try {
				Integer colorFormat = 0;
				if (videoHint.containsKey("format"))
					colorFormat = (Integer)videoHint.get("format");
	
				Integer colorFormatType = 0;
				if (videoHint.containsKey("type"))
					colorFormatType = (Integer)videoHint.get("type");
	
				Boolean nv12 = false;
				if (videoHint.containsKey("workaround-nv12"))
					nv12 = (Boolean) videoHint.get("workaround-nv12");
	
				Integer stride = 0;
				if (videoHint.containsKey("workaround-padding"))
					stride = (Integer) videoHint.get("workaround-padding");
	
				String mimeType = (String)videoHint.get("mime-type");
				String codecName = (String)videoHint.get("name");

				// Look up the hinted codec among the discovered encoders
				if (mimeType.equals("video/avc")) {
					if (avcEncoders != null && !avcEncoders.isEmpty()) {
						for (Iterator i = avcEncoders.iterator(); i.hasNext(); ) {
							GalveraCodecInfo ec = (GalveraCodecInfo)(i.next());
							if (ec.codecInfo.getName().equals(codecName)) {
								selectedVideoCodec = ec;
								break;
							}
						}
					}
				} else if (mimeType.equals("video/mp4v-es")) {
					if (mpeg4Encoders != null && !mpeg4Encoders.isEmpty()) {
						for (Iterator i = mpeg4Encoders.iterator(); i.hasNext(); ) {
							GalveraCodecInfo ec = (GalveraCodecInfo)(i.next());
							if (ec.codecInfo.getName().equals(codecName)) {
								selectedVideoCodec = ec;
								break;
							}
						}
					}
				}

				// Hinted color settings are pushed only when some video codec is selected,
				// possibly one left from an earlier call, and both format and type are non-zero.
				// The NV12 and padding workarounds are sent only inside this branch.
				if (selectedVideoCodec != null && colorFormat.intValue() != 0 && colorFormatType.intValue() != 0) {
					new StringBuilder("Setting server colorFormat ").append(colorFormat).append(" with colorFormatType ").append(colorFormatType).toString();
					GalveraNativeBridge.setInt("encoder-color-format", colorFormat);
					GalveraNativeBridge.setInt("encoder-color-format-type", colorFormatType);
					if (nv12)
						GalveraNativeBridge.setBoolean("encoder-workaround-nv12", nv12);
					if (stride.intValue() != 0)
						GalveraNativeBridge.setInt("encoder-workaround-padding", stride);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	
		// Check audio codec settings
		HashMap audioHint = (HashMap)Utils.fromJson(DeviceSettings.getSettingObject("encoder-audio-hint"));
		if (audioHint != null) {
			if (useSoftwareFallback == true){
				//Software fallback mode is on, don't use the encoder hints
				audioHint = null;
			}
		}
		
		if (audioHint != null) {
			try {
				// Same exact-name lookup as for video; a missing mime-type throws, which is caught
				// and printed.
				String mimeType = (String)audioHint.get("mime-type");
				String codecName = (String)audioHint.get("name");

				// Look up the hinted codec among the discovered encoders
				if (mimeType.equals("audio/mp4a-latm")) {
					if (aacEncoders != null && !aacEncoders.isEmpty()) {
						for (Iterator i = aacEncoders.iterator(); i.hasNext(); ) {
							GalveraCodecInfo ec = (GalveraCodecInfo)(i.next());
							if (ec.codecInfo.getName().equals(codecName)) {
								selectedAudioCodec = ec;
								break;
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	
		// Validate chosen codec settings, or find first supported otherwise
		if (selectedVideoCodec == null) {
			if (avcEncoders != null && !avcEncoders.isEmpty()) {
				selectedVideoCodec = (GalveraCodecInfo)avcEncoders.get(0);
				if (selectedVideoCodec != null && selectedVideoCodec.colorFormats != null  && !hasSupportedColorFormat(selectedVideoCodec.colorFormats)) {
					GalveraLog.error((new StringBuilder("No supported color format found for video/avc (")).append(selectedVideoCodec.codecInfo.getName()).append(")").toString());
					selectedVideoCodec = null;
				}
			}
		}

		// The MPEG-4 fallback takes the first record without any color-format check.
		if (selectedVideoCodec == null) {
			if (mpeg4Encoders != null && !mpeg4Encoders.isEmpty()) {
				selectedVideoCodec = (GalveraCodecInfo)mpeg4Encoders.get(0);
			}
		}

		if (selectedAudioCodec == null) {
			if (aacEncoders != null && !aacEncoders.isEmpty()) {
				selectedAudioCodec = (GalveraCodecInfo)aacEncoders.get(0);
			}
		}

		// Returning here skips the native updates and leaves the encoder lists filled, so a later
		// call can still match hints against them.
		if (selectedVideoCodec == null) {
			GalveraLog.error("No suitable video codec found");
			return;
		}

		if (selectedAudioCodec == null) {
			GalveraLog.error("No suitable audio codec found");
			return;
		}

		// Pass color formats
		if (selectedVideoCodec.colorFormats != null)
			GalveraNativeBridge.setIntArray("encoder-color-formats", selectedVideoCodec.colorFormats);
		// For MPEG-4 at an unlisted level these values are 0, as set by the level table.
		GalveraNativeBridge.setInt("encoder-max-width", selectedVideoCodec.width);
		GalveraNativeBridge.setInt("encoder-max-height", selectedVideoCodec.height);

		// Free codecs that weren't selected
		avcEncoders = null;
		mpeg4Encoders = null;
		aacEncoders = null;
	}
}
