/*
 * Carries a request's outcome code, several spare result slots and the server time, and can build
 * an instance from a JSON response string by reading only its result code.
 */
package com.brirenix.bean;

import com.brirenix.common.RescodeType;
import com.brirenix.util.StringUtil;

import org.json.JSONObject;

public class RequestResult {

	/**
	 * Starts as ERROR_REQ, so a result never filled in reads as a failed request.
	 */
	public int rescode = RescodeType.ERROR_REQ;

    public long objLong1;
    public long objLong2;

	public int objInt1;
	public int objInt2;
	
    public boolean objBoolean1;
    public boolean objBoolean2;
	/** 服务器系统时间 */
	public long serverTime;
	
	/** 冗余字段. */
	public Object obj;
	public Object obj2;
	public Object obj3;
	
	public static RequestResult parseToEmptyRequestResult(String string) {
		RequestResult rr = new RequestResult();
		
		if(StringUtil.isEmpty(string)){
			rr.rescode = RescodeType.ERROR_REQ;
		}else{
			try {
				JSONObject jo = new JSONObject(string);
				// getInt throws when "rescode" is absent or not a number, and the catch turns that
				// into ERROR_REQ; empty input never reaches the parser.
				rr.rescode = jo.getInt("rescode");
				return rr;
			} catch (Exception e) {
				rr.rescode = RescodeType.ERROR_REQ;
			}
		}
		return rr;
	}

}
