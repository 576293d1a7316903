/*
 * Collects a story's items, title and chosen track, and serializes them to JSON in three variants.
 * One references images by photo or media id, one adds a cover URL, and one names images by index
 * for preview. Each item is first written as its own JSON text, and the list of those strings is
 * reparsed into a JSONArray. Every variant returns null if building the JSON throws.
 */
package com.brirenix.musicstory.bean;

import com.brirenix.bean.Photo;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicStoryData implements Serializable{

    public ArrayList<MusicStoryDataItem> data;
    public String title;
    public String address;
    public String coordinate;
    public MusicInfo musicInfo;
    public String tplId;
    public boolean uploaded = false;
    public String getStoryData(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("musicName", musicInfo==null ? "" : musicInfo.name);
            jsonObject.put("musicLink", musicInfo==null ? "" : musicInfo.url);
            jsonObject.put("title", title);
            // ArrayList.toString joins the item strings as "[a, b]", which is valid JSON array
            // text, so reparsing it gives a real JSONArray instead of an array of quoted strings.
            JSONArray jsonArray = new JSONArray(getItemsString().toString());
            jsonObject.put("items", jsonArray);
            jsonObject.put("tplId", tplId);
            return jsonObject.toString();
        } catch (Exception e) {
            return null;
        }
        
    }
    
    public String getFakeStoryData(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("musicName", musicInfo==null ? "" : musicInfo.name);
            jsonObject.put("musicLink", musicInfo==null ? "" : musicInfo.url);
            jsonObject.put("title", title);
            JSONArray jsonArray = new JSONArray(getItemsString().toString());
            jsonObject.put("items", jsonArray);
            jsonObject.put("tplId", tplId);
            // Unlike getStoryData, this adds the first item's image URL as the cover.
            jsonObject.put("cover", getCover());
            return jsonObject.toString();
        } catch (Exception e) {
            return null;
        }
    }
    
    private String getCover(){
        if(data==null || data.size()==0){
            return null;
        }
        MusicStoryDataItem item = data.get(0);
        // A system image already carries its URL; an album image must be looked up by photo id,
        // and the cover is null when no such Photo is found.
        if(item.imageData.type==StoryImage.TYPE_SYSTEM){
            return item.mediaUrl;
        }
        Photo p = Photo.getPhotoById(item.imageData.photoId);
        return p==null ? null : p.photoUrl;
    }
    
    public String getPreviewStoryData(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("musicName", musicInfo==null ? "" : musicInfo.name);
            // The preview writes the fixed string music_link instead of the track URL.
            jsonObject.put("musicLink", "music_link");
            jsonObject.put("title", title);
            JSONArray jsonArray = new JSONArray(getPreviewItemsString().toString());
            jsonObject.put("items", jsonArray);
            return jsonObject.toString();
        } catch (Exception e) {
            return null;
        }
    }
    
    private ArrayList<String> getPreviewItemsString(){
        ArrayList<String> items = new ArrayList<String>();
        int count = data.size();
        for (int i = 0; i < count; i++) {
            MusicStoryDataItem itemData = data.get(i);
            // Each item's image is named by its index, so the third item gets img_2.
            // String.valueOf turns a null content into the text "null", and quote escapes it as a
            // JSON string.
            items.add("{\"content\":" + JSONObject.quote(String.valueOf(itemData.content)) + ",\"imageUrl\":img_"+ i +"}");
        }
        return items;
    }
    
    
    private ArrayList<String> getItemsString(){
        ArrayList<String> items = new ArrayList<String>();
        int count = data.size();
        for (int i = 0; i < count; i++) {
            MusicStoryDataItem item = data.get(i);
            StoryImage imgage = item.imageData;
            if(imgage.type == StoryImage.TYPE_ALBUM){
                // Album images are referenced by photoId and every other type by the item's
                // mediaId.
                items.add("{\"content\":" + JSONObject.quote(String.valueOf(item.content)) + ",\"photoId\":"+  imgage.photoId +"}");
            } else{
                items.add("{\"content\":" + JSONObject.quote(String.valueOf(item.content)) + ",\"mediaId\":"+  item.mediaId +"}");
            }
        }
        return items;
    }
}
