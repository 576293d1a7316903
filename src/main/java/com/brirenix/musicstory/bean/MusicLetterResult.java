/*
 * Parses the server reply that carries a letter, a story link and a diary entry; any failure is
 * folded into rescode rather than thrown.
 */
package com.brirenix.musicstory.bean;

import com.brirenix.bean.DiaryInfo;
import com.brirenix.common.RescodeType;
import com.brirenix.util.StringUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class MusicLetterResult implements Serializable{
    public int rescode;
    public long serverTime;
    public String storyLink;
    public String letter;
    public DiaryInfo diaryInfo;

    public static MusicLetterResult parseString(String result) {
        MusicLetterResult lettleResult = new MusicLetterResult();
        if(StringUtil.isEmpty(result)){
            lettleResult.rescode = RescodeType.ERROR_REQ;
            return lettleResult;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            // A missing or non-integer rescode throws here and ends up as ERROR_REQ through the
            // catch below.
            lettleResult.rescode = jsonObject.getInt("rescode");
            if(lettleResult.rescode != RescodeType.SUCCESS){
                return lettleResult;
            }
            
            lettleResult.serverTime = jsonObject.optLong("serverTime");
            lettleResult.letter = jsonObject.optString("letter");
            lettleResult.storyLink = jsonObject.optString("storyLink");
            
            // Delegates to DiaryInfo.parseDiary, which receives null when the reply has no "diary"
            // object.
            lettleResult.diaryInfo = DiaryInfo.parseDiary(jsonObject.optJSONObject("diary"));
        } catch (Exception e) {
            lettleResult.rescode = RescodeType.ERROR_REQ;
        }
        return lettleResult;
    }
}
