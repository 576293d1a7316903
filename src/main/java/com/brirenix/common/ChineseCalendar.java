/*
 * Converts a Gregorian date string to a lunar date string by counting whole days from the table's
 * first lunar new year. It subtracts whole lunar years, then months with any leap month after its
 * regular month, and the remainder is the day. yearDays, monthDays and leapDays read their lengths
 * from the per-year bit table, indexed by year - 1900, so every call needs a year from 1900 to
 * 2100. The result combines the stem and branch of the year, the month name and the day name.
 */
package com.brirenix.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * 公历转农历，查表法，支持 1900年1月31日(庚子年正月初一) 至 2100年底
 */
public class ChineseCalendar {

	/**
	 * 1900-2100 每年的农历信息：低4位为闰月月份(0无闰月)，第4-15位依次为正月到腊月的大小(1为30天，0为29天，
	 * 正月在最高位)，第16位为闰月的大小
	 */
	private static final int[] LUNAR_INFO = {
			0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900-1909
			0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910-1919
			0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920-1929
			0x06566, 0x0d4a0, 0x0ea50, 0x06e95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930-1939
			0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940-1949
			0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950-1959
			0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960-1969
			0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970-1979
			0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980-1989
			0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990-1999
			0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000-2009
			0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010-2019
			0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020-2029
			0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030-2039
			0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040-2049
			0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06aa0, 0x1a6c4, 0x0aae0, // 2050-2059
			0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060-2069
			0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070-2079
			0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080-2089
			0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a4d0, 0x0d150, 0x0f252, // 2090-2099
			0x0d520 }; // 2100

	private static final String[] GAN = { "甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸" };
	private static final String[] ZHI = { "子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥" };
	private static final String[] MONTH = { "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊" };
	private static final String[] DAY_TEN = { "初", "十", "廿" };
	private static final String[] DAY_ONE = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };

	/**
	 * 把"yyyy年MM月dd日"格式的公历生日换成农历，如"2016年01月17日"得"乙未年腊月初八"，闰月前加"闰"。
	 * 解析不了或超出 1900-2100 的日期原样返回
	 */
	public static String calculateBirthdayChineseCalendar(String date) {
		Date solar;
		try {
			// Parsing and the base date both use UTC, so their difference is a whole number of
			// days with no daylight-saving or zone shift.
			SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			solar = format.parse(date);
		} catch (Exception e) {
			return date;
		}
		Calendar base = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		base.clear();
		base.set(1900, Calendar.JANUARY, 31);
		// 86400000 ms is one day; e.g. "1900年02月01日" gives offset 1, that is, the second day of
		// the first lunar month of 1900.
		int offset = (int) ((solar.getTime() - base.getTimeInMillis()) / 86400000L);
		// Dates before the base would give a negative offset, which none of the loops below can
		// handle.
		if (offset < 0) {
			return date;
		}

		int year = 1900;
		// Each pass removes one whole lunar year; on exit offset is the 0-based day within the
		// year, or year is 2101 when the date lies beyond the table.
		for (; year <= 2100 && offset >= yearDays(year); year++) {
			offset -= yearDays(year);
		}
		if (year > 2100) {
			return date;
		}

		int leap = LUNAR_INFO[year - 1900] & 0xf;
		boolean isLeap = false;
		int month = 1;
		// Months are walked in order; after the regular month equal to leap, its leap month is
		// tried before moving on, and a hit there sets isLeap with month still naming that regular
		// month.
		for (; month <= 12; month++) {
			int days = monthDays(year, month);
			if (offset < days) {
				break;
			}
			offset -= days;
			if (month == leap) {
				days = leapDays(year);
				if (offset < days) {
					isLeap = true;
					break;
				}
				offset -= days;
			}
		}
		// offset is 0-based inside the month, so 0 becomes day 1.
		int day = offset + 1;

		StringBuilder sb = new StringBuilder();
		// Cycles are counted from 4 AD; e.g. 1900: 1896 % 10 = 6 gives 庚 and 1896 % 12 = 0 gives
		// 子.
		sb.append(GAN[(year - 4) % 10]).append(ZHI[(year - 4) % 12]).append("年");
		if (isLeap) {
			sb.append("闰");
		}
		sb.append(MONTH[month - 1]).append("月");
		// These three need special names: the general rule would give 十十 for 10 and 廿十 for 20, and
		// for 30 it would index DAY_TEN[3], past the end of the array.
		if (day == 10) {
			sb.append("初十");
		} else if (day == 20) {
			sb.append("二十");
		} else if (day == 30) {
			sb.append("三十");
		} else {
			// e.g. 8 -> DAY_TEN[0] + DAY_ONE[7] = 初八; 18 -> 十八; 21 -> DAY_TEN[2] + DAY_ONE[0] =
			// 廿一.
			sb.append(DAY_TEN[day / 10]).append(DAY_ONE[(day - 1) % 10]);
		}
		return sb.toString();
	}

	private static int yearDays(int year) {
		// Starts from twelve 29-day months and adds one day for each 30-day month.
		int sum = 12 * 29;
		// Visits the 12 bits 0x8000 down to 0x10; the loop stops before 0x8 so the low leap-month
		// nibble is not counted.
		for (int bit = 0x8000; bit > 0x8; bit >>= 1) {
			if ((LUNAR_INFO[year - 1900] & bit) != 0) {
				sum++;
			}
		}
		// A nonzero low nibble means the year has a leap month, whose length is added.
		return sum + ((LUNAR_INFO[year - 1900] & 0xf) != 0 ? leapDays(year) : 0);
	}

	private static int leapDays(int year) {
		// Bit 0x10000 alone decides the leap month's length.
		return (LUNAR_INFO[year - 1900] & 0x10000) != 0 ? 30 : 29;
	}

	private static int monthDays(int year, int month) {
		// month 1 tests 0x10000 >> 1 = 0x8000 and month 12 tests 0x10, the same bits yearDays
		// counts.
		return (LUNAR_INFO[year - 1900] & (0x10000 >> month)) != 0 ? 30 : 29;
	}
}
