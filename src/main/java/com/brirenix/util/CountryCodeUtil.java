/*
 * Validates country codes and extracts them from phone numbers, using one list read from the
 * Country_Code.json asset on first use and shared by both methods through static fields.
 */
package com.brirenix.util;

import com.brirenix.MyApplication;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryCodeUtil {
	static ArrayList<String> countryCodeList = new ArrayList<String>();
	static boolean loadCountryCode = false;

	static void readCountryCodeData() {
		try {
			InputStream is = MyApplication.getInstance().getResources().getAssets().open("Country_Code.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			// The bytes are decoded as GB2312 and each element's country_code is appended in file
			// order; any failure is swallowed, leaving the list partial or empty, and callers
			// still set the loaded flag, so the read is not retried.
			String text = new String(buffer, "GB2312");
			JSONArray js = new JSONArray(text);
			for (int i = 0; i < js.length(); i++) {
				JSONObject j = js.getJSONObject(i);
				String countryCode = j.optString("country_code");
				countryCodeList.add(countryCode);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 检测国家代码合法性
	 */
	public static boolean isCountryCodeValid(String countryCode){
		if (!loadCountryCode) {
			readCountryCodeData();
			loadCountryCode = true;
		}
		for (String code : countryCodeList) {
			if (StringUtil.equal(countryCode, code)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 从手机号码中获取国家代码
	 */
	public static String getCountryCode(String telenum){
		if(StringUtil.isEmpty(telenum)){
			return null;
		}

		// Only matches codes already loaded. The list is loaded here on first use, as in
		// isCountryCodeValid.
		if (!loadCountryCode) {
			readCountryCodeData();
			loadCountryCode = true;
		}
		// Only numbers starting with + can match, and the first matching prefix in list order
		// wins, so a shorter code listed before a longer one with the same start takes precedence.
		if(telenum.startsWith("+")){
			for (String code : countryCodeList) {
				if (telenum.startsWith(code)) {
					return code;
				}
			}
		}

		return null;
	}
}
