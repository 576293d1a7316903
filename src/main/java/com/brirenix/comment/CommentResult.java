package com.brirenix.comment;

import com.brirenix.common.RescodeType;
import com.brirenix.util.StringUtil;

import org.json.JSONObject;

/**
 * Reply of /api/timeline/addComment.
 */
public class CommentResult {

	public int rescode;
	public long commentId;

	/**
	 * Null, empty or unparseable input yields rescode -3. commentId ("commentId") is read only
	 * when rescode is 0; missing it reads as 0.
	 */
	public static CommentResult parseString(String result) {
		CommentResult commentResult = new CommentResult();
		if (StringUtil.isEmpty(result)) {
			commentResult.rescode = RescodeType.ERROR_REQ;
		} else {
			try {
				JSONObject jo = new JSONObject(result);
				commentResult.rescode = jo.getInt("rescode");
				if (commentResult.rescode == RescodeType.SUCCESS) {
					commentResult.commentId = jo.optLong("commentId");
				}
			} catch (Exception e) {
				commentResult.rescode = RescodeType.ERROR_REQ;
			}
		}
		return commentResult;
	}
}
