/*
 * Parses the server reply to a story upload into a result code, server time, new diary id and
 * story link.
 */
package com.brirenix.musicstory.bean;

import com.brirenix.common.RescodeType;
import com.brirenix.util.StringUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class MusicStoryUploadResult implements Serializable {
    public int rescode;
    public long serverTime;
    public long diaryId;
    public String storyLink;
    


    public static MusicStoryUploadResult parseFromString(String result) {
        MusicStoryUploadResult musicStoryUploadResult = new MusicStoryUploadResult();
        if(StringUtil.isEmpty(result)){
            musicStoryUploadResult.rescode = RescodeType.ERROR_REQ;
            return musicStoryUploadResult;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Other fields are read only on SUCCESS; on any other code they keep their defaults (0
            // or null).
            musicStoryUploadResult.rescode = jsonObject.getInt("rescode");
            if(musicStoryUploadResult.rescode != RescodeType.SUCCESS){
                return musicStoryUploadResult;
            }
            
            musicStoryUploadResult.serverTime = jsonObject.optLong("serverTime");
            musicStoryUploadResult.diaryId = jsonObject.optLong("diaryId");
            musicStoryUploadResult.storyLink = jsonObject.optString("storyLink");
        } catch (Exception e) {
            // Malformed JSON or a missing rescode is reported as ERROR_REQ, so callers only need
            // to check rescode.
            musicStoryUploadResult.rescode = RescodeType.ERROR_REQ;
        }
        return musicStoryUploadResult;
    }
}
