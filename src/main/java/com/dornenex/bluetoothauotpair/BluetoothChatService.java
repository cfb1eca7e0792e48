/*
 * Keeps at most one classic Bluetooth RFCOMM link to the scale. connect starts a ConnectThread; on
 * success that thread hands its socket to connected, which starts a ConnectedThread that reads
 * until the stream ends or fails. Every state change goes through setState, which also posts the
 * new state to the handler, so a receiver sees 2 then 3 on success, or 2, then 5, then 1 on
 * failure. The changing fields are guarded by the service's monitor. Each worker passes itself to
 * connectionFailed, so a thread replaced by a newer connect or start cannot report an error or
 * reset the state.
 */
package com.dornenex.bluetoothauotpair;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * 体重秤的经典蓝牙（RFCOMM/SPP）连接。连接在后台线程建立，读到的数据经 Handler 交给 TimeService：
 * what 1 状态变化（arg1 为新状态），2 读到数据（obj 为 byte[]，arg1 为长度），3 已写入（obj 为 byte[]），
 * 5 连接失败或断开。A separate "connected" message (what 4) is not sent: state 3 already reports the
 * connection once, so the user frame is written to the scale once.
 */
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";

	/** 串口服务（SPP）的标准 UUID */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0; // 未启动
	public static final int STATE_LISTEN = 1; // 已启动，等待连接
	public static final int STATE_CONNECTING = 2; // 正在连接
	public static final int STATE_CONNECTED = 3; // 已连接

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_CONNECTION_ERROR = 5;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Read and written only inside synchronized methods or blocks, so callers and worker threads
	 * see one consistent value.
	 */
	private int mState;

	public BluetoothChatService(Context context, Handler handler) {
		// Null on a device without Bluetooth; only ConnectThread.run uses it, and it checks for
		// null first.
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		// arg1 carries the new state and arg2 is unused (-1); the handler receives the message on
		// its own thread, not on the caller's.
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * 启动服务：关闭已有连接，进入等待连接状态。
	 */
	public synchronized void start() {
		// Closing the sockets makes a blocked connect or read throw; that thread then calls
		// connectionFailed, but by then it no longer matches either field, so no error message
		// follows.
		cancelThreads();
		setState(STATE_LISTEN);
	}

	/**
	 * 连接设备。
	 * 
	 * @param secure true 用加密的 RFCOMM 连接，false 用不加密的
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		cancelThreads();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		// The thread starts before the state becomes 2, but its outcome goes through synchronized
		// code, so this state 2 message is always queued before the 3 or 5 that the thread causes.
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket) {
		// Cleared without cancel, because the socket this thread opened is the one handed on and
		// must stay open.
		mConnectThread = null;
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		// The reader is already running at this point, so a MESSAGE_READ can reach the handler
		// before this state 3 message.
		setState(STATE_CONNECTED);
	}

	/**
	 * 发送数据到设备，未连接时不发送。
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			// The thread is picked up under the lock, but the write runs outside it so a slow
			// socket write does not hold up connect, start or the workers; if the link drops
			// meanwhile, the failure is only logged by ConnectedThread.write.
			r = mConnectedThread;
		}
		r.write(out);
	}

	/**
	 * Not synchronized itself; every caller already holds the service's monitor.
	 */
	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * 连接失败或断开：通知出错，回到等待连接状态。
	 */
	private synchronized void connectionFailed(Thread from) {
		// A thread that was already replaced by a newer connection reports nothing.
		if (from != mConnectThread && from != mConnectedThread)
			return;
		// The error is posted first and start then posts state 1, so the handler sees 5 before 1.
		mHandler.obtainMessage(MESSAGE_CONNECTION_ERROR).sendToTarget();
		start();
	}

	/**
	 * 连接线程：建立 RFCOMM 连接，成功后交给 ConnectedThread。
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;

		public ConnectThread(BluetoothDevice device, boolean secure) {
			BluetoothSocket tmp = null;
			try {
				// secure selects an authenticated, encrypted RFCOMM socket; both variants look up
				// the SPP service record on the device.
				tmp = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
						: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "create socket failed", e);
			}
			// Stays null if creation failed; run then throws inside the try around connect and
			// reports through connectionFailed.
			mmSocket = tmp;
		}

		public void run() {
			// 连接前停止扫描，扫描会拖慢连接
			if (mAdapter != null)
				mAdapter.cancelDiscovery();
			try {
				// Blocks until the link is up or fails; cancel closing the socket from another
				// thread also makes it throw.
				mmSocket.connect();
			} catch (Exception e) {
				Log.e(TAG, "connect failed", e);
				cancel();
				connectionFailed(this);
				return;
			}
			// Checked under the lock: if connect or start ran during the blocking connect, this
			// thread is stale and closes its own socket instead of replacing the newer link.
			synchronized (BluetoothChatService.this) {
				if (mConnectThread != this) {
					cancel();
					return;
				}
				connected(mmSocket);
			}
		}

		public void cancel() {
			try {
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 已连接线程：循环读取数据交给 Handler，写入数据到设备。
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "socket streams failed", e);
			}
		}

		public void run() {
			// One buffer serves every read; each message gets its own copy.
			byte[] buffer = new byte[1024];
			int bytes;
			while (true) {
				try {
					// Blocks; returns -1 at end of stream or throws once cancel closes the socket,
					// and both end the loop through connectionFailed.
					bytes = mmInStream.read(buffer);
					if (bytes < 0)
						throw new IOException("end of stream");
					// A copy per message, so the next read cannot overwrite bytes not yet handled.
					mHandler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
				} catch (Exception e) {
					Log.e(TAG, "disconnected", e);
					connectionFailed(this);
					return;
				}
			}
		}

		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				// The caller's array is sent in the message as is, without a copy.
				mHandler.obtainMessage(MESSAGE_WRITE, buffer.length, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
