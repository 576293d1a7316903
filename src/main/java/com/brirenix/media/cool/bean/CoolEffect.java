/*
 * Holds one downloadable effect parsed from JSON, with its layered image items, all stored under
 * Storages.videoEffectPath/id. parse(JSONArray) runs parse(JSONObject) on each element and keeps
 * only usable ones. The object parser rejects an effect whose resource, music or image paths
 * resolve outside that storage. downResource fetches the zip at resUrl to getFilePath and unpacks
 * it into getFileDir; downSuccess then checks that each item image exists. createCoolList turns
 * the items into CoolItem objects scaled to the editing view's aspect ratio.
 */
package com.brirenix.media.cool.bean;

import com.brirenix.cache.sdcache.Storages;
import com.brirenix.media.cool.CoolItem;
import com.brirenix.media.cool.module.CoolFactory;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多米特效的model
 *
 */
public class CoolEffect {

	public String id;
	public String name;
	public String resUrl;
	public boolean isDefault = false;
	
	public int videoWidth;
	
	public String music;
	
	public List<CoolEffectItem> itemList;
	
	/**
	 * 解析json数组数据
	 * @param ja json数组
	 * @return 返回数据过滤后不为null且有效的数据列表，解析异常返回null
	 */
	public static List<CoolEffect> parse(JSONArray ja) {
		if (ja == null) {
			return null;
		}
		
		List<CoolEffect> list = null;
		
		try {
			
			int length = ja.length();
			list = new ArrayList<>(length);
			CoolEffect sci = null;
			for (int i = 0; i < length; i++) {
				// An element is kept when its id is "empty", CoolFactory accepts its type, or it
				// has a resource URL. An exception anywhere discards the whole list and returns
				// null.
				sci = parse(ja.optJSONObject(i));
				if (sci != null && 
						(StringUtil.equal(sci.id,"empty") || CoolFactory.checkType(sci.id) || 
							!StringUtil.isEmpty(sci.resUrl))) {//需要本地对多米特效类型和资源地址加以校验
					list.add(sci);
				}
			}
			
		} catch (Exception e) {
			list = null;
		}
		
		return list;
	}
	
	/**
	 * json字符串解析
	 * @param jo 待解析json字符串
	 * @return 解析过程中任意异常返回null
	 */
	public static CoolEffect parse(JSONObject jo) {
		if (jo == null) {
			return null;
		}
		
		CoolEffect sci = null;
		
		try {
			
			sci = new CoolEffect();
			
			sci.id = jo.optString("id");
			sci.name = jo.optString("name");
			sci.resUrl = jo.optString("resUrl");
			sci.isDefault = jo.optBoolean("isDefault", false);
			sci.videoWidth = jo.optInt("videoWidth");
			sci.music = jo.optString("music");
			
			sci.itemList = new ArrayList<>();
			CoolEffectItem item = null;
			// Items that fail to parse are skipped rather than failing the effect.
			JSONArray ja = jo.optJSONArray("itemList");
			int length = ja==null?0:ja.length();
			for (int i = 0; i < length; i++) {
				item = CoolEffectItem.parse(ja.optJSONObject(i));
				if (item != null) {
					sci.itemList.add(item);
				}
			}
			
			// The path checks run only after all fields are set, because they build paths from id,
			// resUrl, music and imgName. Any failure returns null, so the array parser drops the
			// effect.
			String baseDir = Storages.videoEffectPath;
			String fileDir = sci.getFileDir();
			if (!isWithin(baseDir, fileDir)) {
				return null;
			}
			if (!StringUtil.isEmpty(sci.resUrl) && !isWithin(baseDir, sci.getFilePath())) {
				return null;
			}
			if (!StringUtil.isEmpty(sci.music) && !isWithin(fileDir, sci.getMusicPath())) {
				return null;
			}
			for (CoolEffectItem effectItem : sci.itemList) {
				if (!StringUtil.isEmpty(effectItem.imgName)
						&& !isWithin(fileDir, effectItem.getLocalImgPath(fileDir))) {
					return null;
				}
			}
			
		} catch (Exception e) {
			sci = null;
		}
		
		return sci;
	}
	
	/**
	 * Compares canonical paths, so . and .. segments and symbolic links are resolved first. The
	 * appended separator stops a sibling such as /x/ab from matching base /x/a. An IOException
	 * counts as outside.
	 */
	private static boolean isWithin(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * True when there are no items. Otherwise each item with an image name must have that file
	 * under getFileDir.
	 */
	public boolean downSuccess() {
		int size = itemList == null?0:itemList.size();
		for (int i = 0; i < size; i++) {
			CoolEffectItem coolItem = itemList.get(i);
			if (!coolItem.downSuccess(getFileDir())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 特效资源下载
	 */
	public void downResource() {
		if (!StringUtil.isEmpty(resUrl)) {
			String filePath = getFilePath();
			FileUtil.downFileToCache(resUrl, filePath);
			
			// The archive is unpacked into the effect's own directory only when the download
			// produced the file.
			File file = new File(filePath);
			if (file.exists()) {
				FileUtil.unZip(filePath, getFileDir());
			}
		}
	}
	
	public String getFileDir() {
		return Storages.videoEffectPath + File.separator + id;
	}
	
	public String getConfigPath() {
		return Storages.videoEffectPath + File.separator + id + File.separator + "config.txt";
	}
	
	public String getMusicPath() {
		return StringUtil.isEmpty(music)?null:
															(Storages.videoEffectPath + File.separator + id + File.separator + music);
	}
	
	/**
	 * 获取素材本地存放路径
	 * @return 素材下载后的本地文件路径
	 */
	public String getFilePath() {
		return Storages.videoEffectPath + File.separator + getKey();
	}
	
	/**
	 * Returns the last path segment of resUrl without its query, e.g. a/b/e.zip?v=2 gives e.zip.
	 * Returns null when resUrl is empty.
	 */
	private String getKey() {
		String key = null;
		if (StringUtil.isEmpty(resUrl)) {
			return null;
		}
		key = resUrl;
		if (key.contains("/")) {
			key = key.substring(key.lastIndexOf("/") + 1);
		}
		if (key.contains("?")) {
			key = key.substring(0, key.indexOf("?"));
		}
		return key;
	}
	
	/**
	 * 把此特效编辑的json数据统一封装为对象列表
	 * @param outWidth 编辑区Imageview的宽
	 * @param outHeight 编辑区Imageview的高
	 * @return 返回转化后的对象列表
	 */
	public List<CoolItem> createCoolList(int outWidth, int outHeight) {
		List<CoolItem> list = null;
		
		// A non-positive view size returns null rather than an empty list.
		if (outWidth <= 0 || outHeight <= 0) {
			return list;
		}
		
		list = new ArrayList<>();
		CoolItem item = null;
		
		int size = itemList == null?0:itemList.size();
		
		CoolEffectItem coolEffectItem = null;
		for (int i = 0; i < size; i++) {
			coolEffectItem = itemList.get(i);
			item = transfer(coolEffectItem, outWidth, outHeight);
			list.add(item);
		}
		
		return list;
	}

	/**
	 * 把单个JSONObject的文本内容统一封装为对象
	 * @param effectItem JSONObject的文本解析对象
	 * @param outWidth 编辑区Imageview的宽
	 * @param outHeight 编辑区Imageview的高
	 * @return 返回转化后的对象
	 */
	private CoolItem transfer(CoolEffectItem effectItem, int outWidth, int outHeight) {
		CoolItem coolItem = new CoolItem();
		
		coolItem.imgPath = effectItem.getLocalImgPath(getFileDir());
		
		coolItem.videoWidth = this.videoWidth;
		// Keeps the view's aspect ratio with integer math, e.g. videoWidth 720 and a 1080x1920
		// view give 720*1920/1080 = 1280.
		coolItem.videoHeight = this.videoWidth*outHeight/outWidth;
		
		/**
		 * 以下坐标转化依赖以素材图片定义的尺寸为基准
		 * width/height和videoWidth/videoHeight按图片比例定义
		 */
		
		/**
		 * 转化width/left
		 */
		coolItem.width = effectItem.width;
		coolItem.left = effectItem.left;
		// When any of height, top or bottom is zero, the item keeps its own height. It is then
		// placed by top, or else by bottom counted from videoHeight (bottom -200 with videoHeight
		// 1280 gives top 1080). With both zero, top stays at CoolItem's initial value.
		if (effectItem.height == 0 || effectItem.top == 0 || effectItem.bottom == 0) {
			/**
			 * heigh top bottom不全存在的情况
			 */
			coolItem.height = coolItem.width * effectItem.height / effectItem.width;
			
			if (effectItem.top != 0) {
				coolItem.top = effectItem.top;
			} else if (effectItem.bottom != 0) {
				coolItem.top = coolItem.videoHeight + effectItem.bottom;
			}
		} else {
			/**
			 * heigh top bottom都存在
			 * 
			 * heigh按照顶部/底部固定比例调整
			 * top按照顶部固定比例调整
			 */
			coolItem.height = coolItem.videoHeight * 
					(effectItem.height - effectItem.top - effectItem.bottom) / effectItem.height;
			
			// Height and top are both scaled to videoHeight. Example: height 1000, top 100,
			// bottom 200, videoHeight 1280 gives height 1280*700/1000 = 896 and top
			// 1280*100/1000 = 128.
			coolItem.top = coolItem.videoHeight * effectItem.top / effectItem.height;
		}
		
		coolItem.hasAniamtion = effectItem.hasAnimation;
		
		coolItem.loop = effectItem.loop;
		coolItem.loopTime = effectItem.loopTime;
		coolItem.displayWhileGap = effectItem.displayWhileGap;
		coolItem.loopGapTime = effectItem.loopGapTime;
		coolItem.startTime = effectItem.startTime;
		
		// centerX and centerY are fractions of the scaled box, e.g. 0.5 with width 200 gives a
		// pivot at 100.
		coolItem.rotateCenterX = (int) (effectItem.centerX*coolItem.width);
		coolItem.rotateCenterY = (int) (effectItem.centerY*coolItem.height);
		
		coolItem.setAnim(effectItem);
		
		return coolItem;
	}
	
	/**
	 * 读取文件数据到内存
	 * @param filePath 文件路径
	 * @return 文件内容，读取失败返回null
	 */
	public static String getFileContent(String filePath) {
		if (StringUtil.isEmpty(filePath)) {
			return null;
		}

		String content = null;

		File file = new File(filePath);

		BufferedReader reader = null;
		try {
			StringBuffer sb = new StringBuffer();
			reader = new BufferedReader(new FileReader(file));
			String tempString = null;
			// Lines are joined with no separator, so line breaks are dropped. Any read error
			// returns null, and the reader is still closed.
			while ((tempString = reader.readLine()) != null) {
				sb.append(tempString);
			}
			content = sb.toString();
		} catch (Exception e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e2) {
				}
			}
		}

		return content;
	}
}
