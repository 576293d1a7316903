/*
 * Describes one decoration image that is fetched from imgUrl and cached under
 * Storages.pendantPath, and checks whether that cache is already filled. getKey turns the URL into
 * a file name, and isZip uses that name to choose between a plain file and an unpacked "zip_"
 * folder. laodSuccess puts these together: a zip counts as present when its folder holds at least
 * one entry, and a plain image counts when a file, not a directory, exists at its path.
 */
package com.brirenix.media.cool.bean;

import com.brirenix.cache.sdcache.Storages;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.io.Serializable;

public class Pendant implements Serializable{

    /**
     * 饰品的类型
     */
    public static final int TYPE_NORMAL=0,TYPE_FIXED=1;
    /**
     * 图片连接
     */
    public String imgUrl;

    public int type=TYPE_NORMAL;

    /**
     * The JSON parser stores this in top, left, right and bottom when a field is absent, so -1
     * means unset there.
     */
    public static final int DefaultValue=-1;
    /**
     * 饰品相对于父view的顶、左、右、底
     */
    public int top,left,right,bottom;

    /**
     * 饰品宽高
     */
    public int width,height;

    /**
     * 帧动画切换间隔时间
     */
    public long loopTime;
    public boolean alwaysShow;


    public boolean laodSuccess(){
        String url;
        if(StringUtil.isEmpty(imgUrl))return false;

        url = getKey();
        if(isZip(url)){
            String dirPath = getZipDirPath(url);
            File zipFile = new File(dirPath);
            if(zipFile.exists() && zipFile.isDirectory()){
                File[] list = zipFile.listFiles();
                if (list!=null && list.length > 0){
                    return true;
                }
            }
            return false;
        }else {
            String filePath = getFilePath(url);
            File file = new File(filePath);
            return file.exists() && !file.isDirectory();
        }
    }

    /**
     * Keeps only the last path segment and drops the query: "a/b/fx.zip?v=2" gives "fx.zip".
     * Returns null when imgUrl is empty.
     */
    public String getKey(){
        String key = null;
        if(!StringUtil.isEmpty(imgUrl)){
            key = imgUrl;
            if(key.contains("/")){
                key = key.substring(key.lastIndexOf("/") + 1);
            }
            if(key.contains("?")){
                key = key.substring(0,key.indexOf("?"));
            }
        }
        return key;
    }

    public static boolean isZip(String key){
        if(key.isEmpty())return false;
        return key.endsWith(".zip");
    }

    /**
     * The key must contain a '.', which keys that passed isZip do: "fx.zip" gives
     * pendantPath/zip_fx.
     */
    public static String getZipDirPath(final String key){
        return Storages.pendantPath+File.separator+"zip_"+key.substring(0,key.lastIndexOf("."));
    }

    public static String getFilePath(final String key){
        return Storages.pendantPath+File.separator+key;
    }

}
