/*
 * Holds a music story parsed from a JSON string and derives a local cache path for its cover
 * image.
 */
package com.brirenix.musicstory.bean;

import com.brirenix.cache.sdcache.Storages;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class MusicData implements Serializable{

    public String musicName;
    public String musicLink;
    public String title;
    public String cover;
    public ArrayList<MusicStoryItem> itemList;
    public int system = 0;
    
    /**
     * Returns null for empty input or any parse error instead of throwing. Missing string fields
     * become empty strings and a missing system flag becomes 0.
     */
    public static MusicData parseFromString(String urljson){
        if(StringUtil.isEmpty(urljson)){
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(urljson);
            MusicData musicData = new MusicData();
            musicData.musicName = jsonObject.optString("musicName");
            musicData.musicLink = jsonObject.optString("musicLink");
            musicData.title = jsonObject.optString("title");
            musicData.cover = jsonObject.optString("cover");
            // itemList is null when the JSON has no "items" array.
            musicData.itemList = MusicStoryItem.parseFromJsonArray(jsonObject.optJSONArray("items"));
            musicData.system = jsonObject.optInt("system", 0);
            return musicData;
        } catch (Exception e) {
            return null;
        }
    }
    
    public String getLocalSavePath(){
        // Flattens the cover URL into one file name by replacing slashes, backslashes and dots
        // with underscores, so a cover of "a/b.png" maps to MusicPath/a_b_png.jpg.
        return Storages.MusicPath + File.separator + cover.replace("/", "_").replace("\\", "_").replace(".", "_") + ".jpg";
    }
}
