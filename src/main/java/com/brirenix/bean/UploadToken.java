/*
 * Result of an upload token request: outcome code, server time, token and expiry, parsed from a
 * JSON response.
 */
package com.brirenix.bean;

import com.brirenix.common.RescodeType;
import com.brirenix.util.StringUtil;

import org.json.JSONObject;

public class UploadToken {
	
	public int rescode;
	public long serverTime;
	/** 上传token  */
	public String uploadToken;
	/**token过期时间  */
	public long deadline;
	
	public UploadToken(String uploadToken, long deadline) {
		super();
		this.uploadToken = uploadToken;
		this.deadline = deadline;
	}
	
	public UploadToken(long serverTime, String uploadToken, long deadline) {
		super();
		this.serverTime = serverTime;
		this.uploadToken = uploadToken;
		this.deadline = deadline;
	}
	
	public UploadToken() {
		super();
	}

	/**
	 * Never returns null. Empty input or unparsable JSON gives ERROR_REQ, and the token, deadline
	 * and serverTime are filled only when rescode equals SUCCESS.
	 */
	public static UploadToken parseString(String str) {
		UploadToken uploadToken = new UploadToken();
		if(StringUtil.isEmpty(str)){
			uploadToken.rescode = RescodeType.ERROR_REQ;
		}else{
			try {
				JSONObject jo = new JSONObject(str);
				// optInt, unlike RequestResult's getInt: a missing "rescode" becomes 0 instead of
				// ERROR_REQ, and it counts as success only if SUCCESS is 0.
				uploadToken.rescode = jo.optInt("rescode");
				if(uploadToken.rescode == RescodeType.SUCCESS){
					uploadToken.uploadToken = jo.optString("uploadToken");
					uploadToken.deadline = jo.optLong("deadline");
					uploadToken.serverTime = jo.optLong("serverTime");
				}
			} catch (Exception e) {
				uploadToken.rescode = RescodeType.ERROR_REQ;
			}
		}
		return uploadToken;
	}

}
