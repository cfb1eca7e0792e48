/*
 * Decodes a Bluetooth GATT characteristic value into one per-minute pedometer record. Byte 0 is a
 * check byte, then minute, hour, zero-based day, zero-based month, the year offset from 2000, and
 * a flag. These are followed by UINT16 steps at offset 7, UINT16 distance in tenths at offset 9,
 * and a UINT8 calorie count in tenths at offset 11. parse writes defaults first and then
 * overwrites them field by field. isTempData recognises the all-0xff date that parse normalises.
 */
package me.wellevex.shadow.model;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 计步器模型
 *
 */
public class PedoMeter {
	private int bcc;
	private int minute; // 分钟
	private int hour; // 小时
	private int day; // 日
	private int month; // 月
	private int year; // 年

	private int flag;

	// 每分钟的数据
	private int minute_steps; // 每分钟的用户步数
	private float minute_distance; // 每分钟用户行走的路程
	private float minute_calorie; // 每分钟用户消耗的能量

	/**
	 * Always returns an object, never null. getIntValue returns null when the offset runs past the
	 * value. Unboxing that null into an int setter throws NullPointerException, which is caught,
	 * so a short value keeps its fields parsed so far plus the defaults.
	 */
	public static PedoMeter parse(BluetoothGattCharacteristic characteristic) {
		PedoMeter pedoMeter = new PedoMeter();
		try {
			pedoMeter.setYear(0xff);
			pedoMeter.setMonth(0xff);
			pedoMeter.setDay(0xff);
			pedoMeter.setMinuteSteps(0);
			pedoMeter.setMinuteCalorie(0);
			pedoMeter.setMinuteDistance(0);
			pedoMeter.setBcc(characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 0));
			pedoMeter.setMinute(characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 1));
			// 换算5分钟
			pedoMeter.setMinute(pedoMeter.getMinute()
					- pedoMeter.getMinute() % 5);
			pedoMeter.setHour(characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 2));
			// Byte values are stored as one-based day and month and an absolute year. For example,
			// a day byte of 9 is stored as day 10.
			pedoMeter.setDay(characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 3) + 1);
			pedoMeter.setMonth(characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 4) + 1);
			pedoMeter.setYear(characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 5) + 2000);
			// 将空的日期置为空
			if (pedoMeter.getYear() - 2000 == 0xff && pedoMeter.getMonth() - 1 == 0xff
					&& pedoMeter.getDay() - 1 == 0xff && pedoMeter.getHour() == 0xff
					&& pedoMeter.getMinute() == 0xff) {
				pedoMeter.setYear((0xff));
				pedoMeter.setMonth((0xff));
				pedoMeter.setDay((0xff));
				pedoMeter.setHour((0xff));
				pedoMeter.setMinute((0xff));
			}
			pedoMeter.setFlag(characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 6));
			pedoMeter.setMinuteSteps(characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT16, 7));
			// Raw 153 becomes 15.3.
			float minute_distance = characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT16, 9);
			minute_distance = minute_distance * 0.1f;
			pedoMeter.setMinuteDistance(minute_distance);
			// Calorie is a single unsigned byte, so one minute holds at most 25.5.
			float minute_calorie = characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 11);
			minute_calorie = minute_calorie * 0.1f;
			pedoMeter.setMinuteCalorie(minute_calorie);

		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return pedoMeter;
	}

	/**
	 * 是否为没有日期时间的临时数据
	 */
	public boolean isTempData() {
		return year == (0xff) && month == (0xff) && day == (0xff)
				&& hour == (0xff) && minute == (0xff);
	}

	public int getBcc() {
		return bcc;
	}

	public void setBcc(int bcc) {
		this.bcc = bcc;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getMinuteSteps() {
		return minute_steps;
	}

	public void setMinuteSteps(int minute_steps) {
		this.minute_steps = minute_steps;
	}

	public float getMinuteDistance() {
		return minute_distance;
	}

	public void setMinuteDistance(float minute_distance) {
		this.minute_distance = minute_distance;
	}

	public float getMinuteCalorie() {
		return minute_calorie;
	}

	public void setMinuteCalorie(float minute_calorie) {
		this.minute_calorie = minute_calorie;
	}
}
