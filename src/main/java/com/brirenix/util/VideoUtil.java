/*
 * Builds and caches thumbnails for local video files, and finds where a video's file lives on the
 * device. getThumb and getScaleThumb first lock on the interned path. They then try the JPEG
 * cache, then a frame from the platform MediaMetadataRetriever, then a frame from
 * FFmpegMediaMetadataRetriever. A grabbed frame is written to the cache, recycled, and decoded
 * again, so callers get the cached file's bitmap and never the grabbed frame itself. Only the
 * FFmpeg branch stores rotation, as the EXIF orientation of the cached JPEG. getLocalVideoPath
 * picks the upload source, a downloaded copy, or a path recorded by MD5 in DetectTable.
 */
package com.brirenix.util;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.brirenix.bean.Photo;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.BitmapUtil;
import com.brirenix.db.DetectTable;

import java.io.File;
import java.io.IOException;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoUtil {
    
    /**
     * Maps a video path to a JPEG under Storages.videoPath/thumb by turning backslashes into '-',
     * and slashes and dots into '_'; for example "/sdcard/a.mp4" becomes "_sdcard_a_mp4.jpg". An
     * empty path gives null.
     */
    private static String getSDCachePath(String path) {
        String result = null;
        if (!StringUtil.isEmpty(path)) {
            String suffix = path.replace("\\", "-").replace("/", "_").replace(".", "_");
            result = Storages.videoPath + File.separator + "thumb" + File.separator + suffix + ".jpg";
        }
        return result;
    }
    
    private static Bitmap getThumbByRalmeZaCache(String path) {
        Bitmap mBitmap = null;
        if (!StringUtil.isEmpty(path)) {
            String cachePath = getSDCachePath(path);
            mBitmap = CommonBitmapUtil.getRGB_565Bitmap(cachePath);
        }
        return mBitmap;
    }
    
    private static Bitmap getScaleThumbByRalmeZaCache(String path, int size) {
        Bitmap mBitmap = null;
        if (!StringUtil.isEmpty(path)) {
            String cachePath = getSDCachePath(path);
            mBitmap = CommonBitmapUtil.getRGB_565Bitmap(cachePath, size);
        }
        return mBitmap;
    }
    
    /**
     * Writes the frame to its cache file. If rotation is "90", "180" or "270", it also stamps the
     * matching EXIF orientation tag so that EXIF-aware decoders can turn the image. Any other
     * value, null included, leaves no tag.
     */
    private static void saveThumbToRalmezaCache(Bitmap mBitmap, String path, String rotation) {
        if (!StringUtil.isEmpty(path) && CommonBitmapUtil.isUsable(mBitmap)) {
            String cachePath = getSDCachePath(path);
            BitmapUtil.saveBitmapToFile(mBitmap, cachePath);
            
            int orientation = 0;
            if (StringUtil.equal(rotation, "90")) {
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
            } else if (StringUtil.equal(rotation, "180")) {
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
            } else if (StringUtil.equal(rotation, "270")) {
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
            }
            
            // Zero means no rotation string matched; the three EXIF rotate constants are all
            // nonzero.
            if (orientation != 0) {
                try {
                    ExifInterface targetExif = new ExifInterface(cachePath);
                    targetExif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
                    targetExif.saveAttributes();
                } catch (IOException e) {}
            }
        }
    }
    
    /**
     * A negative time lets the retriever choose a representative frame. Any failure gives null,
     * and the retriever is released in every case.
     */
    private static Bitmap getThumbBySystem(String path) {
        Bitmap mBitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(path);
            mBitmap = mediaMetadataRetriever.getFrameAtTime(-1);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return mBitmap;
    }
    
    /**
     * Returns the rotation metadata as a string such as "90", or null. On API 17 and later the
     * platform retriever is tried first; otherwise, or when it throws, FFmpeg's "rotate" key is
     * read.
     */
    public static String getRotation(String localPath) {
        String result = null;
        boolean isSuccess = false;
        //MediaMetadataRetriever只能在API>=17上使用METADATA_KEY_VIDEO_ROTATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(localPath);
                result = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                isSuccess = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // A successful platform read is returned even when the key held null, so FFmpeg is not
            // consulted in that case.
            if (isSuccess) {
                return result;
            }
        }
        if (!isSuccess) {
            FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
            try {
                retriever.setDataSource(localPath);
                result = retriever.extractMetadata("rotate");
            } catch (Exception ex) {} finally {
                try {
                    retriever.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }
    
    private static Bitmap getThumByFFmpeg(String localPath) {
        Bitmap mBitmap = null;
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        try {
            retriever.setDataSource(localPath);
            mBitmap = retriever.getFrameAtTime(-1);
        } catch (Exception ex) {} finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return mBitmap;
    }
    
    /**
     * Returns null for an empty or missing path. Locking on the interned string makes concurrent
     * calls for the same path wait, so they don't grab frames or write the same cache file at the
     * same time; different paths don't block each other.
     */
    public static Bitmap getThumb(String localPath) {
        Bitmap mBitmap = null;
        if (!StringUtil.isEmpty(localPath) && new File(localPath).exists()) {
            synchronized (localPath.intern()) {
                try {
                    mBitmap = getThumbByRalmeZaCache(localPath);
                    if (!CommonBitmapUtil.isUsable(mBitmap)) {
                        Bitmap systemBitmap = getThumbBySystem(localPath);
                        if (CommonBitmapUtil.isUsable(systemBitmap)) {
                            // Frames from the platform retriever are cached with null rotation, so
                            // they get no EXIF tag.
                            saveThumbToRalmezaCache(systemBitmap, localPath, null);
                            // The frame can be recycled here because the result is decoded again
                            // from the cache file just written.
                            systemBitmap.recycle();
                            mBitmap = getThumbByRalmeZaCache(localPath);
                        } else {
                            Bitmap bitmap = getThumByFFmpeg(localPath);
                            if (CommonBitmapUtil.isUsable(bitmap)) {
                                // Rotation is looked up only for FFmpeg frames.
                                String rotation = getRotation(localPath);
                                saveThumbToRalmezaCache(bitmap, localPath, rotation);
                                bitmap.recycle();
                                mBitmap = getThumbByRalmeZaCache(localPath);
                            } else {
                                mBitmap = null;
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while decoding or saving yields null, not an exception.
                    mBitmap = null;
                }
            }
        }
        return mBitmap;
    }
    
    /**
     * Same flow as getThumb, but cache reads pass size to the decoder. The full frame is what gets
     * cached, so one file serves every requested size.
     */
    public static Bitmap getScaleThumb(String localPath, int size) {
        Bitmap mBitmap = null;
        if (!StringUtil.isEmpty(localPath) && new File(localPath).exists()) {
            synchronized (localPath.intern()) {
                try {
                    mBitmap = getScaleThumbByRalmeZaCache(localPath, size);
                    if (!CommonBitmapUtil.isUsable(mBitmap)) {
                        Bitmap systemBitmap = getThumbBySystem(localPath);
                        if (CommonBitmapUtil.isUsable(systemBitmap)) {
                            saveThumbToRalmezaCache(systemBitmap, localPath, null);
                            systemBitmap.recycle();
                            mBitmap = getScaleThumbByRalmeZaCache(localPath, size);
                        } else {
                            Bitmap bitmap = getThumByFFmpeg(localPath);
                            if (CommonBitmapUtil.isUsable(bitmap)) {
                                String rotation = getRotation(localPath);
                                saveThumbToRalmezaCache(bitmap, localPath, rotation);
                                bitmap.recycle();
                                mBitmap = getScaleThumbByRalmeZaCache(localPath, size);
                            } else {
                                mBitmap = null;
                            }
                        }
                    }
                } catch (Exception ex) {
                    mBitmap = null;
                }
            }
        }
        return mBitmap;
    }
    
    /**
     * For an uploading photo, returns its absolute source path without checking that it exists.
     * Otherwise it tries the downloaded copy, then the path DetectTable holds for sourceMd5, and
     * returns null when neither yields an existing file.
     */
    public static String getLocalVideoPath(Photo picInfo) {
        String videoPath = null;
        if (picInfo.isUploading) {
            videoPath = picInfo.uploadingPhoto.path_absolute;
        } else {
            String downVideoPath = Storages.getPhotoPath(picInfo);
            File file = null;
            if (!StringUtil.isEmpty(downVideoPath)) {
                file = new File(downVideoPath);
            }
            if (file != null && file.exists()) {
                long currentFileSize = file.length();
                // The download counts as complete within 128 bytes of the expected size; with
                // fileSize 10000, any length from 9873 up is accepted. A fileSize of 0 accepts any
                // existing file.
                if (currentFileSize > picInfo.fileSize - 128) {
                    videoPath = file.getAbsolutePath();
                    return videoPath;
                }
            }
            videoPath = DetectTable.getPathByMd5(picInfo.sourceMd5);
            if (!StringUtil.isEmpty(videoPath)) {
                File albumFile = new File(videoPath);
                if (albumFile.exists()) {
                    return videoPath;
                } else {
                    // The recorded path no longer exists, so it is removed from DetectTable before
                    // null is returned.
                    DetectTable.removeUnExistPath(videoPath);
                }
            }
            videoPath = null;
        }
        return videoPath;
    }
}
