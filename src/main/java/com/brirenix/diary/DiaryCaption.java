/*
 * Describes one group of labels placed as a block inside a diary template, with its own
 * background, position, size and layout type, and counts how many of its labels are photo slots.
 */
package com.brirenix.diary;

import com.brirenix.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class DiaryCaption implements Serializable {
	/**
	 * 一组标签，类似于模板款式
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 类型 标签矩阵 垂直排列
	 */
	public static final String TYPE_DEFAULT = "default";
	
	/**
	 * 类型，只支持 default - 垂直
	 */
	public String type = TYPE_DEFAULT;
	
	/**
	 * 背景图片
	 */
	public String bgImage;
	
	public int bgImageId;
	
	/**
	 * 左边距
	 */
	public int x;
	
	/**
	 * 上边距
	 */
	public int y;
	
	/**
	 * 最大宽度
	 */
	public int width;
	
	/**
	 * 最大高度
	 */
	public int height;
	
	/**
	 * 标签列表
	 */
	public ArrayList<DiaryLabel> labels;
	
	/**
	 * 返回照片数量
	 */
	public int getPhotoCount() {
		// Counts labels whose type equals TypePhoto; labels of name, photo, photo give 2, and null
		// labels give 0. DiaryModle.isMulitPhoto adds this count to its own.
		int photoCount = 0;
		if(labels != null) {
			int labelCount = labels.size();
			for (int i = 0; i < labelCount; i++) {
				String type = labels.get(i).type;
				if(StringUtil.equal(type, DiaryLabel.TypePhoto)) {
					photoCount ++;
				}
			}
		}
		return photoCount;
	}
}
