/*
 * Refers to a story image either by album photo id or by system image path, with type choosing
 * which field applies.
 */
package com.brirenix.musicstory.bean;

import com.brirenix.cache.sdcache.Storages;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.io.Serializable;

public class StoryImage implements Serializable{

    public static int TYPE_ALBUM = 0;
    public static int TYPE_SYSTEM = 1;
    
    public long photoId;
    public String text;
    public String imagePath;
    public int position = -1;
    public int type;
    
    /**
     * The copy keeps type, photoId and imagePath only; text is null and position is back at -1.
     */
    public StoryImage copy(){
        StoryImage storyImage = new StoryImage();
        storyImage.type = type;
        storyImage.photoId = photoId;
        storyImage.imagePath = imagePath;
        return storyImage;
    }
    
    /**
     * Builds a key distinct per source: "photo_id_12" for album photo 12, "system_path_" plus the
     * path otherwise.
     */
    public String getKey(){
        if(type == TYPE_ALBUM){
            return "photo_id_" + photoId;
        }
        
        return "system_path_" + imagePath;
        
    }
    
    public String getSavedPath(){
        // Only system images with a path get a local file; album images return null.
        if(type != TYPE_SYSTEM || StringUtil.isEmpty(imagePath)){
            return null;
        }
        return Storages.MusicPath + File.separator + imagePath.replace("/", "_").replace("\\", "_").replace(".", "_") + ".jpg";
    }
}
