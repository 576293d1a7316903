/*
 * Parses a photo-check reply into a RequestResult whose obj is an ArrayList of CheckResult. Each
 * CheckResult holds a photo id, baby id, status, source MD5, photo URL and thumbnail. The three
 * constants name status values 0, 1 and 3.
 */
package com.brirenix.bean;

import com.brirenix.common.RescodeType;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckResult {

    public long photoId;
    public int babyId;
    public int status;
    public String sourceMd5;
    public String photoUrl;
    public String photoThumb;

    public static final int Status_Draft = 0;
    public static final int Status_Normal = 1;
    public static final int Status_Deleted = 3;

    public CheckResult() {
    }

    public CheckResult(int babyId, long photoId, String sourceMd5, int status,
            String photoUrl, String photoThumb) {
        this.babyId = babyId;
        this.photoId = photoId;
        this.sourceMd5 = sourceMd5;
        this.status = status;
        this.photoUrl = photoUrl;
        this.photoThumb = photoThumb;
    }

    /**
     * Empty input gives ERROR_REQ, but a parse failure sets rescode to the literal -1.
     * getJSONArray and getJSONObject throw when "checkResults" is missing or an element is not an
     * object, so the whole reply fails instead of skipping that element. obj stays null unless
     * rescode is SUCCESS.
     */
    public static RequestResult parseString(String info) {
        RequestResult result = new RequestResult();
        if (StringUtil.isEmpty(info)) {
            result.rescode = RescodeType.ERROR_REQ;
        } else {
            try {
                JSONObject jo = new JSONObject(info);
                result.rescode = jo.optInt("rescode");
                if (result.rescode == RescodeType.SUCCESS) {
                    JSONArray ja = jo.getJSONArray("checkResults");
                    int length = ja.length();
                    ArrayList<CheckResult> resultList = new ArrayList<CheckResult>();
                    for (int i = 0; i < length; i++) {
                        JSONObject item = ja.getJSONObject(i);
                        CheckResult cr = parseJsonObject(item);
                        if (cr != null) {
                            resultList.add(cr);
                        }
                    }
                    result.obj = resultList;
                }
            } catch (Exception e) {
                result.rescode = -1;
            }
        }
        return result;
    }

    /**
     * Missing fields become 0 or "" through the opt getters. Any exception is caught and gives
     * null, which the caller skips.
     */
    private static CheckResult parseJsonObject(JSONObject item) {
        CheckResult result = null;
        try {
            int babyId = item.optInt("babyId");
            long photoId = item.optLong("id");
            String sourceMd5 = item.optString("sourceMd5");
            int status = item.optInt("status");
            String photoUrl = item.optString("photoUrl");
            String photoThumb = item.optString("photoThumb");
            result = new CheckResult(babyId, photoId, sourceMd5, status,
                    photoUrl, photoThumb);
        } catch (Exception e) {
        }
        return result;
    }
}
