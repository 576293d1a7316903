/*
 * getSourcePath resolves the entry's image, and two methods make derived copies for the preview
 * page: a filtered one and a tiny one used as a blurred background. Both work only on files that
 * exist locally. When decoding, filtering or saving fails they return the source path instead.
 * Copies are named by getTempPath from the image key, so the same image and suffix always reuse
 * one file.
 */
package com.brirenix.musicstory.bean;

import android.graphics.Bitmap;

import com.brirenix.bean.Photo;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.BitmapUtil;
import com.brirenix.diary.bean.ImageFilter;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.io.Serializable;

/**
 * 音乐故事的一项：一张图片和它的文字。mediaId/mediaUrl 在系统图片上传后填入
 */
public class MusicStoryDataItem implements Serializable {

    public StoryImage imageData;
    public String content;
    public long mediaId;
    public String mediaUrl;

    /**
     * 预览页 {{img_i}} 的图片地址：本地图片的绝对路径(相册照片本地没有时用其原图url)。
     * lutCode 非空时把滤镜加到图片上，另存到 Storages.MusicTempPath 并返回该文件
     */
    public String getFilePath(String lutCode) {
        String src = getSourcePath();
        if (StringUtil.isEmpty(lutCode) || !isLocal(src)) {
            return src;
        }
        Bitmap filtered = ImageFilter.getFilterBitmap(lutCode, CommonBitmapUtil.getRGB_565Bitmap(src));
        if (!CommonBitmapUtil.isUsable(filtered)) {
            return src;
        }
        String path = getTempPath(lutCode);
        BitmapUtil.saveBitmapToFile(filtered, path);
        // The save gives no result, so the file's presence decides; a failed save falls back to
        // src.
        return new File(path).exists() ? path : src;
    }

    /**
     * 预览页 {{img_i_gauss}} 的模糊背景图：把图片缩到约40像素宽另存，页面放大显示即为模糊效果；
     * 图片不在本地时用原图地址
     */
    public String getGaussString() {
        String src = getSourcePath();
        if (!isLocal(src)) {
            return src;
        }
        Bitmap small = CommonBitmapUtil.getRGB_565Bitmap(src, 40);
        if (!CommonBitmapUtil.isUsable(small)) {
            return src;
        }
        String path = getTempPath("gauss");
        BitmapUtil.saveBitmapToFile(small, path);
        return new File(path).exists() ? path : src;
    }

    private String getSourcePath() {
        // System images carry their own path. Other entries are looked up by photoId, preferring
        // the photo's local file over photoUrl.
        if (imageData.type == StoryImage.TYPE_SYSTEM) {
            return imageData.imagePath;
        }
        Photo photo = Photo.getPhotoById(imageData.photoId);
        if (photo == null) {
            return "";
        }
        String local = photo.getLocalPath();
        return isLocal(local) ? local : photo.photoUrl;
    }

    private static boolean isLocal(String path) {
        return !StringUtil.isEmpty(path) && new File(path).exists();
    }

    private String getTempPath(String suffix) {
        // Slashes, backslashes and dots in the key become underscores so it forms one flat file
        // name; e.g. key "a/b.jpg" with suffix "gauss" gives "a_b_jpg_gauss.jpg".
        return Storages.MusicTempPath + File.separator
                + imageData.getKey().replace("/", "_").replace("\\", "_").replace(".", "_")
                + "_" + suffix + ".jpg";
    }
}
