/*
 * Text style for a sticker, read from the first object of the sticker's "labels" array. Later
 * elements are ignored, and an empty array or a first element that is not an object makes
 * getJSONObject throw, which yields null.
 */
package com.brirenix.diary;

import android.graphics.Color;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 贴图文字样式
 */
public class PasterLabel implements Serializable{

	public int x;
	public int y;
	public int width;
	public int height;
	/**
	 * Black only until parsed; parseJsonArray overwrites it, and optInt gives 0 when "color" is
	 * absent.
	 */
	public int color = Color.BLACK;
	public float alpha;
	public int align;
	public int lineSpace;
	public int bold;
	public String fontFamily;
	public float fontSize;
	public String phText;
	public static PasterLabel parseJsonArray(JSONArray ja) {
		if(ja == null) {
			return null;
		}
		try {
			JSONObject jo = ja.getJSONObject(0);
			PasterLabel label = new PasterLabel();
			label.x = jo.optInt("x");
			label.y = jo.optInt("y");
			label.width = jo.optInt("width");
			label.height = jo.optInt("height");
			label.color = jo.optInt("color");
			// Alpha falls back to 1 when missing, while fontSize has no fallback and becomes NaN.
			label.alpha = (float) jo.optDouble("alpha", 1d);
			label.align = jo.optInt("align");
			label.lineSpace = jo.optInt("lineSpace", 0);
			label.bold = jo.optInt("bold", 0);
			label.fontFamily = jo.optString("fontFamily");
			label.fontSize = (float) jo.optDouble("fontSize");
			label.phText = jo.optString("phText", "");
			return label;
		} catch (Exception e) {
			return null;
		}
	}
	public void print() {
	}
}
