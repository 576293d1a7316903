/*
 * Parses the list of story items from a JSON array, dropping entries that are not objects.
 */
package com.brirenix.musicstory.bean;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicStoryItem implements Serializable{

    public String content;
    public String imageUrl;
    public long mediaId;
    
    private static MusicStoryItem parseFromJsonObject(JSONObject jsonObject){
        if(jsonObject == null){
            return null;
        }
        MusicStoryItem musicStoryItem = new MusicStoryItem();
        musicStoryItem.content = jsonObject.optString("content");
        musicStoryItem.imageUrl = jsonObject.optString("imageUrl");
        // Missing fields default to empty strings and 0 for mediaId.
        musicStoryItem.mediaId = jsonObject.optLong("mediaId");
        return musicStoryItem;
    }
    
    public static ArrayList<MusicStoryItem> parseFromJsonArray(JSONArray jsonArray){
        if(jsonArray == null){
            return null;
        }
        ArrayList<MusicStoryItem> musicStoryItems = new ArrayList<MusicStoryItem>();
        for (int i = 0; i < jsonArray.length(); i++) {
            MusicStoryItem musicStoryItem = parseFromJsonObject(jsonArray.optJSONObject(i));
            // optJSONObject gives null for non-object entries, so such entries are skipped and the
            // result may be shorter than the array.
            if(musicStoryItem != null){
                musicStoryItems.add(musicStoryItem);
            }
        }
        return musicStoryItems;
    }
}
