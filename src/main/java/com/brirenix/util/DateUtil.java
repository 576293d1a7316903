/*
 * Computes a baby's age at a record time, caches it by day number, and formats record times for
 * display. Times map to local day numbers by adding the zone's raw offset and dividing by
 * 86,400,000 ms. getBabyAge looks up the synchronized cache by such a day number, otherwise
 * converts it to local midnight and calls getCurrentBabyAge, which measures from
 * MyApplication.getBirthMillis. Cached ages keep the birth time they were computed with until
 * clearCache empties the map.
 */
package com.brirenix.util;

import android.annotation.SuppressLint;

import com.brirenix.MyApplication;
import com.brirenix.bean.BabyAge;
import com.brirenix.bean.Photo;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class DateUtil {
	private static Map<Long, BabyAge> babyAgeMap = Collections.synchronizedMap(new HashMap<Long, BabyAge>());
	
	/** 宝宝出生120天内显示天 */
	public static final int BABY__SHOW_DAY = 120;
	
	public static void clearCache(){
		babyAgeMap.clear();
	}
	
	/**
	 * 获取当前记录的月龄
	 * @param recordTimemillis
	 * @return
	 */
	public static BabyAge getCurrentBabyAge(long recordTimemillis){
		BabyAge mBabyAge;
		long babyBirthTime = MyApplication.getBirthMillis();
		long gapDay = gapDay(babyBirthTime, recordTimemillis);
		// Counts the birth day as day 1: a record 9 days after birth gives gapDay 10, shown as day
		// 10 with a gapDay field of 9.
		gapDay ++;
		// From day 121 on, and for records before the birth day, the calendar year-month-day
		// branch is used.
		if (gapDay > 0 && gapDay <= BABY__SHOW_DAY) {
			// 120天内显示天数
			mBabyAge = new BabyAge(0, 0, (int) gapDay, (int)(gapDay-1));
		} else {
			Calendar recordTime = Calendar.getInstance();
			recordTime.setTimeInMillis(recordTimemillis);
			Calendar birthTime = Calendar.getInstance();
			birthTime.setTimeInMillis(babyBirthTime);
			int year_birth = birthTime.get(Calendar.YEAR);
			int month_birth = birthTime.get(Calendar.MONTH);
			int day_birth = birthTime.get(Calendar.DAY_OF_MONTH);

			int year_record = recordTime.get(Calendar.YEAR);
			int month_record = recordTime.get(Calendar.MONTH);
			int day_record = recordTime.get(Calendar.DAY_OF_MONTH);
			// 比较日天数
			int deltaYear = year_record - year_birth;
			int deltaMonth = month_record - month_birth;
			int deltaDay = day_record - day_birth;
			// Example: born on the 31st and recorded on the 15th of a 30-day month, the previous
			// month's 31 days minus 31 gives 0, plus 15 gives 15 days, and deltaMonth drops by
			// one.
			if (deltaDay < 0) {
				// On the last day of the record month a later birth day counts as a full month:
				// born on the 31st, recorded on the 30th of a 30-day month, gives 0 days.
				if (day_record == recordTime.getActualMaximum(Calendar.DAY_OF_MONTH)) {
					// 小月向大月过渡
					deltaDay = 0;
				} else {
					// 向前借一个月
					if (month_record > 0)
						month_record -= 1;
					// In January the month is not moved back, so January's own length is used for
					// the borrow.
					recordTime.set(Calendar.MONTH, month_record);
					deltaDay = recordTime.getActualMaximum(Calendar.DAY_OF_MONTH) - day_birth;
					if (deltaDay < 0) {
						deltaDay = 0;
					}
					deltaDay += day_record;
					deltaMonth -= 1;
				}
			}
			// 取月数
			mBabyAge = new BabyAge();
			// Birth month index 10 and record month index 2 a year later give -8, hence 4 months
			// and 0 years.
			if (deltaMonth < 0) {
				deltaMonth += 12;
				deltaYear -= 1;
			}
			mBabyAge.year = deltaYear;
			mBabyAge.month = deltaMonth;
			mBabyAge.day = deltaDay;
			mBabyAge.gapDay = (int) (gapDay - 1);
		}
		return mBabyAge;
	}
	
	/**
	 * 获取某天宝宝的月龄，已缓存
	 * @param recordDate
	 * @return
	 * @see getCurrentBabyAge()
	 */
	public static BabyAge getBabyAge(long recordDate) {
		BabyAge mBabyAge;
		// recordDate is a day number as returned by getDateByTime, not milliseconds.
		if (babyAgeMap.get(recordDate) != null) {
			mBabyAge = babyAgeMap.get(recordDate);
		} else {
			long recordTimemillis = getTimeByDate(recordDate);
			mBabyAge = getCurrentBabyAge(recordTimemillis);
			babyAgeMap.put(recordDate, mBabyAge);
		}
		return mBabyAge;
	}

	public static long getDateByTime(long recordTime) {
		Calendar cal = Calendar.getInstance();
		// getRawOffset ignores daylight saving. At UTC+8 the offset is 28,800,000, so time
		// 57,600,000 gives (57,600,000 + 28,800,000) / 86,400,000 = day 1.
		long offset = cal.getTimeZone().getRawOffset();
		return (recordTime + offset) / (1000 * 60 * 60 * 24);
	}

	public static long getTimeByDate(long recordDate) {
		Calendar cal = Calendar.getInstance();
		long offset = cal.getTimeZone().getRawOffset();
		// Inverse of getDateByTime: day 1 at UTC+8 gives 86,400,000 - 28,800,000 = 57,600,000, the
		// start of that local day.
		return recordDate * (1000 * 60 * 60 * 24) - offset;
	}
	
	/**
	 * 计算日期间隔天数
	 * @param startTimeMillis
	 * @param endTimeMillis
	 * @return
	 */
	public static long gapDay(long startTimeMillis, long endTimeMillis) {
		long gap = getDateByTime(endTimeMillis) - getDateByTime(startTimeMillis);
		return gap;
	}

	/**
	 * 时间描述：今天13:09,昨天09:30,7月30日17:00,2014年7月30日09:30
	 * @param timeMillis 时间（ms）
	 * @return
	 */
	public static String getRecordTimeString(long timeMillis) {
		String recordTimeString;
		Calendar recordTime = Calendar.getInstance();
		recordTime.setTimeInMillis(timeMillis);
		Calendar nowTime = Calendar.getInstance();

		// The gap counts local calendar days, not 24-hour spans; a future time gives a negative
		// gap and falls through to the date formats.
		long gap = DateUtil.gapDay(timeMillis, System.currentTimeMillis());
		if (gap == 0) { // 今天
			recordTimeString = "今天" + getTimeString(recordTime.get(Calendar.HOUR_OF_DAY)) + ":" + getTimeString(recordTime.get(Calendar.MINUTE));
		} else if (gap == 1) { // 昨天
			recordTimeString = "昨天" + getTimeString(recordTime.get(Calendar.HOUR_OF_DAY)) + ":" + getTimeString(recordTime.get(Calendar.MINUTE));
		} else if (recordTime.get(Calendar.YEAR) == nowTime.get(Calendar.YEAR)) { // 今年
			recordTimeString = (recordTime.get(Calendar.MONTH) + 1) + "月" + recordTime.get(Calendar.DAY_OF_MONTH) + "日" + getTimeString(recordTime.get(Calendar.HOUR_OF_DAY))
					+ ":" + getTimeString(recordTime.get(Calendar.MINUTE));
		} else {
			recordTimeString = recordTime.get(Calendar.YEAR) + "年" + (recordTime.get(Calendar.MONTH) + 1) + "月" + recordTime.get(Calendar.DAY_OF_MONTH) + "日"
					+ getTimeString(recordTime.get(Calendar.HOUR_OF_DAY)) + ":" + getTimeString(recordTime.get(Calendar.MINUTE));
		}
		return recordTimeString;
	}

	private static String getTimeString(int number) {
		// Pads to two digits: 7 becomes 07, 12 stays 12.
		return number > 9 ? "" + number : "0" + number;
	}
	
	/**
	 * 根据照片获取月龄字串
	 * @param photo
	 * @return
	 */
	public static String getDayString(Photo photo){
		// While a photo is uploading, its date comes from uploadingPhoto; both cases go through
		// the cached getBabyAge(long).
		BabyAge age = DateUtil.getBabyAge(photo.isUploading ? photo.uploadingPhoto.recordDate : photo.recordDate);
		String ageString = age.getDayString();
		return ageString;
	}
	
	/**
	 * 获取照片的月龄（缓存）
	 * @param photo
	 * @return
	 */
	public static BabyAge getBabyAge(Photo photo){
		BabyAge mBabyAge = DateUtil.getBabyAge(photo.isUploading ? photo.uploadingPhoto.recordDate : photo.recordDate);
		return mBabyAge;
	}
}
