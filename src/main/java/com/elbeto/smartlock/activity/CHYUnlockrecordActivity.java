package com.elbeto.smartlock.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbeto.smartlock.c.UnlockRecord;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.HomeKeyWatcher;
import com.elbeto.smartlock.until.LockSettings;
import com.elbeto.smartlock.until.PacketUtils;
import com.yuwentong.smartlock.neutral.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

public class CHYUnlockrecordActivity extends Activity implements View.OnClickListener {

	private boolean										needsRequest;
	private int											recordCount	= 0;
	private int											recordIndex	= 0;
	private HYBluetoothManager.LocalBinder				bluetoothBinder;
	private LocalBroadcastManager						localBroadcaster;
	private LockSettings								lockSettings;
	private HomeKeyWatcher								homeKeyWatcher;
	private Handler										uiHandler;
	private Handler										recordHandler;
	private RecordAdapter								adapter;

	private class RecordAdapter extends BaseAdapter {
		private ArrayList<UnlockRecord>	records	= new ArrayList<UnlockRecord>();

		private RecordAdapter(Context context) {
		}

		public void addRecord(UnlockRecord record) {
			if (!records.contains(record)) {
				records.add(record);
			}
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				convertView = inflater.inflate(R.layout.record_list_item, null);
			}
			UnlockRecord record = (UnlockRecord) getItem(position);
			String name = record.getName();
			if (record.isAdmin()) {
				name = getString(R.string.admin_user_nameEmpty);
			}
			TextView nameText = convertView.findViewById(R.id.nameText);
			nameText.setText(name);
			String type;
			if (record.getType() == 1) {
				type = getString(R.string.touch_touchlist_passwordunlock);
			} else if (record.getType() == 2) {
				type = getString(R.string.touch_touchlist_touchunlock);
			} else if (record.getType() == 3) {
				type = getString(R.string.touch_touchlist_idcardunlock);
			} else if (record.getType() == 4) {
				type = getString(R.string.touch_touchlist_touristunlock);
			} else if (record.getType() == 6) {
				type = getString(R.string.touch_touchlist_bluetoothunlock);
			} else {
				type = getString(R.string.touch_touchlist_nounlocktype);
			}
			TextView typeText = convertView.findViewById(R.id.typeText);
			typeText.setText(type);
			int time = record.getTime();
			int year = ((time >> 26) & 0x1F) + 2000;
			byte month = (byte) ((time >> 22) & 0x0F);
			byte day = (byte) ((time >> 17) & 0x1F);
			byte hour = (byte) ((time >> 12) & 0x1F);
			byte minute = (byte) ((time >> 6) & 0x3F);
			byte second = (byte) ((time >> 0) & 0x3F);
			String timeformat = String.format(Locale.US, "%d-%s%d-%s%d %s%d:%s%d:%s%d", year, (month > 9 ? "" : "0"), month, (day > 9 ? "" : "0"), day, (hour > 9 ? "" : "0"), hour, (minute > 9 ? "" : "0"), minute, (second > 9 ? "" : "0"), second);
			TextView timeText = convertView.findViewById(R.id.timeText);
			timeText.setText(timeformat);
			return convertView;
		}

	}

	private ServiceConnection	serviceConnection	= new ServiceConnection() {
														@Override
														public void onServiceConnected(ComponentName className, IBinder service) {
															bluetoothBinder = (HYBluetoothManager.LocalBinder) service;
															if (hasWindowFocus()) onWindowFocusChanged(true);
														}

														@Override
														public void onServiceDisconnected(ComponentName className) {
															bluetoothBinder = null;
														}
													};

	private BroadcastReceiver	finishReceiver		= new BroadcastReceiver() {
														@Override
														public void onReceive(Context context, Intent intent) {
															finish();
														}
													};

	private Handler.Callback	uiCallback			= new Handler.Callback() {
														@Override
														public boolean handleMessage(Message msg) {
															switch (msg.what) {
															case 2:
																if (msg.arg1 == 99) {// timeout
																	adapter.notifyDataSetChanged();
																	PacketUtils.dismissProgressDialog();
																	PacketUtils.showToast(CHYUnlockrecordActivity.this, getString(R.string.App_Timeout), Toast.LENGTH_LONG);
																} else if (msg.arg1 == 1) {
																	adapter.notifyDataSetChanged();
																} else if (msg.arg1 == 2) {// no data
																	PacketUtils.showToast(CHYUnlockrecordActivity.this, getString(R.string.admin_noData), Toast.LENGTH_LONG);
																	PacketUtils.dismissProgressDialog();
																} else if (msg.arg1 == 3) {// success
																	adapter.notifyDataSetChanged();
																	PacketUtils.dismissProgressDialog();
																}
																break;
															default:
																break;
															}
															return false;
														}
													};

	private Handler.Callback	recordCallback		= new Handler.Callback() {
														@Override
														public boolean handleMessage(Message msg) {
															if (msg.what == 1) {
																Bundle b = msg.getData();
																byte outData = b.getByte("outData");
																byte[] data = b.getByteArray("data");
																byte type = b.getByte("type");
																String arg1 = b.getString("arg1");
																if (arg1 != null && arg1.equals("record")) {
																	if (type == 9) {
																		parseRecord(outData, data);
																	}
																}
															}
															return false;
														}

													};

	private BroadcastReceiver	recordReceiver		= new BroadcastReceiver() {
														@Override
														public void onReceive(Context context, Intent intent) {
															if (intent.getExtras() != null) {
																String arg1 = intent.getExtras().getString("arg1");
																if (arg1 != null && arg1.equals("record")) {
																	Message message = Message.obtain();
																	message.what = 1;
																	message.setData(intent.getExtras());
																	recordHandler.sendMessage(message);
																}
															}
														}

													};

	private void parseRecord(byte outData, byte[] data) {
		if (outData == (byte) 0xFE) {
			Message message = Message.obtain();
			message.what = 2;
			message.arg1 = 99;
			this.uiHandler.sendMessage(message);
		} else {
			if (data != null) {
				PacketUtils.printLog("unPacketRecord:" + PacketUtils.toHex(data));
				if (recordCount == 0) {
					if (data[0] == 3) {
						recordCount = (data[1] & 0xFF) + ((data[2] & 0xFF) << 8);
						if (recordCount == 0) {
							Message message = Message.obtain();
							message.what = 2;
							message.arg1 = 2;
							this.uiHandler.sendMessage(message);
						}
						bluetoothBinder.onRecordCount(recordCount);
					}
				} else {
					byte[] nameData = PacketUtils.subBytes(data, 0, 8);
					boolean needAfter = false;
					for (int i = 0; i < nameData.length; i++) {
						if (nameData[i] == 0x00) {
							needAfter = true;
						} else {
							if (needAfter) {
								nameData[i] = 0x00;
							}
						}
					}
					byte[] timeData = PacketUtils.subBytes(data, 8, 4);
					boolean isAdmin = (data[12] & 0x40) != 0;
					byte type = (byte) ((data[12] >> 3) & 0x7);
					int time = 0;
					time += (timeData[0] & 0xFF);
					time += ((timeData[1] & 0xFF) << 8);
					time += ((timeData[2] & 0xFF) << 16);
					time += ((timeData[3] & 0xFF) << 24);
					final UnlockRecord record = new UnlockRecord();
					String name = "";
					try {
						name = new String(nameData, "GB2312");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					name = name.replace("\u0000", "");
					record.setId(recordIndex);
					record.setName(name);
					record.setAdmin(isAdmin);
					record.setType(type);
					record.setTime(time);
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							adapter.addRecord(record);
							adapter.notifyDataSetChanged();
						}
					});
					recordIndex++;
					if (recordIndex >= recordCount) {
						Message message = Message.obtain();
						message.what = 2;
						message.arg1 = 3;
						this.uiHandler.sendMessage(message);
					}
				}

			}
		}
	}

	public void backAction(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlockrecord);
		HandlerThread handlerThread = new HandlerThread("RecordHandlerThread");
		handlerThread.start();
		this.recordHandler = new Handler(handlerThread.getLooper(), recordCallback);
		this.uiHandler = new Handler(Looper.getMainLooper(), uiCallback);
		ListView listView = findViewById(R.id.listView);
		this.adapter = new RecordAdapter(this);
		listView.setAdapter(adapter);
		lockSettings = LockSettings.withContext(this);
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		homeKeyWatcher = new HomeKeyWatcher(this);
		this.homeKeyWatcher.setOnHomePressedListener(homePressListener);;
		this.homeKeyWatcher.startWatch();
		bindService(new Intent(this, HYBluetoothManager.class), serviceConnection, Context.BIND_AUTO_CREATE);
		IntentFilter receiveFilter = new IntentFilter(getString(R.string.RECEIVE_DATA));
		localBroadcaster.registerReceiver(recordReceiver, receiveFilter);
		IntentFilter dismissFilter = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
		localBroadcaster.registerReceiver(finishReceiver, dismissFilter);
		needsRequest = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.homeKeyWatcher.stopWatch();
		localBroadcaster.unregisterReceiver(recordReceiver);
		localBroadcaster.unregisterReceiver(finishReceiver);
		unbindService(serviceConnection);
		recordHandler.getLooper().quit();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			lockSettings.setAutoConnect(false);
			if (needsRequest && bluetoothBinder != null) {
				needsRequest = false;
				PacketUtils.showCancelableProgressDialog(CHYUnlockrecordActivity.this, getString(R.string.app_waiting), false);
				byte[] values = new byte[1];
				values[0] = (byte) 0;
				if (!bluetoothBinder.sendCommand((byte) 9, values, "record")) {
					PacketUtils.showAlertDialog(CHYUnlockrecordActivity.this, getString(R.string.app_disconnected_bluetooth));
					PacketUtils.dismissProgressDialog();
				}
			}
		}
	}

	private HomeKeyWatcher.HomePressListener	homePressListener	= new HomeKeyWatcher.HomePressListener() {
														@Override
														public void onHomePressed() {
															Intent goBackgroundIntent = new Intent(getString(R.string.ENTERBACKGROUND));
															localBroadcaster.sendBroadcast(goBackgroundIntent);
															Intent dismissNotIntent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
															localBroadcaster.sendBroadcast(dismissNotIntent);
															finish();
														}

														@Override
														public void onHomeLongPressed() {
															Intent goBackgroundIntent = new Intent(getString(R.string.ENTERBACKGROUND));
															localBroadcaster.sendBroadcast(goBackgroundIntent);
															Intent dismissNotIntent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
															localBroadcaster.sendBroadcast(dismissNotIntent);
															finish();
														}
													};

	@Override
	public void onClick(View v) {

	}

}
