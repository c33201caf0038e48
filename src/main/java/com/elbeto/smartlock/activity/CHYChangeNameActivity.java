/*
 * Lets the user rename the connected lock over Bluetooth. onCreate binds to HYBluetoothManager,
 * and the returned binder fills the name field with the connected device's name. saveAction checks
 * the input and asks for confirmation, then sends command 0x0a tagged "change_name". The reply
 * arrives as a RECEIVE_DATA local broadcast. dataReceiver passes it to a worker HandlerThread, and
 * handleChangeNameResult turns it into a what=2 message for the main thread. mainCallback then
 * shows the result; on success it broadcasts the new name and finishes.
 */
package com.elbeto.smartlock.activity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.HomeKeyWatcher;
import com.elbeto.smartlock.until.PacketUtils;
import com.yuwentong.smartlock.neutral.R;

import java.io.UnsupportedEncodingException;

public class CHYChangeNameActivity extends Activity implements View.OnClickListener {
	private LocalBroadcastManager broadcaster;
	/**
	 * Stays null until onServiceConnected runs and is cleared again on disconnect.
	 */
	private HYBluetoothManager.LocalBinder bluetoothService;
	private HomeKeyWatcher homePressMonitor;
	
	private AppCompatEditText nameText;

	/**
	 * workerHandler runs on the HandlerThread created in onCreate; mainHandler posts UI work back
	 * to the main looper.
	 */
	private Handler workerHandler;
	private Handler mainHandler;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			bluetoothService = (HYBluetoothManager.LocalBinder) service;
			// The field may not exist yet if the binder arrives before onCreate has looked it up,
			// so the name is set here only when it does.
			if (nameText != null) {
				nameText.setText(bluetoothService.getConnectedDevice().getName());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			bluetoothService = null;
		}
	};
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * Runs on the main thread for what=2 only. arg1 99 means timeout, 1 means success and 2 means
	 * failure. Any other arg1 just dismisses the progress dialog.
	 */
	private Handler.Callback mainCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 2: {
                		PacketUtils.dismissProgressDialog();
                		int errorCode = msg.arg1;
                		if(errorCode == 99){
                			PacketUtils.showToast(CHYChangeNameActivity.this,
                					getString(R.string.App_Timeout), Toast.LENGTH_LONG);
                		}else{
                			if(errorCode == 1){
                        		PacketUtils.showToast(CHYChangeNameActivity.this,
                        				getString(R.string.changeName_changeName_success), Toast.LENGTH_LONG);
                        		// The broadcast name is read from the field when the reply
                        		// arrives, not taken from the bytes that were sent.
                        		String newName = nameText.getEditableText().toString();
                        		
                  				// Other screens listening for BLUETOOTH_NAME get state 2 and the
                  				// new name so they can update their display.
                  				Intent intent = new Intent(getString(R.string.BLUETOOTH_NAME));
                  				intent.putExtra("state", 2);
                  				intent.putExtra("name", newName);
                  				broadcaster.sendBroadcast(intent);
                  				
                  				finish();
                  			}else if(errorCode == 2){
                  				PacketUtils.showToast(CHYChangeNameActivity.this,
                  						getString(R.string.changeName_changeName_failed), Toast.LENGTH_LONG);
                  			}
                		}
                	}
                break;
            }
            return false;
        }
    };

	/**
	 * Unpacks the forwarded broadcast extras (outData, data, type, arg1) on the worker thread.
	 * Only a "change_name" reply with type 0x0A is passed on.
	 */
	private Handler.Callback workerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				Bundle bundle = msg.getData();
				byte outData = bundle.getByte("outData");
				byte[] data = bundle.getByteArray("data");
				byte type = bundle.getByte("type");
				String identity = bundle.getString("arg1");
				if (identity != null) {
					if (identity.equals("change_name")) {
						if (type == (byte) 0x0A) {
							handleChangeNameResult(outData, data);
						}
					}
				}
			}

			return false;
		}
	};

	private void handleChangeNameResult(byte outData, byte[] data) {
		// An outData of 0xFE is treated as a timeout and mapped to arg1 99, posted at once.
		if (outData == (byte) 0xFE) {
			Message timeoutMessage = Message.obtain();
			timeoutMessage.what = 2;
			timeoutMessage.arg1 = 99;
			mainHandler.sendMessage(timeoutMessage);
		} else {
			if (data != null) {
				PacketUtils.printLog("unPacket修改蓝牙名称:" + PacketUtils.toHex(data));
				PacketUtils.dismissProgressDialog();
				// The first payload byte is the lock's status: 0x01 maps to success (arg1 1), and
				// any other value maps to failure (arg1 2).
				byte state = data[0];

				Message resultMessage = Message.obtain();
				resultMessage.what = 2;
				if ((byte) 0x01 == state) {
					resultMessage.arg1 = 1;
				} else {
					resultMessage.arg1 = 2;
				}
				// The result is posted 1000 ms later, so the toast and finish follow one second
				// after the reply.
				mainHandler.sendMessageDelayed(resultMessage, 1000);
			}
		}
	}

	/**
	 * RECEIVE_DATA is a shared action, so only extras whose arg1 is "change_name" are forwarded.
	 * Replies to other commands are ignored here.
	 */
	private BroadcastReceiver dataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				String identity = intent.getExtras().getString("arg1"); 
				if(identity != null){
					if (identity.equals("change_name")) {
						Message msg = Message.obtain();
						msg.what = 1;
						msg.setData(intent.getExtras());
						workerHandler.sendMessage(msg);
					} 
				}
			}
		}
	};

	HomeKeyWatcher.HomePressListener homePressListener = new HomeKeyWatcher.HomePressListener() {
		    @Override
		    public void onHomePressed() {
		    	Intent enterBackgorundIntent = new Intent(getString(R.string.ENTERBACKGROUND));
		    	broadcaster.sendBroadcast(enterBackgorundIntent);
		    	
	        	Intent intent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
	        	broadcaster.sendBroadcast(intent);
	        	
	        	finish();
		    }
		
		    @Override
		    public void onHomeLongPressed() {
		    	Intent enterBackgorundIntent = new Intent(getString(R.string.ENTERBACKGROUND));
		    	broadcaster.sendBroadcast(enterBackgorundIntent);
		    	
	        	Intent intent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
	        	broadcaster.sendBroadcast(intent);
	        	
	        	finish();
		    }
	};

	public void backAction(View view) {
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_changename);

		// The HandlerThread must be started before getLooper, otherwise the worker handler has no
		// looper; onDestroy quits it.
		HandlerThread thread = new HandlerThread("ChangeNameHandlerThread");
		thread.start();
		workerHandler = new Handler(thread.getLooper(), workerCallback);
		mainHandler = new Handler(Looper.getMainLooper(), mainCallback);
		
		nameText = findViewById(R.id.bluetoothName_text);
		// The name is also filled from onServiceConnected, which covers the binder arriving after
		// this point.
		if(bluetoothService != null){
			nameText.setText(bluetoothService.getConnectedDevice().getName());
		}
		
		broadcaster = LocalBroadcastManager.getInstance(this);
		Intent serviceIntent = new Intent(this, HYBluetoothManager.class);  //启动蓝牙数据处理服务
		// BIND_AUTO_CREATE starts the service if needed; the binder comes later through
		// serviceConnection, not from this call.
		bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		
		homePressMonitor = new HomeKeyWatcher(this);  //初始化 HomeKeyWatcher对象
		homePressMonitor.setOnHomePressedListener(homePressListener); //设置监听器
		homePressMonitor.startWatch();  //开始监听

		IntentFilter intentFilter = new IntentFilter(getResources().getString(R.string.RECEIVE_DATA));
		broadcaster.registerReceiver(dataReceiver, intentFilter);
		
        IntentFilter dismissFilter = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION)); 
        broadcaster.registerReceiver(finishReceiver,dismissFilter);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    homePressMonitor.stopWatch();
	    broadcaster.unregisterReceiver(dataReceiver);
	    broadcaster.unregisterReceiver(finishReceiver);
	    unbindService(serviceConnection);
	    // Quitting the looper ends the worker thread; any messages still queued on it are dropped.
	    workerHandler.getLooper().quit();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		
	}

	/**
	 * Checks run in order: blank name, byte length, no GATT connection, then same name as the
	 * current device. Each failure shows an alert and nothing is sent.
	 */
	public void saveAction(View view) {
		final String newName = nameText.getEditableText().toString();
		
		byte[] nameByte = new byte[0];
		try {
			nameByte = newName.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Only spaces are removed before the check, so a name made only of spaces counts as empty
		// but other whitespace does not.
		if(newName.replace(" ", "").length() == 0){
            PacketUtils.showAlertDialog(this, getString(R.string.changeName_nameText_empty));
		}else if(nameByte.length > 12){
            PacketUtils.showAlertDialog(this, getString(R.string.changeName_nameText_isLong));
		} else if(bluetoothService.getGatt() == null){
            PacketUtils.showAlertDialog(this, getString(R.string.more_noConnected));
		} else if(newName.equals(bluetoothService.getGatt().getDevice().getName())){
            PacketUtils.showAlertDialog(this, getString(R.string.changeName_oldPassword_equal_newPassword));
		} else {
	        String messages = String.format(getString(R.string.changeName_confirmPassword_alert_title), newName);
	        AlertDialog alertDialog = new AlertDialog.Builder(this)  
	                .setTitle(getString(R.string.tips))  
	                .setMessage(messages)
	                .setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {  
	                    @Override  
	                    public void onClick(DialogInterface dialog, int which) {  
	                    	PacketUtils.showProgressDialog(CHYChangeNameActivity.this,
	        						CHYChangeNameActivity.this.getString(R.string.app_waiting));
	                    	byte[] newNameBytes = new byte[0];
	                		try {
	                			newNameBytes = newName.getBytes("utf-8");
	                		} catch (UnsupportedEncodingException e) {
	                			e.printStackTrace();
	                		}
	            			byte[] data = new byte[0];
	            			// Names over 12 bytes were rejected earlier, so the name bytes are
	            			// shorter than the length 13 passed to concatPadded.
	            			data = PacketUtils.concatPadded(data, newNameBytes, 13);
	            			// The reply is only acted on when its arg1 is "change_name" and its
	            			// type is 0x0A, so these values pair with the checks in dataReceiver
	            			// and workerCallback.
	            			bluetoothService.sendCommand((byte) 0x0a, data, "change_name");
	            			dialog.dismiss();  
	                    }  
	                })  
	                .setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {  
	                    @Override  
	                    public void onClick(DialogInterface dialog, int whichButton) {  
	                        dialog.dismiss();  
	                    }  
	                }).create();
	        // Touching outside the dialog does not dismiss it; the user must pick confirm or
	        // cancel.
	        alertDialog.setCanceledOnTouchOutside(false);  
	        alertDialog.show();  
		}
	}
}
