/*
 * Keeps the shared BluetoothChatService in BluetoolUtil.mChatService running and turns its Handler
 * messages into app-wide broadcasts. onCreate creates that service with this class's mHandler only
 * if none exists yet, and starts it only from STATE_NONE. mHandler maps connection states to
 * ACTION_NOT_FOUND_DEVICE, ACTION_FOUND_DEVICE or ACTION_CONNECT_SUCCESS, sends received bytes as
 * a hex string in ACTION_READ_DATA, and reports errors as ACTION_CONNECT_ERROR. Replies to the
 * scale go out through the same shared mChatService.
 */
package com.dornenex.bluetoothauotpair;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

/**
 * 体重秤通信
 * 连接体重秤获取数据服务
 */
public class TimeService extends Service{
	private static final String TAG="TimeService";
	
	@Override
	public void onCreate() {
		// The instance is static and shared, so a later TimeService reuses the existing one, and
		// messages keep going to the Handler it was created with.
		if (BluetoolUtil.mChatService == null) {// 启动蓝牙服务
			BluetoolUtil.mChatService = new BluetoothChatService(this, mHandler);
		}
		
		// Starting only from STATE_NONE leaves a service that is already listening, connecting or
		// connected untouched.
		if(BluetoolUtil.mChatService != null &&
				BluetoolUtil.mChatService.getState() == BluetoothChatService.STATE_NONE) {
			// Start the Bluetooth chat services
			BluetoolUtil.mChatService.start();
		
		}
		
		Log.d(TAG, "开始循环扫描");
	}

	
	@Override
	public void onStart(Intent intent,int startID)
	{
		super.onStart(intent, startID);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The Handler is bound to the looper of the thread that constructs the service, so
	 * handleMessage runs there.
	 */
	private final  Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case BluetoothChatService.MESSAGE_STATE_CHANGE: // 连接状态变化
                switch (msg.arg1) {
                	// STATE_NONE and STATE_LISTEN both mean no link to a device, so they fall
                	// through to the same broadcast.
                	case BluetoothChatService.STATE_NONE:
                	case BluetoothChatService.STATE_LISTEN:
                		//刷新UI
            		 Intent notFoundIntent = new Intent("ACTION_NOT_FOUND_DEVICE");
            	       //发送广播 如果程序被杀掉了也能接收
            	        sendBroadcast(notFoundIntent);
                	break;
	                case BluetoothChatService.STATE_CONNECTING: {
		            		 Intent foundDeviceIntent = new Intent("ACTION_FOUND_DEVICE");
		            	     sendBroadcast(foundDeviceIntent);
		            	   
	                      break;
	                }
	                case BluetoothChatService.STATE_CONNECTED: {
	                	Intent connectSuccessIntent = new Intent("ACTION_CONNECT_SUCCESS");
            	        //发送广播 如果程序被杀掉了也能接收
            	        sendBroadcast(connectSuccessIntent);
	                	break;
	                }
	            }
	            break;
            case BluetoothChatService.MESSAGE_READ:{ // 读取数据
            	// The buffer can hold more than was read; msg.arg1 is the count of valid bytes,
            	// e.g. arg1 = 3 copies readBuf[0] to readBuf[2].
            	byte[] readBuf = (byte[]) msg.obj;  
				byte[] validBytes = new byte[msg.arg1];
				if (validBytes != null) {  
					for (int i = 0; i < validBytes.length; i++) {  
						validBytes[i] = readBuf[i];  
					}  
				}

            	String readMessage = StringUtils.bytes2HexString(validBytes);
            	// A reading starting with "cf" makes the service write the fixed reply from
            	// sendClose2Device before the data is broadcast.
            	if(readMessage.startsWith("cf")){
            		sendClose2Device();
            	}
            	
            	//读取到数据就刷新
            	Intent readDataIntent = new Intent("ACTION_READ_DATA");
            	// Receivers get the reading under the extra key "readMessage" as a hex string.
            	readDataIntent.putExtra("readMessage",readMessage);
                sendBroadcast(readDataIntent);
            	Log.e("test", "读取到数据：" + readMessage);
                break;
            }
            // A completed write produces no broadcast.
            case BluetoothChatService.MESSAGE_WRITE: // 写入数据
            	byte[] writeBuf = (byte[]) msg.obj;  
                // construct a string from the buffer
                String writeMessage = new String(writeBuf);
                // 发送数据到设备成功。
                break;
            // A message whose what is 4 broadcasts ACTION_CONNECT_SUCCESS, the same as
            // STATE_CONNECTED.
            case 4: // 已连接设备
			    Intent connectSuccessIntent = new Intent("ACTION_CONNECT_SUCCESS");
	     	    //发送广播 如果程序被杀掉了也能接收
	     	    sendBroadcast(connectSuccessIntent);
                break;
            case BluetoothChatService.MESSAGE_CONNECTION_ERROR: // 连接出错
		        Intent connectErrorIntent = new Intent("ACTION_CONNECT_ERROR");
		        //发送广播 如果程序被杀掉了也能接收
		        sendBroadcast(connectErrorIntent);
                break;
            }
        }
    };
    
    /**
     * Builds a hex command body of three "01" fields, height, age and a final "01", then frames it
     * as "FE" + body + BCC. With height 168 and age 30, the body is "010101a81e01".
     */
    private void getDateFromDevice() {
    	
    	StringBuffer sendAllCommond = new StringBuffer();
    	//该条数据用来传输数据代表三个意思：
    	//一是计量单位 ；二是传输数据
    	sendAllCommond.append("01"); //kg
    	sendAllCommond.append("01"); //同步验证 正在重启使用
    	sendAllCommond.append("01");

		int userHeight = 168;//身高

		// Values up to 15 get a leading "0" so each field is two hex digits, e.g. 9 becomes "09";
		// this holds only for values from 0 to 255.
		if(userHeight > 15) {			
			sendAllCommond.append(Integer.toHexString(userHeight));
    	}
    	else { 
    		sendAllCommond.append("0"+Integer.toHexString(userHeight));
    	}
		
		
		int userAge = 30;//年龄
		
    	if(userAge > 15) {			
			sendAllCommond.append(Integer.toHexString(userAge));
    	}
    	else { 
    		sendAllCommond.append("0"+Integer.toHexString(userAge));
    	}
    	sendAllCommond.append("01");

    	//发送至设备
    	if(BluetoolUtil.mChatService != null) {
    		Log.e("test", "\u6570\ufffd?\ufffd\uff1a" + sendAllCommond.toString());
        	// The BCC is computed over the body bytes only, without the "FE" header.
        	String bbc = StringUtils.getBCC(StringUtils.hexStringToByteArray(sendAllCommond.toString()));
        	String msg = "FE" + sendAllCommond.toString() + bbc;
    		Log.e("test", "\u5199\u5165\u6570\ufffd?\ufffd\uff1a" + msg);
        	byte[] sendMessage = StringUtils.hexStringToByteArray(msg);
    		BluetoolUtil.mChatService.write(sendMessage);
    	}
    	
		Log.e("test", "=================================================");
    }
    
    /**
     * 告诉体重秤同步数据成功。
     */
    private void sendClose2Device() {
    	if(BluetoolUtil.mChatService != null) {
    		// A fixed 16-hex-digit string, written to the device as eight bytes.
    		String msg = "fd35000000000035";
    		Log.e("test", "写入数据:" + msg);
        	byte[] sendMessage = StringUtils.hexStringToByteArray(msg);
    		BluetoolUtil.mChatService.write(sendMessage);
    	}
    	
		Log.e("test", "=================================================");
    }
}
