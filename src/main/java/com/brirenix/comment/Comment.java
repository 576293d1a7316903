package com.brirenix.comment;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A comment under a timeline entry. Sent whole in Intent extras, hence Serializable.
 */
public class Comment implements Serializable {

	public long id;             // 评论ID
	public int type;            // 0 文字, 1 语音
	public int state;           // 0 已发送, 1 正在发送, 2 发送失败
	public int author;          // 评论者
	public int replyUser;       // 被回复者, 0 表示不是回复
	public String content;      // 文字内容
	public Long replyId;        // 被回复的评论ID, 可为null
	public Integer replyAuthor; // 被回复者, 可为null
	public long createTime;     // 创建时间(ms)
	public String voiceUrl;     // 语音地址(本地发送中为文件路径)
	public int duration;        // 语音时长(秒)
	public long mediaId;        // 语音的媒体ID

	/**
	 * Keys read: id, type, author, replyUser, replyId, content, createTime, voiceUrl, duration,
	 * mediaId. Missing fields become 0 or "". replyId and replyAuthor stay null unless replyId or
	 * replyUser is above 0; replyAuthor is taken from replyUser. State is 0 (sent).
	 */
	private static Comment parseFromJsonObject(JSONObject jo) {
		if (jo == null) {
			return null;
		}
		Comment comment = new Comment();
		comment.id = jo.optLong("id");
		comment.type = jo.optInt("type");
		comment.state = 0;
		comment.author = jo.optInt("author");
		comment.replyUser = jo.optInt("replyUser");
		long replyId = jo.optLong("replyId");
		comment.replyId = replyId > 0 ? Long.valueOf(replyId) : null;
		comment.replyAuthor = comment.replyUser > 0 ? Integer.valueOf(comment.replyUser) : null;
		comment.content = jo.optString("content");
		comment.createTime = jo.optLong("createTime");
		comment.voiceUrl = jo.optString("voiceUrl");
		comment.duration = jo.optInt("duration");
		comment.mediaId = jo.optLong("mediaId");
		return comment;
	}

	/**
	 * A null array yields an empty list; entries that are not objects are skipped.
	 */
	public static ArrayList<Comment> parseFromJsonArray(JSONArray ja) {
		ArrayList<Comment> commentList = new ArrayList<Comment>();
		if (ja == null) {
			return commentList;
		}
		for (int i = 0; i < ja.length(); i++) {
			Comment comment = parseFromJsonObject(ja.optJSONObject(i));
			if (comment != null) {
				commentList.add(comment);
			}
		}
		return commentList;
	}
}
