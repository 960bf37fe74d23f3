/*
 * Discovers the device's OMX-named video and audio encoders, describes each one with limits
 * derived from its highest reported profile level, and picks one video and one audio encoder for
 * recording. queryCodecs must run first: it scans MediaCodecList for AVC, MPEG-4 and AAC encoders,
 * builds EncoderInfo entries into the three static lists and publishes them as JSON through
 * GalveraNativeBridge. selectCodecs then reads those lists. It prefers encoders named in
 * device-setting hints and otherwise falls back to the first AVC encoder whose color formats
 * qualify, then the first MPEG-4 and the first AAC encoder, and passes the chosen video limits to
 * native code. useMpeg4Fallback reads the resulting video selection.
 */
package com.galvera.Galvera.encoding;

import static android.media.MediaCodecInfo.CodecProfileLevel.*;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.communication.DeviceSettings;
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
 * Container for codec information
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class EncoderInfo {
    /**
     * AVC encoders in MediaCodecList order, filled by queryCodecs; stays null until queryCodecs
     * finds at least one, and selectCodecs treats index 0 as the default choice.
     */
    public static ArrayList<EncoderInfo> avcEncoders = null;

    /**
     * MPEG-4 encoders, filled the same way; the first entry is the video fallback when no AVC
     * encoder ends up selected.
     */
    public static ArrayList<EncoderInfo> mpeg4Encoders = null;

    /**
     * AAC encoders; their entries carry only codecInfo and mimeType because createEncoderInfo
     * skips the video branch for audio types.
     */
    public static ArrayList<EncoderInfo> aacEncoders = null;

    /**
     * Platform descriptor whose getName() is matched against hint names in selectCodecs and
     * written to the published JSON.
     */
    public MediaCodecInfo codecInfo = null;

    public String mimeType = null;

    /**
     * Width and height stay -1 for audio entries; for video they come from the level tables in
     * createEncoderInfo and are sent to native as the maximum dimensions.
     */
    public int width = -1;

    public int height = -1;

    public double frameRate = 0.0;

    /**
     * Set from a table bitrate in kilobits times 1000, so a table value of 14000 is stored as
     * 14000000.
     */
    public int bitrate = 0; // in bps

    /**
     * Color formats the codec reports for the mime type, null for audio entries; checked by
     * hasSupportedColorFormat and passed to native for the selected encoder.
     */
    public int colorFormats[] = null;

    /**
     * Becomes true only for AVC encoders on API 18 or later that list COLOR_FormatSurface.
     */
    public boolean hasSurface = false;

    @Override
    public final String toString() {
        String text;
        // Video entries include dimensions, frame rate and the bitrate divided by 1000; audio
        // entries show only the mime type.
        if (mimeType.contains("video")) {
            text = "GalveraCodecInfo(" + mimeType + ": " + width + "x" + height + " @ " + frameRate + " / " + (bitrate / 1000) + " kBps, Surface: " + hasSurface + ")";
        }
        else {
            text = "GalveraCodecInfo(" + mimeType + ")";
        }

        return text;
    }

    /**
     * Builds the per-encoder object that queryCodecs adds to the published array; a JSONException
     * is swallowed, so the object then holds only the keys written before it.
     */
    private JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("mime-type", mimeType);
            json.put("name", codecInfo.getName());

            // Audio entries have no colorFormats, so this key appears only for video codecs.
            if (mimeType.contains("video")) {
                json.put("color-formats", Utils.toJson(colorFormats));
            }
        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * Returns null when a video codec yields no capabilities for the type or when the video type
     * is neither AVC nor MPEG-4; audio types return an entry holding only codecInfo and mimeType.
     */
    private static EncoderInfo createEncoderInfo(MediaCodecInfo codecInfo, String mimeType) {
        EncoderInfo info = new EncoderInfo();

        info.codecInfo = codecInfo;
        info.mimeType = mimeType;

        if (mimeType.contains("video")) {
            int width = 0, height = 0, maxBitrate = 0;
            double frameRate = 0.0;

            CodecCapabilities capabilities = getCapabilities(codecInfo, mimeType);

            if (capabilities == null) {
                return null;
            }

            info.colorFormats = capabilities.colorFormats;

            int level = 0;
            int profile = 0;

            // use highest supported profile level
            for (CodecProfileLevel pl : capabilities.profileLevels) {
                // Strictly greater, so among entries sharing the top level the first one's profile
                // is kept; an empty profileLevels array leaves level 0, which lands in the default
                // branch of the level switch below.
                if (pl.level > level) {
                    profile = pl.profile;
                    level = pl.level;
                }
            }

            if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                String profileStr = "Profile: ";
                switch (profile) {
                    case AVCProfileBaseline:
                        profileStr += "AVCProfileBaseline";
                        break;
                    case AVCProfileMain:
                        profileStr += "AVCProfileMain";
                        break;
                    case AVCProfileExtended:
                        profileStr += "AVCProfileExtended";
                        break;
                    case AVCProfileHigh:
                        profileStr += "AVCProfileHigh";
                        break;
                    case AVCProfileHigh10:
                        profileStr += "AVCProfileHigh10";
                        break;
                    case AVCProfileHigh422:
                        profileStr += "AVCProfileHigh422";
                        break;
                    case AVCProfileHigh444:
                        profileStr += "AVCProfileHigh444";
                        break;
                    default:
                        profileStr += "not found(" + profile + ")";
                        break;
                }

                // Maps the chosen level to fixed width, height, bitrate in kilobits and frame
                // rate; for example AVCLevel31 yields 1280x720, 14000 and 30.
                switch(level) {
                    case AVCLevel1:
                        width = 176;
                        height = 144;
                        maxBitrate = 64;
                        frameRate = 15;
                        break;
                    case AVCLevel1b:
                        width = 176;
                        height = 144;
                        maxBitrate = 128;
                        frameRate = 15;
                        break;
                    case AVCLevel11:
                        width = 320;
                        height = 240;
                        maxBitrate = 192;
                        frameRate = 10;
                        break;
                    case AVCLevel12:
                        width = 320;
                        height = 240;
                        maxBitrate = 384;
                        frameRate = 20;
                        break;
                    case AVCLevel13:
                        width = 352;
                        height = 288;
                        maxBitrate = 768;
                        frameRate = 30;
                        break;
                    case AVCLevel2:
                        width = 352;
                        height = 288;
                        maxBitrate = 2000;
                        frameRate = 30;
                        break;
                    case AVCLevel21:
                        width = 352;
                        height = 480;
                        maxBitrate = 4000;
                        frameRate = 30;
                        break;
                    case AVCLevel22:
                        width = 720;
                        height = 480;
                        maxBitrate = 4000;
                        frameRate = 15;
                        break;
                    case AVCLevel3:
                        width = 720;
                        height = 480;
                        maxBitrate = 10000;
                        frameRate = 30;
                        break;
                    case AVCLevel31:
                        width = 1280;
                        height = 720;
                        maxBitrate = 14000;
                        frameRate = 30;
                        break;
                    case AVCLevel32:
                        width = 1280;
                        height = 1024;
                        maxBitrate = 20000;
                        frameRate = 42.2;
                        break;
                    case AVCLevel4:
                        width = 1920;
                        height = 1080;
                        maxBitrate = 20000;
                        frameRate = 30.1;
                        break;
                    case AVCLevel41:
                        width = 1920;
                        height = 1080;
                        maxBitrate = 50000;
                        frameRate = 30.1;
                        break;
                    case AVCLevel42:
                        width = 2048;
                        height = 1080;
                        maxBitrate = 50000;
                        frameRate = 60;
                        break;
                    case AVCLevel5:
                        width = 2560;
                        height = 1920;
                        maxBitrate = 135000;
                        frameRate = 26.7;
                        break;
                    case AVCLevel51:
                        width = 4096;
                        height = 2048;
                        maxBitrate = 240000;
                        frameRate = 30;
                        break;
                    // Any unlisted level, including 0 from an empty profile list, takes the same
                    // values as AVCLevel51 after a warning.
                    default:
                        GalveraLog.warning("CodecProfileLevel unknown, falling to default");
                        width = 4096;
                        height = 2048;
                        maxBitrate = 240000;
                        frameRate = 30;
                        break;
                }
            }
            else if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_MPEG4)) {
                String profileStr = "Profile: ";

                switch(profile) {
                    case MPEG4ProfileSimple:
                        profileStr += "MPEG4ProfileSimple";
                        break;
                    case MPEG4ProfileSimpleScalable:
                        profileStr += "MPEG4ProfileSimpleScalable";
                        break;
                    case MPEG4ProfileCore:
                        profileStr += "MPEG4ProfileCore";
                        break;
                    case MPEG4ProfileMain:
                        profileStr += "MPEG4ProfileMain";
                        break;
                    case MPEG4ProfileNbit:
                        profileStr += "MPEG4ProfileNbit";
                        break;
                    case MPEG4ProfileScalableTexture:
                        profileStr += "MPEG4ProfileScalableTexture";
                        break;
                    case MPEG4ProfileSimpleFace:
                        profileStr += "MPEG4ProfileSimpleFace";
                        break;
                    case MPEG4ProfileSimpleFBA:
                        profileStr += "MPEG4ProfileSimpleFBA";
                        break;
                    case MPEG4ProfileBasicAnimated:
                        profileStr += "MPEG4ProfileBasicAnimated";
                        break;
                    case MPEG4ProfileHybrid:
                        profileStr += "MPEG4ProfileHybrid";
                        break;
                    case MPEG4ProfileAdvancedRealTime:
                        profileStr += "MPEG4ProfileAdvancedRealTime";
                        break;
                    case MPEG4ProfileCoreScalable:
                        profileStr += "MPEG4ProfileCoreScalable";
                        break;
                    case MPEG4ProfileAdvancedCoding:
                        profileStr += "MPEG4ProfileAdvancedCoding";
                        break;
                    case MPEG4ProfileAdvancedCore:
                        profileStr += "MPEG4ProfileAdvancedCore";
                        break;
                    case MPEG4ProfileAdvancedScalable:
                        profileStr += "MPEG4ProfileAdvancedScalable";
                        break;
                    case MPEG4ProfileAdvancedSimple:
                        profileStr += "MPEG4ProfileAdvancedSimple";
                        break;
                    default:
                        profileStr += "not found(" + profile + ")";
                        break;
                }

                // MPEG-4 level table in the same units as the AVC one; MPEG4Level4 and
                // MPEG4Level4a share one set of values.
                switch(level) {
                    case MPEG4Level0:
                        width = 176;
                        height = 144;
                        maxBitrate = 64;
                        frameRate = 15;
                        break;
                    case MPEG4Level0b:
                        width = 176;
                        height = 144;
                        maxBitrate = 128;
                        frameRate = 15;
                        break;
                    case MPEG4Level1:
                        width = 176;
                        height = 144;
                        maxBitrate = 128;
                        frameRate = 30;
                        break;
                    case MPEG4Level2:
                        width = 256;
                        height = 192;
                        maxBitrate = 384;
                        frameRate = 30;
                        break;
                    case MPEG4Level3:
                        width = 352;
                        height = 288;
                        maxBitrate = 1500;
                        frameRate = 30;
                        break;
                    case MPEG4Level4:
                    case MPEG4Level4a:
                        width = 352;
                        height = 576;
                        maxBitrate = 3000;
                        frameRate = 30;
                        break;
                    case MPEG4Level5:
                        width = 720;
                        height = 576;
                        maxBitrate = 8000;
                        frameRate = 30;
                        break;
                    // Unlisted MPEG-4 levels leave width, height, bitrate and frame rate at 0,
                    // unlike the AVC default, and the entry is still returned.
                    default:
                        break;
                }
            }
            else {
                // unknown mime-type
                return null;
            }

            // For example AVCLevel4 gives width 1920, height 1080, bitrate 20000 * 1000 = 20000000
            // bps and frame rate 30.1.
            info.width = width;
            info.height = height;
            info.bitrate = maxBitrate * 1000;
            info.frameRate = frameRate;

            // check if the encoder has EGL surface support
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Surface input is only looked for in AVC encoders; MPEG-4 entries keep hasSurface
                // false even if they list COLOR_FormatSurface.
                if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    for (int cf : info.colorFormats) {
                        if (cf == CodecCapabilities.COLOR_FormatSurface) {
                            info.hasSurface = true;
                            break;
                        }
                    }
                }
            }

            info.toString();
        }

        return info;
    }

    /**
     * Depends on selectCodecs having set selectedVideoEncoder; before that it returns true only
     * below API 18.
     */
    public static boolean useMpeg4Fallback() {
        // MPEG-4 fallback below API 18
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return true;
        }

        // Force MPEG-4 fallback if the codec is MPEG-4
        if (selectedVideoEncoder != null && selectedVideoEncoder.mimeType != null && selectedVideoEncoder.mimeType.equals(MediaFormat.MIMETYPE_VIDEO_MPEG4)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the capabilities for the first supported type that matches mimeType
     * case-insensitively; if getCapabilitiesForType throws for one entry the remaining entries are
     * still tried, and null means none yielded capabilities.
     */
    private static CodecCapabilities getCapabilities(MediaCodecInfo info, String mimeType) {
        if (info == null) {
            return null;
        }

        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mimeType)) {
                CodecCapabilities c = null;

                try {
                    c = info.getCapabilitiesForType(type);
                } catch (Exception e) {
                    c = null;
                }

                if (c != null) {
                    return c;
                }
            }
        }

        return null;
    }

    /**
     * Returns encoders whose name starts with "OMX." and which list mimeType case-insensitively,
     * in MediaCodecList index order. If getCodecCount throws, count stays 0 and the list comes
     * back empty; a codec whose lookup throws is skipped and the scan continues.
     */
    private static ArrayList<MediaCodecInfo> findEncoders(String mimeType) {
        int count = 0;

        try {
            count = MediaCodecList.getCodecCount();
        }
        catch (Exception e) {
        }

        ArrayList<MediaCodecInfo> encoders = new ArrayList<MediaCodecInfo>();

        for (int i = 0; i < count; i++) {
            try {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                String[] types = info.getSupportedTypes();

                if (true == info.isEncoder()) {
                    // skip non-OMX encoders
                    if (!info.getName().startsWith("OMX.")) {
                        continue;
                    }

                    for (String type : types) {
                        if (type.equalsIgnoreCase(mimeType)) {
                            encoders.add(info);
                        }
                    }
                }
            }
            catch (Exception e) {
                continue;
            }
        }
        
        return encoders;
    }

    /**
     * Formats codec names as "[a, b, c]", or "[]" for an empty collection, for the log lines about
     * multiple encoders.
     */
    private static String describeCodecs(Collection<MediaCodecInfo> codecs) {
        Iterator<MediaCodecInfo> iter = codecs.iterator();

        if (! iter.hasNext()) {
            return "[]";
        }

        StringBuilder sb = new StringBuilder();

        sb.append('[');
        // The loop ends only through the return once the iterator is exhausted, so the ", "
        // separator is appended between names and never after the last one.
        for (;;) {
          MediaCodecInfo codec = iter.next();

          sb.append(codec.getName());
          
          if (! iter.hasNext()) {
            return sb.append(']').toString();
          }

          sb.append(',').append(' ');
        }
    }

    /**
     * True if any listed format is one of the accepted values; an empty array returns false, which
     * makes selectCodecs reject that AVC default.
     */
    private static boolean hasSupportedColorFormat(int[] colorFormats) {
        boolean supportedColorFormat = false;

        for (int cf : colorFormats) {
            switch (cf) {
                // COLOR_FormatSurface
                case 2130708361:
                // COLOR_QCOM_FormatYUV420SemiPlanar
                case 2141391872:
                // COLOR_TI_FormatYUV420PackedSemiPlanar
                case 2130706688:
                case CodecCapabilities.COLOR_FormatYUV420SemiPlanar: // 21 -> NV21
                case CodecCapabilities.COLOR_FormatYUV420Planar: // 19 -> I420
                case 26:
                case CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar: // 39
                    supportedColorFormat = true;
                    break;
         }
        }

        return supportedColorFormat;
    }

    /**
     * Must run before selectCodecs, which reads the three lists. For each mime type with at least
     * one matching encoder it rebuilds the list, keeps every entry createEncoderInfo returns
     * non-null, and publishes the JSON array under encoder-avc, encoder-mpeg4 or encoder-aac. A
     * type with no encoders publishes nothing and leaves its list as it was, which is null on the
     * first run.
     */
    public static void queryCodecs() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // API 16+ for AVC encoder, API 18+ for surfaces etc
            return;
        }

        // Timing is measured only for the closing log line.
        final long startTime_ms = System.currentTimeMillis();

        ArrayList<MediaCodecInfo> encoders = findEncoders(MediaFormat.MIMETYPE_VIDEO_AVC);

        if (!encoders.isEmpty()) {
            if (encoders.size() != 1) {
                GalveraLog.info("Multiple video codecs found for video/avc: " + describeCodecs(encoders));
            }

            avcEncoders = new ArrayList<EncoderInfo>();
            JSONArray array = new JSONArray();

            for (MediaCodecInfo info : encoders) {
                // A codec whose description throws is left out of both the list and the JSON
                // array, and the loop moves on to the next one.
                try {
                    EncoderInfo einfo = createEncoderInfo(info, MediaFormat.MIMETYPE_VIDEO_AVC);

                    if (einfo != null) {
                        avcEncoders.add(einfo);
                        array.put(einfo.toJson());
                    }
                } catch (Exception e) {
                }
            }
            
            // Published even when every entry was dropped, in which case the value is an empty
            // JSON array and avcEncoders is an empty list.
            GalveraNativeBridge.setString("encoder-avc", array.toString());
        }

        // MPEG-4 encoders as a fallback
        encoders = findEncoders(MediaFormat.MIMETYPE_VIDEO_MPEG4);
        // Same steps as the AVC block, giving mpeg4Encoders and the encoder-mpeg4 value.
        if (!encoders.isEmpty()) {
            if (encoders.size() != 1) {
                GalveraLog.info("Multiple video codecs found for video/mp4v-es: " + describeCodecs(encoders));
            }
            
            mpeg4Encoders = new ArrayList<EncoderInfo>();
            JSONArray array = new JSONArray();

            for (MediaCodecInfo info : encoders) {
                try {
                    EncoderInfo einfo = createEncoderInfo(info, MediaFormat.MIMETYPE_VIDEO_MPEG4);

                    if (einfo != null) {
                        mpeg4Encoders.add(einfo);
                        array.put(einfo.toJson());
                    }
                } catch (Exception e) {
                }
            }
            
            GalveraNativeBridge.setString("encoder-mpeg4", array.toString());
        }
        
        // AAC entries appear in the JSON with only mime-type and name, because createEncoderInfo
        // does not fill video fields for audio.
        encoders = findEncoders(MediaFormat.MIMETYPE_AUDIO_AAC);

        if (!encoders.isEmpty()) {
            if (encoders.size() != 1) {
                GalveraLog.info("Multiple audio codecs found for audio/mp4a-latm: " + describeCodecs(encoders));
            }

            aacEncoders = new ArrayList<EncoderInfo>();
            JSONArray array = new JSONArray();

            for (MediaCodecInfo info : encoders) {
                try {
                    EncoderInfo einfo = createEncoderInfo(info, MediaFormat.MIMETYPE_AUDIO_AAC);

                    if (einfo != null) {
                        aacEncoders.add(einfo);
                        array.put(einfo.toJson());
                    }
                } catch (Exception e) {
                }
            }
            
            GalveraNativeBridge.setString("encoder-aac", array.toString());
        }

        final long endTime_ms = System.currentTimeMillis();
        final long duration_ms = endTime_ms - startTime_ms;

        GalveraLog.info("Codec query took " + duration_ms + " ms");
    }

    /**
     * Chosen by selectCodecs; null before it runs or when no video encoder qualifies, and read by
     * useMpeg4Fallback.
     */
    public static EncoderInfo selectedVideoEncoder = null;

    public static EncoderInfo selectedAudioEncoder = null;

    /**
     * Runs in stages: clear both selections, apply the video and audio hints from DeviceSettings,
     * then fill whatever is still null from the lists built by queryCodecs, and finally send the
     * video limits to native code.
     */
    public static void selectCodecs() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // API 16+ for AVC encoder, API 18+ for surfaces etc
            return;
        }

        // Cleared first so a previous selection never survives a run in which the hints and lists
        // no longer produce one.
        selectedVideoEncoder = null;
        selectedAudioEncoder = null;

        // When settings are disabled both hints are ignored and only the built-in defaults further
        // down apply.
        boolean isDisabled = DeviceSettings.isDisabled();

        HashMap<String, Object> videoHint = (HashMap<String, Object>) Utils.fromJson(DeviceSettings.getSettingObject("encoder-video-hint"));

        if (videoHint != null && isDisabled == false) {
            try {
                // Absent hint keys keep these zero and false defaults; a present key of another
                // type throws ClassCastException, which the catch below reports and which ends the
                // rest of the video hint handling.
                Integer colorFormat = 0, colorFormatType = 0, workaroundPadding = 0;
                Boolean workaroundNv12 = false;

                if (videoHint.containsKey("format")) { colorFormat = (Integer)videoHint.get("format"); }
                if (videoHint.containsKey("type")) { colorFormatType = (Integer)videoHint.get("type"); }
                if (videoHint.containsKey("workaround-nv12")) { workaroundNv12 = (Boolean)videoHint.get("workaround-nv12"); }
                if (videoHint.containsKey("workaround-padding")) { workaroundPadding = (Integer)videoHint.get("workaround-padding"); }

                // A hint without a mime-type key leaves mimeType null, so the equals call below
                // throws and the hint is abandoned through the catch.
                String mimeType = (String)videoHint.get("mime-type");
                String codecName = (String)videoHint.get("name");

                if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    if (avcEncoders != null && !avcEncoders.isEmpty()) {
                        for (EncoderInfo info : avcEncoders) {
                            // Matching is by exact codec name within the list for the hinted type;
                            // no match leaves the selection null for the defaults below.
                            if (info.codecInfo.getName().equals(codecName)) {
                                selectedVideoEncoder = info;
                                break;
                            }
                        }
                    }
                }
                else if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_MPEG4)) {
                    if (mpeg4Encoders != null && !mpeg4Encoders.isEmpty()) {
                        for (EncoderInfo info : mpeg4Encoders) {
                            if (info.codecInfo.getName().equals(codecName)) {
                                selectedVideoEncoder = info;
                                break;
                            }
                        }
                    }
                }

                // if codec info was nulled, no need to use the color format workarounds
                if (selectedVideoEncoder != null && colorFormat != 0 && colorFormatType != 0) {
                    // send out color format workarounds so that recorder native code can use them
                    GalveraNativeBridge.setInt("encoder-color-format", colorFormat);
                    GalveraNativeBridge.setInt("encoder-color-format-type", colorFormatType);

                    // The NV12 flag and padding are sent only when set, so native code receives
                    // those keys only for hints that ask for them.
                    if (workaroundNv12) {
                        GalveraNativeBridge.setBoolean("encoder-workaround-nv12", workaroundNv12);
                    }

                    if (workaroundPadding != 0) {
                        GalveraNativeBridge.setInt("encoder-workaround-padding", workaroundPadding);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        HashMap<String, Object> audioHint = (HashMap<String, Object>) Utils.fromJson(DeviceSettings.getSettingObject("encoder-audio-hint"));

        if (audioHint != null && isDisabled == false) {
            try {
                // Only AAC hints are honoured; any other audio mime type leaves the choice to the
                // default below.
                String mimeType = (String)audioHint.get("mime-type");
                String codecName = (String)audioHint.get("name");

                // find matching encoder by mime-type
                if (mimeType.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                    if (aacEncoders != null && !aacEncoders.isEmpty()) {
                        for (EncoderInfo info : aacEncoders) {
                            if (info.codecInfo.getName().equals(codecName)) {
                                selectedAudioEncoder = info;
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Use built-in encoders based on the selection order (the first one working)
        if (selectedVideoEncoder == null && avcEncoders != null && !avcEncoders.isEmpty()) {
            // The first AVC encoder is the default, but it is dropped when it reports color
            // formats and none of them is accepted by hasSupportedColorFormat; an encoder chosen
            // through the hint skips this check.
            selectedVideoEncoder = avcEncoders.get(0);

            if (selectedVideoEncoder != null) {
                if (selectedVideoEncoder.colorFormats != null && !hasSupportedColorFormat(selectedVideoEncoder.colorFormats) ) {
                    GalveraLog.info("No supported color format found for video/avc (" + selectedVideoEncoder.codecInfo.getName() + ")");
                    selectedVideoEncoder = null;
                }
            }
        }

        if (selectedVideoEncoder == null && mpeg4Encoders != null && !mpeg4Encoders.isEmpty()) {
            // The MPEG-4 default is taken without any color format check.
            selectedVideoEncoder = mpeg4Encoders.get(0);
        }

        if (selectedAudioEncoder == null && aacEncoders != null && !aacEncoders.isEmpty()) {
            selectedAudioEncoder = aacEncoders.get(0);
        }

        // When both encoders are missing only the video message is logged. The native limits below
        // are written only when both were chosen, while hint workarounds sent above stay in effect
        // either way.
        if (selectedVideoEncoder == null) {
            GalveraLog.info("No suitable video codec found");
        }
        else if(selectedAudioEncoder == null) {
            GalveraLog.info("No suitable audio codec found");
        }
        else {
            // pass selected video encoder information to native
            if (selectedVideoEncoder.colorFormats != null) {
                GalveraNativeBridge.setIntArray("encoder-color-formats", selectedVideoEncoder.colorFormats);
            }

            // For example an AVCLevel31 encoder sends 1280 and 720, while an MPEG-4 encoder at an
            // unlisted level sends 0 and 0.
            GalveraNativeBridge.setInt("encoder-max-width", selectedVideoEncoder.width);
            GalveraNativeBridge.setInt("encoder-max-height", selectedVideoEncoder.height);
            GalveraNativeBridge.setBoolean("encoder-has-surface", selectedVideoEncoder.hasSurface);
        }
    }
}
