/*
 * Turns a server JSON response into a DiaryParserResult holding diary templates, resource maps
 * from key to URL, pasters, guide texts and filter names. parseString reads the result code first
 * and fills the other fields only when that code equals success. Any failure along the way turns
 * the whole result into a request error. Nested helpers go from template list to template to
 * labels and captions, and each level drops an entry that fails to parse rather than failing its
 * parent. Missing arrays give null for pasters, docs, filters and captions, but an empty list for
 * templates and labels.
 */
package com.brirenix.diary;

import com.brirenix.common.RescodeType;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryParser {

	public static DiaryParserResult parseString(String result) {
		
		DiaryParserResult diaryParserResult = new DiaryParserResult();
		
		// Empty or null input never reaches the JSON parser, so the caller gets only the error
		// code and every list stays null.
		if(StringUtil.isEmpty(result)) {
			diaryParserResult.rescode = RescodeType.ERROR_REQ;
		} else {
			try {
				JSONObject jo = new JSONObject(result);
				// getInt throws when "rescode" is absent or not numeric; the catch below then
				// reports a request error.
				diaryParserResult.rescode = jo.getInt("rescode");
				if(diaryParserResult.rescode == RescodeType.SUCCESS) {
					final JSONArray modleArray = jo.optJSONArray("templates");
					diaryParserResult.modleList = parseModleList(modleArray);
					final JSONObject fontJo = jo.optJSONObject("fontResources");
					diaryParserResult.fontMap = parseToMap(fontJo);
					final JSONObject imageJo = jo.optJSONObject("imageResources");
					diaryParserResult.imageMap = parseToMap(imageJo);
					diaryParserResult.pasterList = parsePaster(jo.optJSONArray("pasters"));
					diaryParserResult.docs = parseDocs(jo.optJSONArray("docs"));
					// Filters reuse the doc parser, so they arrive as plain non-empty strings.
					diaryParserResult.filterList = parseDocs(jo.optJSONArray("filters"));
				}
			} catch (Exception e) {
				// This also overwrites a rescode already read as success, while fields filled
				// before the failure stay set.
				diaryParserResult.rescode = RescodeType.ERROR_REQ;
			}
		}
		
		return diaryParserResult;
	}

	private static ArrayList<TietuItem> parsePaster(JSONArray jo) {
		if(jo == null) {
			return null;
		}
		try {
			ArrayList<TietuItem> list = new ArrayList<TietuItem>();
			for(int i=0;i<jo.length();i++) {
				// optJSONObject yields null for entries that are not objects, and parseJsonObject
				// returns null for null, so such entries are skipped.
				TietuItem item = TietuItem.parseJsonObject(jo.optJSONObject(i));
				if(item != null) {
					list.add(item);
				}
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	private static ArrayList<String> parseDocs(JSONArray ja) {

		if(ja == null) {
			return null;
		}
		ArrayList<String> docs = new ArrayList<String>();
		for(int i=0;i<ja.length();i++) {
			// optString gives an empty string for a missing slot, and the emptiness check then
			// drops it.
			String doc = ja.optString(i);
			if(!StringUtil.isEmpty(doc)) {
				docs.add(doc);
			}
		}
		
		return docs;
	}
	
	/**
	 * 解析网络模板列表
	 */
	private static ArrayList<DiaryModle> parseModleList(JSONArray modleArray) {
		// Always returns a list, possibly empty, so after a successful parse modleList is never
		// null.
		ArrayList<DiaryModle> modleList = new ArrayList<DiaryModle>();
		if(modleArray != null) {
			for(int i=0;i<modleArray.length();i++) {
				try {
					JSONObject jo = modleArray.getJSONObject(i);
					DiaryModle modle = parseModle(jo);
					if(modle != null) {
						// Every template built by this parser is flagged as non-local.
						modle.isLocal = false;
						modleList.add(modle);
					}
				} catch (JSONException e) {
				}
			}
		}
		return modleList;
	}
	
	/**
	 * 解析网络模板
	 */
	private static DiaryModle parseModle(JSONObject modleJo) {
		if(modleJo == null) {
			return null;
		}
		try {
			DiaryModle modle = new DiaryModle();
			// The getString and getInt calls are mandatory: a template without id, name, width or
			// height throws and is discarded whole, while the opt fields fall back to defaults.
			modle.id = modleJo.getString("templateId");
			modle.name = modleJo.getString("name");
			modle.width = modleJo.getInt("width");
			modle.height = modleJo.getInt("height");
			modle.bgUrl = modleJo.optString("bgurl");
			modle.thumbUrl = modleJo.optString("thumb");
			modle.labelList = parseDiaryList(modleJo.optJSONArray("labels"));
			modle.captions = parseDiaryCaptionList(modleJo.optJSONArray("captions"));
			return modle;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * 解析日记标签列表
	 */
	private static ArrayList<DiaryLabel> parseDiaryList(JSONArray labelArray) {
		ArrayList<DiaryLabel> labelList = new ArrayList<DiaryLabel>();
		if(labelArray != null) {
			for(int i=0;i<labelArray.length();i++) {
				try {
					JSONObject jo = labelArray.getJSONObject(i);
					DiaryLabel label = parseDiary(jo);
					if(label != null) {
						// Each label is inserted at the front, so the list is the reverse of the
						// JSON order: labels A, B, C come out as C, B, A.
						labelList.add(0, label);
					}
				} catch (JSONException e) {
				}
			}
		}
		return labelList;
	}
	
	/**
	 * 解析日记标签
	 */
	private static DiaryLabel parseDiary(JSONObject jo) {
		if(jo == null) {
			return null;
		}
		try {
			final DiaryLabel label = new DiaryLabel();
			// type, x, y, width and height are mandatory; a label missing one returns null and
			// parseDiaryList skips it.
			label.type = jo.getString("type");
			label.x = jo.getInt("x");
			label.y = jo.getInt("y");
			label.width = jo.getInt("width");
			label.height = jo.getInt("height");
			label.fontFamily = jo.optString("fontFamily");
			label.fontSize = jo.optInt("fontSize");
			label.color = jo.optInt("color");
			label.dateFormat = jo.optString("dateFormat");
			label.direction = jo.optInt("direction", 0);
			label.align = jo.optInt("align");
			// Locale falls back to "zh_CN" when absent; the other optional ints fall back to 0.
			label.locale = jo.optString("locale", "zh_CN");
			label.phImage = jo.optString("phImage");
			label.lineSpace = jo.optInt("lineSpace", 0);
			label.format = jo.optString("format");
			label.alpha = jo.optInt("alpha");
			// Any positive "bold" value means bold; zero, a negative value or a missing key means
			// not bold.
			label.bold = jo.optInt("bold", 0) > 0 ? true : false;
			label.maxlines = jo.optInt("maxlines", 0);
			label.sort = jo.optInt("sort", 0);
			label.sdRight = jo.optInt("sdRight", 0);
			label.sdDown = jo.optInt("sdDown", 0);
			label.sdColor = jo.optInt("sdColor", 0);
			label.angle = jo.optInt("angle", 0);
			return label;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * 解析成hashmap
	 */
	private static HashMap<String, String> parseToMap(JSONObject jo) {
		HashMap<String, String> map = new HashMap<String, String>();
		if(jo != null) {
			try {
				final Iterator<String> keyIter = jo.keys();
				while(keyIter.hasNext()) {
					String key = keyIter.next();
					String value = jo.optString(key, null);
					// Keys with empty values are left out of the map, so looking them up later
					// returns null, just as for an unknown key.
					if(!StringUtil.isEmpty(value)) {
						map.put(key, value);
					}
				}
			} catch (Exception e) {
			}
		}
		return map;
	}
	
	/**
	 * Returns null for a missing captions array, unlike the template and label lists, which come
	 * back empty.
	 */
	private static ArrayList<DiaryCaption> parseDiaryCaptionList(JSONArray ja) {
		if(ja == null) {
			return null;
		}
		try {
			final ArrayList<DiaryCaption> list = new ArrayList<DiaryCaption>();
			final int length = ja.length();
			for(int i=0;i<length;i++) {
				DiaryCaption caption = parseDiaryCaption(ja.optJSONObject(i));
				if(caption != null) {
					list.add(caption);
				}
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}
	
	private static DiaryCaption parseDiaryCaption(JSONObject jo) {
		if(jo == null) {
			return null;
		}
		try {
			final DiaryCaption caption = new DiaryCaption();
			// A caption without "type" gets "default"; position and size are mandatory, and a
			// caption missing one of them is dropped.
			caption.type = jo.optString("type", "default");
			caption.x = jo.getInt("x");
			caption.y = jo.getInt("y");
			caption.width = jo.getInt("width");
			caption.height = jo.getInt("height");
			caption.bgImage = jo.optString("bgImage");
			// Caption labels go through the same parser as template labels, so they are reversed
			// too.
			caption.labels = parseDiaryList(jo.optJSONArray("labels"));
			return caption;
		} catch (Exception e) {
			return null;
		}
	}
	
}
