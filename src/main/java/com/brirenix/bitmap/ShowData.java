/*
 * Picks thumbnail and video-cover pixel sizes, doubling both when MyApplication.getScreenWidth()
 * is at least 600.
 */
package com.brirenix.bitmap;

import com.brirenix.MyApplication;

public class ShowData {

	// 默认图片封面的size
	public static int getThumbPhotoSize() {
		return MyApplication.getScreenWidth() >= 600 ? 200 : 100;
	}

	public static int getVideoCoverSize() {
		return MyApplication.getScreenWidth() >= 600 ? 640 : 320;
	}
}
