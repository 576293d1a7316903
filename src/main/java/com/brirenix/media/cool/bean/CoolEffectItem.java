/*
 * Describes one layer of an effect as parsed from JSON: its box, image name, timing flags and
 * animation keyframes. Keyframe lists arrive as text and are read by optIntArray, optFloatArray
 * and optDoubleIntArray. Each returns null rather than a partial list when the text is missing or
 * malformed. The image lives under a root directory supplied by the caller, which CoolEffect
 * passes as its own directory.
 */
package com.brirenix.media.cool.bean;

import com.brirenix.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * json文本单项内容解析实体
 *
 */
public class CoolEffectItem {

	public int width;
	public int left;
	public int right;
	public int height;
	public int top;
	public int bottom;

	public String imgName;

	public boolean hasAnimation;

	public float centerX;
	public float centerY;
	public ArrayList<Integer> translateX;
	public ArrayList<Integer> translateY;
	public ArrayList<Float> rotate;
	public ArrayList<Float> scale;
	public ArrayList<Float> alpha;

	public ArrayList<ArrayList<Integer>> bezierX;
	public ArrayList<ArrayList<Integer>> bezierY;

	public boolean loop;
	public boolean displayWhileGap = true;
	public long loopTime;
	public long loopGapTime;
	public long startTime;

	/**
	 * Missing keys fall back to zero or false, except displayWhileGap, which defaults to true. Any
	 * exception returns null, which CoolEffect.parse skips.
	 */
	public static CoolEffectItem parse(JSONObject jo) {
		if (jo == null) {
			return null;
		}

		CoolEffectItem effectItem = null;

		try {
			effectItem = new CoolEffectItem();

			effectItem.width = jo.optInt("width", 0);
			effectItem.left = jo.optInt("left", 0);
			effectItem.right = jo.optInt("right", 0);
			effectItem.height = jo.optInt("height", 0);
			effectItem.top = jo.optInt("top", 0);
			effectItem.bottom = jo.optInt("bottom", 0);

			effectItem.imgName = jo.optString("imgName");

			effectItem.hasAnimation = jo.optBoolean("hasAnimation", false);
			effectItem.displayWhileGap = jo.optBoolean("displayWhileGap", true);
			effectItem.loop = jo.optBoolean("loop", false);
			effectItem.loopTime = jo.optLong("loopTime", 0);
			effectItem.loopGapTime = jo.optLong("loopGapTime", 0);
			effectItem.startTime = jo.optLong("startTime", 0);

			effectItem.centerX = (float) jo.optDouble("centerX", 0);
			effectItem.centerY = (float) jo.optDouble("centerY", 0);

			// optString turns a JSON array into its text form, so keyframes given either as an
			// array or as a string like "[1,2]" reach the bracket parsers.
			effectItem.translateX = optIntArray(jo.optString("translateX"));
			effectItem.translateY = optIntArray(jo.optString("translateY"));
			effectItem.rotate = optFloatArray(jo.optString("rotate"));
			effectItem.scale = optFloatArray(jo.optString("scale"));
			effectItem.alpha = optFloatArray(jo.optString("alpha"));

			effectItem.bezierX = optDoubleIntArray(jo.optString("bezierX"));
			effectItem.bezierY = optDoubleIntArray(jo.optString("bezierY"));
		} catch (Exception e) {
			effectItem = null;
		}

		return effectItem;
	}

	/**
	 * Parses the text between the first [ and the first ] as comma-separated ints, e.g. " [1, 2,3]
	 * " gives [1, 2, 3]. Missing brackets, empty content or any bad number return null. The loop
	 * body runs once.
	 */
	public static ArrayList<Integer> optIntArray(String data) {
		if (StringUtil.isEmpty(data)) {
			return null;
		}

		ArrayList<Integer> dataList = new ArrayList<>();
		do {
			int start = data.indexOf("[");
			int end = data.indexOf("]");

			if (start == -1 || end == -1) {
				return null;
			}

			data = data.substring(start + 1, end);
			if (StringUtil.isEmpty(data)) {
				return null;
			}

			int integer = 0;
			String[] dataArray = data.split(",");
			try {
				String path = null;
				for (int i = 0; i < dataArray.length; i++) {
					path = dataArray[i].trim();
					integer = Integer.parseInt(path.trim());
					dataList.add(integer);
				}
				return dataList;
			} catch (Exception e) {
			}
			break;
		} while (true);

		return null;
	}

	/**
	 * Same rules as optIntArray but with floats, e.g. [0.5,1] gives [0.5, 1.0].
	 */
	public static ArrayList<Float> optFloatArray(String data) {
		if (StringUtil.isEmpty(data)) {
			return null;
		}

		ArrayList<Float> dataList = new ArrayList<>();
		do {
			int start = data.indexOf("[");
			int end = data.indexOf("]");

			if (start == -1 || end == -1) {
				return null;
			}

			data = data.substring(start + 1, end);
			if (StringUtil.isEmpty(data)) {
				return null;
			}

			float integer = 0;
			String[] dataArray = data.split(",");
			try {
				String path = null;
				for (int i = 0; i < dataArray.length; i++) {
					path = dataArray[i].trim();
					integer = Float.parseFloat(path.trim());
					dataList.add(integer);
				}
				return dataList;
			} catch (Exception e) {
			}
			break;
		} while (true);

		return null;
	}

	/**
	 * An item without an image name counts as downloaded; otherwise its file must exist under
	 * localRootPath.
	 */
	public boolean downSuccess(String localRootPath) {
		if (!StringUtil.isEmpty(imgName)) {
			File file = new File(getLocalImgPath(localRootPath));
			if (file.exists()) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Takes the text between the first { and the first }, splits it on ; and reads each part with
	 * optIntArray, e.g. {[1,2];[3,4]} gives [[1,2],[3,4]]. Parts that fail are skipped, but
	 * missing braces or empty content return null.
	 */
	public static ArrayList<ArrayList<Integer>> optDoubleIntArray(String data) {
		if (StringUtil.isEmpty(data)) {
			return null;
		}

		ArrayList<ArrayList<Integer>> doubleIntArray = new ArrayList<>();
		do {
			int start = data.indexOf("{");
			int end = data.indexOf("}");

			if (start == -1 || end == -1) {
				return null;
			}

			data = data.substring(start + 1, end);
			if (StringUtil.isEmpty(data)) {
				return null;
			}

			ArrayList<Integer> item = null;

			String[] dataArray = data.split(";");
			try {
				String path = null;
				for (int i = 0; i < dataArray.length; i++) {
					path = dataArray[i].trim();
					item = optIntArray(path);
					if (item != null) {
						doubleIntArray.add(item);
					}
				}
				return doubleIntArray;
			} catch (Exception e) {
			}
			break;
		} while (true);

		return null;
	}

	public String getLocalImgPath(String localRootPath) {
		return localRootPath + File.separator + imgName;
	}

}
