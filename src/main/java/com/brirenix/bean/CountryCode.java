/*
 * Loads the country dialling-code table from the bundled asset "Country_Code.json" into
 * CountryCode objects. Each object holds a code, an id, a Chinese name and an English name. Any
 * failure returns null rather than an empty list, so callers must handle null.
 */
package com.brirenix.bean;

import com.brirenix.MyApplication;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryCode {
    public String country_code;
    public int country_id;
    public String country_name_cn;
    public String country_name_en;

    public static List<CountryCode> getCountryCodeList() {
        List<CountryCode> countryCodeList = null;
        try {
            InputStream is = MyApplication.getInstance().getResources().getAssets().open("Country_Code.json");
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // The asset bytes are decoded as UTF-8 and must form a JSON array of objects.
            String json = new String(buffer, "UTF-8");
            
            JSONArray js = new JSONArray(json);
            countryCodeList = new ArrayList<CountryCode>();
            CountryCode countryCode = null;
            JSONObject jsonObject = null;
            // An element that is not an object makes getJSONObject throw, which discards the whole
            // list and returns null. Missing fields become "" or 0.
            for (int i = 0; i < js.length(); ++i) {
                countryCode = new CountryCode();
                jsonObject = js.getJSONObject(i);
                countryCode.country_code = jsonObject.optString("country_code");
                countryCode.country_id = jsonObject.optInt("country_id");
                countryCode.country_name_cn = jsonObject.optString("country_name_cn");
                countryCode.country_name_en = jsonObject.optString("country_name_en");
                countryCodeList.add(countryCode);
            }
        } catch (Exception e) {
            countryCodeList = null;
        }
        return countryCodeList;
    }
}
