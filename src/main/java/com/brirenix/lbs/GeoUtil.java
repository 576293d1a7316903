/*
 * Converts coordinates between decimal degrees and a comma-separated triple of n/d rationals for
 * degrees, minutes and seconds. decimalToDMS writes whole numbers over 1 and puts the sign only on
 * the degrees. DMSToDecimal parses each rational with getDouble and applies that sign again to the
 * minutes and seconds, so a value comes back whole except for the dropped fraction of a second.
 */
package com.brirenix.lbs;

import com.brirenix.util.StringUtil;

/**
 * Geo信息相关工具方法
 */
public class GeoUtil {
    // 十进制度数转DMS字符串
    public static String decimalToDMS(double coord) {
        // Seconds are truncated, not rounded: 39.75 gives 39, then 0.75 * 60 = 45 minutes, then 0
        // seconds, so the result is 39/1,45/1,0/1.
        double mod = coord % 1;
        int degree = (int)coord;
        // This keeps the sign for values between -1 and 0: -0.5 gives degree 0 but the text -0, so
        // the result is -0/1,30/1,0/1.
        String degree_android = (coord < 0 && degree == 0) ? "-0" : String.valueOf(degree);

        coord = mod * 60;
        mod = coord % 1;
        int minute = (int)coord;
        if(minute < 0){
            minute *= -1;
        }
        String minute_ad = String.valueOf(minute);

        coord = mod * 60;
        int second = (int)coord;
        if(second < 0){
            second *= -1;
        }
        String second_ad = String.valueOf(second);
        String output = degree_android + "/1," + minute_ad + "/1," + second_ad + "/1";
        return output;
    }

    // DMS转十进制度数
    public static double DMSToDecimal(String dms){
        // Empty input, a part count other than three, or any parse error leaves the result at 0.0.
        double output = 0.0;
        try {
            if (!StringUtil.isEmpty(dms)) {
                String[] outputs = dms.split(",");
                if (outputs.length == 3) {
                    double degree = getDouble(outputs[0]);
                    double minute = getDouble(outputs[1]);
                    double second = getDouble(outputs[2]);
                    // The sign is read from the degree text, so -0/1,30/1,0/1 becomes -0 - 0.5 - 0
                    // = -0.5.
                    double sign = outputs[0].trim().startsWith("-") ? -1 : 1;
                    output = degree + sign * minute / 60 + sign * second / 3600;
                }
            }
        }catch (Exception e){

        }
        return output;
    }

    /**
     * Divides the numerator by the denominator; input without a slash throws, and DMSToDecimal
     * catches that.
     */
    public static double getDouble(String str){
        String[] nums = str.split("/");
        return Double.parseDouble(nums[0].trim()) / Double.parseDouble(nums[1].trim());
    }
}
