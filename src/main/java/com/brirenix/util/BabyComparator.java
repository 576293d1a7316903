/*
 * Orders babies: those created by the logged-in user come first, ties are then split by placing
 * relationType below 6 before others, and the rest by ascending createTime.
 */
package com.brirenix.util;

import com.brirenix.MyApplication;
import com.brirenix.bean.Baby;

import java.util.Comparator;

public class BabyComparator implements Comparator<Baby> {

	@Override
	public int compare(Baby baby1, Baby baby2) {
		if (baby1.creator == MyApplication.getLoginUserId() && baby2.creator != MyApplication.getLoginUserId()) {
			return -1;
		} else if (baby2.creator == MyApplication.getLoginUserId() && baby1.creator != MyApplication.getLoginUserId()) {
			return 1;
		} else if (baby1.relationType < 6) {
			if (baby2.relationType < 6) {
				if (baby1.createTime < baby2.createTime) {
					return -1;
				}
				else if (baby1.createTime > baby2.createTime) {
					return 1;
				} else{
					return 0;
				}
			}
			else {
				return -1;
			}
		} else if (baby2.relationType < 6) {
			return 1;
		}
		else {
			if (baby1.createTime < baby2.createTime) {
				return -1;
			}
			else if (baby1.createTime > baby2.createTime) {
				return 1;
			}
			else{
				return 0;
			}
		}
	}

}
