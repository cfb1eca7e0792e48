package com.dornenex.bluetoothauotpair;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * 体重秤蓝牙的共享状态：TimeService 建立的连接服务、扫描服务最后连接的设备。
 */
public class BluetoolUtil {
	/** 蓝牙连接服务（TimeService 创建，扫描服务用它连接体重秤） */
	public static BluetoothChatService mChatService;
	/** 最后连接的体重秤 */
	public static BluetoothDevice lastDevice;
	/**
	 * Nothing in the app assigns this, so it stays null and HomeWeightInfoFragment.stopLefu does
	 * not switch the phone's Bluetooth off (which would also cut the band of the sport tab).
	 */
	public static BluetoothAdapter mBluetoothAdapter;
}
