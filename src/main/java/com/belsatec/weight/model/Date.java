/*
 * Wraps one epoch-millisecond value and converts it through a fresh Calendar in the default time
 * zone on every read or change, so every field is computed from time and nothing else is cached.
 * Constructors turn year-month-day parts, a java.util.Date or a raw number into that value;
 * valueOf first parses text into parts. The add and set helpers write the new instant back into
 * time, and the format methods build fixed-width strings from the getters.
 */
package com.belsatec.weight.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

/**
 * A local date and time to the second. Months are 1-based (1 = January) in the constructors,
 * getMonth() and setMonth(); getDay() is the day of the month. getTimestamp() is in epoch
 * milliseconds, getUnixTimestamp() in epoch seconds. The add and set methods change this object.
 */
public class Date implements Serializable {

	private static final long serialVersionUID = -3551937452283613547L;

	private long time; // epoch milliseconds

	public Date() {
		this(System.currentTimeMillis(), false);
	}

	public Date(int year, int month, int day) {
		this(year, month, day, 0, 0, 0);
	}

	public Date(int year, int month, int day, int hour, int minute) {
		this(year, month, day, hour, minute, 0);
	}

	public Date(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the milliseconds and every other field, so two Dates built from the same
		// numbers hold the same time. month - 1 turns the 1-based month into Calendar's 0-based
		// one, and the lenient Calendar rolls overflow over, so month 13 becomes January of the
		// next year.
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		time = c.getTimeInMillis();
	}

	public Date(java.util.Date date) {
		this(date.getTime(), false);
	}

	/**
	 * @param unix true when t is in epoch seconds, false when it is in milliseconds
	 */
	public Date(long t, boolean unix) {
		// Example: t = 90 with unix true stores 90,000 ms; with false it stores 90.
		time = unix ? t * 1000 : t;
	}

	/**
	 * Reads "yyyy-MM", "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss" and the like ("2014年05月06日", unpadded
	 * numbers): the numbers in order are year, month, day, hour, minute, second; missing ones are
	 * the first day of the month at 00:00:00.
	 */
	public static Date valueOf(String text) {
		int[] v = {0, 1, 1, 0, 0, 0};
		int n = 0;
		// Splitting on runs of non-digits leaves an empty first part when the text begins with a
		// non-digit; the length check skips it, and numbers after the sixth are ignored. Example:
		// "yyyy-MM" text yields two numbers, so n is 2 and day, hour, minute and second keep 1, 0,
		// 0, 0.
		for (String part : text.trim().split("\\D+")) {
			if (part.length() > 0 && n < v.length) {
				v[n++] = Integer.parseInt(part);
			}
		}
		// Text with no digits at all, an empty string included, leaves n at 0 and is rejected; a
		// digit run too long for int makes parseInt throw NumberFormatException.
		if (n == 0) {
			throw new IllegalArgumentException("Not a date: " + text);
		}
		return new Date(v[0], v[1], v[2], v[3], v[4], v[5]);
	}

	private Calendar calendar() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c;
	}

	/**
	 * Returns this so calls chain, as in new Date().addMonth(1).addDay(-1); Calendar.add clamps
	 * the day, so adding one month to the 31st gives the last day of a shorter month.
	 */
	private Date add(int field, int amount) {
		Calendar c = calendar();
		c.add(field, amount);
		time = c.getTimeInMillis();
		return this;
	}

	/**
	 * Calendar.set is lenient, so setDay(0) moves to the last day of the previous month.
	 */
	private void set(int field, int value) {
		Calendar c = calendar();
		c.set(field, value);
		time = c.getTimeInMillis();
	}

	public Date addDay(int days) {
		return add(Calendar.DAY_OF_MONTH, days);
	}

	public Date addMonth(int months) {
		return add(Calendar.MONTH, months);
	}

	public Date addYear(int years) {
		return add(Calendar.YEAR, years);
	}

	/**
	 * Calendar days from other to this: positive when this is on a later day, 0 on the same day.
	 */
	public int compareDay(Date other) {
		// Both sides are cut to midnight first, and rounding absorbs a 23- or 25-hour day at a
		// daylight-saving change: 23 h / 24 h = 0.958, which rounds to 1.
		return (int) Math.round((startOfDay() - other.startOfDay()) / 86400000.0);
	}

	private long startOfDay() {
		Calendar c = calendar();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public boolean isToday() {
		return compareDay(new Date()) == 0;
	}

	public int getYear() {
		return calendar().get(Calendar.YEAR);
	}

	public int getMonth() {
		return calendar().get(Calendar.MONTH) + 1;
	}

	public void setMonth(int month) {
		set(Calendar.MONTH, month - 1);
	}

	public int getDay() {
		return calendar().get(Calendar.DAY_OF_MONTH);
	}

	public void setDay(int day) {
		set(Calendar.DAY_OF_MONTH, day);
	}

	public int getHour() {
		return calendar().get(Calendar.HOUR_OF_DAY);
	}

	public void setHour(int hour) {
		set(Calendar.HOUR_OF_DAY, hour);
	}

	public int getMinute() {
		return calendar().get(Calendar.MINUTE);
	}

	public void setMinute(int minute) {
		set(Calendar.MINUTE, minute);
	}

	public int getSecond() {
		return calendar().get(Calendar.SECOND);
	}

	public void setSecond(int second) {
		set(Calendar.SECOND, second);
	}

	public long getTimestamp() {
		return time;
	}

	public long getUnixTimestamp() {
		return time / 1000;
	}

	public String getYyyyMMDate() {
		// Locale.US keeps the digits ASCII and the padding fixed whatever the device locale, so
		// these strings parse back through valueOf.
		return String.format(Locale.US, "%04d-%02d", getYear(), getMonth());
	}

	public String getYyyyMMddDate() {
		return String.format(Locale.US, "%04d-%02d-%02d", getYear(), getMonth(), getDay());
	}

	public String getMMddDate() {
		return String.format(Locale.US, "%02d-%02d", getMonth(), getDay());
	}

	public String getHHmmDate() {
		return String.format(Locale.US, "%02d:%02d", getHour(), getMinute());
	}

	public String getYyyyMMdd_HHmmssDate() {
		return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", getYear(), getMonth(), getDay(),
				getHour(), getMinute(), getSecond());
	}
}
