/*
 * Parses the server's like and comment reply for a batch of timelines into per-timeline lists. An
 * empty response, a missing rescode or any parse error sets rescode to RescodeType.ERROR_REQ. The
 * two maps are created only after rescode reads as SUCCESS; otherwise they stay null.
 */
package com.brirenix.comment;

import com.brirenix.bean.Dynamic;
import com.brirenix.common.RescodeType;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class LikeAndComment {
	
	public long serverTime;
	public int rescode;
	public HashMap<Long, ArrayList<Comment>> commentMap;// key : timeline id, val : array
	public HashMap<Long, ArrayList<Integer>> likeMap; // key : timeline id, val : array
	
	public static LikeAndComment parseString(String response, ArrayList<Long> timeLineIdArray) {
		LikeAndComment comment = new LikeAndComment();
		if (StringUtil.isEmpty(response)) {
			comment.rescode = RescodeType.ERROR_REQ;
		} else {
			try {
				JSONObject jo = new JSONObject(response);
				comment.rescode = jo.getInt("rescode");
				if (comment.rescode == RescodeType.SUCCESS) {
					comment.serverTime = jo.optLong("serverTime");
					comment.commentMap = new HashMap<Long, ArrayList<Comment>>();
					comment.likeMap = new HashMap<Long, ArrayList<Integer>>();
					JSONObject commentJa = jo.optJSONObject("comments");
					JSONObject likeJa = jo.optJSONObject("likeUsers");
					
					// Only ids in timeLineIdArray are looked up, each under its decimal string;
					// for example, id 42 reads key "42". When comments or likeUsers is absent,
					// that map stays empty.
					for (int i = 0; i < timeLineIdArray.size(); i++) {
						long timeLineId = timeLineIdArray.get(i);
						if (commentJa != null) {
							comment.commentMap.put(timeLineId, Comment.parseFromJsonArray(commentJa.optJSONArray(timeLineId + "")));
						}
						if (likeJa != null) {
							comment.likeMap.put(timeLineId, Dynamic.optIntArray(likeJa.optString(timeLineId + "")));
						}
					}
					
				}
			} catch (Exception e) {
				comment.rescode = RescodeType.ERROR_REQ;
			}
		}
		return comment;
	}
}
