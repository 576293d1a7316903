/*
 * Joins the name plus remark of each invited baby into one comma-separated string, with no leading
 * comma; a null or empty list gives an empty string.
 */
package com.ralmeza.relation;

import com.brirenix.bean.Baby;
import com.brirenix.db.BabyTable;

import java.util.ArrayList;

public class BabyUtil {

	public static String getInvateCalls() {
		ArrayList<Baby> invateList = BabyTable.getInvateBabies();
		String calls = "";
		boolean first = true;
		if (invateList != null) {
			for (int i = 0; i < invateList.size(); i++) {
				Baby baby = invateList.get(i);
				if (first) {
					calls += baby.name + baby.getRemark();
					first = false;
				} else {
					calls += "," + baby.name + baby.getRemark();
				}
			}
		}
		return calls;
	}
}
