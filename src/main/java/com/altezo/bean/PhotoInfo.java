/*
 * Serializable record for one media item. It holds the item's absolute path and id, whether it is
 * a video, and whether it is chosen. It also holds location and baby classification data and flags
 * and attachments for camera and editing features. Fields are public and are read directly by
 * other code, and only a few have accessors.
 */
package com.altezo.bean;

import com.brirenix.media.cool.bean.CoolTietuInfo;
import com.brirenix.media.cool.bean.PendantItem;

import java.io.Serializable;
import java.util.ArrayList;

public class PhotoInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final int TYPE_NOT_BABY = 1;
	public static final int TYPE_BABY = 2;
	/** 不确定 **/
	public static final int TYPE_UNKNOWN = 3;
	/**
	 * Starts as TYPE_UNKNOWN until a classification sets TYPE_BABY or TYPE_NOT_BABY.
	 */
	public int baby_type = TYPE_UNKNOWN;
	public String album;
	/** 地址坐标信息 **/
	public String location = "";
	public double longitude;
	public double latitude;
	public String md5;
	public int image_id;
	public String path_absolute;
	/** 是否需要压缩 **/
	public boolean needCompress = true;
	public boolean isUpload = false;
	// video
	public boolean isVideo = false;
	// Choose
	public boolean choose = false;
	public String coolType;
	// 是否为自拍
	public boolean isSelfShot = false;
	public PendantItem coolPendant;
	public boolean isCoolVideoEdit = false;
	// 是否选择了音轨
	public boolean hasMusicEffect = false;
	// 用于区分前拍还是后拍
	public boolean isFrontCamera = false;
	// 最后修改日期
	public long lastModifyDate;
	/**
	 * Stamped with the clock when the object is created, not when it is edited.
	 */
	public long editTimeInMillis=System.currentTimeMillis();
	public ArrayList<CoolTietuInfo> coolTietuInfoArrayList;

	public PhotoInfo() {

	}

	public String getPath_absolute() {
		return path_absolute;
	}

	public void setPath_absolute(String path_absolute) {
		this.path_absolute = path_absolute;
	}

	/**
	 * Stores only the id, absolute path, video flag and choose flag; all other fields keep their
	 * declared defaults.
	 */
	public PhotoInfo(int image_id, String path_file, String path_absolute,
			boolean isVideo, boolean choose) {
		super();
		this.image_id = image_id;
		this.path_absolute = path_absolute;
		this.isVideo = isVideo;
		this.choose = choose;
	}

	public boolean isSelfShot() {
		return isSelfShot;
	}

	public void setSelfShot(boolean isSelfShot) {
		this.isSelfShot = isSelfShot;
	}

}
