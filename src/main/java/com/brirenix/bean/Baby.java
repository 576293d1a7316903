/*
 * A baby model plus static helpers. They parse the server's baby list and store it through
 * BabyTable, and manage the cached album cover whose URL lives in SharedPrefer under "albumCover".
 * They also ask RequestService to refresh baby info, either throttled or at once. Cover files sit
 * in MyApplication.getPhotoPath(), named after the last segment of their URL.
 */
package com.brirenix.bean;

import android.content.Context;
import android.content.Intent;

import com.solderio.service.RequestService;
import com.brirenix.MyApplication;
import com.brirenix.common.RelationType;
import com.brirenix.common.RescodeType;
import com.brirenix.db.BabyTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Baby{
	public int id;
	public int babyno;
	public String name;
	public long birthday;
	public int gender;
	public int creator;
	
	public String remark;
	public int relationType;

	public long createTime;
	
	public String albumCoverKey;
	
	public String albumCover;

	/**
	 * Starts at 0 and is not set by either constructor or by parseJsonObject.
	 */
	public int msgNum = 0;
	
	public int status;
	
	public static final String ACTION_BABY = "com.ralmeza.brirenix.baby_action";
	
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_DIRECT = 1;
	public static final int TYPE_NO_DIRECT = 2;
	public static final int SEX_BOY = 0;
	public static final int SEX_GIRL = 1;
	
	/**
	 * 邀请者id
	 */
	public int invitor;
	
	/**
	 * 删除者id
	 */
	public int deletor;
	
	public Baby() {}
	
	public Baby(int id, int babyno, String name, long birthday, int gender, int creator, long createTime, String albumCoverKey, String albumCover) {
		this.id = id;
		this.babyno = babyno;
		this.name = name;
		this.birthday = birthday;
		this.gender = gender;
		this.creator = creator;
		this.createTime = createTime;
		this.albumCoverKey = albumCoverKey;
		this.albumCover = albumCover;
	}
	
	public static RequestResult parseFromString(String info) {
		RequestResult requestResult = new RequestResult();
		if (!StringUtil.isEmpty(info)) {
			try {
				JSONObject jo = new JSONObject(info);
				// Treats rescode 0 as success; a missing rescode also reads as 0, after which a
				// missing "babies" array throws and the catch returns ERROR_REQ.
				if ((requestResult.rescode = jo.optInt("rescode")) == 0) {
					JSONArray ja = jo.optJSONArray("babies");
					JSONObject babyJo;
					Baby baby;
					int length = ja.length();
					ArrayList<Baby> result = new ArrayList<Baby>();
					for (int i = 0; i < length; i++) {
						// A non-object element gives null here, which makes parseJsonObject throw
						// and fails the whole parse.
						babyJo = ja.optJSONObject(i);
						if ((baby = parseJsonObject(babyJo)) != null) {
							result.add(baby);
						}
					}
					// The parsed list is written to BabyTable before it is returned in obj.
					BabyTable.updateBabies(result);
					requestResult.obj = result;
				}
			} catch (Exception e) {	
				requestResult.rescode = RescodeType.ERROR_REQ;
			}
		} else {
			requestResult.rescode = RescodeType.ERROR_REQ;
		}
		return requestResult;
	}
	
	public static String getCoverName(String url) {
		if (StringUtil.isEmpty(url)) {
			return null;
		}
		// Example: "x/y/cover.png" gives "cover.png"; an empty or null URL gives null.
		return url.substring(url.lastIndexOf("/") + 1);
	}
	
	/**
	 * Missing fields fall back to 0 or "" via the opt getters; remark, relationType, status,
	 * invitor and deletor are left at their defaults.
	 */
	public static Baby parseJsonObject(JSONObject babyJo) {
		int id = babyJo.optInt("id");
		int babyno = babyJo.optInt("babyno");
		String name = babyJo.optString("name");
		long birthday = babyJo.optLong("birthday");
		int gender = babyJo.optInt("gender");
		int creator = babyJo.optInt("creator");
		long createTime = babyJo.optLong("createTime");
		String albumCoverKey = babyJo.optString("albumCoverKey");
		String albumCover = babyJo.optString("albumCover");
		Baby baby = new Baby(id, babyno, name, birthday, gender, creator, createTime, albumCoverKey, albumCover);
		return baby;
	}
	
	/**
	 * Returns true if the cover file already exists or exists after the download attempt; an empty
	 * saved URL returns false without any download.
	 */
	public static boolean downAlbumCover() {
		boolean isDowned = false;
		
		String dowedCoverUrl = SharedPrefer.getString("albumCover", "");
		if (StringUtil.isEmpty(dowedCoverUrl)) {
			
		} else {
			String localUrl = MyApplication.getPhotoPath() + File.separator + getCoverName(dowedCoverUrl);
			File coverFile = new File(localUrl);
			if (coverFile.exists()) {
				isDowned = true;
			} else {
				FileUtil.downFileToCache(dowedCoverUrl, localUrl);
				coverFile = new File(localUrl);
				if (coverFile.exists()) {
					isDowned = true;
				}
			}
		}
		
		return isDowned;
	}
	
	/**
	 * Builds the same local path that downAlbumCover checks, or returns null when no cover URL is
	 * stored.
	 */
	public static String getLocalAlbumCoverUrl() {
		String coverUrl = SharedPrefer.getString("albumCover", "");
		return StringUtil.isEmpty(coverUrl) ? null : MyApplication.getPhotoPath() + File.separator + getCoverName(coverUrl);
	}

	/**
	 * 宝宝信息刷新
	 */
	public static void refreshBaby(Context context, int babyId) {
		// Starts a refresh only when more than 600000 ms (10 minutes) have passed since the time
		// stored for this baby; this method never writes that time, so with nothing stored it
		// always sends.
		long lastTime = SharedPrefer.getLong("com.ralmeza.brirenix.babies.last_refresh_time" + babyId, 0L);
		long nowTime = System.currentTimeMillis();
		if (nowTime - lastTime > 600000L) {
			Intent requestIntent = new Intent(context, RequestService.class);
	 		requestIntent.putExtra("baby_id", babyId);
	 		requestIntent.putExtra("req_method", "action_refresh_baby_info");
	 		context.startService(requestIntent);
		}
	}
	
	/**
	 * 宝宝信息刷新
	 */
	public static void refreshNow(Context context, int babyId) {
		Intent requestIntent = new Intent(context, RequestService.class);
 		requestIntent.putExtra("baby_id", babyId);
 		requestIntent.putExtra("req_method", "action_refresh_baby_info");
 		context.startService(requestIntent);
	}

	/**
	 * Falls back to the relation name when no remark is set.
	 */
	public String getRemark() {
		if(!StringUtil.isEmpty(remark)){
			return remark;
		}
		return RelationType.getRelation(relationType);
	}
}
