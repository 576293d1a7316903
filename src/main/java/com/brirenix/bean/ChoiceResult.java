/*
 * Parses the featured-photo replies and mirrors them into ChoicePhotoTable for the baby returned
 * by MyApplication.getBabyId(). parseChoiceRecords applies incremental records: some ids are
 * inserted and others deleted. parseTotalChoices inserts the full id list, read from the
 * "choicePids" string through Dynamic.optLongArray. Both return the rescode and serverTime.
 */
package com.brirenix.bean;

import com.brirenix.MyApplication;
import com.brirenix.common.RescodeType;
import com.brirenix.db.ChoicePhotoTable;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChoiceResult {

	public int resCode;
	public long serverTime;

	/**
	 * A missing "choiceRecords" gives a null array from optJSONArray. The loop then throws and the
	 * result is ERROR_REQ. The batch of inserts runs before the batch of deletes.
	 */
	public static ChoiceResult parseChoiceRecords(String result) {
		ChoiceResult reqRes = new ChoiceResult();
		if (StringUtil.isEmpty(result)) {
			reqRes.resCode = RescodeType.ERROR_REQ; // 网络异常
		} else {
			try {
				JSONObject jo = new JSONObject(result);
				reqRes.resCode = jo.optInt("rescode");
				if (reqRes.resCode == RescodeType.SUCCESS) {
					reqRes.serverTime = jo.optLong("serverTime");
					JSONArray choiceRecords = jo.optJSONArray("choiceRecords");

					ArrayList<Long> setChoiceList = new ArrayList<Long>();
					ArrayList<Long> cancelChoiceList = new ArrayList<Long>();
					for (int i = 0; i < choiceRecords.length(); ++i) {
						JSONObject choiceJo = choiceRecords.getJSONObject(i);
						long photoId = choiceJo.optLong("photoId");
						int status = choiceJo.optInt("status");
						// Only status 1 marks a photo as featured. Any other value, including a
						// missing status read as 0, puts the id on the cancel list.
						if (status == 1) { // 精选
							setChoiceList.add(photoId);							
						} else { // 取消精选
							cancelChoiceList.add(photoId);
						}
					}
					// 入表
					ChoicePhotoTable.insertChoiceList(MyApplication.getBabyId(), setChoiceList);
					ChoicePhotoTable.deleteChoiceList(MyApplication.getBabyId(), cancelChoiceList);
				}
			} catch (Exception e) {
				reqRes.resCode = RescodeType.ERROR_REQ;
			}
		}
		return reqRes;
	}
	
	/**
	 * Only inserts; nothing is deleted here. serverTime is set before the table write, so a later
	 * exception yields ERROR_REQ while serverTime keeps the parsed value.
	 */
	public static ChoiceResult parseTotalChoices(String result) {
		ChoiceResult reqRes = new ChoiceResult();
		if (StringUtil.isEmpty(result)) {
			reqRes.resCode = RescodeType.ERROR_REQ; // 网络异常
		} else {
			try {
				JSONObject jo = new JSONObject(result);
				reqRes.resCode = jo.optInt("rescode");
				if (reqRes.resCode == RescodeType.SUCCESS) {
					reqRes.serverTime = jo.optLong("serverTime");
					String pids = jo.optString("choicePids");

					ArrayList<Long> setChoiceList = Dynamic.optLongArray(pids);
					// 入表
					ChoicePhotoTable.insertChoiceList(MyApplication.getBabyId(), setChoiceList);
				}
			} catch (Exception e) {
				reqRes.resCode = RescodeType.ERROR_REQ;
			}
		}
		return reqRes;
	}

}
