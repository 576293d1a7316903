/*
 * Keeps a shared in-memory queue of pending uploads and saves it to disk for each baby id using
 * Java serialization. Each entry holds either a group of photos (type 0) or a single video (type
 * 1). getIntelligenceGroupUploadingDynamic turns photo infos into new entries: it skips files that
 * are already queued or missing, groups photos by capture time into batches of at most nine, and
 * gives the entries consecutive upload times. addPhotoInfoToUploadingList then appends those
 * entries and saves. Lookup and delete methods find items by absolute path and return their
 * photoId, and the delete and cleanup methods rewrite the file whenever they change the list.
 * initData must run for a baby before the queue holds that baby's saved entries; only it and the
 * save method take lockObj.
 */
package com.solderio.upload;

import com.brirenix.MyApplication;
import com.brirenix.util.DateUtil;
import com.brirenix.util.StringUtil;
import com.altezo.bean.PhotoInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One upload entry. Instances are written to disk inside the static list, so changing these fields
 * changes what old files deserialize into under serialVersionUID 1.
 */
public class UploadingDynamic implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * 0 marks a photo group and 1 a single video, as the grouping method assigns them and every
	 * lookup tests them.
	 */
	public int type;
	/**
	 * For a type 1 entry the video is the first element, which the video lookups read with get(0).
	 */
	public ArrayList<UploadingPhoto> uploadingPhotoList;
	/**
	 * Starts as the first item's recordTime, then is overwritten with current millis plus the
	 * entry's position when the entries are built.
	 */
	public long uploadTime;
	public long uploadDate;
	/**
	 * Set by addErrorTime after three failures; entries with this flag or dynamicSuccess count as
	 * finished in every hasUnUploaded check and are dropped by removeAllUploadedAndError.
	 */
	public boolean isError = false;
	public boolean dynamicSuccess = false;
	public int errorTime = 0;
	public boolean isSelfShot;
	
	/**
	 * Serializes only the file save and load; the list edits in the other methods run without it.
	 */
	private static final Object lockObj = new Object();
	private static final String uploadingParentPath = MyApplication.getCachePath() + File.separator + "data";
	/**
	 * The single shared queue; every static method reads or edits this list in place rather than a
	 * copy.
	 */
	public static final ArrayList<UploadingDynamic> uploadingDynamicList = new ArrayList<UploadingDynamic>();
	public static final String ACTION_UPLOADING_DELETE = "com.brirenix.uploading.photo.delete.action";
	
	/**
	 * One file per baby id, e.g. babyId 7 maps to the cache path plus
	 * "/data/uploading_photo_7.dat".
	 */
	private static String getUploadingDynamicPath(int babyId){
		return uploadingParentPath + File.separator + "uploading_photo_" + babyId + ".dat";
	}
	
	/**
	 * Empties memory only; the saved file keeps its entries until the next save.
	 */
	public static void clear(){
		uploadingDynamicList.clear();
	}

	/**
	 * The third call (errorTime reaches 3) marks the entry as failed, and any later call leaves it
	 * marked.
	 */
	public void addErrorTime(){
		errorTime++;
		if(errorTime >= 3){
			isError = true;
		}
	}
	
	/**
	 * Walks the video entries in order and removes any empty ones it passes, stopping at the first
	 * entry whose video path equals filePath. That entry is removed and its photoId returned; 0 is
	 * returned if nothing matched. The file is saved whenever anything was removed, even if only
	 * empty entries were.
	 */
	public static long deleteUploadingVideo(String filePath){
		boolean isDelete = false;
		long resultId = 0;
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic uploadingDynamic = uploadingDynamicList.get(i);
			if(uploadingDynamic.type == 1){
				if(uploadingDynamic.uploadingPhotoList == null || uploadingDynamic.uploadingPhotoList.size() <= 0){
					isDelete = true;
					uploadingDynamicList.remove(uploadingDynamic);
					// Step back because remove shifts the next entry into slot i.
					i--;
					continue;
				}
				
				if(StringUtil.equal(uploadingDynamic.uploadingPhotoList.get(0).path_absolute, filePath)){
					resultId = uploadingDynamic.uploadingPhotoList.get(0).photoId;
					uploadingDynamicList.remove(uploadingDynamic);
					isDelete = true;
					break;
				}
			}
		}
		
		if(isDelete){
			saveUploadingDynamicToFile(MyApplication.getBabyId());
		}
		return resultId;
	}
	
	/**
	 * Read-only counterpart of deleteUploadingVideo; 0 comes back both when nothing matches and
	 * when the match's photoId is 0.
	 */
	public static long getUploadingVideoId(String filePath){
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic uploadingDynamic = uploadingDynamicList.get(i);
			if(uploadingDynamic.type == 1){
				if(uploadingDynamic.uploadingPhotoList == null || uploadingDynamic.uploadingPhotoList.size() <= 0){
					continue;
				}
				
				if(StringUtil.equal(uploadingDynamic.uploadingPhotoList.get(0).path_absolute, filePath)){
					return uploadingDynamic.uploadingPhotoList.get(0).photoId;
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Removes the first photo with this path from the photo entries and drops its entry if that
	 * leaves it empty; isFind ends the outer loop after that match. Empty photo entries met before
	 * the match are removed without setting isDelete, so that alone does not save.
	 */
	public static long deleteUploadingPhoto(String filePath){
		long resultId = 0;
		boolean isFind = false;
		boolean isDelete = false;
		for(int i=0;i<uploadingDynamicList.size() && !isFind;i++){
			UploadingDynamic uploadingDynamic = uploadingDynamicList.get(i);
			if(uploadingDynamic.type == 0){
				if(uploadingDynamic.uploadingPhotoList == null || uploadingDynamic.uploadingPhotoList.size() <= 0){
					uploadingDynamicList.remove(uploadingDynamic);
					i--;
					continue;
				}
				
				ArrayList<UploadingPhoto> uploadingPhotoList = uploadingDynamic.uploadingPhotoList;
				for(int j=0;j<uploadingPhotoList.size();j++){
					UploadingPhoto uploadingPhoto = uploadingPhotoList.get(j);
					if(StringUtil.equal(uploadingPhoto.path_absolute, filePath)){
						resultId = uploadingPhoto.photoId;
						uploadingPhotoList.remove(uploadingPhoto);
						isDelete = true;
						if(uploadingPhotoList.size() == 0){
							// No index correction is needed here because isFind stops the outer
							// loop right after.
							uploadingDynamicList.remove(uploadingDynamic);
						}
						isFind = true;
						break;
					}
				}
			}
		}
		if(isDelete){
			saveUploadingDynamicToFile(MyApplication.getBabyId());
		}
		
		return resultId;
	}
	
	/**
	 * Same search as deleteUploadingPhoto without removing anything; returns 0 when not found.
	 */
	public static long getUploadingPhotoId(String filePath){
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic uploadingDynamic = uploadingDynamicList.get(i);
			if(uploadingDynamic.type == 0){
				if(uploadingDynamic.uploadingPhotoList == null || uploadingDynamic.uploadingPhotoList.size() <= 0){
					continue;
				}
				
				ArrayList<UploadingPhoto> uploadingPhotoList = uploadingDynamic.uploadingPhotoList;
				for(int j=0;j<uploadingPhotoList.size();j++){
					UploadingPhoto uploadingPhoto = uploadingPhotoList.get(j);
					if(StringUtil.equal(uploadingPhoto.path_absolute, filePath)){
						return uploadingPhoto.photoId;
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * For each entry, the whole entry is removed if it succeeded or failed. Otherwise its failed
	 * photos are removed, then the entry itself if no items remain. Example: an entry holding A
	 * (error) and B keeps only B, while one holding only A (error) is removed. Returns whether
	 * anything was removed, saving in that case.
	 */
	public static boolean removeAllUploadedAndError(){
		boolean isDelete = false;
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic uploadingDynamic = uploadingDynamicList.get(i);
			if(uploadingDynamic.dynamicSuccess || uploadingDynamic.isError){
				isDelete = true;
				uploadingDynamicList.remove(uploadingDynamic);
				i--;
				continue;
			}
			
			ArrayList<UploadingPhoto> uploadingPhotoList = uploadingDynamic.uploadingPhotoList;
			
			if(uploadingPhotoList != null && uploadingPhotoList.size() > 0){
				for(int j=0;j<uploadingPhotoList.size();j++){
					UploadingPhoto uploadingPhoto = uploadingPhotoList.get(j);
					if(uploadingPhoto.isError){
						isDelete = true;
						uploadingPhotoList.remove(uploadingPhoto);
						// Step back so the photo shifted into slot j is not skipped.
						j--;
					}
				}
			}
			
			if(uploadingPhotoList == null || uploadingPhotoList.size() <= 0){
				isDelete = true;
				uploadingDynamicList.remove(uploadingDynamic);
				i--;
			}
		}
		
		if(isDelete){
			saveUploadingDynamicToFile(MyApplication.getBabyId());
		}
		return isDelete;
	}
	
	/**
	 * Collects every queued path regardless of type or status; the grouping method uses it to
	 * avoid queuing a file twice.
	 */
	public static ArrayList<String> getAllUploadingPath(){
		ArrayList<String> uploadingPathList = new ArrayList<String>();
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic uploadingDynamic = uploadingDynamicList.get(i);
			ArrayList<UploadingPhoto> uploadingPhotoList = uploadingDynamic.uploadingPhotoList;
			if(uploadingPhotoList == null || uploadingPhotoList.size() <= 0){
				continue;
			}
			
			for(int j=0;j<uploadingPhotoList.size();j++){
				UploadingPhoto uploadingPhoto = uploadingPhotoList.get(j);
				uploadingPathList.add(uploadingPhoto.path_absolute);
			}
		}
		return uploadingPathList;
	}
	
	/**
	 * Counts items rather than entries, so a video entry adds one.
	 */
	public static int getAllUploadingCount(){
		int count = 0;
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic uploadingDynamic = uploadingDynamicList.get(i);
			ArrayList<UploadingPhoto> uploadingPhotoList = uploadingDynamic.uploadingPhotoList;
			if(uploadingPhotoList == null || uploadingPhotoList.size() <= 0){
				continue;
			}
			
			count += uploadingPhotoList.size();
		}
		
		return count;
	}
	
	/**
	 * Builds new entries that are not yet queued or saved; returns null for null or empty input,
	 * when nothing new remains, or when any exception is thrown.
	 */
	public static ArrayList<UploadingDynamic> getIntelligenceGroupUploadingDynamic(List<PhotoInfo> _infoList){
		ArrayList<UploadingDynamic> newList = null;
		if(_infoList == null || _infoList.size() <= 0){
			return newList;
		}
		
		try{
			
			// Paths already queued and files missing from disk are filtered out below before any
			// grouping happens.
			ArrayList<String> uploadingPathList = UploadingDynamic.getAllUploadingPath();
			
			ArrayList<UploadingPhoto> photoList = new ArrayList<UploadingPhoto>();
			for(int i=0;i<_infoList.size();i++){
				PhotoInfo info = _infoList.get(i);
				if(!uploadingPathList.contains(info.getPath_absolute())){
					File file = new File(info.path_absolute);
					if (file.exists()) {
						UploadingPhoto uploadingPhoto = UploadingPhoto.transfer(info);
						if (info != null) {
							photoList.add(uploadingPhoto);
						}
					}
				}
			}
			
			if(photoList.size() <= 0){
				return newList;
			}
			
			// Ascending recordTime order lets the 10-minute test compare each photo with the one
			// taken just before it.
			Collections.sort(photoList, new Comparator<UploadingPhoto>() {
				@Override
				public int compare(UploadingPhoto arg0, UploadingPhoto arg1) {
					return arg0.recordTime < arg1.recordTime ? -1 : (arg0.recordTime > arg1.recordTime ? 1 : 0);
				}
			});
			
			ArrayList<ArrayList<UploadingPhoto>> groupList = new ArrayList<ArrayList<UploadingPhoto>>();
			ArrayList<UploadingPhoto> videoList = new ArrayList<UploadingPhoto>();
			// Only photos update this, so a video taken between two photos does not widen their
			// gap.
			long lastRecordTime = 0;
			for(int i=0;i<photoList.size();i++){
				UploadingPhoto item = photoList.get(i);
				if(item.type == 1){
					videoList.add(item);
					continue;
				}
				
				if(groupList.size() == 0){
					ArrayList<UploadingPhoto> itemList = new ArrayList<UploadingPhoto>();
					itemList.add(item);
					groupList.add(itemList);
				}
				else{
					// photos taken within 10 minutes of the previous one share a group of at most 9
					if((item.recordTime - lastRecordTime <= 600000L) && groupList.get(groupList.size() - 1).size() < 9){
						groupList.get(groupList.size() - 1).add(item);
					}
					else{
						ArrayList<UploadingPhoto> itemList = new ArrayList<UploadingPhoto>();
						itemList.add(item);
						groupList.add(itemList);
					}
				}
				
				lastRecordTime = item.recordTime;
			}
			
			// Merge pass: group i absorbs any later group j, not only its neighbour, when their
			// sizes sum to at most nine, and absorbed groups are removed. Example: sizes 5, 6, 3
			// give 5+6=11 skipped, 5+3=8 merged, leaving 8 and 6. Only sizes are checked here, so
			// merged photos can be far apart in time.
			for(int i=0;i<groupList.size();i++){
				if(groupList.get(i).size() == 9){
					continue;
				}
				
				for(int j=i+1;j<groupList.size();j++){
					int size = groupList.get(i).size();
					if(groupList.get(j).size() + size <= 9){
						groupList.get(i).addAll(groupList.get(j));
						groupList.remove(j);
						j--;
					}
					
					if(groupList.get(i).size() == 9){
						break;
					}
				}
			}
			
			newList = new ArrayList<UploadingDynamic>();
			// Groups are created in time order and only later groups are merged into earlier ones,
			// so element 0 is each group's earliest photo and supplies the entry's metadata.
			for(int i=0;i<groupList.size();i++){
				UploadingDynamic dynamic = new UploadingDynamic();
				dynamic.type = 0;
				dynamic.uploadingPhotoList = groupList.get(i);
				dynamic.isSelfShot = groupList.get(i).get(0).isSelfShot;
				dynamic.uploadTime = groupList.get(i).get(0).recordTime;
				dynamic.uploadDate = groupList.get(i).get(0).recordDate;
				newList.add(dynamic);
			}
			
			// Each video gets its own entry; uploadDate is left unset here and filled by the final
			// loop.
			for(int i=0;i<videoList.size();i++){
				UploadingPhoto item = videoList.get(i);
				UploadingDynamic dynamic = new UploadingDynamic();
				dynamic.type = 1;
				ArrayList<UploadingPhoto> uploadingPhotoList = new ArrayList<UploadingPhoto>();
				uploadingPhotoList.add(item);
				dynamic.uploadingPhotoList = uploadingPhotoList;
				dynamic.isSelfShot = item.isSelfShot;
				dynamic.uploadTime = item.recordTime;
				newList.add(dynamic);
			}
			
			// Ordering by the earliest capture time interleaves photo groups and videos
			// chronologically before the times are replaced.
			Collections.sort(newList, new Comparator<UploadingDynamic>() {
				@Override
				public int compare(UploadingDynamic arg0, UploadingDynamic arg1) {
					return arg0.uploadTime < arg1.uploadTime ? -1 : (arg0.uploadTime > arg1.uploadTime ? 1 : 0);
				}
			});
			
			// Each entry gets a distinct, increasing uploadTime in its sorted order, e.g. now=1000
			// gives 1000, 1001, 1002, and uploadDate is recomputed from it.
			long currentTimemills = System.currentTimeMillis();
			for(int i=0;i<newList.size();i++){
				UploadingDynamic uploadingDynamic = newList.get(i);
				uploadingDynamic.uploadTime = (currentTimemills + i);
				uploadingDynamic.uploadDate = DateUtil.getDateByTime(uploadingDynamic.uploadTime);
			}
			
		}
		catch(Exception e){
			newList = null;
		}
		
		return newList;
	}
	
	/**
	 * Saves even when no new entries were built, rewriting the unchanged list.
	 */
	public static void addPhotoInfoToUploadingList(List<PhotoInfo> _infoList){
		ArrayList<UploadingDynamic> newList = UploadingDynamic.getIntelligenceGroupUploadingDynamic(_infoList);
		if(newList != null){
			uploadingDynamicList.addAll(newList);
		}
		UploadingDynamic.saveUploadingDynamicToFile(MyApplication.getBabyId());
	}
	
	/**
	 * Includes items of every type and status, in queue order.
	 */
	public static ArrayList<UploadingPhoto> getAllUploadingPhoto(){
		ArrayList<UploadingPhoto> uploadingPhotoList = new ArrayList<UploadingPhoto>();
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic uploadingDynamic = uploadingDynamicList.get(i);
			if(uploadingDynamic == null || uploadingDynamic.uploadingPhotoList == null){
				continue;
			}
			uploadingPhotoList.addAll(uploadingDynamic.uploadingPhotoList);
		}
		return uploadingPhotoList;
	}
	
	public static ArrayList<UploadingPhoto> getAllUploadingVideo(){
		ArrayList<UploadingPhoto> uploadingPhotoList = new ArrayList<UploadingPhoto>();
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic uploadingDynamic = uploadingDynamicList.get(i);
			if(uploadingDynamic.type != 1 || uploadingDynamic == null || uploadingDynamic.uploadingPhotoList == null){
				continue;
			}
			uploadingPhotoList.addAll(uploadingDynamic.uploadingPhotoList);
		}
		return uploadingPhotoList;
	}
	
	/**
	 * Matches recordDate exactly and returns photos and videos together, sorted by recordTime.
	 */
	public static ArrayList<UploadingPhoto> getUploadingPhoto(long recordDate){
		ArrayList<UploadingPhoto> uploadingPhotoList = new ArrayList<UploadingPhoto>();
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic uploadingDynamic = uploadingDynamicList.get(i);
			if(uploadingDynamic == null || uploadingDynamic.uploadingPhotoList == null){
				continue;
			}
			for(int j=0;j<uploadingDynamic.uploadingPhotoList.size();j++){
				if(uploadingDynamic.uploadingPhotoList.get(j).recordDate == recordDate){
					uploadingPhotoList.add(uploadingDynamic.uploadingPhotoList.get(j));
				}
			}
		}
		
		Collections.sort(uploadingPhotoList, new Comparator<UploadingPhoto>() {
			@Override
			public int compare(UploadingPhoto arg0, UploadingPhoto arg1) {
				return arg0.recordTime < arg1.recordTime ? -1 : (arg0.recordTime > arg1.recordTime ? 1 : 0);
			}
		});
		
		return uploadingPhotoList;
	}
	
	/**
	 * Same filter and sort as getUploadingPhoto, limited to video entries.
	 */
	public static ArrayList<UploadingPhoto> getUploadingVideo(long recordDate){
		ArrayList<UploadingPhoto> uploadingPhotoList = new ArrayList<UploadingPhoto>();
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic uploadingDynamic = uploadingDynamicList.get(i);
			if(uploadingDynamic == null || uploadingDynamic.uploadingPhotoList == null){
				continue;
			}
			if(uploadingDynamic.type != 1){
				continue;
			}
			for(int j=0;j<uploadingDynamic.uploadingPhotoList.size();j++){
				if(uploadingDynamic.uploadingPhotoList.get(j).recordDate == recordDate){
					uploadingPhotoList.add(uploadingDynamic.uploadingPhotoList.get(j));
				}
			}
		}
		
		Collections.sort(uploadingPhotoList, new Comparator<UploadingPhoto>() {
			@Override
			public int compare(UploadingPhoto arg0, UploadingPhoto arg1) {
				return arg0.recordTime < arg1.recordTime ? -1 : (arg0.recordTime > arg1.recordTime ? 1 : 0);
			}
		});
		
		return uploadingPhotoList;
	}
	
	/**
	 * Rewrites the whole file each time: makes the directory, deletes the old file, then
	 * serializes the entire list. Any exception is caught and ignored.
	 */
	public static void saveUploadingDynamicToFile(int babyId){
		synchronized (lockObj) {
			try {	
				File fileDir = new File(uploadingParentPath);
				if(!fileDir.exists() || !fileDir.isDirectory()){
					fileDir.mkdirs();
				}
				String uploadingDynamicPath = getUploadingDynamicPath(babyId);
				
				File videoFile = new File(uploadingDynamicPath);
				if(videoFile.exists()){
					videoFile.delete();
				}
				
				FileOutputStream fos = new FileOutputStream(uploadingDynamicPath);
				try {
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(uploadingDynamicList);
					oos.flush();
					oos.close();
				} finally {
					fos.close();
				}
				
			} catch (Exception e) {
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void initData(int babyId){
		synchronized (lockObj) {
			uploadingDynamicList.clear();
			
			String uploadingDynamicPath = getUploadingDynamicPath(babyId);
			File uploadingDynamicFile = new File(uploadingDynamicPath);
			if(uploadingDynamicFile.exists()){
				try{
					if(!VideoCompressStateUtil.isNormal()){
						uploadingDynamicFile.delete();
						return;
					}
					
					FileInputStream fis = new FileInputStream(uploadingDynamicPath);
					ArrayList<UploadingDynamic> _uploadingDynamicList;
					try {
						ObjectInputStream ois = new ObjectInputStream(fis);
						_uploadingDynamicList = (ArrayList<UploadingDynamic>)ois.readObject();
						ois.close();
					} finally {
						fis.close();
					}
					
					// An empty or null saved list leaves the queue empty after the clear above.
					if(_uploadingDynamicList == null || _uploadingDynamicList.size() <= 0){
						return;
					}
					
					// drop photos whose path already appeared in an earlier dynamic
					ArrayList<String> pathList = new ArrayList<String>();
					for(int i=0;i<_uploadingDynamicList.size();i++){
						UploadingDynamic ud = _uploadingDynamicList.get(i);
						if(ud.uploadingPhotoList == null || ud.uploadingPhotoList.size() <= 0){
							continue;
						}
						for(int j=0;j<ud.uploadingPhotoList.size();j++){
							if(pathList.contains(ud.uploadingPhotoList.get(j).path_absolute)){
								ud.uploadingPhotoList.remove(j);
								j--;
							}else{
								pathList.add(ud.uploadingPhotoList.get(j).path_absolute);
							}
						}
						
						
						if(ud.uploadingPhotoList != null && ud.uploadingPhotoList.size() > 0){
							uploadingDynamicList.add(ud);
						}
					}
					
				}
				catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * True at the first entry that has neither succeeded nor failed and still holds an item; the
	 * variants below add filters on type and isSelfShot.
	 */
	public static boolean hasUnUploadedDynamic(){
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic dynamic = uploadingDynamicList.get(i);
			if(!dynamic.dynamicSuccess && !dynamic.isError){
				if(dynamic.uploadingPhotoList != null && dynamic.uploadingPhotoList.size() > 0){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same test restricted to entries not marked as self-shot.
	 */
	public static boolean hasUnUploadedLocalDynamic(){
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic dynamic = uploadingDynamicList.get(i);
			if(!dynamic.dynamicSuccess && !dynamic.isError && !dynamic.isSelfShot){
				if(dynamic.uploadingPhotoList != null && dynamic.uploadingPhotoList.size() > 0){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same test restricted to self-shot entries.
	 */
	public static boolean hasUnUploadedSelfShotDynamic(){
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic dynamic = uploadingDynamicList.get(i);
			if(!dynamic.dynamicSuccess && !dynamic.isError && dynamic.isSelfShot){
				if(dynamic.uploadingPhotoList != null && dynamic.uploadingPhotoList.size() > 0){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Only video entries (type 1) are considered.
	 */
	public static boolean hasUnUploadedVideoDynamic(){
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic dynamic = uploadingDynamicList.get(i);
			if(dynamic.type == 1){
				if(!dynamic.dynamicSuccess && !dynamic.isError){
					if(dynamic.uploadingPhotoList != null && dynamic.uploadingPhotoList.size() > 0){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Only photo-group entries (type 0) are considered.
	 */
	public static boolean hasUnUploadedPhotoDynamic(){
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic dynamic = uploadingDynamicList.get(i);
			if(dynamic.type == 0){
				if(!dynamic.dynamicSuccess && !dynamic.isError){
					if(dynamic.uploadingPhotoList != null && dynamic.uploadingPhotoList.size() > 0){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Video entries that are not self-shot.
	 */
	public static boolean hasUnUploadedLocalVideoDynamic(){
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic dynamic = uploadingDynamicList.get(i);
			if(dynamic.type == 1){
				if(!dynamic.dynamicSuccess && !dynamic.isError && !dynamic.isSelfShot){
					if(dynamic.uploadingPhotoList != null && dynamic.uploadingPhotoList.size() > 0){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Photo-group entries that are not self-shot.
	 */
	public static boolean hasUnUploadedLocalPhotoDynamic(){
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic dynamic = uploadingDynamicList.get(i);
			if(dynamic.type == 0){
				if(!dynamic.dynamicSuccess && !dynamic.isError && !dynamic.isSelfShot){
					if(dynamic.uploadingPhotoList != null && dynamic.uploadingPhotoList.size() > 0){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Video entries marked as self-shot.
	 */
	public static boolean hasUnUploadedSelfShotVideoDynamic(){
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic dynamic = uploadingDynamicList.get(i);
			if(dynamic.type == 1){
				if(!dynamic.dynamicSuccess && !dynamic.isError && dynamic.isSelfShot){
					if(dynamic.uploadingPhotoList != null && dynamic.uploadingPhotoList.size() > 0){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Photo-group entries marked as self-shot.
	 */
	public static boolean hasUnUploadedSelfShotPhotoDynamic(){
		for(int i=0;i<uploadingDynamicList.size();i++){
			UploadingDynamic dynamic = uploadingDynamicList.get(i);
			if(dynamic.type == 0){
				if(!dynamic.dynamicSuccess && !dynamic.isError && dynamic.isSelfShot){
					if(dynamic.uploadingPhotoList != null && dynamic.uploadingPhotoList.size() > 0){
						return true;
					}
				}
			}
		}
		return false;
	}
}
