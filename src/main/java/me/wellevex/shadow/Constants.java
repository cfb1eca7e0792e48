package me.wellevex.shadow;

import java.util.UUID;

/**
 * 手环（BLE）服务与特征的 UUID。
 * 
 * The band's own UUIDs are not known from this code, so the main service and its characteristics
 * use a 128-bit base chosen for this project (c5f1xxxx-7d2e-4b6a-9e31-5a8d2f6b1c40). A band or a
 * test double must offer these. The battery service and level are the standard Bluetooth SIG ones
 * (0x180F / 0x2A19).
 */
public class Constants {
	/** 手环主服务 */
	public static final UUID BAND_SERVICE_MAIN = UUID.fromString("c5f10000-7d2e-4b6a-9e31-5a8d2f6b1c40");
	/** 当天计步（读） */
	public static final UUID BAND_CHARACTERISTIC_DAILY = UUID.fromString("c5f10001-7d2e-4b6a-9e31-5a8d2f6b1c40");
	/** 5 分钟运动记录（读） */
	public static final UUID BAND_CHARACTERISTIC_SPORT = UUID.fromString("c5f10002-7d2e-4b6a-9e31-5a8d2f6b1c40");
	/** 手环时间（读/写） */
	public static final UUID BAND_CHARACTERISTIC_DATE = UUID.fromString("c5f10003-7d2e-4b6a-9e31-5a8d2f6b1c40");
	/** 个人信息（写） */
	public static final UUID BAND_CHARACTERISTIC_USER = UUID.fromString("c5f10004-7d2e-4b6a-9e31-5a8d2f6b1c40");
	/** 配对码（写） */
	public static final UUID BAND_CHARACTERISTIC_PAIR = UUID.fromString("c5f10005-7d2e-4b6a-9e31-5a8d2f6b1c40");

	/** 电池服务 */
	public static final UUID BAND_SERVICE_BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	/** 电池电量（读） */
	public static final UUID BAND_CHARACTERISTIC_BATTERY = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
}
