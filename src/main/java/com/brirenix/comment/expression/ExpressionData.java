/*
 * Maps each face key to its drawable through a table filled once in the static block. The keys
 * array gives the order the picker shows, and getExpressionId resolves a key to its image.
 * facePattern has no anchors, so a matcher's find() can locate keys inside longer comment text.
 */
package com.brirenix.comment.expression;

import com.ralmeza.brirenix.R;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * The 90 expression faces. The code does not show the key text of the faces (the text sent to the
 * server inside comments); the keys here are this project's own plain choice, "[1]" to "[90]",
 * each standing for the drawable expression_1 to expression_90.
 */
public class ExpressionData {

	/**
	 * Must equal the length of ids, or the static block fails with an index outside the array.
	 */
	private static final int COUNT = 90;

	/**
	 * Index i holds the drawable of key "[i+1]", so this order is the order of the picker.
	 */
	private static final int[] ids = {
			R.drawable.expression_1,
			R.drawable.expression_2,
			R.drawable.expression_3,
			R.drawable.expression_4,
			R.drawable.expression_5,
			R.drawable.expression_6,
			R.drawable.expression_7,
			R.drawable.expression_8,
			R.drawable.expression_9,
			R.drawable.expression_10,
			R.drawable.expression_11,
			R.drawable.expression_12,
			R.drawable.expression_13,
			R.drawable.expression_14,
			R.drawable.expression_15,
			R.drawable.expression_16,
			R.drawable.expression_17,
			R.drawable.expression_18,
			R.drawable.expression_19,
			R.drawable.expression_20,
			R.drawable.expression_21,
			R.drawable.expression_22,
			R.drawable.expression_23,
			R.drawable.expression_24,
			R.drawable.expression_25,
			R.drawable.expression_26,
			R.drawable.expression_27,
			R.drawable.expression_28,
			R.drawable.expression_29,
			R.drawable.expression_30,
			R.drawable.expression_31,
			R.drawable.expression_32,
			R.drawable.expression_33,
			R.drawable.expression_34,
			R.drawable.expression_35,
			R.drawable.expression_36,
			R.drawable.expression_37,
			R.drawable.expression_38,
			R.drawable.expression_39,
			R.drawable.expression_40,
			R.drawable.expression_41,
			R.drawable.expression_42,
			R.drawable.expression_43,
			R.drawable.expression_44,
			R.drawable.expression_45,
			R.drawable.expression_46,
			R.drawable.expression_47,
			R.drawable.expression_48,
			R.drawable.expression_49,
			R.drawable.expression_50,
			R.drawable.expression_51,
			R.drawable.expression_52,
			R.drawable.expression_53,
			R.drawable.expression_54,
			R.drawable.expression_55,
			R.drawable.expression_56,
			R.drawable.expression_57,
			R.drawable.expression_58,
			R.drawable.expression_59,
			R.drawable.expression_60,
			R.drawable.expression_61,
			R.drawable.expression_62,
			R.drawable.expression_63,
			R.drawable.expression_64,
			R.drawable.expression_65,
			R.drawable.expression_66,
			R.drawable.expression_67,
			R.drawable.expression_68,
			R.drawable.expression_69,
			R.drawable.expression_70,
			R.drawable.expression_71,
			R.drawable.expression_72,
			R.drawable.expression_73,
			R.drawable.expression_74,
			R.drawable.expression_75,
			R.drawable.expression_76,
			R.drawable.expression_77,
			R.drawable.expression_78,
			R.drawable.expression_79,
			R.drawable.expression_80,
			R.drawable.expression_81,
			R.drawable.expression_82,
			R.drawable.expression_83,
			R.drawable.expression_84,
			R.drawable.expression_85,
			R.drawable.expression_86,
			R.drawable.expression_87,
			R.drawable.expression_88,
			R.drawable.expression_89,
			R.drawable.expression_90
	};

	/**
	 * Filled by the static block before any other code can read it.
	 */
	public static String[] keys = new String[COUNT];

	/**
	 * Lookup from key text to drawable id, used by getExpressionId.
	 */
	private static HashMap<String, Integer> keyMap = new HashMap<String, Integer>();

	/** Matches exactly the keys: "[1]" to "[90]". */
	public static Pattern facePattern = Pattern.compile("\\[([1-9]|[1-8][0-9]|90)\\]");

	static {
		for (int i = 0; i < COUNT; i++) {
			// i = 0 gives "[1]" and i = 89 gives "[90]", the same forms facePattern matches.
			keys[i] = "[" + (i + 1) + "]";
			// Each key is put once, so the map holds 90 entries.
			keyMap.put(keys[i], ids[i]);
		}
	}

	/**
	 * Drawable id of a key, 0 for text that is no key.
	 */
	public static int getExpressionId(String key) {
		Integer id = keyMap.get(key);
		// Returns 0 instead of unboxing null for text that is not a key.
		return id == null ? 0 : id;
	}
}
