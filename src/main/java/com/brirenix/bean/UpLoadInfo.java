/*
 * Upload token and its expiry, parsed from a server response.
 */
package com.brirenix.bean;

import com.brirenix.common.RescodeType;
import com.brirenix.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UpLoadInfo {
	private static final String TAG = "UpLoadInfo";
	/** 上传token  */
	public String uploadToken;
	/**token过期时间  */
	public long deadline;
	
	public UpLoadInfo(String token, long time) {
		this.uploadToken = token;
		this.deadline = time;
	}
	public UpLoadInfo(){}
	
	/**
	 * Returns null for empty input, a rescode other than SUCCESS, or a JSONException, including a
	 * missing "rescode", because getInt throws. Only a successful response produces an instance.
	 */
	public static UpLoadInfo parseString(String request) {
		UpLoadInfo info = null;
		String uploadToken;
		long deadline;
		if (!StringUtil.isEmpty(request)) {
			try {
				JSONObject jo = new JSONObject(request);
				// getInt rather than optInt, so a missing code fails the parse instead of being
				// read as 0.
				int resCode = jo.getInt("rescode");
				if (resCode == RescodeType.SUCCESS) {
					uploadToken = jo.optString("uploadToken");
					deadline = jo.optLong("deadline");
					info = new UpLoadInfo(uploadToken, deadline);
				}
			} catch (JSONException e) {
			}
		}
		return info;
	}
}
