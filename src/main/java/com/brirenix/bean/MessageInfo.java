/*
 * Models one message record and turns a JSON response into a list of them. parseString reads the
 * top-level rescode and walks the "messages" array only when that code is success. It builds each
 * MessageInfo through the full constructor and returns the list in RequestResult.obj, with
 * "readCount" in objInt1. getLocalPath derives where the message image is stored locally from a
 * hash of its URL.
 */
package com.brirenix.bean;

import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.RescodeType;
import com.brirenix.util.CryptUtil;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageInfo implements Serializable {
	public String msgId;
	public int userId;
	public int babyId;
	public int type;
	public String imgUrl;
	public long createTime;
	public String text;
	public long photoId;
	public int photoType;
	public long timelineId;
	public long commentId;
	public int replyUser;
	
	public MessageInfo() {
		super();
	}
	
	/**
	 * Names the file from the md5 of imgUrl plus "_url.jpg" under Storages.photoPath, so the same
	 * URL always maps to the same local file.
	 */
	public String getLocalPath() {
		return Storages.photoPath+File.separator+CryptUtil.md5(imgUrl)+"_url.jpg";
	}

	public MessageInfo(String msgId, int userId, int babyId, int type,
			String imgUrl, long createTime, String text, long photoId,
			int photoType, long timelineId, long cmtId, int replyUser) {
		super();
		this.msgId = msgId;
		this.userId = userId;
		this.babyId = babyId;
		this.type = type;
		this.imgUrl = imgUrl;
		this.createTime = createTime;
		this.text = text;
		this.photoId = photoId;
		this.photoType = photoType;
		this.timelineId = timelineId;
		// The JSON key "cmtId" arrives here as cmtId and is kept in commentId.
		commentId = cmtId;
		this.replyUser = replyUser;
	}



	public static RequestResult parseString(String result) {
		RequestResult requestResult = new RequestResult();
		
		if(StringUtil.isEmpty(result)){
			requestResult.rescode = RescodeType.ERROR_REQ;
			return requestResult;
		}
		
		try {
			JSONObject jo = new JSONObject(result);
			// getInt throws when "rescode" is missing or not numeric, and the catch below turns
			// that into ERROR_REQ.
			requestResult.rescode = jo.getInt("rescode");
			if (requestResult.rescode == RescodeType.SUCCESS) {
				JSONArray msgArray = jo.getJSONArray("messages");
				if(msgArray == null){
					requestResult.rescode = RescodeType.ERROR_REQ;
					return requestResult;
				}
				
				ArrayList<MessageInfo> msgList = new ArrayList<MessageInfo>();
                for(int i = 0; i < msgArray.length(); i++) {
                	// getJSONObject throws on an element that is not an object, so one bad element
                	// fails the whole parse instead of being skipped.
                	JSONObject mJo = msgArray.getJSONObject(i);
                	if (mJo == null) {
                		continue;
                	}
                	// Missing keys fall back to the opt defaults: empty string for text fields and
                	// 0 for numbers. Note that "id" feeds msgId and "pType" feeds photoType.
                	String msgId = mJo.optString("id");
                	int userId = mJo.optInt("userId");
                	int babyId = mJo.optInt("babyId");
                	int type = mJo.optInt("type");
                	String imgUrl = mJo.optString("imgUrl");
                	long createTime = mJo.optLong("createTime");
                	String text = mJo.optString("text");
                	long photoId = mJo.optLong("photoId");
                	int photoType = mJo.optInt("pType");
                	long timelineId = mJo.optLong("timelineId");
                	long cmtId = mJo.optLong("cmtId");
                	int replyUser = mJo.optInt("replyUser");
                	MessageInfo msg = new MessageInfo(msgId, userId, babyId, type, imgUrl, createTime, text, photoId, photoType, timelineId, cmtId, replyUser);
                	msgList.add(msg);
                }
                int readCount = jo.optInt("readCount");
                requestResult.obj = msgList;
                requestResult.objInt1 = readCount;
			}
		} catch (Exception e) {
			requestResult.rescode = RescodeType.ERROR_REQ;
		}
		
		return requestResult;
	}
}
