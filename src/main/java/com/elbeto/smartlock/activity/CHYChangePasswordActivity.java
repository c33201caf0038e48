/*
 * Lets the user type a new six-digit lock password twice, sends it to the lock through the bound
 * Bluetooth service as command 0x0F tagged "change_password", and reports the result. onCreate
 * starts a worker thread, binds the service and registers local receivers; saveAction checks the
 * input and sends. A reply arrives as a local broadcast in dataReceiver, moves to the worker
 * handler as message 1, is decoded in handleResponse, and returns to the main-thread handler as
 * message 2, which dismisses the progress dialog and shows a toast. Pressing Home or an app-wide
 * dismiss broadcast finishes the activity.
 */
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
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.HomeKeyWatcher;
import com.elbeto.smartlock.until.LockSettings;
import com.elbeto.smartlock.until.PacketUtils;
import com.yuwentong.smartlock.neutral.R;

public class CHYChangePasswordActivity extends Activity implements View.OnClickListener{
    private AppCompatEditText newPasswordText;
    private AppCompatEditText confirmPasswordText;
    private LockSettings lockSettings;

    private LocalBroadcastManager localBroadcastManager;

    private HomeKeyWatcher mHomeKeyWatcher;
    /**
     * Null until onServiceConnected runs and again after a disconnect; saveAction checks it before
     * sending so a tap before binding completes shows the not-connected alert.
     */
    private HYBluetoothManager.LocalBinder bluetoothBinder;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetoothBinder = (HYBluetoothManager.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothBinder = null;
        }
    };

    /**
     * Listens for ALL_DISMISS_TO_HOME_NOTIFICATION so another screen can close this one.
     */
    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    public void backAction(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);
        // The worker handler must exist before dataReceiver is registered below, since the
        // receiver posts straight to it; its looper is quit in onDestroy.
        HandlerThread workerThread = new HandlerThread("ChangePasswordHandlerThread");
        workerThread.start();

        mWorkerHandler = new Handler(workerThread.getLooper(), mWorkerCallback);
        mUIHandler = new Handler(Looper.getMainLooper(), mUICallback);

        newPasswordText = findViewById(R.id.newPassword_text);
        confirmPasswordText = findViewById(R.id.confirmPassword_text);

        lockSettings = LockSettings.withContext(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        Intent serviceIntent = new Intent(this, HYBluetoothManager.class);
        // Binding is asynchronous, so bluetoothBinder stays null until the connection callback
        // fires.
        bindService(serviceIntent, this.serviceConnection, BIND_AUTO_CREATE);

        mHomeKeyWatcher = new HomeKeyWatcher(this);
        mHomeKeyWatcher.setOnHomePressedListener(mOnHomePressedListener);
        mHomeKeyWatcher.startWatch();

        IntentFilter receiveFilter = new IntentFilter(this.getString(R.string.RECEIVE_DATA));
        localBroadcastManager.registerReceiver(dataReceiver, receiveFilter);

        IntentFilter dismissFilter = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        localBroadcastManager.registerReceiver(exitReceiver, dismissFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHomeKeyWatcher.stopWatch();

        // Both receivers are unregistered before the worker looper quits, so no reply is posted to
        // a stopped thread.
        this.localBroadcastManager.unregisterReceiver(dataReceiver);
        this.localBroadcastManager.unregisterReceiver(exitReceiver);

        unbindService(this.serviceConnection);
        mWorkerHandler.getLooper().quit();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Checks run in order: empty, mismatch, length, connection. The first that fails shows an
     * alert and nothing is sent.
     */
    public void saveAction(View view) {
        String newPasswordString = newPasswordText.getEditableText().toString();
        String confirmPasswordString = confirmPasswordText.getEditableText().toString();
        // Spaces are removed only for the empty check, so "   " counts as empty, while the
        // equality and length checks below use the raw text.
        String newPasswordTrimmed = newPasswordString.replace(" ", "");
        String confirmPasswordTrimmed = confirmPasswordString.replace(" ", "");
        if (newPasswordTrimmed.length() == 0 || confirmPasswordTrimmed.length() == 0) {
            PacketUtils.showAlertDialog(this, this.getString(R.string.changePassword_newPasswordAndConfirmPassword_empty));
        } else {
            if (!newPasswordString.equals(confirmPasswordString)) {
                PacketUtils.showAlertDialog(this, this.getString(R.string.changePassword_newPassword_not_equal_confirmPassword));
            } else {
                // Only the confirm field is measured because it already equals the new password
                // here.
                if (confirmPasswordString.length() != 6) {
                    PacketUtils.showAlertDialog(this, this.getString(R.string.changePassword_newPassword_must_be_6));
                } else if (bluetoothBinder == null) {
                    PacketUtils.showAlertDialog(this, this.getString(R.string.more_noConnected));
                } else {
                    PacketUtils.showProgressDialog(CHYChangePasswordActivity.this, this.getString(R.string.app_waiting));
                    // With an empty prefix, params ends up holding just the three password bytes.
                    byte[] data = new byte[0];
                    int password = Integer.valueOf(newPasswordString).intValue();
                    // Low byte first: "123456" is 0x01E240, giving 0x40, 0xE2, 0x01. Any six-digit
                    // value, at most 999999 (0x0F423F), fits in three bytes.
                    byte[] p = {(byte) (password), (byte) (password >> 8), (byte) (password >> 16)};
                    byte[] params = PacketUtils.concat(data, p);
                    // The tag must match the string that dataReceiver and the worker callback
                    // test, or the reply is ignored.
                    bluetoothBinder.sendCommand((byte) 0x0F, params, "change_password");
                }
            }
        }
    }

    @Override
    public void onClick(View view) {

    }

    private Handler mUIHandler;
    /**
     * Message 2 carries the outcome in arg1: 99 shows a timeout, 1 shows success and finishes, 2
     * shows failure. Any other value only dismisses the dialog. Returning false lets the Handler's
     * own handleMessage run, which does nothing for a plain Handler.
     */
    private Handler.Callback mUICallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            if (message.what == 2) {

                PacketUtils.dismissProgressDialog();
                //收到蓝牙发来的修改密码的消息
                int result = message.arg1;
                if (result == 99) {
                    PacketUtils.showToast(CHYChangePasswordActivity.this, getString(R.string.App_Timeout), Toast.LENGTH_LONG);
                } else if (result == 1) {
                    PacketUtils.showToast(CHYChangePasswordActivity.this, getString(R.string.changePassword_changePassword_success), Toast.LENGTH_LONG);
                    finish();
                } else if (result == 2) {
                    PacketUtils.showToast(CHYChangePasswordActivity.this, getString(R.string.changePassword_changePassword_failed), Toast.LENGTH_LONG);
                }
            }
            return false;
        }
    };

    private Handler mWorkerHandler;
    /**
     * Runs on the worker thread. It rechecks the tag and also requires reply type 0x0F before
     * decoding.
     */
    private Handler.Callback mWorkerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 1) {
                Bundle result = message.getData();
                // These keys must match the extras the Bluetooth service broadcasts;
                // Bundle.getByte returns 0 for a missing key.
                byte sucState = result.getByte("outData");
                byte[] arrayData = result.getByteArray("data");
                byte dataType = result.getByte("type");
                String tag = result.getString("arg1");
                if (tag != null) {
                    if (tag.equals("change_password")) {
                        if (dataType == 0x0F) {
                            handleResponse(sucState, arrayData);
                        }
                    }
                }
            }
            return false;
        }
    };

    /**
     * Runs on the main thread and only hands the whole extras bundle to the worker, so decoding
     * happens off the main thread.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getExtras() != null) {
                String tag = intent.getExtras().getString("arg1");
                if (tag != null) {
                    if (tag.equals("change_password")) {
                        Message message = Message.obtain();
                        message.what = 1;
                        message.setData(intent.getExtras());
                        mWorkerHandler.sendMessage(message);
                    }
                }
            }
        }
    };


    private void handleResponse(byte outData, byte[] reply) {
        // An outData of -2 means a timeout. Otherwise reply[0] equal to 1 is success and anything
        // else is failure. A null reply with any other outData sends no message, so the progress
        // dialog stays open.
        if (outData == -2) {
            Message msg = Message.obtain();
            msg.what = 2;
            msg.arg1 = 99;
            mUIHandler.sendMessage(msg);
        } else {
            if (reply != null) {
                PacketUtils.printLog("unPacket修改密码:" + PacketUtils.toHex(reply));
                if (1 == reply[0]) {
                    // On success the bytes PacketUtils.subBytes takes from the reply with
                    // arguments 1 and 2 are stored through saveIdKey before the UI is told, with a
                    // one-second delay.
                    byte[] data = PacketUtils.subBytes(reply, 1, 2);
                    lockSettings.saveIdKey(data, null);

                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.arg1 = 1;
                    mUIHandler.sendMessageDelayed(msg, 1000);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.arg1 = 2;
                    mUIHandler.sendMessageDelayed(msg, 1000);
                }
            }
        }
    }

    /**
     * Short and long presses act alike: they broadcast ENTERBACKGROUND, then
     * DISMISS_TO_HOME_NOTIFICATION, then finish.
     */
    HomeKeyWatcher.HomePressListener mOnHomePressedListener = new HomeKeyWatcher.HomePressListener() {
        @Override
        public void onHomePressed() {
            Intent backgroundIntent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(backgroundIntent);
            Intent homeIntent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(homeIntent);
            finish();
        }

        @Override
        public void onHomeLongPressed() {
            Intent backgroundIntent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(backgroundIntent);
            Intent homeIntent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(homeIntent);
            finish();
        }
    };

}
