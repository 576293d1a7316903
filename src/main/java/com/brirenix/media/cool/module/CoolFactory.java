/*
 * Maps a module type string to an overlay module. "2016_snow" and "2016_pink" are the two types
 * recognized here. getCoolData builds that module's layers and returns null for any other type.
 * checkType accepts the same two strings, and getCoolMusicName returns "pink_2016.mp3" only for
 * "2016_pink".
 */
package com.brirenix.media.cool.module;

import com.brirenix.media.cool.CoolItem;
import com.brirenix.util.StringUtil;

import java.util.List;

public class CoolFactory {
    public static List<CoolItem> getCoolData(String modleType, int videoWidth,
            int videoHeight) {
        List<CoolItem> result = null;
        // Guards with an emptiness check, whereas the other two methods only check for null;
        // either way, unknown types fall through to null.
        if (!StringUtil.isEmpty(modleType)) {
            if (modleType.equals("2016_snow")) {
                result = new Cool2016SnowModule().made(videoWidth, videoHeight);
            } else if (modleType.equals("2016_pink")) {
                result = new Cool2016SpringModule().made(videoWidth,
                        videoHeight);
            }
        }
        return result;
    }

    public static boolean checkType(String modleType) {
        if (modleType != null) {
            if (modleType.equals("2016_snow")) {
                return true;
            } else if (modleType.equals("2016_pink")) {
                return true;
            }
        }
        return false;
    }

    public static String getCoolMusicName(String modleType) {
        String result = null;
        if (modleType != null) {
            // The snow type has no music, so it returns null like an unknown type.
            if (modleType.equals("2016_snow")) {

            } else if (modleType.equals("2016_pink")) {
                result = "pink_2016.mp3";
            }
        }
        return result;
    }
}
