/*
 * Scans the device codec list for an AVC video encoder, skipping any whose name contains "google",
 * and wraps the first match's name and AVC capabilities in an EncoderInfo. That EncoderInfo then
 * answers whether a given input color format is among the encoder's supported color formats.
 */
package com.brirenix.media2.detect;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

/**
 * Provide utility methods for retrieve available {@link android.media.MediaCodecInfo } on current
 * device.
 */
public class MediaCodecInspector {

    /**
     * Walks codecs in MediaCodecList index order and returns on the first match; null if none
     * qualifies, e.g. when every AVC encoder has "google" in its name.
     */
    public static EncoderInfo getDefaultH264EncoderInfo() {
        EncoderInfo encInfo = null;
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            String name = codecInfo.getName();
            boolean isEnc = codecInfo.isEncoder();
            if (isEnc) {
                String[] supportTypes = codecInfo.getSupportedTypes();
                if (typesContainAVC(supportTypes)) {
                    // Case-sensitive substring test on the codec name.
                    if (name.contains("google")) {
                        continue;
                    }
                    MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);

                    encInfo = new EncoderInfo(name, caps);

                    // use the first available non-google AVC encoder

                    return encInfo;
                }
            }
        }

        return encInfo;
    }

    /**
     * Exact string match against MediaFormat.MIMETYPE_VIDEO_AVC ("video/avc"); false for an empty
     * array.
     */
    private static boolean typesContainAVC(String[] types) {
        boolean found = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * The capabilities held are those for the AVC type only.
     */
    public static class EncoderInfo {
        private String codecName;
        private MediaCodecInfo.CodecCapabilities caps;

        EncoderInfo(String name, MediaCodecInfo.CodecCapabilities cps) {
            codecName = name;
            caps = cps;
        }

        /**
         * Get the codec name
         */
        public String getCodecName() {
            return codecName;
        }

        /**
         * Determine if the MediaCodec supports the color format or not.
         *
         * @param colorFmt the color format
         * @return boolean the color format supported or not
         */
        public boolean supportColorFormat(int colorFmt) {
            boolean found = false;
            // Linear scan of the encoder's color format list; true on the first equal entry, false
            // if the list is empty.
            for (int i = 0; i < caps.colorFormats.length; i++) {
                if (caps.colorFormats[i] == colorFmt) {
                    found = true;
                    break;
                }
            }
            return found;
        }
    }
}
