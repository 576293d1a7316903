/*
 * Holds extra notes for one baby photo and builds the object from JSON.
 */
package com.brirenix.bean;

import org.json.JSONObject;

/**
 * 
 * @description: 宝宝照片 额外信息类
 * 
 * 
 */

public class PhotoExt {

	public int babyId;
	public long photoId;
	public String memo;// * 备注信息
	public int creator;// * 创建者userId
	public long createTime;// * 时间戳

	private static final String TAG = "PhotoExt";

	public PhotoExt(int babyId, long photoId, String memo, int creator,
			long createTime) {
		super();
		this.babyId = babyId;
		this.photoId = photoId;
		this.memo = memo;
		this.creator = creator;
		this.createTime = createTime;

	}

	/**
	 * Returns null for a null object. babyId comes from the caller rather than the JSON, and
	 * missing keys default to 0 or an empty string.
	 */
	public static PhotoExt parseString(int babyId,JSONObject jo) {
		PhotoExt photoExt = null;
		if (jo == null) {
			return photoExt;
		}
		try {
			long photoId = jo.optLong("photoId");
			String memo = jo.optString("memo");
			int creator = jo.optInt("creator");
			long createTime = jo.optLong("createTime");
			photoExt = new PhotoExt( babyId,photoId, memo,
					creator, createTime);
		} catch (Exception e) {

		}
		return photoExt;
	}

}
