/*
 * Parses an incremental album sync response into new, deleted and modified photo lists and applies
 * each one to the local PhotoTable. parseFromString fills rescode, serverTime and maxExceeded. It
 * then inserts new photos, deletes removed ones and updates modified ones, and last patches the
 * recordTime of modified photos already held in the Photo cache. hasData tells callers whether the
 * response changed anything.
 */
package com.brirenix.bean;

import com.brirenix.common.RescodeType;
import com.brirenix.db.PhotoTable;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentPhoto {
	public long serverTime;
	public ArrayList<Photo> photoes;
	public ArrayList<DeletedPhoto> deletedPhotoes;
	public ArrayList<Photo> modifiedPhotoes;
	public boolean maxExceeded;

	
	public int rescode;

	public RecentPhoto() {
	}

	public boolean hasData() {

		// && binds tighter than ||, so this is true when any of the three lists is non-null and
		// non-empty.
		return photoes != null && photoes.size() > 0 || deletedPhotoes != null
				&& deletedPhotoes.size() > 0 || modifiedPhotoes != null
				&& modifiedPhotoes.size() > 0;

	}

	public RecentPhoto(ArrayList<Photo> photoes,
			ArrayList<DeletedPhoto> deletedPhotoes,
			ArrayList<Photo> modifiedPhotoes) {
		super();
		this.photoes = photoes;
		this.deletedPhotoes = deletedPhotoes;
		this.modifiedPhotoes = modifiedPhotoes;
	}

	public static RecentPhoto parseFromString(String result) {
		RecentPhoto recentPhoto = new RecentPhoto();

		if (StringUtil.isEmpty(result)) {
			recentPhoto.rescode = RescodeType.ERROR_REQ;
			return recentPhoto;
		}

		try {
			JSONObject json = new JSONObject(result);
			recentPhoto.rescode = json.optInt("rescode");

			if (recentPhoto.rescode == RescodeType.SUCCESS) {
				recentPhoto.serverTime = json.optLong("serverTime");
				recentPhoto.maxExceeded = json.optBoolean("maxExceeded", false);

				JSONArray photoesJo = json.optJSONArray("photoes");
				JSONArray deletedJo = json.optJSONArray("deletedPhotoes");
				JSONArray modifiedJo = json.optJSONArray("modifiedPhotoes");

				// A missing array makes parsejsonArray return null, so each list may be null even
				// on success.
				recentPhoto.photoes = Photo.parsejsonArray(photoesJo);
				recentPhoto.modifiedPhotoes = Photo.parsejsonArray(modifiedJo);
				recentPhoto.deletedPhotoes = DeletedPhoto
						.parseJsonArray(deletedJo);

				if (recentPhoto.photoes != null
						&& recentPhoto.photoes.size() > 0) {
					PhotoTable.insert(recentPhoto.photoes);
				}

				if (recentPhoto.deletedPhotoes != null
						&& recentPhoto.deletedPhotoes.size() > 0) {
					PhotoTable.deletedPhotoes(recentPhoto.deletedPhotoes);
				}

				if (recentPhoto.modifiedPhotoes != null
						&& recentPhoto.modifiedPhotoes.size() > 0) {
					PhotoTable.updatePhoto(recentPhoto.modifiedPhotoes);
				}

				// Only recordTime and recordDate of cached Photo instances are patched here; other
				// modified fields of a cached photo are left as they were.
				if (recentPhoto.modifiedPhotoes != null) {
					for (int i = 0; i < recentPhoto.modifiedPhotoes.size(); i++) {
						Photo tmp = recentPhoto.modifiedPhotoes.get(i);
						if (tmp != null) {
							Photo.modifyCacheRecordTime(tmp.id, tmp.recordTime);
						}
					}
				}
			}

		} catch (Exception e) {
			recentPhoto.rescode = RescodeType.ERROR_REQ;
		}

		return recentPhoto;
	}

}
