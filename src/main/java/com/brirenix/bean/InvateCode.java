/*
 * Holds an invite code and how long it stays valid. parseString sets only code and validDuration,
 * and returns null on empty input, bad JSON or a rescode other than SUCCESS.
 */
package com.brirenix.bean;

import com.brirenix.common.RescodeType;
import com.brirenix.util.StringUtil;

import org.json.JSONObject;

public class InvateCode {
	
	public String code;
	public int babyId = 0;     // 宝宝ID
	public int relationType = 0; // 宝宝关系
	public int validDuration; // 有效时长
	
	public long createTime; // 创建时间
	public InvateCode(){}
	
	public InvateCode(String code, int validDura){
		super();
		this.code = code;
		this.validDuration = validDura;
	}
	
	
	public static InvateCode parseString(String info){
		if(StringUtil.isEmpty(info)){
			return null;
		}
		try{
			JSONObject jo = new JSONObject(info);
			int resCode = jo.optInt("rescode");
			if(resCode != RescodeType.SUCCESS){
				return null;
			}
			
			String code = jo.optString("code");
			long serverTime = jo.optLong("serverTime");
			long expireTime = jo.optLong("expireTime");
			// Duration is the expiry minus the server time, in the server's units: serverTime 1000
			// and expireTime 4600 give 3600.
			InvateCode inCode = new InvateCode(code, (int)(expireTime-serverTime));
			return inCode;
		}catch(Exception e){
			return null;
		}
		
	}
}
