/*
 * Represents one story template parsed from JSON, and maps a thumbnail URL to a flat local file
 * name in the music folder.
 */
package com.brirenix.musicstory.bean;

import com.brirenix.cache.sdcache.Storages;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicTemplate implements Serializable {
    
    public String templateId;
    public String name;
    public String thumb;
    public int width;
    public int height;
    public String bgurl;
    public ArrayList<String> filters;
    
    public static String getSavedPath(String tbumbUrl){
        if(StringUtil.isEmpty(tbumbUrl)){
            return null;
        }
        return Storages.MusicPath + File.separator + tbumbUrl.replace("/", "_").replace("\\", "_").replace(".", "_").replace(":", "_") + ".jpg";
    }
    
    public static MusicTemplate parseItem(JSONObject jsonObject){
        if(jsonObject == null){
            return null;
        }
        
        try {
            MusicTemplate musicTemplate = new MusicTemplate();
            musicTemplate.templateId = jsonObject.optString("templateId");
            musicTemplate.name = jsonObject.optString("name");
            musicTemplate.width = jsonObject.optInt("width");
            musicTemplate.height = jsonObject.optInt("height");
            musicTemplate.bgurl = jsonObject.optString("bgurl");
            musicTemplate.thumb = jsonObject.optString("thumb");
            // filters is null when the JSON has no "filters" array, and otherwise holds only its
            // non-empty strings.
            musicTemplate.filters = parseDocs(jsonObject.optJSONArray("filters"));
            return musicTemplate;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Returns null for a null array, otherwise a list of the entries that parse as objects,
     * possibly empty.
     */
    public static ArrayList<MusicTemplate> parseItemList(JSONArray jsonArray){
        if(jsonArray==null){
            return null;
        }
        
        try {
            int count = jsonArray.length();
            ArrayList<MusicTemplate> musicTemplates = new ArrayList<MusicTemplate>();
            for (int i = 0; i < count; i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                MusicTemplate musicTemplate = parseItem(jsonObject);
                if(musicTemplate != null){
                    musicTemplates.add(musicTemplate);
                } 
            }
            return musicTemplates;
        } catch (Exception e) {
        }
        return null;
    }

    private static ArrayList<String> parseDocs(JSONArray jsonArray) {
        if(jsonArray == null){
            return null;
        }
        ArrayList<String> docs = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            String doc = jsonArray.optString(i);
            // Empty entries are dropped, so the list can be shorter than the array.
            if(StringUtil.isEmpty(doc)){
                continue;
            }
            docs.add(doc);
        }
        return docs;
    }
}
