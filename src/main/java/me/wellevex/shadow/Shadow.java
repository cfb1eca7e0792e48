/*
 * Scans for, connects to and talks with a Bluetooth Low Energy band, reporting every outcome
 * through an optional ShadowCallback. A scan result whose advertising data passes
 * Device.isShadowDevice chooses the target, connect() opens GATT on the main thread, and the GATT
 * callbacks then chain: connected leads to service discovery, which fills the shared
 * characteristics list and writes the pairing code, and a four-byte pairing write reported back
 * leads to onConnected. Reads and writes look up characteristics in that list, so they only work
 * after service discovery. Read results for sport records carry shared progress state across
 * successive reads.
 */
package me.wellevex.shadow;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.wellevex.shadow.model.DayPedoMeter;
import me.wellevex.shadow.model.PedoMeter;

public class Shadow extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback {
	private final String TAG = getClass().getSimpleName();
	private final boolean D = true;

	private Context context;
	private Device shadow;

	private ShadowCallback callback;

	private BluetoothAdapter adapter;
	private BluetoothManager manager;

	private BluetoothDevice device;
	private BluetoothGatt gatt;

	/**
	 * Filled by onServicesDiscovered; getCharacteristic searches only this list, so before
	 * discovery every read or write reports "not found" and error(null).
	 */
	private List<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();

	/**
	 * Bound to the main looper so connect() opens and reopens GATT on the main thread whichever
	 * thread calls it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Progress state for a series of sport-record reads: prog_first is the first record's
	 * timestamp, prog_max the span from it to the time it was read, prog_cur the span already
	 * covered; all three reset to 0 when a temporary record arrives.
	 */
	private long prog_first = 0;
	private float prog_max = 0, prog_cur = 0;

	/**
	 * Band identity that can be parcelled between Android components or stored as JSON and
	 * restored with valueOf.
	 */
	public static class Device implements Parcelable {
		private String name, address, code;

		public Device() {
			super();
		}

		/**
		 * Both name and code come from the advertised name, so code ends up as the text after the
		 * first "-" in that name; a null name would throw in setCode.
		 */
		public Device(BluetoothDevice device) {
			super();
			setName(device.getName());
			setAddress(device.getAddress());
			setCode(device.getName());
		}

		/**
		 * Reads fields in the same order writeToParcel writes them; changing one order without the
		 * other mixes up the fields.
		 */
		private Device(Parcel in) {
			name = in.readString();
			address = in.readString();
			code = in.readString();
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		/**
		 * Derived from name each call rather than read from the code field; for name "AB-1234" it
		 * returns "1234", and with no "-" indexOf gives -1 so the whole name is returned.
		 */
		public String getCode() {
			return name.substring(name.indexOf("-") + 1);
		}

		/**
		 * Keeps only the text after the first "-": "AB-1234" is stored as "1234".
		 */
		public void setCode(String code) {
			if (code.indexOf("-") != -1) {
				this.code = code.substring(code.indexOf("-") + 1);
			} else {
				this.code = code;
			}
		}

		public byte[] getCodeBytes() {
			return getCodeBytes(true);
		}

		/**
		 * Each of four characters is cast to a byte, so only the low eight bits of each char are
		 * kept.
		 */
		public byte[] getCodeBytes(boolean isCommand) {
			byte[] bc = new byte[4];
			if (isCommand) {
				// Takes characters 6 to 9 of the name, so the name must be at least 10 characters
				// long or charAt throws.
				for (int i = 6; i < 10; i++) {
					int value = name.charAt(i);
					bc[i - 6] = (byte) value;
				}
			} else {
				// Takes the first four characters of code, which must therefore be at least four
				// characters long.
				for (int i = 0; i < 4; i++) {
					int value = code.charAt(i);
					bc[i] = (byte) value;
				}
			}
			return bc;
		}

		public String toJson() {
			Gson gson = new Gson();
			return gson.toJson(this);
		}

		/**
		 * Empty input gives null rather than an empty Device.
		 */
		public static Device valueOf(String json) {
			return StringUtils.isEmpty(json) ? null : (new Gson().fromJson(json, Device.class));
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			dest.writeString(address);
			dest.writeString(code);
		}

		public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
			@Override
			public Device createFromParcel(Parcel in) {
				return new Device(in);
			}

			@Override
			public Device[] newArray(int size) {
				return new Device[size];
			}
		};

		/**
		 * 解析广播数据的各段（长度、类型、数据），数据按两字节交换顺序后查找“FF00”标识。
		 */
		public static boolean isShadowDevice(byte[] scanRecord) {
			// Advertising data is a run of segments, each a length byte followed by that many
			// bytes (a type byte and len - 1 data bytes); parsing stops at a zero length or a
			// length that would run past the array.
			for (int i = 0; i < scanRecord.length; i++) {
				int len = scanRecord[i] & 0xFF;
				if (len == 0 || len > scanRecord.length - 1 - i) {
					break;
				}
				int type = scanRecord[i + 1];
				byte[] values = new byte[(len - 1)];
				for (int x = 0; x < len - 1; x++) {
					values[x] = scanRecord[i + 2 + x];
				}
				byte[] bDatas = new byte[(len - 1)];
				// An odd data length is copied as is; an even one has each byte pair swapped, so
				// data a b c d becomes b a d c before the hex text is searched for "FF00".
				for (int y = 0; y < (len - 1) && bDatas.length > 0; y++) {
					if (bDatas.length % 2 == 1) {
						bDatas[y] = values[y];
					} else {
						bDatas[y + 1] = values[y];
						bDatas[y] = values[y + 1];
						y++;
					}
				}
				// Adding len here plus the loop's own i++ moves i to the next segment's length
				// byte: a segment at index 0 with len 3 leaves the next one at index 4.
				i = i + len;
				String result = ShadowUtils.bytesToString(bDatas);
				if (result.indexOf("FF00") > -1) {
					return true;
				}
			}
			return false;
		}
	}

	public Shadow() {
		super();
	}

	/**
	 * 创建一个Shadow对象，读写手环设备。
	 * 
	 * @param context
	 *            当前上下文环境（不可为空）
	 * @param shadow
	 *            需要连接的目标设备，传递null则进入新机配对模式（设备可为空）
	 * @param callback
	 *            设备信息回调，后期在此回调处理设备的各项操作
	 */
	public Shadow(Context context, Device shadow, ShadowCallback callback) {
		super();
		this.context = context;
		this.shadow = shadow;
		this.callback = callback;
		// Both the manager and its adapter are needed later: the adapter for scanning and remote
		// devices, the manager for connection state.
		this.manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		this.adapter = this.manager.getAdapter();
	}

	/**
	 * 创建一个Shadow对象，进入新机配对模式。
	 * 
	 * @param context
	 *            当前上下文环境（不可为空）
	 */
	public Shadow(Context context) {
		this(context, null, null);
	}

	/**
	 * 创建一个Shadow对象，进入新机配对模式，此模式下执行各项操作需要添加回调信息ShadowCallback。
	 * 
	 * @param context
	 *            当前上下文环境（不可为空）
	 * @param callback
	 *            设备信息回调，后期在此回调处理设备的各项操作
	 */
	public Shadow(Context context, ShadowCallback callback) {
		this(context, null, callback);
	}

	/**
	 * 扫描蓝牙设备。
	 */
	public void startScan() {
		if (D) Log.e(TAG, "+++ START SCAN +++");
		try {
			// Stopping first keeps repeated startScan calls from leaving an earlier scan
			// registered with this callback; a failure here is ignored.
			adapter.stopLeScan(this);
		} catch (Exception e) {
		}
		adapter.startLeScan(this);
	}

	/**
	 * 停止扫描蓝牙设备。
	 */
	public void stopScan() {
		if (D) Log.e(TAG, "+++ STOP SCAN +++");
		adapter.stopLeScan(this);
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (D) Log.e(TAG, "+++ ON LE SCAN +++");
		// With a saved target only a device with the same address is connected; with none, the
		// first matching band found becomes the target.
		if (Device.isShadowDevice(scanRecord)) {
			if (this.shadow != null) {
				if (this.shadow.getAddress().equals(device.getAddress())) {
					// The saved Device is replaced so name and code come from the live
					// advertisement, which connect and syncCode then use.
					this.shadow = new Device(device);
					connect();
					if (callback != null) {
						callback.onDiscovered(new Device(device));
					}
				}
			} else {
				this.shadow = new Device(device);
				connect();
				if (callback != null) {
					callback.onDiscovered(this.shadow);
				}
			}
		} else {
			Log.w(TAG, String.format("BluetoothDevice: %s（%s）", device.getName(), device.getAddress()));
		}
	}

	/**
	 * 自动连接。
	 */
	public void connect() {
		if (D) Log.e(TAG, "+++ CONNECT +++");
		try {
			stopScan();
		} catch (Exception e) {
		}
		// A GATT object is created once and reused with connect() afterwards; disconnect() clears
		// it, so the next connect builds a new one with autoConnect false.
		handler.post(new Runnable() {
			@Override
			public void run() {
				device = adapter.getRemoteDevice(shadow.getAddress());
				if (gatt == null) {
					gatt = device.connectGatt(context, false, Shadow.this);
				} else {
					gatt.connect();
				}
			}
		});
	}

	/**
	 * 断开连接。
	 */
	public void disconnect() {
		if (D) Log.e(TAG, "+++ DISCONNECT +++");
		try {
			gatt.disconnect();
			// close() below unregisters this callback before the band's disconnection is
			// reported, so it is reported here.
			if (callback != null) {
				callback.onDisconnected();
			}
		} catch (NullPointerException e) {
			// Reached when gatt is null, that is when no connection was ever opened or it was
			// already closed; the listener still learns it is disconnected.
			if (callback != null) {
				callback.onDisconnected();
			}
		} catch (Exception e) {
			if (callback != null) {
				callback.error(e);
			}
		} finally {
			try {
				gatt.close();
			} catch (Exception e) {
			}

			// Clearing both fields makes isConnected return false and makes the next connect()
			// create a fresh GATT object.
			gatt = null;
			device = null;
		}
	}

	/**
	 * 返回连接状态。
	 */
	public boolean isConnected() {
		// Needs both an open GATT object and the manager reporting GATT state connected for the
		// stored device.
		return (gatt != null && BluetoothProfile.STATE_CONNECTED == manager.getConnectionState(device,
				BluetoothGatt.GATT));
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		if (D) Log.e(TAG, "+++ ON CONNECTION STATE CHANGE +++");
		// Any non-success status reports error(null) whatever the new state.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			switch (newState) {
			case BluetoothProfile.STATE_CONNECTED:
				if (D) Log.i(TAG, "连接成功，正在发现服务...");
				// Uses the stored gatt field; discovery must finish before any characteristic can
				// be read or written.
				this.gatt.discoverServices();
				if (callback != null) {
					callback.onConnecting();
				}
				break;

			case BluetoothProfile.STATE_CONNECTING:
				if (D) Log.i(TAG, "正在连接...");
				if (callback != null) {
					callback.onConnecting();
				}
				break;

			case BluetoothProfile.STATE_DISCONNECTING:
				if (D) Log.i(TAG, "正在断开连接...");
				if (callback != null) {
					callback.onDisconnecting();
				}
				break;

			case BluetoothProfile.STATE_DISCONNECTED:
				if (D) Log.i(TAG, "断开连接成功");
				if (callback != null) {
					callback.onDisconnected();
				}
				break;
			}
		} else {
			if (callback != null) {
				callback.error(null);
			}
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		if (D) Log.e(TAG, "+++ ON SERVICES DISCOVERED +++");
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (D) Log.i(TAG, "搜索连接服务成功...");

			// Main-service characteristics are gathered and the battery characteristic from the
			// separate battery service is appended, so one list serves every lookup.
			characteristics = gatt.getService(Constants.BAND_SERVICE_MAIN).getCharacteristics();
			characteristics.add(gatt.getService(Constants.BAND_SERVICE_BATTERY).getCharacteristic(
					Constants.BAND_CHARACTERISTIC_BATTERY));

			if (characteristics.size() > 0) {
				// Sending the pairing code is the next step of connecting; onConnected comes only
				// when that write is reported back.
				syncCode();
				if (callback != null) {
					callback.onConnecting();
				}
			} else {
				if (callback != null) {
					callback.error(null);
				}
			}
		} else {
			if (D) Log.e(TAG, "搜索连接服务失败，状态码：" + status);
			if (callback != null) {
				callback.error(null);
			}
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		if (D) Log.e(TAG, "+++ ON CHARACTERISTIC READ +++");
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (characteristic.getUuid().equals(Constants.BAND_CHARACTERISTIC_DAILY)) {
				DayPedoMeter pedo = DayPedoMeter.parse(characteristic);
				if (callback != null) {
					callback.onDayPedoMeterRead(pedo);
				}
			} else if (characteristic.getUuid().equals(Constants.BAND_CHARACTERISTIC_SPORT)) {
				int progress = 0;
				PedoMeter memory = PedoMeter.parse(characteristic);
				if (!memory.isTempData()) {
					Date ndate = new Date(memory.getYear(), memory.getMonth(), memory.getDay(), memory.getHour(),
							memory.getMinute());
					// The first non-temporary record, or one older than the first, restarts the
					// span at now minus its time; later records measure how far past the first
					// they are. Example: first record 1000 s before now gives prog_max 1000, and a
					// record 250 s after it gives prog_cur 250 and progress 25.
					if (prog_max != 0 && ndate.getUnixTimestamp() >= prog_first) {
						prog_cur = ndate.getUnixTimestamp() - prog_first;
					} else {
						prog_max = new Date().getUnixTimestamp() - ndate.getUnixTimestamp();
						prog_first = ndate.getUnixTimestamp();
					}
					try {
						// Float division by zero yields NaN or infinity, which the int cast turns
						// into 0 or the largest int and the clamps below bring into range.
						progress = (int) ((prog_cur / prog_max) * 100);
					} catch (Exception e) {
					}

					if (progress <= 0) {
						progress = 0;
					}
					// Progress is capped at 99 while records are still coming, matching the 0 to
					// 99 range documented on onPedoMeterRead.
					if (progress >= 100) {
						progress = 99;
					}
				} else {
					// A temporary record ends the series: progress state is reset, the record is
					// reported with progress 0, and the band's clock is read next.
					prog_first = 0;
					prog_max = 0;
					prog_cur = 0;
				}
				if (callback != null) {
					callback.onPedoMeterRead(memory, progress);
				}
				if (memory.isTempData()) {
					readDateTime();
				}
			} else if (characteristic.getUuid().equals(Constants.BAND_CHARACTERISTIC_DATE)) {
				// Stored bytes are offsets: year from 2000, month and day from 1, so month byte 0
				// is month 1. syncDateTime writes the inverse encoding.
				int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) + 2000;
				int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1) + 1;
				int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2) + 1;
				int hour = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
				int minute = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
				int second = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
				if (D) Log.i(TAG, year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second);

				long now_timestamp = new Date().getUnixTimestamp();
				long dev_timestamp = new Date(year, month, day, hour, minute, second).getUnixTimestamp();
				// A band clock more than 60 seconds ahead or behind is rewritten with the phone's
				// current time; the read value is still reported unchanged.
				if (now_timestamp - dev_timestamp > 60 || now_timestamp - dev_timestamp < -60) {
					Date now = new Date();
					syncDateTime(now.getYear(), now.getMonth(), now.getDay(), now.getHour(), now.getMinute(),
							now.getSecond());
				}

				if (callback != null) {
					callback.onDateTimeRead(year, month, day, hour, minute, second);
				}
			} else if (characteristic.getUuid().equals(Constants.BAND_CHARACTERISTIC_BATTERY)) {
				int battery = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				if (D) Log.i(TAG, "当前电量：" + battery + "%");
				if (callback != null) {
					callback.onBatteryRead(battery);
				}
			}
		} else {
			if (characteristic.getUuid().equals(Constants.BAND_CHARACTERISTIC_DAILY)
					&& callback != null) {
				callback.error(null);
			}

			if (characteristic.getUuid().equals(Constants.BAND_CHARACTERISTIC_SPORT)
					&& callback != null) {
				callback.error(null);
			}

			if (characteristic.getUuid().equals(Constants.BAND_CHARACTERISTIC_DATE)
					&& callback != null) {
				callback.error(null);
			}

			if (characteristic.getUuid().equals(Constants.BAND_CHARACTERISTIC_BATTERY)
					&& callback != null) {
				callback.error(null);
			}
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		if (D) Log.e(TAG, "+++ ON CHARACTERISTIC WRITE +++");
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (characteristic.getUuid().equals(Constants.BAND_CHARACTERISTIC_PAIR)) {
				byte[] val = characteristic.getValue();
				// Writes to the pairing characteristic are told apart by value length: four bytes
				// is the pairing code from syncCode, one byte is the display switch from
				// syncDisplayCode.
				if (val.length == 4) {
					if (D) Log.i(TAG, "写入配对码到手环，连接成功。");
					if (callback != null) {
						callback.onConnected();
					}
				} else if (val.length == 1) {
					if (val[0] == 1) {
						if (D) Log.i(TAG, "点亮手环显示配对码成功");
						if (callback != null) {
							callback.onCodeDisplayed(true);
						}
					} else if (val[0] == 0) {
						if (D) Log.i(TAG, "恢复手环到正在状态成功（关闭显示的配对码）");
						if (callback != null) {
							callback.onCodeDisplayed(false);
						}
					} else {
						if (callback != null) {
							callback.error(null);
						}
					}
				} else {
					if (callback != null) {
						callback.error(null);
					}
				}
			} else if (characteristic.getUuid().equals(Constants.BAND_CHARACTERISTIC_USER)) {
				if (D) Log.i(TAG, "写入手环配置成功");
				if (callback != null) {
					callback.onConfigurationSynchronized();
				}
			} else if (characteristic.getUuid().equals(Constants.BAND_CHARACTERISTIC_DATE)) {
				if (D) Log.i(TAG, "时间同步成功");
				if (callback != null) {
					callback.onDateTimeSynchronized();
				}
			}
		} else {
			if (D) Log.e(TAG, "写入数据失败：特征（" + characteristic.getUuid().toString() + "）、数据（"
					+ ShadowUtils.bytesToString(characteristic.getValue()) + "）");

			if (characteristic.getUuid().equals(Constants.BAND_CHARACTERISTIC_PAIR)) {
				if (callback != null) {
					callback.error(null);
				}
			} else if (characteristic.getUuid().equals(Constants.BAND_CHARACTERISTIC_USER)) {
				if (callback != null) {
					callback.error(null);
				}
			} else if (characteristic.getUuid().equals(Constants.BAND_CHARACTERISTIC_DATE)) {
				if (callback != null) {
					callback.error(null);
				}
			}
		}
	}

	public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
		// Linear search by UUID; returns the first match, or null when discovery has not filled
		// the list or the band lacks that characteristic.
		for (BluetoothGattCharacteristic characteristic : characteristics) {
			if (characteristic.getUuid().equals(uuid)) {
				return characteristic;
			}
		}
		return null;
	}

	public void writeCharacteristic(UUID uuid, byte[] value) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
		if (characteristic != null) {
			characteristic.setValue(value);
			// A false return means the request was not queued, so no write callback will follow;
			// error(null) is the only report in that case.
			if (gatt.writeCharacteristic(characteristic)) {
				if (D) Log.i(TAG, "写入成功，特征（" + uuid.toString() + "）、数据（" + ShadowUtils.bytesToString(value) + "）");
			} else {
				if (D) Log.e(TAG, "写入失败，特征（" + uuid.toString() + "）、数据（" + ShadowUtils.bytesToString(value) + "）");
				if (callback != null) {
					callback.error(null);
				}
			}
		} else {
			if (D) Log.e(TAG, "特征（" + uuid.toString() + "）不存在");
			if (callback != null) {
				callback.error(null);
			}
		}
	}

	public void readCharacteristic(UUID uuid) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
		if (characteristic != null) {
			// Unlike writes, a rejected read is only logged; the listener gets no error and no
			// read callback.
			if (gatt.readCharacteristic(characteristic)) {
				if (D) Log.i(TAG, "读取成功，特征（" + uuid.toString() + "）");
			} else {
				if (D) Log.i(TAG, "读取失败，特征（" + uuid.toString() + "）");
			}
		} else {
			if (D) Log.e(TAG, "特征（" + uuid.toString() + "）不存在");
			if (callback != null) {
				callback.error(null);
			}
		}
	}

	public void readPedoMeter() {
		readCharacteristic(Constants.BAND_CHARACTERISTIC_SPORT);
	}

	public void readDayPedoMeter() {
		readCharacteristic(Constants.BAND_CHARACTERISTIC_DAILY);
	}

	public void readDateTime() {
		readCharacteristic(Constants.BAND_CHARACTERISTIC_DATE);
	}

	public void readBattery() {
		readCharacteristic(Constants.BAND_CHARACTERISTIC_BATTERY);
	}

	/**
	 * 同步手环配置。
	 * 
	 * @param height
	 *            身高
	 * @param weight
	 *            体重
	 * @param sex
	 *            性别
	 * @param age
	 *            年龄
	 * @param goal_step
	 *            步数目标（步）
	 */
	public void syncConfiguration(int height, float weight, int sex, int age, int goal_step) {
		// Splits the goal into two bytes, low first: 10000 steps gives low 16 and high 39, since
		// 39 × 256 + 16 = 10000.
		int goal_low = goal_step % 256;
		int goal_high = (goal_step - goal_low) / 256;
		// Each value is cast to one byte, so weight loses its fraction (65.7 is sent as 65) and
		// only the low eight bits of each other value are kept.
		byte[] d = { (byte) height, (byte) weight, (byte) sex, (byte) age, (byte) goal_low, (byte) goal_high };
		writeCharacteristic(Constants.BAND_CHARACTERISTIC_USER, d);
	}

	/**
	 * 同步手环时间。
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
	public void syncDateTime(int year, int month, int day, int hour, int minute, int second) {
		// Encodes the same offsets that onCharacteristicRead removes when decoding the date
		// characteristic.
		byte[] d = { (byte) (year - 2000), (byte) (month - 1), (byte) (day - 1), (byte) hour, (byte) minute,
				(byte) second };
		writeCharacteristic(Constants.BAND_CHARACTERISTIC_DATE, d);
	}

	/**
	 * 同步配对码（新手环配对使用）。
	 */
	public void syncCode() {
		// Requires a target Device whose name has at least 10 characters, since getCodeBytes()
		// reads characters 6 to 9 of the name.
		byte[] bc = shadow.getCodeBytes();
		writeCharacteristic(Constants.BAND_CHARACTERISTIC_PAIR, bc);
	}

	/**
	 * 点亮/关闭手环显示的配对码。
	 * 
	 * @param show 显示
	 */
	public void syncDisplayCode(boolean show) {
		// Writes a single byte, 1 to show and 0 to hide, which onCharacteristicWrite recognises by
		// its one-byte length.
		byte[] bc = new byte[] { (byte) (show ? 1 : 0) };
		writeCharacteristic(Constants.BAND_CHARACTERISTIC_PAIR, bc);
	}

	/**
	 * 禁用蓝牙适配器。
	 */
	public void disable() {
		// Only acts when the adapter exists and is on, so repeated calls do nothing more.
		if (adapter != null && adapter.isEnabled()) {
			adapter.disable();
		}
	}
}
