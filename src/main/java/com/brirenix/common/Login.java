package com.brirenix.common;

import com.brirenix.bean.RequestResult;
import com.brirenix.util.StringUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class Login implements Serializable {
	public int uid;
	public String token;
	public boolean newUser;
	public int newJoinBabyId;

	public Login() {
	}

	public Login(int uid, String token, boolean newUser, int newJoinBabyId) {
		this.uid = uid;
		this.token = token;
		this.newUser = newUser;
		this.newJoinBabyId = newJoinBabyId;
	}

	/**
	 * Null, empty or unparseable input, or a success reply missing uid or token, yields rescode -3
	 * with obj left null.
	 */
	public static RequestResult parseString(String result) {
		RequestResult requestResult = new RequestResult();
		if (StringUtil.isEmpty(result)) {
			requestResult.rescode = -3;
		} else {
			try {
				JSONObject jo = new JSONObject(result);
				requestResult.rescode = jo.getInt("rescode");
				// obj holds a Login only when rescode is 0. A missing newUser reads as false and a
				// missing newJoinBabyId as 0.
				if (requestResult.rescode == 0) {
					int uid = jo.getInt("uid");
					String token = jo.getString("token");
					boolean newUser = jo.optBoolean("newUser");
					int newJoinBabyId = jo.optInt("newJoinBabyId");
					Login login = new Login(uid, token, newUser, newJoinBabyId);

					requestResult.obj = login;
				}
			} catch (Exception e) {
				requestResult.rescode = -3;
			}
		}
		return requestResult;
	}
}
