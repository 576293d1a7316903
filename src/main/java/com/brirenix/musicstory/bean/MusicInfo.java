/*
 * Describes one background track together with its download and playback state. The state icon,
 * the local file path and the shown progress are all derived from whether the file named after the
 * URL exists in the music folder.
 */
package com.brirenix.musicstory.bean;

import com.brirenix.cache.sdcache.Storages;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.io.File;
import java.io.Serializable;

public class MusicInfo implements Serializable{
    private static final long serialVersionUID = 1L;
    public static final int State_Idle = 0;
    public static final int State_Playing = 1;
    public static final int State_Pause = 2;

    public String id;
    public String url;
    public String artist;
    public String name;
    public long length;

    public boolean select = false;
    
    public int downProgress;
    
    public int state;
    
    /**
     * An undownloaded track always shows the download icon. Otherwise only State_Playing shows the
     * play icon; idle and paused both fall through to the pause icon.
     */
    public int getStateIconId(){
        if(!downSuccess()){
            return R.drawable.musicstory_music_down;
        }
        
        switch (state) {
            case State_Playing:
                return R.drawable.musicstory_music_play;
        };
        
        return R.drawable.musicstory_music_pause;
    };
    
    public String getLocalPath(){
        if(StringUtil.isEmpty(url)){
            return null;
        }
        // Uses the last path segment of the URL as the file name, so "…/songs/a.mp3" becomes
        // MusicPath/a.mp3.
        return Storages.MusicPath + File.separator + url.substring(url.lastIndexOf("/") + 1);
    }
    
    public boolean downSuccess(){
        String localPath = getLocalPath();
        // Besides checking the disk, this forces downProgress to 100 when the file is present, so
        // any caller of downSuccess updates the stored progress.
        boolean saved = !StringUtil.isEmpty(localPath) && new File(localPath).exists();
        if(saved){
            downProgress = 100;
        }
        return saved;
    }
    
    public int getShowProgress(){
        int progress = downSuccess() ? 100 : downProgress;
        // A finished download reports 0, so a progress indicator disappears. An unfinished one at
        // 45 reports 45.
        return progress >= 100 ? 0 : progress;
    }
    
    public static String getLocalImgpath(long photoId){
        return Storages.MusicPath + File.separator + "musicstory_img_" + photoId + ".jpg";
    }
}
