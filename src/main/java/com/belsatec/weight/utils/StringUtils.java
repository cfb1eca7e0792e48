/*
 * Text helpers used across the app: emptiness checks, joining and splitting, relative times for
 * posted dates, and an MD5 hex digest.
 */
package com.belsatec.weight.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * null or a text of length 0. Takes String as well as an EditText's Editable.
	 */
	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Joins the parts with glue between them: ("," , {"1","2"}) gives "1,2".
	 */
	public static String implode(String glue, String[] parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				sb.append(glue);
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/**
	 * The inverse of implode. The separator is taken literally, and empty parts at the end are
	 * kept, so every slot comes back.
	 */
	public static String[] explode(String separator, String str) {
		// Example: explode(",", "a,,b,") gives {"a", "", "b", ""}; Pattern.quote makes a separator
		// such as "." or "|" match only itself.
		return str.split(Pattern.quote(separator), -1);
	}

	/**
	 * 友好时间: a "yyyy-MM-dd HH:mm:ss" time as 刚刚, N分钟前, N小时前, 昨天, 前天, N天前, or as the date
	 * itself once it is more than 10 days old. A text that does not parse comes back unchanged, null
	 * gives "".
	 */
	public static String friendly_time(String sdate) {
		if (isEmpty(sdate))
			return "";
		Calendar time = Calendar.getInstance();
		try {
			// Locale.US keeps parsing independent of the device language; all six fields of the
			// pattern must be present.
			time.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(sdate));
		} catch (ParseException e) {
			return sdate;
		}
		Calendar now = Calendar.getInstance();
		// Whole elapsed minutes, truncated: 119 seconds gives 1.
		long minutes = (now.getTimeInMillis() - time.getTimeInMillis()) / 60000;
		// Whole calendar days between the two dates, not 24-hour periods.
		Calendar day = (Calendar) time.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		Calendar today = (Calendar) now.clone();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// Rounding absorbs the hour by which a daylight-saving change makes a day 23 or 25 hours
		// long.
		long days = Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / 86400000.0);
		if (days == 0) {
			if (minutes < 1)
				return "刚刚";
			if (minutes < 60)
				return minutes + "分钟前";
			// Same day only: posted at 08:10 and read at 20:05 is 715 minutes, which gives 11小时前.
			return (minutes / 60) + "小时前";
		}
		if (days == 1)
			return "昨天";
		if (days == 2)
			return "前天";
		if (days > 2 && days <= 10)
			return days + "天前";
		// The first 10 characters are the yyyy-MM-dd part of the input.
		return sdate.substring(0, 10);
	}

	/**
	 * MD5 of the UTF-8 text as 32 lower-case hex digits.
	 */
	public static String getMd5Hash(String input) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps the leading zero, so 0x0A becomes "0a" and the result is always 32
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both are turned unchecked because every Java platform must provide MD5 and UTF-8.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
