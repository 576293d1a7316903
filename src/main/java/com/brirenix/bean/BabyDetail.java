/*
 * Parses a server reply about one baby into a BabyDetail holding the baby, its relatives, the
 * result code and the server time. On success it also writes the data to local storage: the share
 * and update links go into SharedPrefer under per-baby keys, the baby into BabyTable and the
 * relatives into RelativesTable. It then clears the data held by MyApplication and RelationUtil.
 * getRelativeInfo later looks up one relative by user id in the parsed list.
 */
package com.brirenix.bean;

import com.brirenix.MyApplication;
import com.brirenix.common.RescodeType;
import com.brirenix.db.BabyTable;
import com.brirenix.db.RelativesTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.util.StringUtil;
import com.ralmeza.relation.RelationUtil;

import java.util.List;

import org.json.JSONObject;

public class BabyDetail {

    public Baby baby;
    public List<RelativeInfo> relatives;
    public int rescode;
    public long serverTime;

    public BabyDetail() {}

    public BabyDetail(Baby baby, List<RelativeInfo> relatives) {
        this.baby = baby;
        this.relatives = relatives;
    }
    
    /**
     * Empty input or any exception yields ERROR_REQ. A missing "rescode" makes getInt throw, so it
     * ends as ERROR_REQ too. On SUCCESS every field is read before any storage write, so a missing
     * "serverTime" (getLong throws) leaves the tables and preferences untouched and the result
     * ERROR_REQ.
     */
    public static BabyDetail parseFromString(String result, int babyId) {
        BabyDetail babydetail = new BabyDetail();
        if (StringUtil.isEmpty(result)) {
            babydetail.rescode = RescodeType.ERROR_REQ;
        } else {
            try {
                JSONObject jo = new JSONObject(result);
                int rescode = jo.getInt("rescode");
                babydetail.rescode = rescode;
                if (rescode == RescodeType.SUCCESS) {
                    babydetail.baby = Baby.parseJsonObject(jo.optJSONObject("baby"));
                    babydetail.relatives = RelativeInfo.parseFromJsonArray(jo.optJSONArray("relations"));
                    babydetail.serverTime = jo.getLong("serverTime");
                    String shareLink = jo.optString("shortLink");
                    String updateLink = jo.optString("updateLink");
                    if (!StringUtil.isEmpty(shareLink)) {
                        // The key joins a fixed prefix and the baby id, so baby 7 uses
                        // "add_relation_short_link7". An empty link leaves any stored value as it
                        // was.
                        SharedPrefer.setString("add_relation_short_link" + babyId, shareLink);
                    }
                    if (!StringUtil.isEmpty(updateLink)) {
                        SharedPrefer.setString("add_relation_update_link" + babyId, updateLink);
                    }
                    BabyTable.updateBaby(babydetail.baby);
                    RelativesTable.refreshRelatives(babydetail.relatives, babyId);
                    MyApplication.clearData();
                    RelationUtil.clearData();
                }
            } catch (Exception e) {
                babydetail.rescode = RescodeType.ERROR_REQ;
            }
        }
        return babydetail;
    }
    
    /**
     * Linear search that returns the first relative with a matching userId. It returns null when
     * rescode is not SUCCESS, the list is null or empty, or no entry matches.
     */
    public RelativeInfo getRelativeInfo(int userId) {
        RelativeInfo result = null;
        if (rescode==RescodeType.SUCCESS && relatives!=null&&relatives.size()>0) {
            for (int i=0; i<relatives.size(); i++) {
                RelativeInfo relativeInfo = relatives.get(i);
                if (relativeInfo.userId == userId) {
                    result = relativeInfo;
                    break;
                }
            }
        }
        return result;
    }
}
