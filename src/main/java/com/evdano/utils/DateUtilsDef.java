/*
 * Converts between date text, epoch values and display text, all with Chinese-locale formats; each
 * method returns "" instead of throwing on bad input.
 */
package com.evdano.utils;

import com.evdano.dating.Dating;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间的转换
 */
public class DateUtilsDef {

	/**
	 * Each entry is the first day of that month that belongs to the next sign; STARS has thirteen
	 * entries so late December reaches index 12.
	 */
	private static final int[] STAR_DAYS = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };
	private static final String[] STARS = { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
			"巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座" };

	/**
	 * 把日期文字按pattern转成毫秒数的文字，无法解析时返回""
	 */
	public String getTime(String date, String pattern) {
		try {
			return String.valueOf(new SimpleDateFormat(pattern, Locale.CHINA).parse(date).getTime());
		} catch (Exception e) {
			Log.e("getTime", e.toString());
			return "";
		}
	}

	/**
	 * 把Unix秒数按pattern转成日期文字
	 */
	public String getDateTime(String seconds, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(Long.parseLong(seconds) * 1000));
		} catch (Exception e) {
			Log.e("getDateTime", e.toString());
			return "";
		}
	}

	/**
	 * 从Unix秒数到现在的时间距离，如"5分钟"、"3小时"、"2天"
	 */
	public String twoDateDistance(String seconds, Dating myApp) {
		long minutes;
		try {
			minutes = (System.currentTimeMillis() / 1000 - Long.parseLong(seconds)) / 60;
		} catch (NumberFormatException e) {
			return "";
		}
		// Under one minute, or a time in the future, still shows "1分钟"; 90 minutes gives "1小时" and
		// 45 days gives "1个月".
		if (minutes < 60)
			return Math.max(minutes, 1) + "分钟";
		long hours = minutes / 60;
		if (hours < 24)
			return hours + "小时";
		long days = hours / 24;
		if (days < 30)
			return days + "天";
		if (days < 365)
			return days / 30 + "个月";
		return days / 365 + "年";
	}

	/**
	 * 生日（yyyy-M-d）对应的星座
	 */
	public String getStar(String birthday) {
		try {
			String[] parts = birthday.split("-");
			int month = Integer.parseInt(parts[1]);
			int day = Integer.parseInt(parts[2]);
			// "1990-1-25": 25 is not below 20, so STARS[1]; a month outside 1 to 12 throws and
			// yields "".
			return day < STAR_DAYS[month - 1] ? STARS[month - 1] : STARS[month];
		} catch (Exception e) {
			return "";
		}
	}
}
