package me.wellevex.shadow;

import me.wellevex.shadow.model.DayPedoMeter;
import me.wellevex.shadow.model.PedoMeter;

/**
 * Every method has an empty default, so subclasses override only what they need. GATT callbacks
 * run on Bluetooth binder threads, and error is usually passed null.
 */
public abstract class ShadowCallback {
	/**
	 * 回调（BLE）扫描到设备。
	 * 
	 * @param shadow
	 *            扫描到的设备
	 */
	public void onDiscovered(Shadow.Device shadow) {
	}

	/**
	 * 回调（BLE）开始尝试连接设备。
	 */
	public void onConnecting() {

	}

	/**
	 * 回调（BLE）连接设备成功。
	 */
	public void onConnected() {

	}

	/**
	 * 回调（BLE）开始尝试断开设备。
	 */
	public void onDisconnecting() {

	}

	/**
	 * 回调（BLE）断开设备成功。
	 */
	public void onDisconnected() {

	}

	/**
	 * 回调点亮/关闭手环显示的配对码。
	 * 
	 * @param bShow
	 *            点亮设备显示的配对码
	 */
	public void onCodeDisplayed(boolean bShow) {

	}

	/**
	 * 回调（BLE）时间同步成功。
	 */
	public void onDateTimeSynchronized() {

	}

	/**
	 * 回调（BLE）设备信息同步成功。
	 */
	public void onConfigurationSynchronized() {

	}

	/**
	 * 回调（BLE）运动记录读取成功。
	 * 
	 * @param memory
	 *            运动记录
	 * @param progress
	 *            读取进度(0-99)
	 */
	public void onPedoMeterRead(PedoMeter memory, int progress) {

	}

	/**
	 * 回调（BLE）本日运动数据读取成功。
	 * 
	 * @param dpm
	 *            运动数据
	 */
	public void onDayPedoMeterRead(DayPedoMeter dpm) {

	}

	/**
	 * 回调（BLE）时间读取成功。
	 * 
	 * @param year
	 *            年
	 * @param month
	 *            月
	 * @param day
	 *            日
	 * @param hour
	 *            时
	 * @param minute
	 *            分
	 * @param second
	 *            秒
	 */
	public void onDateTimeRead(int year, int month, int day, int hour, int minute, int second) {

	}

	/**
	 * 回调（BLE）电量读取成功。
	 * 
	 * @param battery
	 *            电量
	 */
	public void onBatteryRead(int battery) {

	}

	/**
	 * 回调（BLE）发生错误。
	 * 
	 * @param e
	 *            异常
	 */
	public void error(Exception e) {

	}
}
