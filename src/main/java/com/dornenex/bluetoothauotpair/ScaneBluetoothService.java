package com.dornenex.bluetoothauotpair;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Started service that scans for a scale named exactly "Electronic Scale" and hands the first
 * match to the shared chat service for connecting.
 */
public class ScaneBluetoothService  extends Service {
	private BluetoothAdapter mBtAdapter;
	
   public static String ACTION = "ScaneBluetoothService";
   private static String TAG = "ScaneBluetoothService";
   /**
    * Static so other classes can read whether a scan is running. It is set true when a scan starts
    * and false when a match connects or the scan finishes.
    */
   public static boolean discoverying = false;
   /**
    * Set when a running scan is cancelled for a new one: the finished broadcast the cancel still sends
    * belongs to the old scan and must not end the new one.
    */
   private boolean restarted = false;
   Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();

    @Override
	public void onCreate() {
		// Get local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		// The same receiver instance is registered twice. The single unregister in onDestroy
		// removes both registrations.
		this.registerReceiver(mReceiver, filter);
		// Register for broadcasts when discovery has started and finished
		filter = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		this.registerReceiver(mReceiver, filter);
	}
   


    @Override
	public void onStart(Intent intent,int startId){
	    super.onStart(intent, startId);
	    Log.e(TAG,"\u5f00\u59cb\u5faa\u73af\u626b\ufffd??\ufffd?\u52a1... ");
	    // Each start begins with an empty found set, so the count logged at the end covers only
	    // this scan.
	    devices.clear();
	    Log.e(TAG,"\u52a8\u626b\ufffd??\ufffd?\u52a1... ");
    	doDiscovery();
	}
    // 蓝牙搜索广播接收器
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 当设备扫描开始
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            	Intent startDiscoveryIntent = new Intent("ACTION_START_DISCOVERY");
                //发送广播 如果程序被杀掉了也能接收
                sendBroadcast(startDiscoveryIntent);
            // 当找到扫描的设备
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            	
            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	Log.e("test", "ACTION_FOUND!" + device.getName());
            	// Only an exact, case-sensitive name match is used. Other devices are ignored and
            	// the scan goes on.
            	if (device != null && device.getName() != null && (device.getName().equals("Electronic Scale"))) {
            		Log.e(TAG,"连接未绑定设备 ："+device.getName());
            		devices.add(device);
                	// Without a chat service the match is only recorded, and scanning continues
                	// until the finished broadcast arrives.
                	if(BluetoolUtil.mChatService != null) {
        				BluetoolUtil.mChatService.connect(device, true);
        				BluetoolUtil.lastDevice = device;
        				// Discovery is cancelled once a connection is requested, and the service
        				// stops itself, which leads to onDestroy.
        				mBtAdapter.cancelDiscovery();
        				discoverying = false;
		                Log.e(TAG,"\u626b\ufffd??\u5b8c\ufffd?\uff1a" + devices.size());
		                ScaneBluetoothService.this.stopSelf();
        			}
                }
            // 当扫描结束
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            	if (restarted) {
            		restarted = false;
            		return;
            	}
            	discoverying = false;
                Log.e(TAG,"\u626b\ufffd??\u5b8c\ufffd?\uff1a" + devices.size());
                ScaneBluetoothService.this.stopSelf();
            } 
        }
    };
    
  

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
		
		this.unregisterReceiver(mReceiver);
		 ScaneBluetoothService.this.stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {
		if(devices.size() > 0 ) {
			devices.clear();
		}
		// With no adapter the method returns without scanning. The flag keeps its previous value
		// and the service stays running.
		if (mBtAdapter == null) {
			return;
		}


		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
			discoverying = false;
			restarted = true;
		}
		
		discoverying = true;
		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
	}

}
