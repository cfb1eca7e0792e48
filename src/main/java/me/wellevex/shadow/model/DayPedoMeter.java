/*
 * Decodes a Bluetooth GATT characteristic value into one day's pedometer totals. A 12-byte value
 * carries the newest day's steps, distance and calorie. A 16-byte value is a history record that
 * adds a check byte and a date ahead of the same three totals. parse fills an instance through its
 * setters. isTempData then separates undated records from dated ones, using the stored length and
 * the 0xff defaults of year, month and day.
 */
package me.wellevex.shadow.model;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belsatec.weight.model.Date;

public class DayPedoMeter{
	private int length;
	private int bcc;
	/**
	 * 0xff in year, month and day means "no date". The defaults stay for 12-byte values, and for
	 * history records where any date byte is 0xff.
	 */
	private int year = 0xff;
	private int month = 0xff;
	private int day = 0xff;

	private int steps;
	private float distance;
	private float calorie;

	public DayPedoMeter() {
	}

	/**
	 * Returns null if the value is null, because the length read throws NullPointerException. A
	 * value of any other length gives an object with only length set.
	 */
	public static DayPedoMeter parse(BluetoothGattCharacteristic characteristic) {
		Date recordDate = new Date();
		DayPedoMeter sport = new DayPedoMeter();
		try {
			sport.setLength(characteristic.getValue().length);
			if (characteristic.getValue().length == 12) {  //最新一天的数据
				sport.setSteps(characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT32, 0));
				// The device sends tenths, so a raw value of 1234 becomes 123.4.
				float distance = (characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT32, 4) * 0.1f);
				sport.setDistance(distance);
				float calorie = (characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT32, 8) * 0.1f);
				sport.setCalorie(calorie);
			} else if (characteristic.getValue().length == 16) {// 历史数据
				sport.setBcc(characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT8, 0));
				int d = characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT8, 1);
				int m = characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT8, 2);
				int y = characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT8, 3);
				if ((d != 0xff) && (m != 0xff) && (y != 0xff)) {
					// The bytes hold a zero-based day and month and a year offset from 2000, so 1
					// is added to each and 2000 to the year. The result is then stepped back one
					// day before it is stored.
					recordDate = new Date(y + 2000, m + 1, d + 1);
					recordDate.addDay(-1);
					sport.setDay(recordDate.getDay());
					sport.setMonth(recordDate.getMonth());
					sport.setYear(recordDate.getYear());
				}
				int steps = characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT32, 4);
				// A UINT32 with its top bit set does not fit in a Java int and comes back
				// negative, so it is clamped to 0. The same applies to distance and calorie below.
				if (steps < 0) {
					steps = 0;
				}
				sport.setSteps(steps);
				float distance = (characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT32, 8) * 0.1f);
				if (distance < 0) {
					distance = 0;
				}
				sport.setDistance(distance);
				float calorie = (characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT32, 12) * 0.1f);
				if (calorie < 0) {
					calorie = 0;
				}
				sport.setCalorie(calorie);
			}
		} catch (NullPointerException e) {
			sport = null;
		}
		return sport;
	}

	/**
	 * 是否为临时数据（最新一天的数据或没有日期的数据）
	 */
	public boolean isTempData() {
		// && binds tighter than ||, so this is true when length is 12, or when all three date
		// fields are 0xff.
		return length == 12 || day == (0xff) && month == (0xff)
				&& year == (0xff);
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getBcc() {
		return bcc;
	}

	public void setBcc(int bcc) {
		this.bcc = bcc;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public float getCalorie() {
		return calorie;
	}

	public void setCalorie(float calorie) {
		this.calorie = calorie;
	}

}
