/*
 * Pairs an album with a photo list and first-item and today flags.
 */
package com.brirenix.bean;

import java.util.ArrayList;

public class AlbumItem {
	// 相册首个图片
	public boolean isFirst = false;
	// 是否是今天的记录
	public boolean today = false;
	public Album album;
	public ArrayList<Photo> photoes;
}
