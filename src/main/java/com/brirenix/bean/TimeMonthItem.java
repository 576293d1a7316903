/*
 * Month bucket for timeline photos; convert builds one from a date string and a comma-separated id
 * list.
 */
package com.brirenix.bean;

import java.util.ArrayList;

public class TimeMonthItem {
	public int id;
	public int year;
	public int month;

	/** convert时最多取40张照片的id */
	public ArrayList<Long> photoIdList;

	
	/**
	 * Returns null if anything fails to parse, such as null input, no '-' separator, a non-numeric
	 * part or any bad id among the first 40. Only the first two '-' parts, year and month, are
	 * used.
	 */
	public static TimeMonthItem convert(String yearAndSpecificDate, String photoIdArray){
		TimeMonthItem monthItem = null;
		try {
			monthItem = new TimeMonthItem();
			
			String yearAndMonth[] = yearAndSpecificDate.split("-");
			monthItem.year = Integer.parseInt(yearAndMonth[0]);
			monthItem.month = Integer.parseInt(yearAndMonth[1]);
			
			monthItem.photoIdList = new ArrayList<Long>();
			
			String photoId[] = photoIdArray.split(",");
			for(int i=0 ; i<photoId.length && i< 40 ; i++){
				monthItem.photoIdList.add(Long.parseLong(photoId[i]));
			}
			
			// Month times 30 is at most 360, which is below 400, so ids grow with year and then
			// month and never collide across years.
			monthItem.id = monthItem.year*400+monthItem.month*30;
			
		} catch (Exception e) {
			monthItem = null;
		}
		
		return monthItem;
	}
	

}
