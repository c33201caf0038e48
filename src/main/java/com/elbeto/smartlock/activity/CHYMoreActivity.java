/*
 * Shows the lock's settings menu, allows or blocks each entry based on the stored user type, the
 * Bluetooth link and stored flags, and runs the factory-reset exchange with the lock. Menu titles
 * come from a string array and keep their array index as item id, and the click handler switches
 * on that id. A reset starts from a confirm dialog and goes through the bound Bluetooth service as
 * command 16 tagged "more". The reply arrives as a local broadcast and is decoded on a background
 * handler thread. The outcome is then posted to the main-thread handler, which updates the UI.
 * Other local broadcasts close this screen or rebuild the menu.
 */
package com.elbeto.smartlock.activity;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbeto.smartlock.b.CheckedChangeListener;
import com.elbeto.smartlock.c.NamedItem;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.HomeKeyWatcher;
import com.elbeto.smartlock.until.LockSettings;
import com.elbeto.smartlock.until.PacketUtils;
import com.yuwentong.smartlock.neutral.R;

import java.util.ArrayList;

public class CHYMoreActivity extends Activity implements View.OnClickListener{

    private ListView listView;
    /**
     * Menu entries currently shown; the adapter holds this same list and the click handler indexes
     * it by row position, so loadMoreList refills it in place rather than replacing it.
     */
    private ArrayList<NamedItem> items;
    private LocalBroadcastManager localBroadcastManager;
    private LockSettings settings;
    /**
     * Set when the service connects and cleared on disconnect; the connection check, the reset
     * send and the reset-result buttons all dereference it, so they depend on the binding being in
     * place.
     */
    private HYBluetoothManager.LocalBinder bluetoothBinder;
    private HomeKeyWatcher homeWatcher;
    /**
     * Decodes replies on the MoreHandlerThread, while uiHandler on the main looper receives the
     * what=2 outcome messages built from them.
     */
    private Handler workerHandler;
    private Handler uiHandler;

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
     * Registered for both the single-screen and the all-screens dismiss notifications in onCreate,
     * and closes this screen on either.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Triggered after the register screen saves, so the menu is rebuilt with the user type stored
     * there.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMoreList();
        }
    };

    /**
     * Handles the what=2 outcomes from handleResetResponse. The progress dialog from
     * sendResetCommand is dismissed first, then arg1 selects the message: 99 is timeout, 1 is
     * success and also opens the follow-up dialog, 2 is failure. Any other arg1 only dismisses the
     * dialog.
     */
    private Handler.Callback uiCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 2) {
                PacketUtils.dismissProgressDialog();
                int arg1 = msg.arg1;
                if (arg1 == 99) {
                    PacketUtils.showToast(CHYMoreActivity.this, getString(R.string.App_Timeout), Toast.LENGTH_LONG);
                }
                else if (arg1 == 1) {
                    PacketUtils.showToast(CHYMoreActivity.this, getString(R.string.more_reset_lock_success), Toast.LENGTH_LONG);
                    showResetResultDialog();
                }
                else if (arg1 == 2) {
                    PacketUtils.showToast(CHYMoreActivity.this, getString(R.string.more_reset_lock_error), Toast.LENGTH_LONG);
                }
            }
            return false;
        }
    };

    /**
     * Runs on the worker thread with the extras copied by dataReceiver; the status byte is stored
     * under "outData". Only replies tagged "more" with command type 16, the same type
     * sendResetCommand sends, are decoded, and other types are dropped.
     */
    private Handler.Callback workerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1)
            {
                Bundle bundle = msg.getData();
                byte status = bundle.getByte("outData");
                byte[] data = bundle.getByteArray("data");
                byte type = bundle.getByte("type");
                String arg = bundle.getString("arg1");

                if (arg != null && arg.equals("more")) {
                    if (type == 16)
                    {
                        handleResetResponse(status, data);
                    }
                }
            }
            return false;
        }
    };

    /**
     * Resolves the tapped row to its menu id and opens the matching screen or shows an alert
     * explaining why not. Any user type other than 1 counts as a tourist here. Ids 0 and 9 open
     * without checks. Ids 1, 2, 4, 5, 7 and 10 also need a live, paired connection.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            NamedItem item = items.get(i);

            Intent intent = null;

            int type = settings.getUserType(null);
            boolean isTourist = type == 1 ? false : true;

            switch (item.getId()) {
                case 0:
                    intent = new Intent(CHYMoreActivity.this, CHYRegisterActivity.class);
                    break;
                case 1:
                    if (isTourist)
                        PacketUtils.showAlertDialog(CHYMoreActivity.this, getString(R.string.main_no_is_admin));
                    else
                    {
                        if (checkConnectedAndCertified() == true) {
                            intent = new Intent(CHYMoreActivity.this, CHYChangeNameActivity.class);
                        }
                    }
                    break;
                case 2:
                    if (isTourist)
                        PacketUtils.showAlertDialog(CHYMoreActivity.this, getString(R.string.main_no_is_admin));
                    else
                    {
                        if (checkConnectedAndCertified() == true) {
                            intent = new Intent(CHYMoreActivity.this, CHYChangePasswordActivity.class);
                        }
                    }
                    break;
                case 4:
                    if (isTourist)
                        PacketUtils.showAlertDialog(CHYMoreActivity.this, getString(R.string.more_tourist_novisit));
                    else
                    {
                        if (checkConnectedAndCertified() == true) {
                            intent = new Intent(CHYMoreActivity.this, CHYTouchActivity.class);
                        }
                    }
                    break;
                case 5:
                    if (isTourist)
                        PacketUtils.showAlertDialog(CHYMoreActivity.this, getString(R.string.more_tourist_novisit));
                    else
                    {
                        if (checkConnectedAndCertified() == true)
                        {
                            // Beyond the connection, the password screen needs isOpen; otherwise
                            // the no-password alert is shown instead.
                            if (settings.isOpen() == true) {
                                intent = new Intent(CHYMoreActivity.this, CHYPasswordActivity.class);
                            }
                            else {
                                PacketUtils.showAlertDialog(CHYMoreActivity.this, getString(R.string.more_no_password));
                            }
                        }
                    }

                    break;
                case 6:
                    if (isTourist)
                        PacketUtils.showAlertDialog(CHYMoreActivity.this, getString(R.string.more_tourist_novisit));
                    else
                    {
                        // The ID card screen depends only on the reserved flag, with no connection
                        // check.
                        if (settings.isReservedFlag() == true) {
                            intent = new Intent(CHYMoreActivity.this, CHYIDCardActivity.class);
                        }
                        else {
                            PacketUtils.showAlertDialog(CHYMoreActivity.this, getString(R.string.more_no_idcard));
                        }
                    }
                    break;
                case 7:
                    if (isTourist)
                        PacketUtils.showAlertDialog(CHYMoreActivity.this, getString(R.string.more_tourist_novisit));
                    else
                    {
                        if (checkConnectedAndCertified() == true) {
                            intent = new Intent(CHYMoreActivity.this, CHYUnlockrecordActivity.class);
                        }
                    }
                    break;
                case 8:
                    // The password list is read before the tourist check; a null or empty list
                    // shows the no-dynamic-password alert instead of the screen.
                    ArrayList<String> array = settings.getPasswordList();
                    if (isTourist)
                        PacketUtils.showAlertDialog(CHYMoreActivity.this, getString(R.string.more_tourist_novisit));
                    else
                    {
                        if (array != null && array.size() != 0) {
                            intent = new Intent(CHYMoreActivity.this, CHYDynamicPasswordActivity.class);
                        }
                        else {
                            PacketUtils.showAlertDialog(CHYMoreActivity.this, getString(R.string.more_dynamic_nopassword));
                        }
                    }
                    break;
                case 9:
                    intent = new Intent(CHYMoreActivity.this, CHYAboutActivity.class);

                    break;
                case 10:
                    if (isTourist)
                        PacketUtils.showAlertDialog(CHYMoreActivity.this, getString(R.string.main_no_is_admin));
                    else
                    {
                        // Reset opens a confirmation dialog rather than a screen, so intent stays
                        // null for this id.
                        if (checkConnectedAndCertified() == true)
                            showResetDialog();
                    }

                    break;
                // Ids 3, 11 and 12 and any other value open nothing here; row 12 is driven by its
                // switch instead.
                default:
                    break;
            }
            
            // Non-null only when every check for the chosen id passed.
            if (intent != null) {
                startActivity(intent);
            }
        }
    };

    /**
     * Receives switch changes forwarded by the adapter. The tag holds the row's menu id, which
     * getView sets to 12 only on the anti-lost row, so that toggle's state is saved as the
     * anti-lost setting.
     */
    private CheckedChangeListener switchListener = new CheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton thisButton, boolean isChecked) {
            int tag = (int) thisButton.getTag();

            if (tag == 12) {
                settings.setAntiLost(isChecked);
            }
        }
    };

    /**
     * Returns true only when the service reports both a connected device and a GATT handle and the
     * settings mark the lock as paired. With no connection, pairing is not checked and the
     * not-connected message wins. Each failure shows its own dialog before returning false, so
     * callers simply skip their action.
     */
    private boolean checkConnectedAndCertified() {
        if (bluetoothBinder.getConnectedDevice() != null && bluetoothBinder.getGatt() != null)
        {
            if (settings.isPaired() == false) {
                showMessageDialog(getString(R.string.more_noCertification));

                return false;
            }
        }
        else {
            showMessageDialog(getString(R.string.more_noConnected));

            return false;
        }

        return true;
    }

    private void showResetDialog() {

        // The negative button carries the confirm label and starts the reset; the positive button
        // carries the cancel label and only closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(CHYMoreActivity.this)
                .setTitle(getString(R.string.more_reset_lock_alert_title))
                .setMessage(getString(R.string.more_reset_lock_alert_message))
                .setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResetCommand();
                    }
                })
                .setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                    }
                }).create();

        // Outside taps are ignored, so the user has to pick one of the two buttons.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * A status of -2 is reported as timeout with no delay. Otherwise the first reply byte
     * decides the outcome: 1 is success and anything else is failure. Both are posted 1000 ms
     * later. A null data array with any other status posts nothing, so the progress dialog stays
     * up.
     */
    private void handleResetResponse(byte status, byte[] data) {

        if (status == -2) {
            Message resultMessage = Message.obtain();
            resultMessage.what = 2;
            resultMessage.arg1 = 99;

            uiHandler.sendMessage(resultMessage);
        }
        else {
            if (data != null) {
                PacketUtils.printLog("unPacket恢复出厂设置:" + PacketUtils.toHex(data));
                // The byte is masked to 0..255 before comparing, so only an unsigned value of
                // exactly 1 counts as success; for example 0x01 succeeds and 0xFF fails.
                if (1 == (data[0] & 0xff)) {
                    Message resultMessage = Message.obtain();
                    resultMessage.what = 2;
                    resultMessage.arg1 = 1;

                    uiHandler.sendMessageDelayed(resultMessage, 1*1000);
                }
                else {
                    Message resultMessage = Message.obtain();
                    resultMessage.what = 2;
                    resultMessage.arg1 = 2;

                    uiHandler.sendMessageDelayed(resultMessage, 1*1000);
                }
            }
        }
    }

    /**
     * Shows the progress dialog that uiCallback later dismisses, then sends command 16 with a
     * single random payload byte. The reply is matched by an arg1 extra of "more", the same tag
     * passed here.
     */
    private void sendResetCommand() {

        PacketUtils.showCancelableProgressDialog(this, getString(R.string.more_reset_lock), false);

        byte[] sendData = new byte[1];
        sendData[0] = PacketUtils.randomByte();

        bluetoothBinder.sendCommand((byte) 16, sendData, "more");
    }

    /**
     * Rebuilds the menu from the more_list array. Each kept entry's id is its array index, not its
     * row position. For user types 1 and 3, indices 0, 1, 3, 4, 7, 8, 9 and 11 are skipped, so an
     * array of 13 titles would show ids 2, 5, 6, 10 and 12. Other user types see every entry. A
     * new adapter is set each time over the same list.
     */
    private void loadMoreList() {
        String[] moreList = getResources().getStringArray(R.array.more_list);
        items.clear();

        for (int i = 0; i < moreList.length; i++) {
            String menuTitle = moreList[i];

            if (settings.getUserType(null) == 1) { // 判断登陆权限---管理员1
                if (i == 0 || i == 1 || i == 3 || i == 4 || i == 7 || i == 8 || i == 9 || i == 11)
                    continue;
            }
            else if (settings.getUserType(null) == 3) {
                if (i == 0 || i == 1 || i == 3 || i == 4 || i == 7 || i == 8 || i == 9 || i == 11)
                    continue;
            }

            NamedItem item = new NamedItem(i, menuTitle);
            items.add(item);
        }

        listView.setAdapter(new MoreListAdapter(items, switchListener));
    }

    /**
     * Shown after a successful reset. Both buttons clear the stored settings and ask the service
     * to return to home. The first button then writes the verified and registered flags after the
     * reset, so they hold whatever the reset cleared, and closes. The second shows the exit
     * progress dialog and closes with result code 25 for the caller.
     */
    private void showResetResultDialog() {

        AlertDialog alertDialog = new AlertDialog.Builder(CHYMoreActivity.this)
                .setTitle(getString(R.string.more_reset_lock_alert_title1))
                .setMessage(getString(R.string.more_reset_lock_alert_message1))
                .setNegativeButton(getString(R.string.more_reset_lock_alert_button1), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.reset();

                        bluetoothBinder.dismissToHome();

                        settings.setVerified(Boolean.TRUE);
                        settings.setRegistered(true);

                        finish();
                    }
                })
                .setPositiveButton(getString(R.string.more_reset_lock_alert_button2), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        PacketUtils.showProgressDialog(CHYMoreActivity.this, getString(R.string.app_onExit));

                        settings.reset();

                        bluetoothBinder.dismissToHome();

                        setResult(25);
                        finish();
                    }
                }).create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Title-only alert with one confirm button, used for the not-connected and not-paired
     * failures.
     */
    private void showMessageDialog(String message) {

        AlertDialog alertDialog = new AlertDialog.Builder(CHYMoreActivity.this)
                .setTitle(message)
                .setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Override
    public void onClick(View view) {

    }

    public void backAction(View view) {
        finish();
    }

    /**
     * The worker thread and both handlers are created before any receiver is registered, because
     * dataReceiver posts to workerHandler as soon as a reply arrives. Binding is asynchronous, so
     * bluetoothBinder stays null until onServiceConnected runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more);

        HandlerThread handlerThread = new HandlerThread("MoreHandlerThread");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper(), workerCallback);
        uiHandler = new Handler(Looper.getMainLooper(), uiCallback);

        listView = findViewById(R.id.listView);

        items = new ArrayList<>();

        settings = LockSettings.withContext(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        listView.setOnItemClickListener(itemClickListener);

        homeWatcher = new HomeKeyWatcher(this);
        homeWatcher.setOnHomePressedListener(homeListener);
        homeWatcher.startWatch();

        Intent bluetoothIntent = new Intent(this, HYBluetoothManager.class);
        bindService(bluetoothIntent, serviceConnection, BIND_AUTO_CREATE);

        IntentFilter dataFilter = new IntentFilter(getString(R.string.RECEIVE_DATA));
        localBroadcastManager.registerReceiver(dataReceiver, dataFilter);

        IntentFilter dismissFilter = new IntentFilter(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
        localBroadcastManager.registerReceiver(finishReceiver, dismissFilter);

        IntentFilter allDismissFilter = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        // The same receiver is registered for both dismiss actions; the single unregister call in
        // onDestroy removes both registrations.
        localBroadcastManager.registerReceiver(finishReceiver, allDismissFilter);

        IntentFilter refreshFilter = new IntentFilter(getString(R.string.REFRESHMOREVIEW));
        localBroadcastManager.registerReceiver(refreshReceiver, refreshFilter);

        // Runs after settings is assigned, since the filtering reads the user type.
        loadMoreList();
    }

    /**
     * All pending uiHandler messages, including delayed reset outcomes, are removed so none
     * reaches a destroyed screen. The worker looper is then quit to end its thread.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        homeWatcher.stopWatch();

        unbindService(serviceConnection);

        localBroadcastManager.unregisterReceiver(dataReceiver);
        localBroadcastManager.unregisterReceiver(finishReceiver);
        localBroadcastManager.unregisterReceiver(refreshReceiver);
        uiHandler.removeCallbacksAndMessages(null);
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


    /**
     * Regaining focus marks the app as back in the foreground in the settings.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {

            settings.setInBackground(false);

        }
    }
    /**
     * Adapter over the shared item list; only the row with id 12 shows a live switch.
     */
    private class MoreListAdapter extends BaseAdapter {

        private ArrayList<NamedItem> items;
        private CheckedChangeListener switchListener;

        private MoreListAdapter(ArrayList<NamedItem> items, CheckedChangeListener switchListener) {
            this.items = items;
            this.switchListener = switchListener;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater mInflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                view = mInflater.inflate(R.layout.more_list_item, null);
            }

            NamedItem item = items.get(i);

            TextView titleView = view.findViewById(R.id.textView);
            SwitchCompat stateButton = view.findViewById(R.id.stateButton);

            titleView.setText(item.getName());
            // The listener is cleared and the tag reset before any state is set. This stops a
            // recycled row's old listener from firing on setChecked and keeps a stale tag of 12
            // off other rows.
            stateButton.setOnCheckedChangeListener(null);
            stateButton.setTag(0);

            final int moreType = item.getId();

            if (moreType != 12)
            {
                stateButton.setVisibility(View.INVISIBLE);
                stateButton.setChecked(false);
            }
            else {
                stateButton.setVisibility(View.VISIBLE);

                    // The stored value is applied before the listener is attached, so loading it
                    // does not write it back.
                    boolean antiLost = settings.isAntiLost();

                stateButton.setChecked(antiLost);


                stateButton.setOnCheckedChangeListener(checkedListener);
                stateButton.setTag(moreType);
            }

            return view;
        }

        /**
         * Forwards changes only from views with the stateButton id to the activity's listener; any
         * exception it throws is logged and swallowed.
         */
        private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton thisButton, boolean isChecked) {
                int buttonId = thisButton.getId();

                if (buttonId == R.id.stateButton) {
                    try {
                        switchListener.onCheckedChanged(thisButton, isChecked);

                    }
                    catch (Exception e) {
                        PacketUtils.printLog(e.toString());
                    }
                }
            }
        };
    }

    /**
     * Receives broadcasts on the main thread. Replies tagged "more" are copied whole into a what=1
     * message so decoding happens on the worker thread. Intents without extras or with another tag
     * are ignored.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                String arg = intent.getExtras().getString("arg1");

                if (arg != null && arg.equals("more")) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.setData(intent.getExtras());

                    workerHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Both presses announce that the app is entering the background and close only this screen.
     */
    HomeKeyWatcher.HomePressListener homeListener = new HomeKeyWatcher.HomePressListener() {
        @Override
        public void onHomePressed() {
            Intent intent = new Intent(getString(R.string.ENTERBACKGROUND));
            LocalBroadcastManager.getInstance(CHYMoreActivity.this)
                    .sendBroadcast(intent);

            finish();
        }

        @Override
        public void onHomeLongPressed() {
            Intent intent = new Intent(getString(R.string.ENTERBACKGROUND));
            LocalBroadcastManager.getInstance(CHYMoreActivity.this)
                    .sendBroadcast(intent);

            finish();
        }
    };
}
