/*
 * Models one diary entry and turns server JSON into DiaryInfo objects, writing parsed diaries into
 * DiaryTable as part of parsing the response. parseDiary reads a single object and is used by
 * parseString, parseRecent and both list helpers; it also fills the extra fields for vocal and
 * musical diaries. Image access builds file paths and cache keys from id, then tries the memory
 * cache, then local files, and finally a network download. MusicData for musical diaries is parsed
 * lazily from the story JSON text and kept in a private field.
 */
package com.brirenix.bean;

import android.graphics.Bitmap;

import com.brirenix.MyApplication;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.BitmapCache;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.RescodeType;
import com.brirenix.db.DiaryTable;
import com.brirenix.diary.DeletedDiary;
import com.brirenix.musicstory.bean.MusicData;
import com.brirenix.net.NetworkUtil;
import com.brirenix.util.DateUtil;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Possible values of type. parseDiary stores the server value unchanged and uses TYPE_TEXT
	 * when it is absent; only TYPE_VOCAL and TYPE_MUSICAL cause extra fields to be read.
	 */
	public static final int TYPE_TEMP = -1;
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_CUSTOMIZED = 1;
	public static final int TYPE_VOCAL = 2;
	public static final int TYPE_MUSICAL = 3;

	public long id;
	public int author;
	public int babyId;
	public String title;
	public long recordTime;
	public long recordDate;
	public int status;
	public String location;
	public String coordinate;
	public long modifyTime;
	public String content;
	public long timelineId;
	public int type;
	public String imgUrl;
	public String thumbUrl;
	public int tplWidth;
	public int tplHeight;
	public long photoId;
	public ArrayList<VoiceData> voices = null;
	/**
	 * Raw JSON text of the server's voices array, set by parseDiary only for TYPE_VOCAL diaries,
	 * and null when that array is absent.
	 */
	public String voiceData;
	/**
	 * hold data for {@link MusicData} instance.<p>
	 * will be initiated by first calling of {@link #getData()}.
	 */
	private MusicData data;
	/** story link for musical diary */
	public String storyLink;
	/** story for musical diary */
	public String story;
	
	public DiaryInfo() {
		
	}
	
	public DiaryInfo(long id, int babyId, int author, String title,
			long recordTime, long recordDate, int status, String location,
			String coordinate, long modifyTime, long timelineId, String content,
			int type, String imgUrl, String thumbUrl,
			int tplWidth, int tplHeight,long photoId) {
		this.id = id;
		this.author = author;
		this.babyId = babyId;
		this.title = title;
		this.recordTime = recordTime;
		this.recordDate = recordDate;
		this.status = status;
		this.location = location;
		this.coordinate = coordinate;
		this.modifyTime = modifyTime;
		this.timelineId = timelineId;
		this.content = content;
		this.type = type;
		this.imgUrl = imgUrl;
		this.thumbUrl = thumbUrl;
		this.tplWidth = tplWidth;
		this.tplHeight = tplHeight;
		this.photoId = photoId;
	}
	
	/**
	 * Parses story only while data is null, so a later change to story is not seen until setData
	 * replaces or clears the cached value.
	 */
	public MusicData getData() {
		if (data == null) {
			data = MusicData.parseFromString(this.story);
		}
		return data;
	}
	
	public void setData(MusicData data) {
		this.data = data;
	}
	
	public static class VoiceData implements Serializable {
		public String url;
		public int duration;
	}
	
	/**
	 * Returns null, not an empty list, for a null or empty array. Entries that are not objects are
	 * skipped, so [{"url":"a","length":5}] yields one VoiceData with url "a" and duration 5.
	 */
	public static ArrayList<VoiceData> parseVoices(JSONArray jsVoices) {
		ArrayList<VoiceData> voices = null;
		if (jsVoices != null && jsVoices.length() > 0) {
			voices = new ArrayList<DiaryInfo.VoiceData>();
			for (int j = 0; j < jsVoices.length(); j++) {
				try {
					JSONObject jo = jsVoices.getJSONObject(j);
					VoiceData data = new VoiceData();
					data.url = jo.optString("url");
					data.duration = jo.optInt("length");
					voices.add(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
		return voices;
	}
	
	/**
	 * Reads every field with opt getters, so missing keys give 0 or "" instead of throwing; a null
	 * argument is not handled and throws.
	 */
	public static DiaryInfo parseDiary(JSONObject mJo) {
		long id = mJo.optLong("id");
		int author = mJo.optInt("author");
		int babyId = mJo.optInt("babyId");
		int status = mJo.optInt("status");
		String title = mJo.optString("title");
		long recordTime = mJo.optLong("recordTime");
		String location = mJo.optString("location");
		String coordinate = mJo.optString("coordinate");
		long modifyTime = mJo.optLong("modifyTime");
		String content = mJo.optString("content");
		long timelineId = mJo.optLong("timelineId");
		int type = mJo.optInt("type", 0);
		String imgUrl = mJo.optString("imageUrl", "");
		String thumbUrl = mJo.optString("thumbUrl", "");
		// Template size defaults to 1x1 rather than 0, so a missing size never yields a zero
		// dimension.
		int tplWidth = mJo.optInt("tplWidth", 1);
		int tplHeight = mJo.optInt("tplHeight", 1);
		long photoId = mJo.optLong("photoId", 0);
		// recordDate is not sent by the server and is derived from recordTime.
		long recordDate = DateUtil.getDateByTime(recordTime);

		DiaryInfo diary = new DiaryInfo(id, babyId, author,
				title, recordTime, recordDate, status, location,
				coordinate, modifyTime, timelineId, content, type,
				imgUrl, thumbUrl, tplWidth, tplHeight,photoId);

		// Only the field group matching type is filled; the other type's extras stay null.
		if (type == TYPE_VOCAL) {
			JSONArray voiceJa = mJo.optJSONArray("voices");
			diary.voiceData = voiceJa == null ? null : voiceJa.toString();
		}
		if (TYPE_MUSICAL == type) {
			diary.storyLink = mJo.optString("storyLink");
			JSONObject storyJo = mJo.optJSONObject("story");
			diary.story = storyJo == null ? null : storyJo.toString();
		}
		return diary;
	}

	/**
	 * Always returns a list, possibly empty. Entries that fail getJSONObject are skipped silently
	 * instead of discarding the whole array.
	 */
	public static ArrayList<DiaryInfo> parseDiaryFromJsonArray(JSONArray ja) {
		ArrayList<DiaryInfo> diaryList = new ArrayList<DiaryInfo>();
		if (ja != null) {
			for (int i = 0; i < ja.length(); i++) {
				try {
					DiaryInfo info = parseDiary(ja.getJSONObject(i));
					if (info != null) {
						diaryList.add(info);
					}
				} catch (JSONException e) {
				}
				
			}
		}
		return diaryList;
	}
	
	/**
	 * Any missing rescode, malformed JSON or exception while inserting maps to ERROR_REQ, and obj
	 * stays unset in that case.
	 */
	public static RequestResult parseString(String result) {
		RequestResult requestResult = new RequestResult();
		if (StringUtil.isEmpty(result)) {
			requestResult.rescode = RescodeType.ERROR_REQ;
		} else {
			try {
				JSONObject jo = new JSONObject(result);
				requestResult.rescode = jo.getInt("rescode");
				// rescode == RescodeType.SUCCESS
				if (requestResult.rescode == RescodeType.SUCCESS) {
					JSONArray msgArray = jo.getJSONArray("diaries");
					if (msgArray == null) {
						requestResult.rescode = RescodeType.ERROR_REQ;
						return requestResult;
					}

					ArrayList<DiaryInfo> diaryList = new ArrayList<DiaryInfo>();
					for (int i = 0; i < msgArray.length(); i++) {
						JSONObject mJo = msgArray.getJSONObject(i);
						if (mJo != null) {
							DiaryInfo diary = parseDiary(mJo);
							diaryList.add(diary);
						}
					}
					// The database is written before obj is set, so callers that receive obj know
					// the rows are already stored.
					if(diaryList !=null && diaryList.size()>0){
						DiaryTable.insert(diaryList);
					}
					
					requestResult.obj = diaryList;
				}
			} catch (Exception e) {
				requestResult.rescode = RescodeType.ERROR_REQ;
			}
		}
		return requestResult;
	}
	
	/**
	 * On SUCCESS this applies a sync in three steps: it inserts new diaries, deletes removed ones,
	 * and then inserts modified ones. An exception in any step sets ERROR_REQ but keeps the lists
	 * already assigned.
	 */
	public static DiaryResult parseRecent(String result) {
		DiaryResult diaryResult = new DiaryResult();
		if (StringUtil.isEmpty(result)) {
			diaryResult.rescode = RescodeType.ERROR_REQ;
		} else {
			try {
				JSONObject jo = new JSONObject(result);
				diaryResult.rescode = jo.getInt("rescode");
				// rescode == RescodeType.SUCCESS
				if (diaryResult.rescode == RescodeType.SUCCESS) {
					
					diaryResult.serverTime = jo.optLong("serverTime");
					
					// Unlike modifiedDiaryList, this list becomes null when the section is missing
					// or any entry fails to parse.
					diaryResult.diaryList = parseDiaryList(jo.optJSONArray("diaries"));
					DiaryTable.insert(diaryResult.diaryList);
					diaryResult.deletedDiaryList = DeletedDiary.parseJsonArray(jo.optJSONArray("deletedDiaries"));
					DiaryTable.deleteDiary(diaryResult.deletedDiaryList);
					diaryResult.modifiedDiaryList = parseDiaryFromJsonArray(jo.optJSONArray("modifiedDiaries"));
					DiaryTable.insert(diaryResult.modifiedDiaryList);

				}
			} catch (Exception e) {
				diaryResult.rescode = RescodeType.ERROR_REQ;
			}
		}
		return diaryResult;
	}
	
	/**
	 * All-or-nothing: a single bad entry makes the whole result null.
	 */
	private static ArrayList<DiaryInfo> parseDiaryList(JSONArray ja){
		if(ja == null){
			return null;
		}else{
			ArrayList<DiaryInfo> list = null;
			try{
				list = new ArrayList<DiaryInfo>();
				DiaryInfo diary;
				JSONObject mJo;
				for(int i=0;i<ja.length();i++){
					mJo = ja.getJSONObject(i);
					diary = parseDiary(mJo);
					list.add(diary);
				}
			}catch(Exception e){
				list = null;
			}
			return list;
		}
	}
	
	 /**
	  * Used for single-diary responses. On SUCCESS the new id goes into objLong1, and it is 0 if
	  * diaryId is absent.
	  */
	 public static RequestResult parseResult(String result) {
	        RequestResult requestResult = new RequestResult();
	        if (StringUtil.isEmpty(result)) {
	            requestResult.rescode = RescodeType.ERROR_REQ;
	        } else {
	            try {
	                JSONObject jo = new JSONObject(result);
	                requestResult.rescode = jo.getInt("rescode");
	                if (requestResult.rescode == RescodeType.SUCCESS) {
	                	requestResult.objLong1 = jo.optLong("diaryId");
	                }
	            } catch (Exception e) {
	                requestResult.rescode = RescodeType.ERROR_REQ;
	            }
	        }
	        return requestResult;
	    }
	
	/**
	 * With id 42 this gives diaryPath + "/diary_42_thumb.jpg". The full image lives under
	 * diarySavePath instead.
	 */
	public String getThumbPath() {
		return Storages.diaryPath + File.separator + getKey() + "_thumb.jpg";
	}
	
	public String getPath() {
		return Storages.diarySavePath + File.separator + getKey() + ".jpg";
	}
	
	public String getThumbKey() {
		return "diary_" + id + "_thumb";
	}
	
	/**
	 * Shared by the file names and the cache keys, so id must be set before any image method is
	 * called.
	 */
	public String getKey() {
		return "diary_" + id;
	}
	
	/**
	 * Export file name built from the baby's name, the baby's age in days at recordTime, and id.
	 */
	public String getSavePath() {
		return Photo.LocalSavedDir + File.separator + MyApplication.getBabyName()
				+ "宝宝" + DateUtil.getCurrentBabyAge(recordTime).getDayString()
				+ "_" + id + "的个性日记.jpg";
	}

	public Bitmap getBitmap() {
		String bigPath = getPath();
		Bitmap bitmap = CommonBitmapUtil.getDiaryBitmap(bigPath);
		// Hides unusable bitmaps, so callers only need to check for null.
		return CommonBitmapUtil.isUsable(bitmap) ? bitmap : null;
	}
	
	/**
	 * Tries three sources in order: the memory cache, the thumbnail file, and then a thumbnail
	 * scaled from the full image. Whichever succeeds is stored under the thumb key so the next
	 * call hits the cache.
	 */
	public Bitmap getThumbBitmap() {
		
		Bitmap bitmap = BitmapCache.getBitmap(getThumbKey());
		if (CommonBitmapUtil.isUsable(bitmap)) {
			BitmapCache.saveBitmap(getThumbKey(), bitmap);
			return bitmap;
		}

		bitmap = CommonBitmapUtil.getRGB_565Bitmap(getThumbPath());
		if (CommonBitmapUtil.isUsable(bitmap)) {
			BitmapCache.saveBitmap(getThumbKey(), bitmap);
			return bitmap;
		}

		// Lets a thumbnail appear even when only the full image was saved locally.
		bitmap = CommonBitmapUtil.getDiaryThumbBitmap(getPath());
		if (CommonBitmapUtil.isUsable(bitmap)) {
			BitmapCache.saveBitmap(getThumbKey(), bitmap);
			return bitmap;
		}

		return null;
	}
	
	/**
	 * Downloads to the same path that getThumbBitmap reads, then reuses its whole fallback chain,
	 * so a failed download can still return a cached or local bitmap. The elapsed milliseconds are
	 * reported as an analytics event.
	 */
	public Bitmap getCloudThumbBitmap() {
		int connType = NetworkUtil.getConnectType();
		// connection types 0 and 1 skip the download
		if (connType != 0 && connType != 1) {
			long start = System.currentTimeMillis();
			FileUtil.downFileToCache(thumbUrl, getThumbPath());
			long end = System.currentTimeMillis();
			UmengEvent.sendTimeData("photo_thumb_down_time", end-start);
			return getThumbBitmap();
		}
		return null;
	}
	
	/**
	 * Same flow as getCloudThumbBitmap but for the full image: it downloads imgUrl to getPath and
	 * reads the result back through getBitmap.
	 */
	public Bitmap getCloudBitmap() {
		int connType = NetworkUtil.getConnectType();
		if (connType != 0 && connType != 1) {
			long start = System.currentTimeMillis();
			FileUtil.downFileToCache(imgUrl, getPath());
			long end = System.currentTimeMillis();
			UmengEvent.sendTimeData("photo_thumb_down_time", end-start);
			return getBitmap();
		}
		return null;
	}
	

}
