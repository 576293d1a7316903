/*
 * Parses the response to joining a baby. babyId is set only on SUCCESS, while empty input, bad
 * JSON or a missing "rescode" give ERROR_REQ.
 */
package com.brirenix.bean;

import com.brirenix.common.RescodeType;
import com.brirenix.util.StringUtil;

import org.json.JSONObject;

public class JoinBaby {
	
	public int rescode;
	public int babyId; // 宝宝ID
	
	public JoinBaby(){}

	public JoinBaby(int rescode, int babyId) {
		super();
		this.rescode = rescode;
		this.babyId = babyId;
	}
	
	public static JoinBaby parseString(String result){
		JoinBaby joinBaby = new JoinBaby();
		if(StringUtil.isEmpty(result)){
			joinBaby.rescode = RescodeType.ERROR_REQ;
			return joinBaby;
		}
		
		try{
			JSONObject jo = new JSONObject(result);
			int rescode = jo.getInt("rescode");
			joinBaby.rescode = rescode;
			if(rescode != RescodeType.SUCCESS){
				return joinBaby;
			}
			joinBaby.babyId = jo.optInt("babyId");
		}catch(Exception e){
			joinBaby.rescode = RescodeType.ERROR_REQ;
		}
		return joinBaby;
	}
	
}
