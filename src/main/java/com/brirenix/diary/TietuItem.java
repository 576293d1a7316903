/*
 * One sticker entry: either the text label built by the client or a network sticker parsed from
 * JSON by parseJsonObject. It carries the type, image keys, size, two version numbers and an
 * optional text style. Being Serializable lets it be returned inside an Intent.
 */
package com.brirenix.diary;

import java.io.Serializable;

import org.json.JSONObject;

public class TietuItem implements Serializable{
	public static final String TYPE_LABEL = "default";
	public static final String TYPE_BUBBLE = "bubble";
	public static final String TYPE_PASTER = "paster";
	
	/**
	 * True for entries built by the client, which use resId instead of a downloaded image.
	 */
	public boolean isLocal = false;
	public int pasterId;
	public String name;
	// 类型：default/paster/bubble
	public String type = "default";
	public String typeName = "default";
	public String subtype;
	public String subtypeName;
	
	public String thumb;
	public String bgurl;
	public int width;
	public int height;
	// 版本号
	public int aver;
	public int iver;
	
	// 贴图类型样式
	public PasterLabel label;
	public TietuItem(){
		
	}
	public TietuItem(int resId) {
		super();
		this.resId = resId;
	}

	// 客户端资源ID
	public int resId;
	
	public static TietuItem parseJsonObject(JSONObject jo) {
		if(jo == null) {
			return null;
		}
		try {
			TietuItem item = new TietuItem();
			item.pasterId = jo.optInt("pasterId");
			item.name = jo.optString("name");
			// A missing "type" falls back to "default", the same value as TYPE_LABEL, so the
			// picker treats such stickers as text labels and returns them without a download.
			item.type = jo.optString("type", "default");
			item.subtype = jo.optString("subtype");
			item.subtypeName = jo.optString("subtypeName");
			item.thumb = jo.optString("thumb");
			item.bgurl = jo.optString("bgurl");
			item.width = jo.optInt("width");
			item.height = jo.optInt("height");
			item.aver = jo.optInt("aver");
			item.iver = jo.optInt("iver");
			// label is null when "labels" is absent or its first element cannot be read as an
			// object.
			item.label = PasterLabel.parseJsonArray(jo.optJSONArray("labels"));
			return item;
		} catch (Exception e) {
			return null;
		}
	}
}
