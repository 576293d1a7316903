/*
 * Parses a reply carrying a baby's id, number, server time and creation time into a BabyInfo.
 * parseString returns null for empty input, a rescode other than SUCCESS, or malformed JSON, so
 * callers must check for null.
 */
package com.brirenix.bean;

import com.brirenix.common.RescodeType;
import com.brirenix.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BabyInfo {
    public int babyId;
    public int babyNo;
    public long serverTime;
    public long createTime;
    
    private static final String TAG = "BabyInfo";
    
    public BabyInfo(int babyId, int babyNo, long serverTime, long createTime) {
        this.babyId = babyId;
        this.babyNo = babyNo;
        this.serverTime = serverTime;
        this.createTime = createTime;
    }
    
    public BabyInfo(){}
    
    public static BabyInfo parseString(String info) {
        if (StringUtil.isEmpty(info)) {
            return null;
        }
        BabyInfo babyInfo = null;
        try {
            JSONObject jo = new JSONObject(info);
            int resCode = jo.optInt("rescode");
            if (resCode == RescodeType.SUCCESS) {
                // Any of these four fields that is missing reads as 0 through optInt and optLong
                // rather than failing the parse.
                int babyId = jo.optInt("babyId");
                int babyNo = jo.optInt("babyNo");
                long serverTime = jo.optLong("serverTime");
                long createTime = jo.optLong("createTime");
                babyInfo = new BabyInfo(babyId, babyNo, serverTime, createTime);
            }
        } catch (JSONException e) {
        }
        return babyInfo;
    }    
}
