/*
 * Models one album photo or video and gathers its JSON parsing, local file naming and a
 * process-wide cache. parseJsonObject builds each Photo from server JSON, and parsejsonArray and
 * the two response parsers are layered on top of it. parseFromString also writes the parsed photos
 * into PhotoTable. getPhotoById reads and fills the static photoArray cache, falling back to
 * PhotoTable, and modifyCacheRecordTime edits cached instances in place. While isUploading is set,
 * getRecordTime and getPhotoId read from uploadingPhoto instead of the photo's own fields.
 */
package com.brirenix.bean;

import android.os.Environment;
import android.support.v4.util.LongSparseArray;

import com.solderio.upload.UploadingPhoto;
import com.brirenix.MyApplication;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.RescodeType;
import com.brirenix.db.PhotoTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.util.DateUtil;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 照片对象
 */
public class Photo implements Serializable {

	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_VEDIO = 1;
	public static final int TYPE_BABY_COVER = 101;
	public static final int TYPE_VIDEO_COVER = 11;

	/**
	 * Fixed folder under the external storage DCIM/Camera directory where getLocalSavedPath places
	 * exported copies; it is computed once, when the class loads.
	 */
	public static final String LocalSavedDir = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ "DCIM"
			+ File.separator
			+ "Camera"
			+ File.separator + "口袋宝宝";

	public long id;// * 照片id
	public int babyId;// * 宝宝id
	public String photoKey;// * 照片Key
	public int type;
	public String fileMd5;// * 照片Md5
	public String sourceMd5;
	public int status;
	public int uploadUser;
	public long uploadTime;// * 上传时间
	public long recordTime;//录入的时间
	public String photoUrl;// * 原图url
	public String photoThumb;// * 缩略图url
	public String location;// * 录入地点（文字描述） 
	public String coordinate;// * 经纬度信息
	public String videoCover;
	
	public int timelineId;
	public long recordDate;//录入的日期
	public long fileSize;// * 文件大小
	public boolean isChoice;// * 是否当前精选
	/**
	 * When this is true, uploadingPhoto must be non-null, because getRecordTime and getPhotoId
	 * dereference it.
	 */
	public boolean isUploading = false;//当前是否正在上传
	
	public UploadingPhoto uploadingPhoto;
	
	/**
	 * Overwrites original's fields in place with modified's, so existing references to original
	 * see the new values. id, coordinate, isUploading and uploadingPhoto on original stay as they
	 * were. Does nothing if either argument is null.
	 */
	public static void copyData(Photo original,Photo modified){
		if(original!=null&&modified!=null){
		original.babyId = modified.babyId;
		original.photoKey = modified.photoKey;
		original.type = modified.type;
		original.fileMd5 = modified.fileMd5;
		original.sourceMd5 = modified.sourceMd5;
		original.status = modified.status;
		original.uploadUser = modified.uploadUser;
		original.uploadTime = modified.uploadTime;
		original.recordTime = modified.recordTime;
		original.photoUrl = modified.photoUrl;
		original.photoThumb = modified.photoThumb;
		original.location = modified.location;
		original.videoCover = modified.videoCover;
		
		original.timelineId = modified.timelineId;
		original.recordDate = modified.recordDate;
		original.fileSize = modified.fileSize;
		original.isChoice = modified.isChoice;
		
		}
	}
	
	public long getRecordTime(){
		return isUploading ? uploadingPhoto.recordTime :recordTime;
	}
	
	public long getPhotoId(){
		return isUploading ? uploadingPhoto.photoId : id;
	}

	public Photo(long id, int babyId, String photoKey, int type,
			String fileMd5, String sourceMd5, int status, int uploadUser,
			long uploadTime, long recordTime, String photoUrl,
			String photoThumb, String location, String coordinate,
			String videoCover, int timelineId, long recordDate, long fileSize,
			boolean isChoice) {
		super();
		this.id = id;
		this.babyId = babyId;
		this.photoKey = photoKey;
		this.type = type;
		this.fileMd5 = fileMd5;
		this.sourceMd5 = sourceMd5;
		this.status = status;
		this.uploadUser = uploadUser;
		this.uploadTime = uploadTime;
		this.recordTime = recordTime;
		this.photoUrl = photoUrl;
		this.photoThumb = photoThumb;
		this.location = location;
		this.coordinate = coordinate;
		this.videoCover = videoCover;
		this.timelineId = timelineId;
		this.recordDate = recordDate;
		this.fileSize = fileSize;
		this.isChoice = isChoice;
		
	}

	public Photo() {
		super();
	}
	
	// 当前app内的数据文件
	public String getLocalPath() {
		// A photo maps to photoPath/<fileMd5>.jpg. A video maps to videoPath/<fileMd5> plus the
		// extension after the last dot of photoUrl; for example, a photoUrl ending "clip.mp4"
		// gives "<fileMd5>.mp4". Other types give null.
		return type == TYPE_PHOTO ? Storages.photoPath + File.separator + fileMd5 + ".jpg" : 
			(type == TYPE_VEDIO ?Storages.videoPath + File.separator	+ fileMd5 + photoUrl.substring(photoUrl.lastIndexOf(".")):null);
	}

	public String getPhotoThumbLocalPath() {
		return type == TYPE_PHOTO ? Storages.photoPath + File.separator	+ fileMd5 + "_thumb" + ".jpg" : null;
	}
	
	public String getVideoCoverLocalPath(){
		// Uses the same "<fileMd5>_thumb.jpg" name as a photo thumbnail; type decides which of the
		// two methods returns it.
		return type == TYPE_VEDIO ? Storages.photoPath + File.separator	+ fileMd5 + "_thumb" + ".jpg" : null;
	}
	
	public String getVideoThumbLocalPath(){
		// Names the cover's thumbnail with "_thumb" twice, which keeps it distinct from the cover
		// file name above.
		return type == TYPE_VEDIO ? Storages.photoPath + File.separator	+ fileMd5 + "_thumb" +"_thumb"+ ".jpg" : null;
	}

	// 另存到到口袋宝宝文件夹
	// 数据文件名格式：宝宝名+宝宝X岁X月X日+sourceMd5
	public String getLocalSavedPath() {
		// Name is baby name + "宝宝" + age day string + sourceMd5; photos also get "_brirenix_end".
		// Other types return "" rather than null.
		String ageString = "宝宝"
				+ DateUtil.getBabyAge(recordDate).getDayString();
		// The name depends on the current baby name from MyApplication and on recordDate, so
		// changing either gives a different path for the same photo.
		return type == TYPE_PHOTO ? LocalSavedDir + File.separator
				+ MyApplication.getBabyName() + ageString
				+ sourceMd5 + "_brirenix_end" + ".jpg" :
					(type == TYPE_VEDIO ? LocalSavedDir + File.separator
							+ MyApplication.getBabyName() + ageString
							+ sourceMd5 + photoUrl.substring(photoUrl.lastIndexOf(".")) : "");
	}
	/**
	 * Returns the prefix shared by each photo or video path from getLocalSavedPath for the current
	 * baby name, so it can be used to match exported files.
	 */
	public static String getLocalPathStart(){
		return LocalSavedDir + File.separator + MyApplication.getBabyName();
	}
	
	/**
	 * Shared in-memory cache keyed by photo id. Its initial capacity is half the screen width with
	 * a floor of 200; for example, a 1080-pixel-wide screen gives 540 and a 320-pixel one gives
	 * 200.
	 */
	private static LongSparseArray<Photo> photoArray = new LongSparseArray<Photo>(Math.max(MyApplication.getScreenWidth()/2, 200));
	
	/**
	 * Returns null if anything throws, including when jsonObject is null. Missing keys take the
	 * opt defaults of 0, false or an empty string.
	 */
	public static Photo parseJsonObject(JSONObject jsonObject) {
		Photo photo = null;
		try {
			long id = jsonObject.optLong("id");
			int babyId = jsonObject.optInt("babyId");
			String photoKey = jsonObject.optString("photoKey");
			int type = jsonObject.optInt("type");
			String fileMd5 = jsonObject.optString("fileMd5");
			String sourceMd5 = jsonObject.optString("sourceMd5");
			int status = jsonObject.optInt("status");
			int uploadUser = jsonObject.optInt("uploadUser");
			long uploadTime = jsonObject.optLong("uploadTime");
			long recordTime = jsonObject.optLong("recordTime");
			String photoUrl = jsonObject.optString("photoUrl");
			String photoThumb = jsonObject.optString("photoThumb");
			String location = jsonObject.optString("location");
			String coordinate = jsonObject.optString("coordinate");
			String videoCover = null;
			// Only videos (type 1, TYPE_VEDIO) read videoCover; other types keep it null.
			if (type == 1) {
				videoCover = jsonObject.optString("videoCover");
			}
			int timelineId = jsonObject.optInt("timelineId");
			// recordDate is not read from the JSON; it is derived from recordTime via DateUtil.
			long recordDate = DateUtil.getDateByTime(recordTime);
			long fileSize = jsonObject.optLong("fileSize");
			boolean isChoice = jsonObject.optBoolean("isChoice");

			photo = new Photo(id, babyId, photoKey, type, fileMd5, sourceMd5,
					status, uploadUser, uploadTime, recordTime, photoUrl,
					photoThumb, location, coordinate, videoCover, timelineId,
					recordDate, fileSize, isChoice);

		} catch (Exception e) {
		}
		return photo;
	}

	public static ArrayList<Photo> parsejsonArray(JSONArray jsonArray) {
		ArrayList<Photo> list = null;
		try {
			int length = jsonArray.length();
			list = new ArrayList<Photo>();
			for (int i = 0; i < length; i++) {
				// optJSONObject yields null for a non-object element, parseJsonObject turns that
				// into null and the loop skips it, so bad elements are dropped one at a time.
				JSONObject item = jsonArray.optJSONObject(i);
				Photo photo = parseJsonObject(item);
				if (photo != null) {
					list.add(photo);
				}
			}

		} catch (Exception e) {
			// A null jsonArray throws on length() and ends here, so callers get null rather than
			// an empty list.
			list = null;
		}
		return list;
	}

	/**
	 * Returns null for empty input, a non-success rescode or malformed JSON.
	 */
	public static List<Photo> parseString(String result) {
		String info = result;
		List<Photo> list = null;
		if (!StringUtil.isEmpty(info)) {
			try {
				JSONObject jo = new JSONObject(info);
				int resCode = jo.optInt("rescode");
				if (resCode == RescodeType.SUCCESS) {
					long serverTime = jo.optLong("serverTime");

					// The server time is saved as the album's latest record time before the photo
					// list is parsed, so it is stored even when the list comes back null.
					SharedPrefer.setLong(
							"album_latest_record_time", serverTime);

					JSONArray ja = jo.optJSONArray("photoes");

					int length = jo.length();
					if (length != 0) {
						list = parsejsonArray(ja);
					}
				}
			} catch (Exception e) {
			}
		}
		return list;
	}

	public static RequestResult parseFromString(String result) {
		RequestResult  requestResult = new RequestResult();
		if(StringUtil.isEmpty(result)){
			requestResult.rescode = RescodeType.ERROR_REQ;
			return requestResult;
		}
		
		try {
			JSONObject jo = new JSONObject(result);
			requestResult.rescode = jo.optInt("rescode");
			if (requestResult.rescode == RescodeType.SUCCESS) {
				requestResult.serverTime = jo.optLong("serverTime");

				JSONArray ja = jo.optJSONArray("photoes");

				// Only a non-empty array is parsed and persisted; otherwise obj stays unset while
				// rescode still reports success.
				if (ja != null && ja.length() > 0) {
					ArrayList<Photo> photoArray = parsejsonArray(ja);
					requestResult.obj = photoArray;
					PhotoTable.insert(photoArray);
				}
			}
		} catch (Exception e) {
			requestResult.rescode = RescodeType.ERROR_REQ;
		}
		return requestResult;
	}
	
	public static Photo getCachePhoto(Long photoId){
		return photoArray.get(photoId);
	}
	
	public static void saveToCache(Long photoId, Photo photo){
		photoArray.put(photoId, photo);
	}
	
	public static void removeCache(Long photoId) {
		photoArray.remove(photoId);
	} 
	
	public static void clearCache(){
		photoArray.clear();
	}
	
	public static void modifyCacheRecordTime(long photoId,long date){
		Photo photo = getCachePhoto(photoId);
		if(photo!=null){
			photo.recordTime = date;
			// Keeps recordDate consistent with the new recordTime, matching how parseJsonObject
			// derives it. Ids that are not in the cache are ignored.
			photo.recordDate = DateUtil.getDateByTime(date);
		}
	}
	
	public static Photo getPhotoById(long photoId){
		// Read-through lookup: a cache miss loads the photo from PhotoTable and caches it. A photo
		// absent from both returns null and is not cached.
		Photo photo = getCachePhoto(photoId);
		if(photo == null){
			photo = PhotoTable.getPhoto(photoId);
			if(photo != null){
				saveToCache(photoId,photo);
			}
		}
		return photo;
	}

}
