/*
 * Keeps a fixed table of three supported effect types, each with its display text, and looks types
 * up in it. Every lookup builds a fresh list from getCoolList and compares with StringUtil.equal.
 */
package com.brirenix.media.cool.bean;

import com.brirenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 多米特效类型实体
 *
 */
public class CoolType {
	
	private String type;
	private String showText;

	public CoolType(String type, String showText) {
		super();

		this.type = type;
		this.showText = showText;
	}

	public String getType() {
		return type;
	}

	public String getShowText() {
		return showText;
	}
	
	public static List<CoolType> getCoolList() {
		List<CoolType> coolList = new ArrayList<>();
		coolList.add(new CoolType("empty", "无"));
		coolList.add(new CoolType("2016_snow", "2016"));
		coolList.add(new CoolType("2016_pink", "桃花迎春"));
		
		return coolList;
	}
	
	/**
	 * True only for a type present in getCoolList. getSupportCoolType does the same scan but
	 * returns the matching entry or null.
	 */
	public static boolean isCoolTypeSupported(String type) {
		List<CoolType> coolList = getCoolList();
		
		CoolType coolType = null;
		
		int size = coolList.size();
		for (int i = 0; i < size; i++) {
			coolType = coolList.get(i);
			if (StringUtil.equal(type, coolType.getType())) {
				return true;
			}
		}
		
		return false;
	}
	
	public static CoolType getSupportCoolType(String type) {
		List<CoolType> coolList = getCoolList();
		
		CoolType coolType = null;
		
		int size = coolList.size();
		for (int i = 0; i < size; i++) {
			coolType = coolList.get(i);
			if (StringUtil.equal(type, coolType.getType())) {
				return coolType;
			}
		}
		
		return null;
	}
	
	/**
	 * Maps 4 through 21 to fixed labels and every other value to the default label.
	 */
	private static String getName(int monthDay) {
		switch (monthDay) {
		case 4:
			return "腊月廿六";
		case 5:
			return "腊月廿七";
		case 6:
			return "腊月廿八";
		case 7:
			return "除夕";
		case 8:
			return "年初一";
		case 9:
			return "年初二";
		case 10:
			return "年初三";
		case 11:
			return "年初四";
		case 12:
			return "年初五";
		case 13:
			return "年初六";
		case 14:
			return "年初七";
		case 15:
			return "年初八";
		case 16:
			return "年初九";
		case 17:
			return "年初十";
		case 18:
			return "年十一";
		case 19:
			return "年十二";
		case 20:
			return "年十三";
		case 21:
			return "年十四";
		default:
			return "元宵";
		}
	}
}
