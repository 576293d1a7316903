/*
 * Parses the template-and-music reply: the track list, image resource map, text suggestions and
 * story templates. Positive music count limits are written to SettingShareedPrefer.
 * getDefaultMusicInfo picks one parsed track at random. Parse failures become ERROR_REQ rather
 * than exceptions.
 */
package com.brirenix.musicstory.bean;

import com.brirenix.common.RescodeType;
import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicTplResult implements Serializable {

    private static final long serialVersionUID = 1L;
    public int rescode;
    public long serverTime;
    public int musicMin;
    public int musicMax;
    public ArrayList<MusicInfo> musicList;
    public LinkedHashMap<String, String> imageResources;
    public ArrayList<String> musicDocs;
    public List<MusicTemplate> musicTemplates;

    public MusicInfo getDefaultMusicInfo(){
        if(musicList != null && musicList.size()>0){
            int size = musicList.size();
            // Math.random is in [0, 1), so the index stays within 0..size-1; with 3 tracks and 0.7
            // it picks index 2.
            int index = (int)(Math.random() * size);
            return musicList.get(index);
        }
        return null;
    }
    public static MusicTplResult parseFromString(String result) {
        MusicTplResult musicTplResult = new MusicTplResult();
        if(StringUtil.isEmpty(result)){
            musicTplResult.rescode = RescodeType.ERROR_REQ;
            return musicTplResult;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            // getInt throws when rescode is missing, so the catch turns that into ERROR_REQ.
            musicTplResult.rescode = jsonObject.getInt("rescode");
            if(musicTplResult.rescode != RescodeType.SUCCESS){
                return musicTplResult;
            }
            // -1 marks a limit the server did not send; only positive values are persisted below.
            musicTplResult.musicMin = jsonObject.optInt("musicMin", -1);
            musicTplResult.musicMax = jsonObject.optInt("musicMax", -1);
            musicTplResult.serverTime = jsonObject.optLong("serverTime", 0);
            // A missing array yields an empty list rather than null, unlike musicDocs and
            // musicTemplates.
            musicTplResult.musicList = getMusicList(jsonObject.optJSONArray("musicList"));
            musicTplResult.imageResources = parseToMap(jsonObject.optJSONObject("imageResources"));
            musicTplResult.musicDocs = parseDocs(jsonObject.optJSONArray("musicDocs"));
            musicTplResult.musicTemplates = MusicTemplate.parseItemList(jsonObject.optJSONArray("musicTemplates"));
            // Runs only after all fields parsed, so a reply that throws earlier leaves stored
            // limits unchanged.
            if(musicTplResult.musicMax > 0) {
            	SettingShareedPrefer.setInt("music_max", musicTplResult.musicMax);
            }
            if(musicTplResult.musicMin > 0){
                SettingShareedPrefer.setInt("music_min", musicTplResult.musicMin);
            }
        } catch (Exception e) {
            musicTplResult.rescode = RescodeType.ERROR_REQ;
        }
        return musicTplResult;
    }

    /**
     * Reads a map of tracks keyed by id; the key becomes the track id instead of a "key" field.
     */
    private static ArrayList<MusicInfo> getMusicList(JSONObject jsonObject) {
        if (jsonObject == null) {
            return new ArrayList<MusicInfo>();
        }
        try {
            ArrayList<MusicInfo> musicList = new ArrayList<MusicInfo>();
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                MusicInfo musicInfo = getMusicInfo(jsonObject.optJSONObject(key), key);
                if (musicInfo != null) {
                    musicList.add(musicInfo);
                }
            }
            return musicList;
        } catch (Exception e) {
            return new ArrayList<MusicInfo>();
        }
        
    }
    

    private static ArrayList<MusicInfo> getMusicList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return new ArrayList<MusicInfo>();
        }
        try {
            ArrayList<MusicInfo> musicList = new ArrayList<MusicInfo>();
            int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                MusicInfo musicInfo = getMusicInfo(jsonArray.optJSONObject(i));
                if (musicInfo != null) {
                    musicList.add(musicInfo);
                }
            }
            return musicList;
        } catch (Exception e) {
            return new ArrayList<MusicInfo>();
        }
        
    }

    /**
     * The array form takes the id from each object's "key" field.
     */
    private static MusicInfo getMusicInfo(JSONObject musicInfo){
        if(musicInfo == null){
            return null;
        }
        try {
            MusicInfo info = new MusicInfo();
            info.id = musicInfo.optString("key");
            info.url = musicInfo.optString("url");
            info.name = musicInfo.optString("name");
            info.artist = musicInfo.optString("artist");
            info.length = musicInfo.optLong("length");
            return info;
        } catch (Exception e) {
            return null;
        }
    }
    
    private static MusicInfo getMusicInfo(JSONObject musicInfo, String key){
        if(musicInfo == null){
            return null;
        }
        try {
            MusicInfo info = new MusicInfo();
            info.id = key;
            info.url = musicInfo.optString("url");
            info.name = musicInfo.optString("name");
            info.artist = musicInfo.optString("artist");
            info.length = musicInfo.optLong("length");
            return info;
        } catch (Exception e) {
            return null;
        }
    }
    private static LinkedHashMap<String, String> parseToMap(JSONObject jsonObject) {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        if (jsonObject == null) {
            return map;
        }
        try {
            Iterator<String> keyIter = jsonObject.keys();

            while (keyIter.hasNext()) {
                String key = keyIter.next();
                // A null default lets missing or empty values be skipped, so the map keeps only
                // keys with text, in the order keys() yields them.
                String value = jsonObject.optString(key, null);
                if (StringUtil.isEmpty(value)) {
                    continue;
                }
                map.put(key, value);
            }
            return map;
        } catch (Exception e) {
            return map;
        }

    }
    /**
     * Same rule as MusicTemplate's parseDocs: null for a missing array, empty strings dropped.
     */
    private static ArrayList<String> parseDocs(JSONArray jsonArray) {
        if(jsonArray == null){
            return null;
        }
        ArrayList<String> docs = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            String doc = jsonArray.optString(i);
            if(StringUtil.isEmpty(doc)){
                continue;
            }
            docs.add(doc);
        }
        return docs;
    }

}
