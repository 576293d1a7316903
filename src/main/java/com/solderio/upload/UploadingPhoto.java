/*
 * Serializable record of one photo or video waiting to be uploaded, holding its file facts,
 * capture metadata, effects and progress or error state. transfer builds a record from a
 * PhotoInfo: it copies the flags and effect settings, gets the MD5 from the DetectTable cache or
 * by hashing the file, and derives the record time and day from the media. Upload code then
 * updates percent and msg, calls addErrorTime on each failure until the record is marked failed,
 * and reset clears the progress.
 */
package com.solderio.upload;

import com.brirenix.common.FileMD5;
import com.brirenix.db.DetectTable;
import com.brirenix.media.cool.bean.CoolTietuInfo;
import com.brirenix.media.cool.bean.PendantItem;
import com.brirenix.util.DateUtil;
import com.brirenix.util.ImageUtil;
import com.brirenix.util.StringUtil;
import com.altezo.bean.PhotoInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 上传列表 对应bean
 * 
 */
public class UploadingPhoto implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 源文件修改时间
	 */
	public long editTimeInMillis;
	/**
	 * 绝对路径
	 */
	public String path_absolute;
	/** 照片Id，默认为0
	 */
	public long photoId = 0;
	/**
	 * 是否仅仅是编辑过
	 */
	public boolean isCoolVideoEdit = false;
	/**
	 * 照片还是视频；0照片、1视频
	 */
	public int type;
	/**
	 * 是否上传成功
	 */
	public boolean uploadSuccess = false;
	/**
	 * 图片上传过程需要压缩
	 */
	public boolean needCompress = true;
	/**
	 * 进度
	 */
	public int percent;

	/**
	 * 是否出错
	 */
	public boolean isError = false;
	/**
	 * The initial status text of every new record.
	 */
	public static final String DefalutState = "等待上传";
	/**
	 * 状态
	 */
	public String msg = DefalutState;
	/**
	 * 出错次数
	 */
	public int errorTime = 0;
	/**
	 * 纬度
	 */
	public double latitude;
	/**
	 * 经度
	 */
	public double longitude;
	/**
	 * 文件MD5
	 */
	public String md5;
	/**
	 * 录制时间
	 */
	public long recordTime;
	/**
	 * 日期
	 */
	public long recordDate;

	/**
	 * 该照片是否为美拍
	 */
	public boolean isSelfShot;

	/**
	 * 地理位置
	 */
	public String location;

	/**
	 * 该视频是否被添加了背景音乐
	 */
	public boolean hasMusicEffect;

	/**
	 * Copied from the source PhotoInfo by transfer.
	 */
	public boolean isFrontCamera = false;

	/***
	 * 配置酷拍动态效果
	 */
	 public String coolType;
	 public PendantItem coolPendant;
	 /**
	  * transfer assigns the source's pendant and list by reference, so they are shared with the
	  * PhotoInfo and not copied.
	  */
	 public ArrayList<CoolTietuInfo> coolTietuInfoArrayList;

	public void addErrorTime() {
		errorTime++;
		// The third failure sets isError; for example, errorTime goes 1, 2, 3 and the flag turns
		// true on the third call and stays true, since nothing here clears it.
		if (errorTime >= 3) {
			isError = true;
		}
	}

	/**
	 * 由PhotoInfo转换为上传项，出错时返回null
	 */
	public static UploadingPhoto transfer(PhotoInfo path) {
		// Any exception raised while building, such as a null source or a failed metadata read,
		// makes transfer return null instead of a partly filled record, so callers must check for
		// null.
		UploadingPhoto uploadpath = null;
		try {
			uploadpath = new UploadingPhoto();
			uploadpath.isSelfShot = path.isSelfShot;
			uploadpath.isCoolVideoEdit = path.isCoolVideoEdit; 
			// Stored as 1 for video and 0 for photo, matching the type field's convention.
			uploadpath.type = path.isVideo ? 1 : 0;
			uploadpath.path_absolute = path.getPath_absolute();
			uploadpath.md5 = getMd5(path.getPath_absolute());

			uploadpath.latitude = path.latitude;
			uploadpath.longitude = path.longitude;
			uploadpath.coolPendant = path.coolPendant;
			uploadpath.coolType = path.coolType;
			uploadpath.coolTietuInfoArrayList = path.coolTietuInfoArrayList;
			uploadpath.needCompress = path.needCompress;
			uploadpath.hasMusicEffect = path.hasMusicEffect;

			uploadpath.isFrontCamera = path.isFrontCamera;
			uploadpath.editTimeInMillis = path.editTimeInMillis;
			// Videos and photos need different readers for their capture time, so the branch picks
			// one by the isVideo flag.
			if (path.isVideo) {
				uploadpath.recordTime = ImageUtil.getVideoRecordTime(path
						.path_absolute);
			} else {
				uploadpath.recordTime = ImageUtil.getPhotoRecordTime(path
						.path_absolute);
			}
			// recordDate is derived from recordTime, so both reflect the same capture moment.
			uploadpath.recordDate = DateUtil
					.getDateByTime(uploadpath.recordTime);


			uploadpath.location = path.location;
		} catch (Exception e) {
			return null;
		}
		return uploadpath;
	}

	/**
	 * 此处获取md5，为减少不必要的磁盘IO，尝试从DetectTable中获取，如果没有，就计算一次
	 */

	private static String getMd5(String filePath) {
		// The path-keyed table is tried first to avoid reading the whole file; only a miss leads
		// to hashing, and only a non-empty hash is stored, so a failed hash is retried next time.
		String md5 = DetectTable.getMd5ByPath(filePath);
		if (StringUtil.isEmpty(md5)) {
			md5 = FileMD5.getFileMD5String(filePath);
			if (!StringUtil.isEmpty(md5)) {
				// 计算后插入
				DetectTable.insertMd5(filePath, md5);
			}
		}
		return md5;
	}

	public void reset() {
		// Only the progress is cleared; errorTime, isError and msg keep their values.
		percent = 0;
	}
}
