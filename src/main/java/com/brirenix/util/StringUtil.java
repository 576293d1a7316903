/*
 * Static helpers for Chinese-language display strings: relative ages and times from Calendar field
 * differences, file sizes, decimals, phone numbers, MD5 hex and UUIDs. The time methods compare
 * each field of the given instant with the current time and borrow a month or a year when a
 * difference goes negative.
 */
package com.brirenix.util;

import android.annotation.SuppressLint;

import com.brirenix.bean.BabyAge;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class StringUtil {

	public static boolean isEmpty(String string) {
		// Whitespace-only strings count as empty as well as null.
		if (string == null || string.trim().length() == 0) {
			return true;
		}
		return false;
	}

	// Builds an age such as "1岁2个月零3天" from timemillis to now; a time now or in the future gives
	// "0天".
	public static String getDateRelative(long timemillis) {
		Calendar current = Calendar.getInstance();
		long currentTimemillis = current.getTimeInMillis();
		String ageStr;
		if (currentTimemillis <= timemillis) {
			ageStr = "0天";
		} else {
			current.setTimeInMillis(timemillis);
			int brY = current.get(Calendar.YEAR);
			int brM = current.get(Calendar.MONTH);
			int brD = current.get(Calendar.DAY_OF_MONTH);
			int brDy = current.get(Calendar.DAY_OF_YEAR);
			Calendar calendar = Calendar.getInstance();
			int nowYear = calendar.get(Calendar.YEAR);
			int nowMonth = calendar.get(Calendar.MONTH);
			int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
			int nowDayYear = calendar.get(Calendar.DAY_OF_YEAR);

			int year = nowYear - brY;
			int month = nowMonth - brM;
			int day = nowDay - brD;
			int withDay;
			// Borrows the length of the month before the current one. From Jan 31 to Mar 5 of a
			// non-leap year, day is -26 and becomes 2 with February's 28, and month drops from 2
			// to 1, giving "1个月零2天".
			if (day < 0) {
				Calendar prevMonth = (Calendar) calendar.clone();
				prevMonth.add(Calendar.MONTH, -1);
				int max = prevMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
				day += max;
				month--;
			}
			if (month < 0) {
				year--;
				month += 12;
			}
			if (year > 0 || month > 0) {
				StringBuilder sb = new StringBuilder();
				if (year > 0) {
					sb.append(year + "岁");
				}
				if (month > 0) {
					sb.append(month + "个月");
				}
				if (day > 0) {
					sb.append("零" + day + "天");
				}
				ageStr = sb.toString();
			} else {
				// Under one month, days come from the DAY_OF_YEAR difference plus 365 across a
				// year end. Dec 20 to Jan 5 gives 5 - 354 + 365 = 16.
				withDay = nowDayYear - brDy < 0 ? nowDayYear - brDy + 365
						: nowDayYear - brDy;
				ageStr = withDay + "天";
			}
		}
		return ageStr;
	}

	// Produces "N年M个月前", "M个月D天前", "N天前", minutes, hours, or "刚刚" for a past time; a time now or
	// in the future gives "刚刚". Unlike getDateRelative, a negative day borrows a fixed 30.
	public static String getTimeRelatives(long timemillis) {
		Calendar current = Calendar.getInstance();
		long nowMills = current.getTimeInMillis();
		String ageStr;
		if (nowMills <= timemillis) {
			ageStr = "刚刚";
		} else {
			current.setTimeInMillis(timemillis);
			int brY = current.get(Calendar.YEAR);
			int brM = current.get(Calendar.MONTH);
			int brD = current.get(Calendar.DAY_OF_MONTH);
			int brDy = current.get(Calendar.DAY_OF_YEAR);
			Calendar calendar = Calendar.getInstance();
			int nowYear = calendar.get(Calendar.YEAR);
			int nowMonth = calendar.get(Calendar.MONTH);
			int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
			int nowDayYear = calendar.get(Calendar.DAY_OF_YEAR);

			int year = nowYear - brY;
			int month = nowMonth - brM;
			int day = nowDay - brD;
			if (day < 0) {
				day += 30;
				month--;
			}
			if (month < 0) {
				year--;
				month += 12;
			}
			if (year > 0) {
				ageStr = year + "年" + month + "个月前";
			} else if (month > 0) {
				ageStr = month + "个月" + day + "天前";
			} else {
				// A withDay of 0 means the same calendar day, so the raw millisecond gap decides:
				// under one minute gives "刚刚", under 60 minutes gives minutes, otherwise whole
				// hours.
				int withDay = nowDayYear - brDy < 0 ? nowDayYear - brDy + 365
						: nowDayYear - brDy;
				if (withDay >= 1) {
					ageStr = withDay + "天前";
				} else {
					long differTime = System.currentTimeMillis() - timemillis;
					differTime = differTime / (1000 * 60);
					if (differTime == 0) {
						ageStr = "刚刚";
					} else if (differTime < 60) {
						ageStr = differTime + "分钟前";
					} else {
						differTime = differTime / 60;
						ageStr = differTime + "小时前";
					}
				}
			}
		}
		return ageStr;
	}

	// Today gives "HH:mm". A day-of-year gap of exactly 1 within the same year gives "昨天". Other
	// dates this year omit the year, and earlier years include it.
	public static String getCreatetimeString(long timemillis) {
		Calendar brCal = Calendar.getInstance();
		brCal.setTimeInMillis(timemillis);
		int crY = brCal.get(Calendar.YEAR);
		int crM = brCal.get(Calendar.MONTH);
		int crD = brCal.get(Calendar.DAY_OF_MONTH);
		int crH = brCal.get(Calendar.HOUR_OF_DAY);
		int crMi = brCal.get(Calendar.MINUTE);
		int crDy = brCal.get(Calendar.DAY_OF_YEAR);

		Calendar calendar = Calendar.getInstance();
		int nowYear = calendar.get(Calendar.YEAR);
		int nowDay = calendar.get(Calendar.DAY_OF_YEAR);
		String crHstr;
		if (crH > 9) {
			crHstr = crH + "";
		} else {
			crHstr = "0" + crH;
		}

		String crMistr;
		if (crMi > 9) {
			crMistr = crMi + "";
		} else {
			crMistr = "0" + crMi;
		}
		// Calendar.MONTH is zero-based, so one is added for display.
		crM += 1;
		String timeStr;
		if (crY == nowYear && nowDay == crDy) {
			timeStr = crHstr + ":" + crMistr;
		} else if (crY == nowYear && nowDay - crDy == 1) {
			timeStr = "昨天" + "  " + crHstr + ":" + crMistr;
		} else if (crY == nowYear) {
			timeStr = crM + "月" + crD + "日" + "  " + crHstr + ":" + crMistr;
		} else {
			timeStr = crY + "年" + crM + "月" + crD + "日" + "  " + crHstr + ":"
					+ crMistr;
		}
		return timeStr;
	}

	public static String getBabyAgeString(long albumTimeCamera) {
		long recordDate = (DateUtil.getDateByTime(albumTimeCamera));
		BabyAge albumBabyAge = DateUtil.getBabyAge(recordDate);
		return albumBabyAge.getDayString();
	}

	/**
	 * 检测是否是合法的号码
	 */
	public static boolean isDouble(String inputString) {
		if (StringUtil.isEmpty(inputString)) {
			return false;
		}
		// Accepts an optional sign followed by digits and dots in any order, such as "-1.5" or
		// ".5"; empty or blank input is rejected before matching.
		Pattern pattern = Pattern.compile("^[-\\+]?[.\\d]*$");
		Matcher matcher = pattern.matcher(inputString);
		return matcher.matches();
	}

	/**
	 * 比较字符串是否相同
	 */
	public static boolean equal(String str1, String tag) {
		// Null-safe: two nulls are equal, and null against non-null is not.
		if (str1 == null || tag == null) {
			return str1 == tag;
		}
		return str1.equals(tag);
	}

	/**
	 * 获取字符串可显示字符长度
	 */
	public static int getStringCharLength(String str) {
		if (str == null || str.length() == 0) {
			return 0;
		}
		int length = 0;
		for (char a : str.toCharArray()) {
			// Characters outside printable ASCII 32..126 weigh 3, so "a中" has length 4.
			length += a < 32 || a > 126 ? 3 : 1;
		}
		return length;
	}

	public static String getFileSize(long fileSize) {
		// The comparisons are strictly greater-than, so exactly 1024 gives "1024B" while 1536
		// gives "1.50K".
		if (fileSize > 1024 * 1024 * 1024) {
			return String.format("%.2fG", (float) fileSize
					/ (float) (1024 * 1024 * 1024));
		} else if (fileSize > 1024 * 1024) {
			return String.format("%.2fM", (float) fileSize
					/ (float) (1024 * 1024));
		} else if (fileSize > 1024) {
			return String.format("%.2fK", (float) fileSize / (float) (1024));
		} else {
			return fileSize + "B";
		}
	}

	public static String stringToMD5(String str) {

		byte[] hash;

		try {
			// Any failure, including an unsupported algorithm or encoding, makes the method return
			// null.
			hash = MessageDigest.getInstance("MD5").digest(
					str.getBytes("UTF-8"));
		} catch (Exception e) {
			return null;
		}

		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// Bytes below 0x10 get a leading zero, so the lowercase hex string is always 32
			// characters.
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}

		return hex.toString();
	}

	public static String normalizePhoneNum(String phoneNum) {
		// Removes "+86" wherever it appears, plus ASCII spaces and hyphens, the ideographic space
		// U+3000 and the fullwidth hyphen U+FF0D; a null argument throws NullPointerException.
		return phoneNum.trim().replace("+86", "").replace(" ", "")
				.replace("-", "").replace("\u3000", "").replace("\uff0d", "");
	}

	public static String trimPhoneNum(String phoneNum) {
		// Same cleanup as normalizePhoneNum but keeps any "+86" prefix.
		return phoneNum.trim().replace(" ", "").replace("-", "").replace("\u3000", "").replace("\uff0d", "");
	}
	
	// Keeps only ASCII digits 0-9, in order; null or blank input gives "".
	public static String getNumberString(String input) {
		StringBuilder res = new StringBuilder();
		if (!isEmpty(input)) {
			int len = input.length();
			char tmp;
			for (int i = 0; i < len; i++) {
				tmp = input.charAt(i);
				if (tmp >= '0' && tmp <= '9') {
					res.append(tmp);
				}
			}
		}
		return res.toString();
	}
	
	// Formats to digit places, then strips trailing zeros and a bare trailing dot. 2.5 with 3
	// digits gives "2.500" and then "2.5"; 3.0 with 2 digits gives "3.00" and then "3".
	public static String FormatAsDecimal(double input, int digit) {
		String output = String.format("%." + digit + "f", input);
		if (output.indexOf('.') < 0) {
			return output;
		}
		int len = output.length();
		int i=0;
		for (i=0; i<len; i++) {
			if (output.charAt(len-i-1) != '0') {
				break;
			}
		}
		if (output.charAt(len-i-1) == '.') {
			i += 1;
		}
		output = output.substring(0, len - i);
		return output;
	}

	public static String genUUID() {
		String guid = UUID.randomUUID().toString();
		// The four hyphens are removed, leaving 32 hex characters.
		guid = guid.replaceAll("-", "");
		return guid;
	}

	/**
	 * 隐藏手机号码中间4位数
	 */
	public static String hindMobileNumber(String number) {
		StringBuffer sb = new StringBuffer(number);
		// Characters 3..6 (four digits) become three asterisks, so the result is one character
		// shorter: "13812345678" becomes "138***5678". Input shorter than 3 characters throws.
		sb.replace(3, 7, "***");
		return sb.toString();
	}

	/**
	 * 验证手机号码的合法性
	 */
	public static boolean isCNMobileValid(String number) {
		// Only the first character is checked; length and the remaining digits are not.
		if ((number.startsWith("1")) || (number.startsWith("8"))
				|| (number.startsWith("9"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * 去除国内手机号码头部0
	 */
	public static String delete0InCountry(String value){
		// Strips leading zeros, so "0086…" becomes "86…". An all-zero string is returned unchanged
		// because j stays 0.
		StringBuffer sb = new StringBuffer(value);
		int j = 0 ;
		for(int i = 0 ; i < sb.length() ; i++){
			if(sb.charAt(i) != '0'){
				j = i ;
				break ;
			}
		}
		return value.substring(j);
	}

}
