package com.brirenix.bean;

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
	
	/**
	 * rescode becomes -3 for empty text or a parse error, including a missing rescode. babyId is
	 * read only when rescode is 0.
	 */
	public static JoinBaby parseString(String result){
		JoinBaby joinBaby = new JoinBaby();
		if(StringUtil.isEmpty(result)){
			joinBaby.rescode = -3;
			return joinBaby;
		}
		
		try{
			JSONObject jo = new JSONObject(result);
			int rescode = jo.getInt("rescode");
			joinBaby.rescode = rescode;
			if(rescode != 0){
				return joinBaby;
			}
			joinBaby.babyId = jo.optInt("babyId");
		}catch(Exception e){
			joinBaby.rescode = -3;
		}
		return joinBaby;
	}
	
}
