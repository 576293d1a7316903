/*
 * A serializable album: its absolute path, its name and the list of its photos, which sort()
 * orders newest first by lastModifyDate.
 */
package com.altezo.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 手机里的一个相册(文件夹)及其中的照片
 */
public class AlbumInfo implements Serializable {

	private String path_absolute;
	private String name_album;
	/**
	 * Starts as an empty list, so sort() works before setList is called; sort() needs a non-null
	 * list.
	 */
	private ArrayList<PhotoInfo> list = new ArrayList<PhotoInfo>();

	public ArrayList<PhotoInfo> getList() {
		return list;
	}

	public void setList(ArrayList<PhotoInfo> list) {
		this.list = list;
	}

	public String getPath_absolute() {
		return path_absolute;
	}

	public void setPath_absolute(String path_absolute) {
		this.path_absolute = path_absolute;
	}

	public String getName_album() {
		return name_album;
	}

	public void setName_album(String name_album) {
		this.name_album = name_album;
	}

	/**
	 * 按最后修改时间排序，最新的在前(与 MediaData 的本地列表一致)
	 */
	public void sort() {
		// Collections.sort is stable, so photos with equal dates keep their order; dates 5 and 9
		// put the date-9 photo first.
		Collections.sort(list, new Comparator<PhotoInfo>() {
			@Override
			public int compare(PhotoInfo info, PhotoInfo info2) {
				if (info.lastModifyDate > info2.lastModifyDate) {
					return -1;
				} else if (info.lastModifyDate < info2.lastModifyDate) {
					return 1;
				}
				return 0;
			}
		});
	}
}
