/*
 * An age split into years, months and days, plus gapDay, formatted as Chinese age strings. A
 * negative day value means the baby is not yet born. Then a gapDay no more than
 * PregnancyPeriodDays before birth is shown as pregnancy weeks and days, and anything earlier as
 * before birth.
 */
package com.brirenix.bean;

import java.io.Serializable;

public class BabyAge implements Serializable {

    /**
     * Public and not final, so any code can change the period that beforePregnancy and
     * getPregnancyDayString use.
     */
    public static int PregnancyPeriodDays = 280;
    
    public int year;
    public int month;
    public int day;
    public int gapDay;
    
    public BabyAge() {}
    
    public BabyAge(int year, int month, int day, int gapDay) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.gapDay = gapDay;
    }

    public boolean beforeBirth() {
        return getDay() < 0;
    }
    
    public boolean beforePregnancy() {
        // With the default of 280, a gapDay of -280 or less counts as before pregnancy.
        return gapDay <= -PregnancyPeriodDays;
    }
    
    public int getDay() {
        // A rough ordering value using 366 days a year and 30 a month, e.g. 1 year 2 months 3 days
        // gives 366+60+3 = 429; beforeBirth uses only its sign.
        return year * 366 + month * 30 + day;
    }
    
    /**
     * Overloads rather than overrides Object.equals, so collections and hash maps do not use it;
     * gapDay is ignored.
     */
    public boolean equals(BabyAge babyAge) {
        return year == babyAge.year && month == babyAge.month && day == babyAge.day;
    }
    
	@Override
	public String toString() {
		return year + "-" + month + "-" + day;
	}
	
    public boolean isBirthDay() {
        // True on each yearly anniversary (month and day both 0) and on day 1 of age 0.
        return (month == 0 && day == 0) || (year == 0 && month == 0 && day == 1);
    }
    
    public String getMonthString() {
        if (beforeBirth()) {
            return "出生前";
        }
        if (year != 0) {
            if (month == 0) {
                return year + "岁";
            }
            return year + "岁" + month + "个月";
        }
        return month + "个月";
    }
    
    public int getMonth() {
        return year * 12 + month;
    }
    
    public String getPregnancyDayString() {
        // Example: a gapDay of -100 leaves 180 days, i.e. 25 weeks and 5 days, giving "孕25周5天";
        // parts equal to zero are left out.
        int necessDays = PregnancyPeriodDays + gapDay;
        int weeks = necessDays / 7;
        int days = necessDays % 7;
        
        return "孕" + (weeks > 0 ? weeks + "周" : "") + (days > 0 ? days + "天" : "");
    }
    
    /**
     * @return 个月零天/岁月/岁
     */
    public String getDayString() {
        if (beforeBirth()) {
            return beforePregnancy() ? "出生前" : getPregnancyDayString();
        }
        
        // Under one year: days only, months only, or months plus days; zero parts are omitted.
        if (year == 0) {
            if (month == 0) {
                return day + "天";
            }
            if (day == 0) {
                return month + "个月";
            }
            return month + "个月零" + day + "天";
        } else {
            if (month > 0) {
                if (day == 0) {
                    return year + "岁" + month + "个月";
                } else {
                    return year + "岁" + month + "个月零" + day + "天";
                }
            } else {
                if (day == 0) {
                    return year + "岁";
                } else {
                    return year + "岁零" + day + "天";
                }
            }
        }
    }
    
    /**
     * Same branches as getDayString but without "零" between parts, e.g. 1 year and 5 days gives
     * "1岁5天" instead of "1岁零5天".
     */
    public String getDayString2() {
        if (beforeBirth()) {
            return beforePregnancy() ? "出生前" : getPregnancyDayString();
        }
        
        if (year == 0) {
            if (month == 0) {
                return day + "天";
            }
            if (day == 0) {
                return month + "个月";
            }
            return month + "个月" + day + "天";
        } else {
            if (month > 0) {
                if (day == 0) {
                    return year + "岁" + month + "个月";
                } else {
                    return year + "岁" + month + "个月" + day + "天";
                }
            } else {
                if (day == 0) {
                    return year + "岁";
                } else {
                    return year + "岁" + day + "天";
                }
            }
        }
    }
}
