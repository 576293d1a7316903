package com.brirenix.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ChineseCalendarTest {

    /**
     * Known lunar dates (new year, Laba, a leap month, the year's last day) and the out-of-range
     * and unparseable inputs, which come back unchanged.
     */
    @Test
    public void convertsSolarBirthdayToLunar() {
        assertEquals("丙申年正月初一", ChineseCalendar.calculateBirthdayChineseCalendar("2016年02月08日"));
        assertEquals("乙未年腊月初八", ChineseCalendar.calculateBirthdayChineseCalendar("2016年01月17日"));
        assertEquals("丁酉年闰六月初一", ChineseCalendar.calculateBirthdayChineseCalendar("2017年07月23日"));
        assertEquals("己亥年腊月三十", ChineseCalendar.calculateBirthdayChineseCalendar("2020年01月24日"));
        assertEquals("乙未年正月十五", ChineseCalendar.calculateBirthdayChineseCalendar("2015年03月05日"));
        assertEquals("1900年01月30日", ChineseCalendar.calculateBirthdayChineseCalendar("1900年01月30日"));
        assertEquals("abc", ChineseCalendar.calculateBirthdayChineseCalendar("abc"));
    }
}
