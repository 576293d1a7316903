/*
 * Parses the deleted-photos sync reply. It stores a positive serverTime in SharedPrefer as
 * "album_latest_record_time" and turns "deletedPhotoes" into DeletedPhoto records (photo, baby,
 * timeline id, modify time). It removes those records through PhotoTable.deletedPhotoes and
 * returns them in RequestResult.obj. getDeletedIds pulls the photo ids out of such a list.
 */
package com.brirenix.bean;

import android.util.Log;

import com.brirenix.common.RescodeType;
import com.brirenix.db.PhotoTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeletedPhoto {

    public long photoId;
    public int babyId;
    public long timelineId;
    public long modifyTime;
    
    public DeletedPhoto(){}

    /**
     * Logs every record at info level. TAG is a compile-time constant, so it is usable here even
     * though it is declared at the end of the class.
     */
    public DeletedPhoto(long photoId, int babyId, long timelineId, long modifyTime) {
        Log.i(TAG, "photoId : " + photoId + " babyId ：" + babyId + " timelineId ： " + timelineId + " modifyTime : " + modifyTime);
        this.photoId = photoId;
        this.babyId = babyId;
        this.timelineId = timelineId;
        this.modifyTime = modifyTime;
    }

    /**
     * A null array or a bad element throws, which is caught and returns null instead of a partial
     * list. Missing fields read as 0.
     */
    public static ArrayList<DeletedPhoto> parseJsonArray(JSONArray deletedJoArray) {
        ArrayList<DeletedPhoto> list = null;
        try {
            list = new ArrayList<DeletedPhoto>();
            for (int i = 0; i < deletedJoArray.length(); i++) {
                JSONObject jo = deletedJoArray.getJSONObject(i);
                long photoId = jo.optLong("photoId");
                int babyId = jo.optInt("babyId");
                long timelineId = jo.optLong("timelineId");
                long modifyTime = jo.optLong("modifyTime");
                DeletedPhoto deletedPhoto = new DeletedPhoto(photoId, babyId,
                        timelineId, modifyTime);
                list.add(deletedPhoto);
            }
        } catch (Exception e) {
            list = null;
        }
        return list;
    }

    /**
     * A missing "rescode" makes getInt throw, giving ERROR_REQ. The timestamp is saved before the
     * array is processed, so a later failure still leaves it stored while the rescode becomes
     * ERROR_REQ.
     */
    public static RequestResult parseFromString(String result) {
        RequestResult requestResult = new RequestResult();
        if (StringUtil.isEmpty(result)) {
            requestResult.rescode = RescodeType.ERROR_REQ;// 网络异常
        } else {
            try {
                JSONObject jo = new JSONObject(result);
                int rescode = jo.getInt("rescode");
                requestResult.rescode = rescode;
                if (rescode == RescodeType.SUCCESS) {
                    long updateTime = jo.optLong("serverTime");
                    if (updateTime > 0) {
                        // 更新最近删除时间
                        SharedPrefer.setLong("album_latest_record_time", updateTime);
                    }
                    JSONArray ja = jo.optJSONArray("deletedPhotoes");
                    // obj stays null when the array is absent or empty. It is also null when
                    // parsing the array fails, and in that case no rows are deleted.
                    if (ja != null && ja.length() > 0) {
                        List<DeletedPhoto> deletedPhotoes = DeletedPhoto.parseJsonArray(ja);
                        if (deletedPhotoes != null && deletedPhotoes.size() > 0) {
                            PhotoTable.deletedPhotoes(deletedPhotoes);
                        }
                        requestResult.obj = deletedPhotoes;
                    }
                }
            } catch (Exception e) {
                requestResult.rescode = RescodeType.ERROR_REQ;
            }
        }
        return requestResult;
    }
    
    /**
     * Never returns null and keeps the input order. For example, records with photo ids 5 and 9
     * give [5, 9], and a null or empty input gives an empty list.
     */
    public static ArrayList<Long> getDeletedIds(ArrayList<DeletedPhoto> deletedPhotoList) {
        ArrayList<Long> deletedIdList = new ArrayList<Long>();
        if (deletedPhotoList != null && deletedPhotoList.size() > 0) {
            for (int i = 0; i < deletedPhotoList.size(); i++) {
                DeletedPhoto deletedPhoto = deletedPhotoList.get(i);
                deletedIdList.add(deletedPhoto.photoId);
            }
        }
        return deletedIdList;
    }
    
    /**
     * Log tag used by the constructor's Log.i call.
     */
    private static final String TAG = "DeletedPhoto";
}
