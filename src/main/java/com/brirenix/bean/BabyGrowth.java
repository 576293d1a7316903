/*
 * Parses the growth-records reply. Each element of the "growthz" array becomes a BabyGrowth
 * holding the baby id, record date, height, weight, creator and creation time. The list is passed
 * whole to BabyGrowthTable.updateBabyGrowthList. parseGrowthz returns only a result code, and
 * parseString maps a single JSON object.
 */
package com.brirenix.bean;

import com.brirenix.common.RescodeType;
import com.brirenix.db.BabyGrowthTable;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyGrowth {

    public int babyId;
    public String date;
    public double height;
    public double weight;
    public int creator;
    public long createTime;
    
    private static final String TAG = "BabyInfo";

    public BabyGrowth(int babyId, String date, double height, double weight,
            int creator, long createTime) {
        this.babyId = babyId;
        this.date = date;
        this.height = height;
        this.weight = weight;
        this.creator = creator;
        this.createTime = createTime;
    }

    /**
     * An empty string or malformed JSON gives ERROR_REQ. A missing "rescode" reads as 0 through
     * optInt and so counts as success here. SUCCESS is returned even when "growthz" is absent; in
     * that case no table write happens. Null array elements are skipped. An empty array still
     * passes an empty list to the table.
     */
    public static int parseGrowthz(String result) {
        int resCode = RescodeType.ERROR_REQ;
        if (!StringUtil.isEmpty(result)) {
            try {
                JSONObject jo = new JSONObject(result);
                if (jo.optInt("rescode") == 0) {
                    JSONArray growthzJa = jo.optJSONArray("growthz");
                    if (growthzJa != null) {
                        ArrayList<BabyGrowth> list = new ArrayList<BabyGrowth>();
                        for (int i = 0; i < growthzJa.length(); i++) {
                            JSONObject joOne = growthzJa.optJSONObject(i);
                            BabyGrowth babyGrowth = parseString(joOne);
                            if (babyGrowth != null)
                                list.add(babyGrowth);
                        }
                        BabyGrowthTable.updateBabyGrowthList(list);
                    }
                    resCode = RescodeType.SUCCESS;
                }
            } catch (JSONException e) {
            }
        }
        return resCode;
    }
    
    /**
     * Returns null only for null input. A missing height or weight becomes NaN through optDouble,
     * missing integers become 0 and a missing date becomes "".
     */
    public static BabyGrowth parseString(JSONObject jo){
        if(jo==null){
            return null;
        }
        BabyGrowth babyGrowth = null;
        try{
            int babyId = jo.optInt("babyId");
            String date = jo.optString("recordDate");
            double height = jo.optDouble("height");
            double weight = jo.optDouble("weight");
            int creator = jo.optInt("creator");
            long createTime = jo.optLong("createTime");
            babyGrowth = new BabyGrowth(babyId, date, height, weight, creator, createTime);
        } catch (Exception e) {
        }
        return babyGrowth;
    }
}
