/*
 * Holds a process-wide list of detected photos with at most one entry per absolute path when
 * filled through add, which ignores a repeated path and otherwise marks the photo TYPE_BABY before
 * appending; remove drops the first entry matching a path.
 */
package com.brirenix.mess;

import com.brirenix.util.StringUtil;
import com.altezo.bean.PhotoInfo;

import java.util.ArrayList;

/*
 * 数据
 * */
public class DetectData {

	public static ArrayList<PhotoInfo> babyPhotoList = new ArrayList<>();

	public static void add(PhotoInfo photo) {
		for (int i = 0; i < babyPhotoList.size(); i++) {
			PhotoInfo photoInfo = babyPhotoList.get(i);
			if (StringUtil.equal(photoInfo.path_absolute, photo.path_absolute)) {
				return;
			}
		}
		photo.baby_type = PhotoInfo.TYPE_BABY;
		babyPhotoList.add(photo);
	}

	public static void remove(String path_absolute) {
		for (int i = 0; i < babyPhotoList.size(); i++) {
			PhotoInfo photoInfo = babyPhotoList.get(i);
			if (StringUtil.equal(photoInfo.path_absolute, path_absolute)) {
				babyPhotoList.remove(i);
				break;
			}
		}
	}

}
