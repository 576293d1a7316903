/*
 * Returns when a photo or video was recorded, in epoch milliseconds. The value comes from the EXIF
 * DateTime tag or the video's date metadata. When that is missing or unreadable, it falls back to
 * the file's last-modified time. A path that does not exist gives 0.
 */
package com.brirenix.util;

import android.annotation.SuppressLint;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class ImageUtil {

    public static long getPhotoRecordTime(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return 0;
            }

            ExifInterface ei = new ExifInterface(filePath);
            // The EXIF layout uses colons in the date part; SimpleDateFormat reads it in the
            // device's default time zone.
            SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

            long gst = 0;
                // If the tag is absent, parse receives null and throws, which leaves gst at 0 and
                // falls through to the file time.
                String gpsDateTime = ei.getAttribute(ExifInterface.TAG_DATETIME);
                try {
                    Date date = dtFormat.parse(gpsDateTime);
                    gst = date.getTime();
                } catch (Exception e) {
                    gst = 0;
                }
            if (gst == 0) {
                try{
                    return file.lastModified();
                } catch (Exception e1) {
                    return System.currentTimeMillis();
                }
            } else {
                return gst;
            }
        } catch (Exception e) {
            // Reached mainly when ExifInterface cannot read the file; the result is then 0 rather
            // than the file time.
            return 0;
        }
    }

    public static long getVideoRecordTime(String filePath) {
        long creatDate = 0;
        File file = new File(filePath);
        if (!file.exists()) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // Any failure to open or read the metadata is ignored and leaves creatDate at 0,
                // so the file time is used.
                retriever.setDataSource(filePath);
                String strC = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                creatDate = parseVideoTime(strC);
            } catch (Exception e) {
            }
            if(creatDate>0){
                return creatDate;
            }
            try{
                return file.lastModified();
            } catch (Exception e1) {
                return System.currentTimeMillis();
            }
        } finally {
            try{
                // release runs on every return path, including the early returns inside the try.
                retriever.release();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }



    private static long parseVideoTime(String strTime) {
        if (StringUtil.isEmpty(strTime)) {
            return 0;
        }
        try {
            // The 'T' test must happen before the replace calls below remove it.
            boolean isUTCTime = strTime.contains("T");
            strTime = strTime.replace(" ", "").replace("-", "").replace(":", "").replace("T", "");
            // After stripping, the first 14 characters are read as yyyy MM dd HH mm ss. A string
            // with only a date part has 8 digits and returns 0, and a non-digit within those 14
            // makes parseInt throw, which also gives 0.
            if (strTime.length() < 14) {
                return 0;
            }
            Calendar calendar = Calendar.getInstance(isUTCTime ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
            // Calendar.getInstance starts at the current moment; every field is overwritten except
            // milliseconds, which are cleared here.
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.YEAR, Integer.parseInt(strTime.substring(0, 4)));
            calendar.set(Calendar.MONTH, Integer.parseInt(strTime.substring(4, 6)) - 1);//因为月份是从0开始
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(strTime.substring(6, 8)));
            // If the string had a 'T', the fields are read as UTC; otherwise in the device's zone.
            // Calendar is lenient, so hours past 23 roll into the next day.
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strTime.substring(8, 10)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(strTime.substring(10, 12)));
            calendar.set(Calendar.SECOND, Integer.parseInt(strTime.substring(12, 14)));
            return calendar.getTimeInMillis();
        } catch (Exception e) {
            return 0;
        }
    }
}
