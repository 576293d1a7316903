/*
 * Validates a phone number string and splits it into a country code and a number. A leading "+"
 * triggers a country-code lookup through CountryCodeUtil; otherwise +86 is assumed. A +86 number
 * must then be a valid 11-digit mainland number. The outcome is returned in a
 * MobileValidationResult, and the first failed rule is also reported to the optional callback.
 */
package com.brirenix.util;

/**
 * 验证手机号码规范性
 */
public class MobileValidationUtil {
    /**
     * On a failed check exactly one of these methods is called; none is called when the number is
     * valid.
     */
    public interface onValidationCallback {
        public void onPrefixError();
        public void onCountryCodeError();
        public void onMobileNumberError();
    }

    /**
     * num must be non-null and non-empty, as check reads its first character without a guard.
     * country and mobile are passed by value, so check's assignments never reach them; callers
     * read the outcome only from res.
     */
    public static MobileValidationResult checkMobileNumValidity(String num, onValidationCallback callback) {
        MobileValidationResult res = new MobileValidationResult();
        String country = "+86";
        String mobile = "";

        //校验合法性：
        //a.以+或1-9开头，其余只能是数字
        //b.+开头时先取国家号
        check(num, country, mobile, res, callback);
        return res;
    }

    /**
     * check方法：
     * 第一个字符必须是+或者1-9，其余字符必须是数字。
     * 以+开头时，依次取前2-5位判断是否为国家号，取到的第一个合法国家号即为country，剩下的为手机号码。
     * 不以+开头时，默认国家号为+86，整串即为手机号码。
     * 国家号为+86时，手机号码必须是11位的合法号码。
     * @param s
     * @param c
     * @param m
     * @param res
     */
    private static void check(String s, String c, String m, MobileValidationResult res, onValidationCallback callback) {
        boolean isCsuccess = false;

        // A leading '0' is rejected here as a prefix error, not as a number error.
        if (!(s.charAt(0) == '+' || (s.charAt(0) <= '9' && s.charAt(0) >= '1'))) {
            // 第一个字符必须是+或者1-9
            if (callback != null) {
                callback.onPrefixError();
            }

            res.isValid = false;
            return;
        }

        for (int i = 1; i < s.length(); i++) {
            if (!((s.charAt(i) <= '9' && s.charAt(i) >= '0'))) {
                // 非法字符 不是第一位，则只能为整数。
                if (callback != null) {
                    callback.onMobileNumberError();
                }

                res.isValid = false;
                return;
            }
        }

        if (s.startsWith("+")) {
            // Prefixes of length 2 to 5, counting the '+', are tried in order, and the shortest
            // one CountryCodeUtil accepts wins. For "+86" followed by 11 digits, "+8" is tried
            // first and "+86" is used if "+8" is not accepted. A lone "+" never enters the loop
            // and ends as a country-code error.
            for (int i = 2; i <= 5 && i <= s.length(); i++) {
                // i代表要截取多少位，当作“+号代表的国家编号”使用
                if (CountryCodeUtil.isCountryCodeValid(s.substring(0, i))) {
                    c = s.substring(0, i);
                    isCsuccess = true;
                    // When the whole string is the country code, m stays empty and the empty check
                    // below reports a number error.
                    if (i < s.length()) {
                        m = s.substring(i, s.length());
                    }
                    break;
                }
            }

            if (!isCsuccess) {
                // 找不到合法的国家号
                res.isValid = false;
                if (callback != null) {
                    callback.onCountryCodeError();
                }
                return;
            }
        } else {
            m = s;
        }

        if (StringUtil.isEmpty(m)) {
            // 得到号码为空null，则返回错误
            if (callback != null) {
                callback.onMobileNumberError();
            }

            res.isValid = false;
            return;
        }

        // Only +86 numbers get a length and format check; numbers for any other accepted country
        // code pass once they are non-empty digits.
        if (StringUtil.equal(c, "+86")) {
            // 国籍为CN的手机号，只认11位
            if (m == null || m.length() != 11 || !StringUtil.isCNMobileValid(m)) {
                if (callback != null) {
                    callback.onMobileNumberError();
                }

                res.isValid = false;
                return;
            }
        }

        res.isValid = true;
        res.mobile = m;
        res.country = c;
    }

    /**
     * isValid is false unless every check passed, and country and mobile are set only in that
     * case, so they stay null on failure.
     */
    public static class MobileValidationResult {
        public boolean isValid;
        public String country;
        public String mobile;
    }

}
