/*
 * Holds one parsed diary configuration and answers queries about it. The template list splits into
 * single-photo and multi-photo lists through DiaryModle.isMulitPhoto. filter prunes templates
 * whose background, cover, caption background or font cannot be resolved through imageMap or
 * fontMap. getNetUrl and getNetFileName turn a resource key into a download URL or a file name.
 * Being Serializable lets it travel as an Intent extra, which is how the sticker picker receives
 * it.
 */
package com.brirenix.diary;

import com.brirenix.cache.sdcache.Storages;
import com.brirenix.log.LogUtil;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class DiaryParserResult implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * 服务器时间戳
	 */
	public long serverTime;
	/**
	 * 结果代码
	 */
	public int rescode;
	
	/**
	 * 模板列表
	 */
	public ArrayList<DiaryModle> modleList;
	
	/**
	 * 字体资源配置
	 */
	public HashMap<String, String> fontMap;
	
	/**
	 * 图片资源配置
	 */
	public HashMap<String, String> imageMap;
	
	/**
	 * 贴图列表
	 */
	public ArrayList<TietuItem> pasterList;
	
	/**
	 * 引导语列表
	 */
	public ArrayList<String> docs;
	/**
	 * 滤镜列表
	 */
	public ArrayList<String> filterList;
	
	/**
	 * 是否为本地数据
	 */
	public boolean isLocal = false;
	
	/**
	 * 获取单页模板
	 */
	public ArrayList<DiaryModle> getSingleModles() {
		// Returns null, not an empty list, when there are no templates; if every template is
		// multi-photo, the result is an empty list.
		if(modleList == null || modleList.size() <= 0) {
			return null;
		}
		ArrayList<DiaryModle> singleList = new ArrayList<DiaryModle>();
		final int count = modleList.size();
		for(int i=0;i<count;i++) {
			DiaryModle modle = modleList.get(i);
			if(!modle.isMulitPhoto()) {
				singleList.add(modle);
			}
		}
		return singleList;
	}
	
	/**
	 * 获取多页模板
	 */
	public ArrayList<DiaryModle> getMultiModles() {
		if(modleList == null || modleList.size() <= 0) {
			return null;
		}
		ArrayList<DiaryModle> multiList = new ArrayList<DiaryModle>();
		final int count = modleList.size();
		for(int i=0;i<count;i++) {
			DiaryModle modle = modleList.get(i);
			if(modle.isMulitPhoto()) {
				multiList.add(modle);
			}
		}
		return multiList;
	}
	
	/**
	 * 过滤缺少资源下载地址的模板
	 */
	public void filter() {
		// Local data is never pruned; only server data, whose resource keys must resolve through
		// the maps, is checked.
		if(isLocal || modleList == null || modleList.size() <= 0) {
			return ;
		}
		// The condition reads size() on each pass because removals shrink the list.
		for(int i=0;i<modleList.size();i++) {
			boolean remove = false;
			DiaryModle modle = modleList.get(i);
			// A key passes when it is empty, is already an http URL or maps to a URL in imageMap;
			// with a null imageMap, every template is removed.
			if(imageMap == null || !(StringUtil.isEmpty(modle.bgUrl) || modle.bgUrl.startsWith("http") || !StringUtil.isEmpty(imageMap.get(modle.bgUrl)))) {
				LogUtil.log("模板过滤", "模板id:" + modle.id + "缺少背景图片下载地址");
				remove = true;
			} else if(imageMap == null || !(StringUtil.isEmpty(modle.thumbUrl) || modle.thumbUrl.startsWith("http") || !StringUtil.isEmpty(imageMap.get(modle.thumbUrl)))) {
				LogUtil.log("模板过滤", "模板id:" + modle.id + "缺少封面图片下载地址");
				remove = true;
			} else {
				// Captions are checked only when labelList is null.
				if(modle.labelList != null) {
					for(int j=0;j<modle.labelList.size();j++) {
						DiaryLabel label = modle.labelList.get(j);
						// Built-in fonts need no download entry, and any other family must be a
						// fontMap key; since parseToMap skips empty values, a present key has a
						// non-empty URL.
						if(DiaryConfig.isInnerFont(label.fontFamily)) {
							continue;
						}
						if(fontMap == null || !fontMap.containsKey(label.fontFamily)) {
							LogUtil.log("模板过滤", "模板id:" + modle.id + "缺少字体下载地址");
							remove = true;
							break;
						}
					}
				} else if(modle.captions != null){
					for(int j=0;j<modle.captions.size();j++) {
						DiaryCaption caption = modle.captions.get(j);
						if(imageMap == null || !(StringUtil.isEmpty(caption.bgImage) || caption.bgImage.startsWith("http") || !StringUtil.isEmpty(imageMap.get(caption.bgImage)))) {
							LogUtil.log("模板过滤", "模板id:" + modle.id + "缺少字幕背景下载地址");
							remove = true;
							break;
						}
						if(caption.labels != null) {
							for(int k=0;k<caption.labels.size();k++) {
								DiaryLabel label = caption.labels.get(k);
								if(DiaryConfig.isInnerFont(label.fontFamily)) {
									continue;
								}
								if(fontMap == null || !fontMap.containsKey(label.fontFamily)) {
									LogUtil.log("模板过滤", "模板id:" + modle.id + "缺少字幕字体下载地址");
									remove = true;
									break;
								}
							}
							// The inner break only leaves the label loop, so this break also
							// leaves the caption loop.
							if(remove) {
								break;
							}
						}
					}
				}
			}
			if(remove){
				// Decrementing i keeps the index on the template that shifted into slot i; without
				// it, the template after a removed one would be skipped.
				modleList.remove(i);
				i--;
			}
		}
	}
	
	public String getNetUrl(String key) {
		if(StringUtil.isEmpty(key)) {
			return null;
		}
		// Keys starting with "http" are returned as they are; any other key is looked up in
		// imageMap.
		if(key.startsWith("http")) {
			return key;
		}
		if(imageMap == null) {
			return null;
		}
		return imageMap.get(key);
	}
	
	public String getNetFileName(String key) {
		// The literal text "null" counts as no key.
		if(StringUtil.isEmpty(key) || key.equals("null")) {
			return null;
		}
		String url = getNetUrl(key);
		if(StringUtil.isEmpty(url)) {
			return null;
		}
		// The name is the text after the last slash, so "a/b/c.png" gives "c.png"; a URL with no
		// slash comes back whole because lastIndexOf returns -1.
		return url.substring(url.lastIndexOf("/") + 1);
	}
	
	public static String getFontName(String key) {
		if(StringUtil.isEmpty(key)) {
			return null;
		}
		// Adds the extension only once: "kai" becomes "kai.ttf" and "kai.ttf" stays as it is.
		if(key.endsWith(".ttf")) {
			return key;
		}
		return key + ".ttf";
	}

	public static String getFontPath(String key) {
		if(StringUtil.isEmpty(key)) {
			return null;
		}
		// Font files sit directly in Storages.diaryPath under their .ttf name.
		return Storages.diaryPath + File.separator + getFontName(key);
	}
	
	public String getRandomDoc() {
		if(docs == null || docs.size() <= 0) {
			return null;
		} else {
			String doc = null;
			try {
				final int hintCount = docs.size();
				// Math.random is in [0,1), so the index runs from 0 to size-1: with 3 docs, 0.9
				// gives index 2.
				final int index = (int) (Math.random() * hintCount);
				doc = docs.get(index);
			} catch (Exception e) {
			}
			return doc;
		}
	}
}
