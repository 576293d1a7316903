/*
 * Maps integer relation codes to display labels and finds how the current user is addressed for
 * the active baby.
 */
package com.brirenix.common;

import com.brirenix.MyApplication;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.util.StringUtil;
import com.ralmeza.relation.RelationUtil;

public class RelationType {
	public static final int MOM = 0;
	public static final int DAD = 1;
	public static final int F_GRANDPA = 2;
	public static final int F_GRANDMA = 3;
	public static final int M_GRANDPA = 4;
	public static final int M_GRANDMA = 5;
	public static final int UNCLE = 6;
	public static final int AUNT = 7;
	public static final int OTHER = 8;
	
	public static String getRelation(int type) {
		// Unlisted codes, including OTHER, fall through and return the empty string, never null.
		String ret = "";
		switch (type) {
		case MOM:
			ret = "妈妈";
			break;
		case DAD:
			ret = "爸爸";
			break;
		case F_GRANDPA:
			ret = "爷爷";
			break;
		case F_GRANDMA:
			ret = "奶奶";
			break;
		case M_GRANDPA:
			ret = "外公";
			break;
		case M_GRANDMA:
			ret = "外婆";
			break;
		case UNCLE:
			ret = "叔叔";
			break;
		case AUNT:
			ret = "阿姨";
			break;
		}
		return ret;
	}
	
	/**
	 * 获取当前宝宝的用户在别人眼中的称呼
	 */
	public static String getUsername() {
		// Returns null when no relative record exists for the current baby id. When a record
		// exists but its call name is empty, a fixed fallback label is used instead.
		String username = null;
		RelativeInfo info = RelationUtil.getRelativeInfo(MyApplication.getBabyId());
		if (info != null) {
			username = info.getCall();
			if (StringUtil.isEmpty(username)) {
				username = "我";
			}
		}
		return username;
	}
}
