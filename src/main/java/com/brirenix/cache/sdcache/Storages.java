/*
 * Defines fixed external-storage paths for cached and exported files, and builds per-photo file
 * paths from a photo's fileMd5. initDir creates the main folders and a .nomedia marker under the
 * root, and returns false only when an exception is thrown. The path helpers only build strings
 * and never touch the disk.
 */
package com.brirenix.cache.sdcache;

import android.os.Environment;

import com.brirenix.bean.Photo;
import com.brirenix.log.LogUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

/**
 * 缓存文件存储、导出文件存储的目录类
 *
 */
public class Storages {

    /**
     * Every path is computed once at class load from the external storage root, so a later change
     * of that root is not picked up by these constants.
     */
    public final static String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "BrireNix";
    public final static String videoPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "BrireNix" + File.separator + "video";
    public final static String photoPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "BrireNix" + File.separator + "photo";
    public final static String versionPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "BrireNix" + File.separator + "version";
    public final static String diaryPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "BrireNix" + File.separator + "diary";
    /**
     * Unlike the others, this export path sits under DCIM/Camera rather than the app root, so
     * files saved here lie outside the .nomedia-marked tree.
     */
    public final static String diarySavePath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "DCIM" + File.separator + "Camera" + File.separator + "口袋宝宝"
            + File.separator + "个性日记";
    public final static String discoveryPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "BrireNix" + File.separator + "discovery";
    public final static String MusicPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "BrireNix" + File.separator + "music";
    public final static String MusicTempPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "BrireNix" + File.separator + "music" + File.separator + "temp";
    /** 语音目录 **/
    public final static String voicePath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "BrireNix" + File.separator + "voice";
    /** 活动装饰物目录 **/
    public final static String pendantPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "BrireNix" + File.separator + "pendant";
    public final static String videoEffectPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "BrireNix" + File.separator + "video_effect";

    /**
     * 创建应用文件夹
     *
     * @return 是否成功
     */
    public static boolean initDir() {
        try {
            boolean success = true;
            File f = new File(sdPath);
            // mkdirs also creates missing parents, and its boolean result is not checked here, so
            // it does not affect the returned value.
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(videoPath);
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(photoPath);
            if (!f.exists()) {
                f.mkdirs();
            }

            f = new File(diaryPath);
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(discoveryPath);
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(voicePath);
            if (!f.exists()) {
                f.mkdirs();
            }
            // An empty .nomedia file in the root tells the Android media scanner to skip this
            // tree, so cached photos and videos stay out of gallery listings.
            f = new File(sdPath + File.separator + ".nomedia");
            if (!f.exists()) {
                f.createNewFile();
            }
            return success;
        } catch (Exception e) {
            // Any exception, such as a SecurityException without storage permission or an
            // IOException from createNewFile, is sent to the crash reporter and logged before
            // false is returned.
            CrashReport.postCatchedException(e);
            LogUtil.log("创建应用文件夹错误", e.toString());
            return false;
        }
    }

    /**
     * 根据照片信息获取本地缩略图的路径
     *
     * @param photo 照片类
     * @return 本地缩略图路径
     */
    public static String getPhotoThumbPath(Photo photo) {
        // The name is the file MD5 plus a _thumb suffix: fileMd5 abc gives
        // photoPath/abc_thumb.jpg. This is the same path getVideoCoverPath returns.
        return photoPath + File.separator + photo.fileMd5 + "_thumb" + ".jpg";
    }

    /**
     * 根据照片信息获取本地原图或视频的路径
     *
     * @param photo 照片类
     * @return 本地图片或视频路径
     */
    public static String getPhotoPath(Photo photo) {
        // Returns null for any type other than photo or video.
        if (photo.type == Photo.TYPE_PHOTO)
            return photoPath + File.separator + photo.fileMd5 + ".jpg";
        else if (photo.type == Photo.TYPE_VEDIO) {
            // Videos keep the extension from the last dot of photoUrl, so a URL ending in clip.mp4
            // gives videoPath/fileMd5.mp4. If photoUrl has no dot, lastIndexOf returns -1 and
            // substring throws.
            return videoPath + File.separator + photo.fileMd5 + photo.photoUrl.substring(photo.photoUrl.lastIndexOf("."));
        } else return null;
    }

    /**
     * 获取本地视频封面的路径
     *
     * @param photo 照片类
     * @return 本地视频封面路径
     */
    public static String getVideoCoverPath(Photo photo) {
        // Covers use the thumbnail naming, so a video's cover path equals its getPhotoThumbPath
        // result.
        return photoPath + File.separator + photo.fileMd5 + "_thumb" + ".jpg";
    }

    /**
     * 获取本地视频缩略图的路径
     *
     * @param photo 照片类
     * @return 视频缩略图路径
     */
    public static String getVideoThumbPath(Photo photo) {
        // The doubled _thumb suffix keeps this file apart from the cover file built from the same
        // fileMd5.
        return photoPath + File.separator + photo.fileMd5 + "_thumb_thumb" + ".jpg";
    }

}
