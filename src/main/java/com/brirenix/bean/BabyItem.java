/*
 * Pairs a Baby with the user's UserRelation read from one JSON object, and builds lists of such
 * pairs from a JSON array.
 */
package com.brirenix.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BabyItem {

    public Baby baby;
    public UserRelation userRelation;

    /**
     * Returns null for null input. Any exception from either sub-parser throws away the whole
     * item, not just the part that failed.
     */
    public static BabyItem parseJsonObject(JSONObject jo){
        if (jo == null)
            return null;
        BabyItem babyItem = null;
        try {
            babyItem = new BabyItem();
            babyItem.baby = Baby.parseJsonObject(jo.optJSONObject("baby"));
            babyItem.userRelation = UserRelation.parseJsonObject(jo.optJSONObject("userRelation"));
        } catch (Exception e) {
            babyItem = null;
        }
        return babyItem;
    }
    
    /**
     * Never returns null. Null array elements are skipped, and an exception partway through
     * replaces any partial result with an empty list.
     */
    public static ArrayList<BabyItem> parseJsonArray(JSONArray ja) {
        ArrayList<BabyItem> result = new ArrayList<BabyItem>();
        if (ja != null) {
            try {
                for (int i = 0; i < ja.length(); i++) {
                    BabyItem babyItem = parseJsonObject(ja.optJSONObject(i));
                    if (babyItem != null) {
                        result.add(babyItem);
                    }
                }
            } catch (Exception e) {
                result = new ArrayList<BabyItem>();
            }
        }
        return result;
    }
}
