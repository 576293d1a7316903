/*
 * Parses the server response for one timeline entry into a rescode, the server time and a single
 * Dynamic.
 */
package com.brirenix.bean;

import com.brirenix.common.RescodeType;
import com.brirenix.util.StringUtil;

import org.json.JSONObject;

public class DynamicDetailResult {
	
	public int  rescode;
	public long serverTime; // 服务器当前时间
	public Dynamic dynamic;
	
	/**
	 * Empty input, bad JSON or a missing "rescode" (getInt throws) give ERROR_REQ. Even on
	 * SUCCESS, dynamic is null when "timeline" is absent or parseFromJsonObject rejects it.
	 */
	public static DynamicDetailResult parseString(String result){
		DynamicDetailResult dynamicDetailResult = new DynamicDetailResult();
		if(StringUtil.isEmpty(result)){
			dynamicDetailResult.rescode = RescodeType.ERROR_REQ;
			return dynamicDetailResult;
		}
		
		try{
			JSONObject jo = new JSONObject(result);
			int rescode = jo.getInt("rescode");
			dynamicDetailResult.rescode = rescode;
			if(rescode != RescodeType.SUCCESS){
				return dynamicDetailResult;
			}
			
			dynamicDetailResult.serverTime = jo.optLong("serverTime");
			JSONObject dynamicJo =  jo.optJSONObject("timeline");
			dynamicDetailResult.dynamic = Dynamic.parseFromJsonObject(dynamicJo);
		}catch(Exception e){
			dynamicDetailResult.rescode = RescodeType.ERROR_REQ;
		}
		return dynamicDetailResult;
	}
}
