/*
 * Holds one deleted personalised-diary record from the server protocol and turns a JSON array of
 * such records into objects. parseJsonArray runs each element through parseJsonObject and drops
 * entries without a positive id. The two getDeleted…IdList helpers then map the parsed list to
 * diary ids or timeline ids, keeping list order.
 */
package com.brirenix.diary;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Description:删除的个性日记实体
 */
public class DeletedDiary {

	public long diaryId;// “个性日记”协议中的id字段
	public int babyId;// “个性日记”协议中的babyId字段
	public long timelineId;// “个性日记”协议中的timelineId字段
	public long modifyTime;// “个性日记”协议中的modifyTime字段

	public DeletedDiary() {

	}

	public DeletedDiary(long diaryId, int babyId, long timelineId, long modifyTime) {
		this.diaryId = diaryId;
		this.babyId = babyId;
		this.timelineId = timelineId;
		this.modifyTime = modifyTime;
	}

	/**
	 * Returns null for a null array or when any element throws (for example a non-object element),
	 * otherwise a possibly empty list; [{"id":5},{"id":0}] yields one record.
	 */
	public static ArrayList<DeletedDiary> parseJsonArray(JSONArray deletedJoArray) {
		if (deletedJoArray == null) {
			return null;
		}
		try {
			ArrayList<DeletedDiary> deletedDiaryList = new ArrayList<DeletedDiary>();
			if (deletedJoArray != null) {
				for (int i = 0; i < deletedJoArray.length(); i++) {
					JSONObject deletedJo = deletedJoArray.getJSONObject(i);
					DeletedDiary deletedDiary = parseJsonObject(deletedJo);
					if (deletedDiary != null) {
						deletedDiaryList.add(deletedDiary);
					}
				}
			}
			return deletedDiaryList;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 解析有效删除的个性日记的协议
	 */
	private static DeletedDiary parseJsonObject(JSONObject deletedJo) {
		if (deletedJo == null) {
			return null;
		}
		try {
			// optLong gives 0 when "id" is missing, so a missing id is rejected the same way as 0
			// or a negative id.
			long diaryId = deletedJo.optLong("id");
			if (diaryId <= 0) {// diaryId无效
				return null;
			}

			// 这三个字段都是非必须字段
			int babyId = deletedJo.optInt("babyId");
			long timelineId = deletedJo.optLong("timelineId");
			long modifyTime = deletedJo.optLong("modifyTime");

			DeletedDiary deletedDiary = new DeletedDiary(diaryId, babyId, timelineId, modifyTime);
			return deletedDiary;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 
	 * @param deletedDiaryList
	 * @return 被删除的diaryId的list
	 */
	public static ArrayList<Long> getDeletedDiaryIdList(ArrayList<DeletedDiary> deletedDiaryList) {
		// Never returns null; a null or empty input gives an empty list.
		ArrayList<Long> deletedDiaryIdList = new ArrayList<Long>();
		if (deletedDiaryList != null && deletedDiaryList.size() > 0) {
			for (int i = 0; i < deletedDiaryList.size(); i++) {
				deletedDiaryIdList.add(deletedDiaryList.get(i).diaryId);
			}
		}
		return deletedDiaryIdList;
	}

	/**
	 * 
	 * @param deletedDiaryList
	 * @return 被删除的timelineId的list
	 */
	public static ArrayList<Long> getDeletedTimelineIdList(ArrayList<DeletedDiary> deletedDiaryList) {
		// Records without timelineId contribute 0, so the result can contain zeros.
		ArrayList<Long> deletedTimelineIdList = new ArrayList<Long>();
		if (deletedDiaryList != null && deletedDiaryList.size() > 0) {
			for (int i = 0; i < deletedDiaryList.size(); i++) {
				deletedTimelineIdList.add(deletedDiaryList.get(i).timelineId);
			}
		}
		return deletedTimelineIdList;
	}
}
