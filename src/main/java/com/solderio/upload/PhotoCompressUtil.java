/*
 * Makes a compressed copy of an image file: ImageCompressUtil.compressImage scales and rotates it,
 * an optional named filter from ImageFilter may be applied, BitmapUtil saves it to the target
 * path, and copyExifInfomation then carries selected EXIF tags from the source to the new file.
 * The EXIF step must follow the save because it opens the written file and reads its dimensions.
 * Both public methods return true once the save call returns, and false when no bitmap was
 * produced or, in the filtered overload, on empty paths or any exception.
 */
package com.solderio.upload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.common.BitmapUtil;
import com.brirenix.diary.bean.ImageFilter;
import com.brirenix.util.StringUtil;

import java.io.IOException;

/**
 * 图片压缩
 */
public class PhotoCompressUtil {
    private static final float MIN_SIZE = 640;

    /**
     * Returns false without writing anything when compressImage gives no usable bitmap.
     */
    public static boolean compressAndSave(String originImagePath, String targetImagePath) {

        Bitmap bitmap = ImageCompressUtil.compressImage(originImagePath);

        if (!CommonBitmapUtil.isUsable(bitmap)) {
            return false;
        }
        BitmapUtil.saveBitmapToFile(bitmap, targetImagePath);
        copyExifInfomation(originImagePath, targetImagePath);
        return true;
    }

    /**
     * A null or empty filterName means no filter is applied.
     */
    public static boolean compressAndSave(String originImagePath, String targetImagePath, String filterName) {

        try {
            if (StringUtil.isEmpty(originImagePath)) {
                return false;
            }
            if(StringUtil.isEmpty(targetImagePath)) {
                return false;
            }

            Bitmap target = ImageCompressUtil.compressImage(originImagePath);
            if(!StringUtil.isEmpty(filterName)) {
                // If the filter gives no usable bitmap, the unfiltered one is saved instead.
                Bitmap filtered = ImageFilter.getFilterBitmap(filterName, target);
                if(CommonBitmapUtil.isUsable(filtered)) {
                    target = filtered;
                }
            }
            BitmapUtil.saveBitmapToFile(target, targetImagePath);
            // Frees the pixel memory after saving; the written file is unaffected.
            target.recycle();
            copyExifInfomation(originImagePath, targetImagePath);
            return true;

        } catch(Exception e) {
        }
        // Reached only after an exception, for example from recycle on a null bitmap.
        return false;
    }

    /**
     * 复制 Exif 信息，需要的时候再继续添加
     */
    private static void copyExifInfomation(String originImagePath, String targetImagePath) {
        // Only source tags with non-empty values are copied: date and time, exposure time, and GPS
        // altitude, latitude and longitude with their refs. Orientation is not among them;
        // compressImage has already drawn the pixels rotated. An IOException is swallowed, leaving
        // the target without the tags.
        ExifInterface originExif;
        try {
            originExif = new ExifInterface(originImagePath);
            ExifInterface targetExif = new ExifInterface(targetImagePath);
            if(!StringUtil.isEmpty(originExif.getAttribute(ExifInterface.TAG_DATETIME))) {
                targetExif.setAttribute(ExifInterface.TAG_DATETIME, originExif.getAttribute(ExifInterface.TAG_DATETIME));
            }
            if(!StringUtil.isEmpty(originExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME))) {
                targetExif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, originExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
            }
            // Length and width are read from the written file with a bounds-only decode, so they
            // describe the compressed size, not the source's.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(targetImagePath, bounds);
            if(bounds.outHeight > 0) {
                targetExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(bounds.outHeight));
            }
            if(bounds.outWidth > 0) {
                targetExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(bounds.outWidth));
            }
            if(!StringUtil.isEmpty(originExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE))) {
                targetExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, originExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
            }
            if(!StringUtil.isEmpty(originExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF))) {
                targetExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, originExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
            }
            if(!StringUtil.isEmpty(originExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE))) {
                targetExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, originExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            }
            if(!StringUtil.isEmpty(originExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))) {
                targetExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, originExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
            }
            if(!StringUtil.isEmpty(originExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE))) {
                targetExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, originExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            }
            if(!StringUtil.isEmpty(originExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))) {
                targetExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, originExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
            }
            // None of the tags set above reach the target file until this call.
            targetExif.saveAttributes();
        } catch (IOException e) {
        }
    }
}
