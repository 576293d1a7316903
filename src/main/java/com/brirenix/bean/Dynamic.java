/*
 * Models one timeline entry for a baby (photo, video, diary or music diary) and collects the
 * static helpers that build, sort, cache and read lists of entries. Server JSON flows through
 * parseFromJsonArray into parseFromJsonObject, which drops entries lacking their media, while
 * optIntArray turns bracketed like lists into integer lists. saveCacheDynamic writes a list and
 * its positive video view counts with Java serialization on a background thread, into files under
 * CommonData.SD_DATA_Dir named by user and baby. getCacheDynamic and getViewCountMap read those
 * files back, and getRecentDynamicThumb picks a thumbnail from the first cached entry.
 */
package com.brirenix.bean;

import android.annotation.SuppressLint;
import android.util.Log;

import com.solderio.upload.UploadingDynamic;
import com.brirenix.MyApplication;
import com.brirenix.comment.Comment;
import com.brirenix.common.CommonData;
import com.brirenix.common.RescodeType;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Silences the Android lint hint about the HashMap<Long, ...> maps this class builds.
 */
@SuppressLint("UseSparseArrays")
public class Dynamic implements Serializable
{
	public static final int TYPE_PHOTO = 0;// 相册
	public static final int TYPE_VIDEO = 1;// 视频
	public static final int TYPE_DIARY = 2;// 日记
	public static final int TYPE_MUSIC_DIARY = 3;// 有乐宝宝情景
	
	public static final int TYPE_UPLOADING_PHOTO = 100;// 正在上传的相册
	public static final int TYPE_UPLOADING_VIDEO = 101;// 正在上传的视频
	
	public long    id;           // 条目的ID
	public int     babyId;       // 宝宝ID
	public int     type;         // 条目类型
	public String  text;         // 文本
	public int     status;       // 状态
	public int     createUser;   // 创建用户
	public long    createTime;   // 创建时间
	public int     viewCount;    // 视频点击量
	public ArrayList<Photo>    photoList;   // 照片列表
	public ArrayList<Integer>  likeUsers;   // 点赞的用户ID
	public ArrayList<Comment>  commentList; // 评论
	/**
	 * Not a constructor parameter; parseFromJsonObject fills it, and getDiaryList and
	 * getRecentDynamicThumb read it.
	 */
	public ArrayList<DiaryInfo> diaryList;
	
	public boolean isUploading = false;			  // 是否正在上传
	/**
	 * Serialized along with the entry by saveCacheDynamic, so a non-null value whose class is not
	 * Serializable makes that write throw, and the exception is swallowed.
	 */
	public UploadingDynamic uploadingDynamic;     // 正在上传的动态
	
	public Dynamic(){}
	
    /**
     * Leaves commentList and diaryList null; parseFromJsonObject assigns them after construction.
     */
    public Dynamic(long id, int babyId, int type, String text, int status,
			int createUser, long createTime, ArrayList<Photo> photoList,
			ArrayList<Integer> likeUsers) {
		super();
		this.id = id;
		this.babyId = babyId;
		this.type = type;
		this.text = text;
		this.status = status;
		this.createUser = createUser;
		this.createTime = createTime;
		this.photoList = photoList;
		this.likeUsers = likeUsers;
	}

	/**
	 * Returns null for null input, or when any element is not a JSON object, because getJSONObject
	 * then throws. Entries that parseFromJsonObject rejects are skipped, so three elements
	 * including one photo entry with no photos give a list of two.
	 */
	public static ArrayList<Dynamic> parseFromJsonArray(JSONArray dynamicJa){
    	if(dynamicJa == null){
    		return null;
    	}
    	
    	try{
    		ArrayList<Dynamic> dynamicList = new ArrayList<Dynamic>();
    		for(int i=0; i<dynamicJa.length(); i++){
    			Dynamic item = parseFromJsonObject(dynamicJa.getJSONObject(i));
    			if(item != null){
    				dynamicList.add(item);
    			}
    		}
    		return dynamicList;
    	}catch(Exception e){
    		return null;
    	}
	}
    
    /**
     * Missing keys fall back to the opt defaults (0 or an empty string). Returns null on null
     * input, on any exception, or when a photo or video entry has no photos or a diary or music
     * diary entry has no diaries.
     */
    public static Dynamic parseFromJsonObject(JSONObject dynamicItem){
    	if(dynamicItem == null){
    		return null;
    	}
    	
    	try{
    		long id = dynamicItem.optLong("id");
    		int babyId     = dynamicItem.optInt("babyId");
    		int type       = dynamicItem.optInt("type");
    		// optString on an array value yields its JSON text, for example "[12,34]", which
    		// optIntArray turns into [12, 34]; a missing key gives an empty list.
    		ArrayList<Integer> likeUsers = optIntArray(dynamicItem.optString("likeUsers"));
    		String text    = dynamicItem.optString("text");
    		int status     = dynamicItem.optInt("status");
    		int createUser = dynamicItem.optInt("createUser");
    		long createTime = dynamicItem.optLong("createTime");
    		ArrayList<Photo> photoList = Photo.parsejsonArray(dynamicItem.optJSONArray("photoes"));
    		ArrayList<DiaryInfo> diaryList = DiaryInfo.parseDiaryFromJsonArray(dynamicItem.optJSONArray("diaries"));
    		
    		// 照片/视频动态没有照片、日记动态没有日记时丢弃
    		if(type == TYPE_PHOTO || type == TYPE_VIDEO){
    			if(photoList == null || photoList.size() == 0){
    				return null;
    			}
    		}
    		// Types other than 0 to 3 pass through without any content check.
    		if(type == TYPE_DIARY || type == TYPE_MUSIC_DIARY){
    			if(diaryList == null || diaryList.size() == 0){
    				return null;
    			}
    		}
    		
    		Dynamic dynamic = new Dynamic(id, babyId, type, text, status, createUser, createTime, photoList, likeUsers); 
    		// Comments and diaries are attached here because the constructor takes no parameters
    		// for them.
    		dynamic.commentList = Comment.parseFromJsonArray(dynamicItem.optJSONArray("comments"));
    		dynamic.diaryList    = diaryList;
    		return dynamic;
    	}catch(Exception e){
    		return null;
    	}
	}
    
	/**
	 * Orders newest first: createTime 2000 sorts before 1000. It uses > and < rather than
	 * subtraction, so the long values never have to be narrowed to int. Equal times return 0, and
	 * Collections.sort is stable, so those entries keep their input order.
	 */
	private static Comparator<Dynamic> dynamicComparator = new Comparator<Dynamic>(){
		@Override
		public int compare(Dynamic lhs, Dynamic rhs) {
			return lhs.createTime > rhs.createTime ? -1 : lhs.createTime < rhs.createTime ? 1 : 0;
		}		
	};
	
	/**
	 * 动态排序
	 * @param dynamicList
	 */
	public static void sort(List<Dynamic> dynamicList){
		// Sorts the caller's list in place.
		Collections.sort(dynamicList, dynamicComparator);
	}
	
	/**
	 * 解析获取点赞信息的返回数据
	 * @param infoStr
	 * @return
	 */
	public static Map<Long, List<Integer>> paseLikeInfo(String infoStr, long[] keys){
		if(StringUtil.isEmpty(infoStr)){
			return null;
		}
		try{
			JSONObject jo = new JSONObject(infoStr);
			int resCode = jo.optInt("rescode");
			if(resCode != RescodeType.SUCCESS){
				return null;
			}
			JSONObject likeJo = jo.optJSONObject("likeUsers");
			Map<Long, List<Integer>> map = new HashMap<Long, List<Integer>>();
			for(int i=0; i<keys.length; i++){
				// JSON object keys are strings, so id 42 is looked up as "42".
				map.put(keys[i], optIntArray(likeJo.optString("" + keys[i])));
			}
			return map;
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * 解析某一时光点赞数据
	 * @param infoStr
	 * @param id
	 * @return
	 */
	public static RequestResult paseLikeInfo(String infoStr, long id){
		RequestResult requestResult = new RequestResult();
		if(StringUtil.isEmpty(infoStr)){
			requestResult.rescode = RescodeType.ERROR_REQ;
			return requestResult;
		}
		try{
			JSONObject jo = new JSONObject(infoStr);
			int resCode = jo.optInt("rescode");
			if(resCode != RescodeType.SUCCESS){
				return requestResult;
			}
			JSONObject likeJo = jo.optJSONObject("likeUsers");
			requestResult.obj = optIntArray(likeJo.optString("" + id));
			return requestResult;
		}catch(Exception e){
			requestResult.rescode = RescodeType.ERROR_REQ;
			return requestResult;
		}
	}
	
	/**
	 * Takes the text between the first "[" and the first "]", splits it on commas, trims each
	 * piece and parses it, so "[3, 5]" gives [3, 5]. Empty input, missing brackets or "[]" give an
	 * empty list, and null is never returned. Quoted numbers such as ["3"] reach parseInt with
	 * their quotes and fail.
	 */
	public static ArrayList<Integer> optIntArray(String likeString){
		ArrayList<Integer> list = new ArrayList<Integer>();
		if(StringUtil.isEmpty(likeString)){
			return list;
		}
		
		int start = likeString.indexOf("[");
		int end = likeString.indexOf("]");
		if(start == -1 || end == -1){
			return list;
		}
		String likeS = likeString.substring(start+1, end);
		if(StringUtil.isEmpty(likeS)){
			return list;
		}
		
		String[] likes = likeS.split(",");
		try{
			for(int i=0; i<likes.length; i++){
				list.add(Integer.parseInt(likes[i].trim()));
			}
		}catch(Exception e){
			// One bad piece discards the whole list: "[3,x]" gives an empty list, not [3].
			list = new ArrayList<Integer>();
		}
		
		return list;
	}
	
	/**
	 * Same parsing as optIntArray, but each piece becomes a long.
	 */
	public static ArrayList<Long> optLongArray(String likeString){
		ArrayList<Long> list = new ArrayList<Long>();
		if(StringUtil.isEmpty(likeString)){
			return list;
		}
		
		int start = likeString.indexOf("[");
		int end = likeString.indexOf("]");
		if(start == -1 || end == -1){
			return list;
		}
		String likeS = likeString.substring(start+1, end);
		if(StringUtil.isEmpty(likeS)){
			return list;
		}
		
		String[] likes = likeS.split(",");
		try{
			for(int i=0; i<likes.length; i++){
				list.add(Long.parseLong(likes[i].trim()));
			}
		}catch(Exception e){
			list = new ArrayList<Long>();
		}
		
		return list;
	}
	
	/**
	 * One file per user and baby: user 5 and baby 9 give dynamic_cache_5_9.dat.
	 */
	private static String getCachePath(int babyId, int userId){
		return CommonData.SD_DATA_Dir + File.separator + "dynamic_cache_" + userId + "_" + babyId + ".dat";
	}
	
	/**
	 * Keyed by baby only, so every user of the device reads and writes the same view count file
	 * for a baby.
	 */
	private static String getViewCountPath(int babyId){
		return CommonData.SD_DATA_Dir + File.separator + "dynamic_viewcount_" + babyId +".dat";
	}
	
	/**
	 * 保存缓存的动态列表
	 * @param dynamicList
	 * @param viewcountMap 
	 */
	public static void saveCacheDynamic(final ArrayList<Dynamic> dynamicList, final HashMap<Long, Integer> viewcountMap,final int babyId){
		if(viewcountMap == null){
			Log.w(Dynamic.class.getSimpleName(), "saveCacheDynamic() : viewcountMap==null, so do nothing!" );
			return;
		}
		
		new Thread(){
			@Override
			public void run(){
				File fileDir = new File(CommonData.SD_DATA_Dir);
				// The directory must exist before FileOutputStream can create a file in it.
				if(!fileDir.exists() || !fileDir.isDirectory()){
					fileDir.mkdirs();
				}
				// Only the first entry is checked, so the file named for babyId is not overwritten
				// with a list whose first entry belongs to another baby.
				if(dynamicList != null && dynamicList.size() > 0){
					if(dynamicList.get(0).babyId != babyId){
						return;
					}
				}
				
				FileOutputStream cacheFos = null;
				try{//存动态
					// append=false truncates the old cache. The user id is read on the worker
					// thread when the write happens. A null list is still written, and
					// getCacheDynamic reads it back as empty.
					cacheFos = new FileOutputStream(getCachePath(babyId, MyApplication.getLoginUserId()), false);
					ObjectOutputStream oos = new ObjectOutputStream(cacheFos);
					oos.writeObject(dynamicList);
					oos.flush();
					oos.close();
				}catch(Exception e){
				}finally{
					if(cacheFos != null){
						try{cacheFos.close();}catch(Exception e){}
					}
				}

				if(dynamicList == null){
					return;
				}

				List<Long> vedioIdList = new ArrayList<Long>();
				for(int i = 0 ; i < dynamicList.size() ; i ++){//获得视频列表
					Dynamic dynamic = dynamicList.get(i);
					// Only a video entry with exactly one photo contributes, and that photo's id
					// serves as the video key.
					if(dynamic.type == Dynamic.TYPE_VIDEO && dynamic.photoList.size()==1){
						vedioIdList.add(dynamic.photoList.get(0).id);
					}
				}
				if(vedioIdList.size() > 0){
					HashMap<Long, Integer> _viewcountMap = new HashMap<Long, Integer>();
					// Keeps positive counts for videos in this list only: with the map {10:4,
					// 11:0, 12:7} and videos 10 and 11, the result is {10:4}.
					for(int i = 0 ; i < vedioIdList.size(); i++){//查找之前的点击数
						long id = vedioIdList.get(i);
						Integer count = viewcountMap.get(id);
						if(count!=null && count>0){
							_viewcountMap.put(id, new Integer(count));
						}
					}
					
					// With no positive counts the existing view count file is left as it was, not
					// cleared.
					if(_viewcountMap.size()>0){//如果有点击数非零
						FileOutputStream countFos = null;
						try{//存viewcount
							countFos = new FileOutputStream(getViewCountPath(babyId), false);
							ObjectOutputStream oos = new ObjectOutputStream(countFos);
							oos.writeObject(_viewcountMap);
							oos.flush();
							oos.close();
						}catch(Exception e){
						}finally{
							if(countFos != null){
								try{countFos.close();}catch(Exception e){}
							}
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * 获取缓存的动态列表
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Dynamic> getCacheDynamic(int babyId){
		File file = new File(getCachePath(babyId, MyApplication.getLoginUserId()));
		if(!file.exists()){
			return new ArrayList<Dynamic>();
		}
		
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try{
			fis = new FileInputStream(getCachePath(babyId, MyApplication.getLoginUserId()));
			ois = new ObjectInputStream(fis);
			ArrayList<Dynamic> dynamicList = (ArrayList<Dynamic>)ois.readObject();
			if(dynamicList == null || dynamicList.size() == 0){
				return new ArrayList<Dynamic>();
			}
			if(dynamicList.get(0).babyId != babyId){
				return new ArrayList<Dynamic>();
			}
			return dynamicList;
		}catch(Exception e){
			return new ArrayList<Dynamic>();
		}finally{
			if(fis != null){
				try{fis.close();}catch(Exception e){}
			}
			if(ois != null){
				try{ois.close();}catch(Exception e){}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public static HashMap<Long, Integer> getViewCountMap(int babyId){ //获得视频点击量
		File file = new File(getViewCountPath(babyId));
		if(!file.exists()){
			return new HashMap<Long, Integer>();
		}
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(getViewCountPath(babyId));
			ObjectInputStream ois = new ObjectInputStream(fis);
			HashMap<Long, Integer> viewcountMap = (HashMap<Long, Integer>)ois.readObject();
			ois.close();
			return viewcountMap;
		}catch(Exception e){
			return new HashMap<Long, Integer>();
		}finally{
			if(fis != null){
				try{fis.close();}catch(Exception e){}
			}
		}
	}
	
	/**
	 * 从动态列表中获取图片列表
	 * @param dynamicList
	 * @return
	 */
	public static ArrayList<Photo> getPhotoList(ArrayList<Dynamic> dynamicList){
		ArrayList<Photo> photoList = new ArrayList<Photo>();
		if(dynamicList == null || dynamicList.size() <= 0){
			return photoList;
		}
		
		for(int i=0; i<dynamicList.size(); i++){
			Dynamic dynamic = dynamicList.get(i);
			if(dynamic.photoList == null || dynamic.photoList.size() <= 0){
				continue;
			}
			photoList.addAll(dynamic.photoList);
		}
		return photoList;
	}
	
	
	/**
	 * 从动态列表中获取日记list
	 * @param dynamicList
	 * @return
	 */
	public static ArrayList<DiaryInfo> getDiaryList(ArrayList<Dynamic> dynamicList){
		ArrayList<DiaryInfo> diaryList = new ArrayList<DiaryInfo>();
		if(dynamicList == null || dynamicList.size() <= 0){
			return diaryList;
		}
		
		for(int i=0; i<dynamicList.size(); i++){
			Dynamic dynamic = dynamicList.get(i);
			if(dynamic.type != Dynamic.TYPE_DIARY){
				continue;
			}
			
			if(dynamic.diaryList == null || dynamic.diaryList.size() <= 0){
				continue;
			}
			diaryList.addAll(dynamic.diaryList);
		}
		return diaryList;
	}
	
	
	/**
	 * Reads the cache from disk on the calling thread and uses entry 0 as the most recent one. The
	 * first photo's photoThumb wins over the first diary's thumbUrl; if the entry has neither, the
	 * result is null.
	 */
	public static String getRecentDynamicThumb(int babyId){
		
		ArrayList<Dynamic> dynamicList = getCacheDynamic(babyId);
		if(dynamicList == null || dynamicList.size() <= 0){
			return null;
		}
		
		Dynamic recentDynamic = dynamicList.get(0);
		if(recentDynamic.photoList != null && recentDynamic.photoList.size() > 0){
			return recentDynamic.photoList.get(0).photoThumb;
		}else if(recentDynamic.diaryList != null && recentDynamic.diaryList.size() > 0){
			return recentDynamic.diaryList.get(0).thumbUrl;
		}
		return null;
	}
 }
