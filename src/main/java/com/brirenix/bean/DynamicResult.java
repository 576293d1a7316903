/*
 * Parses one page of a timeline sync response and applies its changes to the local photo, timeline
 * and diary tables during parsing. hasData reports whether the page carried anything at all. The
 * five lists hold new entries, modified and deleted photos, and modified and deleted diaries.
 */
package com.brirenix.bean;

import com.brirenix.common.RescodeType;
import com.brirenix.db.DiaryTable;
import com.brirenix.db.DynamicTable;
import com.brirenix.db.PhotoTable;
import com.brirenix.diary.DeletedDiary;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicResult {
	public int     rescode;
	public int     pageSize;
	public boolean hasMore; 
	public boolean maxExceeded;//是否超出最大记录数
	public long    serverTime; // 服务器当前时间
	public ArrayList<Dynamic> dynamicList;
	public ArrayList<Photo>   modifiedPhotoList; // 改动的照片信息
	public ArrayList<DiaryInfo> modifiedDiaryList; // 改动的日记
	public ArrayList<DeletedPhoto> deletedPhotoList; // 已删除的照片信息
	public ArrayList<DeletedDiary> deletedDiaryList;
	
	
	/**
	 * True if any of the five lists is non-empty, so a page that holds only deletions still counts
	 * as data.
	 */
	public boolean hasData(){
		if(dynamicList != null && dynamicList.size() > 0){
			return true;
		}

		if(deletedPhotoList != null && deletedPhotoList.size() > 0){
			return true;
		}

		if(modifiedPhotoList != null && modifiedPhotoList.size() > 0){
			return true;
		}
		
		if(modifiedDiaryList != null && modifiedDiaryList.size() > 0){
			return true;
		}
		
		if(deletedDiaryList != null && deletedDiaryList.size() > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Empty input, bad JSON or a missing "rescode" give ERROR_REQ; a rescode other than SUCCESS
	 * returns before any field or table is touched. The table writes happen inside the try, so an
	 * exception there marks the result ERROR_REQ even though the lists are already filled.
	 */
	public static DynamicResult parseString(String result){
		DynamicResult dynamicResult = new DynamicResult();
		if(StringUtil.isEmpty(result)){
			dynamicResult.rescode = RescodeType.ERROR_REQ;
			return dynamicResult;
		}
		
		try{
			JSONObject json = new JSONObject(result);
			int rescode = json.getInt("rescode");
			dynamicResult.rescode = rescode;
			if(rescode != RescodeType.SUCCESS){
				return dynamicResult;
			} 
			
			dynamicResult.pageSize = json.optInt( "pageSize",  0);
			// The response key is "haveMore", and it defaults to true when absent.
			dynamicResult.hasMore = json.optBoolean("haveMore", true);
			dynamicResult.serverTime = json.optLong("serverTime", 0);
			dynamicResult.maxExceeded = json.optBoolean("maxExceeded",false);
			JSONArray dynamicJa = json.optJSONArray("timelines");
			dynamicResult.dynamicList = Dynamic.parseFromJsonArray(dynamicJa);
			
			JSONArray deletedJa = json.optJSONArray("deletedPhotoes");
			dynamicResult.deletedPhotoList = DeletedPhoto.parseJsonArray(deletedJa);
			
			JSONArray modifiedJa = json.optJSONArray("modifiedPhotoes");
			dynamicResult.modifiedPhotoList = Photo.parsejsonArray(modifiedJa);
			
			JSONArray modifiedDiaryJa = json.optJSONArray("modifiedDiaries");
			dynamicResult.modifiedDiaryList = DiaryInfo.parseDiaryFromJsonArray(modifiedDiaryJa);
			
			JSONArray deletedDiaryJa = json.optJSONArray("deletedDiaries");
			dynamicResult.deletedDiaryList = DeletedDiary.parseJsonArray(deletedDiaryJa);
			
			// The order is: update modified photos, delete removed ones, refresh the timeline,
			// then insert modified diaries, delete removed diaries and insert the diaries carried
			// by the new entries.
			PhotoTable.updatePhoto(dynamicResult.modifiedPhotoList);
			PhotoTable.deletedPhotoes(dynamicResult.deletedPhotoList);
			DynamicTable.refreshPhotoDB(dynamicResult.dynamicList);
			DiaryTable.insert(dynamicResult.modifiedDiaryList);
			DiaryTable.deleteDiary(dynamicResult.deletedDiaryList);
			// getDiaryList keeps only TYPE_DIARY entries, so music diary content is not inserted
			// here.
			DiaryTable.insert(Dynamic.getDiaryList(dynamicResult.dynamicList));
			
			// Also updates each modified photo's cached record time, using its id.
			if(dynamicResult.modifiedPhotoList != null){
				for(int i=0; i<dynamicResult.modifiedPhotoList.size(); i++){
					Photo photo = dynamicResult.modifiedPhotoList.get(i);
					if(photo != null){
						Photo.modifyCacheRecordTime(photo.id, photo.recordTime);
					}
				}
			}
			
		}catch(Exception e){
			dynamicResult.rescode = RescodeType.ERROR_REQ;
		}
		return dynamicResult;
	}
}
