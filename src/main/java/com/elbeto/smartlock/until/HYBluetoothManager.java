package com.elbeto.smartlock.until;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbeto.smartlock.adapter.DeviceListAdapter;
import com.elbeto.smartlock.c.CommandPacket;
import com.elbeto.smartlock.c.Packet;
import com.elbeto.smartlock.c.ScanResult;
import com.yuwentong.smartlock.neutral.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class HYBluetoothManager extends Service {

    /**
     * Handed to every binding client by onBind; its methods are the only public way to queue
     * commands and report record counts.
     */
    private LocalBinder binder = new LocalBinder();

    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    private ReentrantLock lock = new ReentrantLock();
    /**
     * Activity context supplied through LocalBinder.attachContext; dialogs and the
     * enable-Bluetooth activity need it, so it must be set before initBluetooth or any prompt
     * runs. showDeviceList returns early while it is null.
     */
    private Context context;
    private LocalBroadcastManager localBroadcastManager;
    private BluetoothAdapter bluetoothAdapter;
    private LockSettings lockSettings;
    private BluetoothGatt gatt;
    /**
     * Both are found by setupCharacteristics and cleared by disconnectAndReset; enqueueCommand
     * refuses work while writeCharacteristic is null, and ensureAuthorized needs both.
     */
    private BluetoothGattCharacteristic notifyCharacteristic, writeCharacteristic;
    /**
     * targetDevice is the device chosen by the user or by autoConnect; startConnect copies it into
     * connectedDevice right away, before the link is confirmed, and its name and address are read
     * from there later.
     */
    private BluetoothDevice targetDevice, connectedDevice;

    /**
     * uiHandler runs on the main looper for anything touching views or dialogs; workHandler
     * serializes the protocol steps on one background thread so GATT callbacks never act on shared
     * state directly.
     */
    private Handler uiHandler, workHandler;
    private DeviceListAdapter deviceAdapter;
    private AlertDialog passwordDialog;
    private View passwordView;
    private AlertDialog deviceListDialog;

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so every restart below cancels the
     * old timer, nulls the field and creates a new one.
     */
    private Timer scanTimer = new Timer();
    private Timer connectTimer = new Timer();

    private TimerTask scanTask, connectTask;

    /**
     * Number of scan ticks handled by autoConnect since the last reset; once it passes 10 with no
     * device connected, the scan gives up with a timeout toast.
     */
    private int scanCount;
    /**
     * Head of pendingTasks while it is being sent and answered; it stays in the list until it
     * finishes, times out or gets a zero record count, so the next send always takes index 0.
     */
    private CommandPacket currentTask;
    private List<CommandPacket> pendingTasks = Collections.synchronizedList(new ArrayList<CommandPacket>());

    /**
     * Filled by the notification callback on a binder thread and drained on the work thread, hence
     * the synchronized wrapper; pendingPacket is the entry currently being delivered.
     */
    private List<Packet> receivedPackets = Collections.synchronizedList(new ArrayList<Packet>());
    private Packet pendingPacket;
    /**
     * sendReady lets only one command be written at a time; receiveReady lets only one received
     * packet be delivered at a time; transferComplete tells a late timeout tick that the current
     * command already finished.
     */
    private boolean sendReady = true;
    private boolean receiveReady = true;
    private boolean transferComplete = false;
    private Timer receiveTimer = new Timer();
    /**
     * Seconds counted by the receive timeout task; reset on each send, each delivered packet and
     * each completion.
     */
    private int timeoutTicks;
    private TimerTask receiveTimeoutTask;

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again instead of
        // onBind.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Starts the worker thread before any handler use, builds both handlers, and registers screen
     * events with the system and the background and foreground signals on the app-local broadcast
     * manager.
     */
    @Override public void onCreate() {
        super.onCreate();
        HandlerThread workThread = new HandlerThread("BluetoothHandlerThread");
        workThread.start();
        workHandler = new Handler(workThread.getLooper(), workCallback);
        uiHandler = new Handler(Looper.getMainLooper(), uiCallback);
        deviceAdapter = new DeviceListAdapter(this);
        this.lockSettings = LockSettings.withContext(this);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered here and unregistered in onDestroy; the Bluetooth state receiver is
        // registered separately and only when initBluetooth finds the adapter off.
        this.registerReceiver(screenReceiver, filter);
        IntentFilter backgroundFilter = new IntentFilter(this.getString(R.string.ENTERBACKGROUND));
        localBroadcastManager.registerReceiver(backgroundReceiver, backgroundFilter);
        IntentFilter foregroundFilter = new IntentFilter(this.getString(R.string.ENTERFOREGROUND));
        localBroadcastManager.registerReceiver(foregroundReceiver, foregroundFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // Closing the GATT releases the client interface held for the lock so a later service
        // instance can connect again.
        if (this.gatt != null) {
            this.gatt.close();
            this.gatt = null;
        }
        this.unregisterReceiver(screenReceiver);
        // bluetoothStateReceiver is registered only when the adapter was off, and unregistering a
        // receiver that was never registered throws IllegalArgumentException, so the exception is
        // swallowed.
        try{
            this.unregisterReceiver(bluetoothStateReceiver);
        }catch (Exception exception){

        }
        localBroadcastManager.unregisterReceiver(backgroundReceiver);
        localBroadcastManager.unregisterReceiver(foregroundReceiver);
        // The worker thread, the scan and the timers would outlive the service.
        this.workHandler.getLooper().quit();
        if (this.bluetoothAdapter != null) {
            this.bluetoothAdapter.stopLeScan(this.scanCallback);
        }
        // Fields may already be null after an earlier teardown, so each timer is checked before
        // cancelling.
        for (Timer timer : new Timer[]{this.scanTimer, this.connectTimer, this.receiveTimer}) {
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    public void setContext(Context c) {
        context = c;
    }

    /**
     * Looks up the adapter lazily. With Bluetooth off it registers for state changes and asks the
     * user to turn it on through the system activity, which needs context to be set; with
     * Bluetooth on it may start a scan cycle. A missing adapter makes the call do nothing.
     */
    public void initBluetooth() {

        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (null != bluetoothManager) {
                this.bluetoothAdapter = bluetoothManager.getAdapter();

            }
        }
        if (bluetoothAdapter != null) {
            if (!this.bluetoothAdapter.isEnabled()) {

                IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                this.registerReceiver(this.bluetoothStateReceiver, intentFilter);
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                context.startActivity(enableIntent);
            } else {
                // With verified set and no GATT, verified is cleared and a scan always starts, so
                // one unlock or foreground event triggers one scan; otherwise a scan starts only
                // when the enabled flag is set.
                if ((!this.lockSettings.isVerified()) || this.gatt != null) {
                    if (this.lockSettings.isEnabled()) {
                        this.beginScanCycle();
                    }
                } else {
                    this.lockSettings.setVerified(false);
                    this.beginScanCycle();
                }
            }
        }
    }

    /**
     * Continues the path begun in initBluetooth once the user turns Bluetooth on; only STATE_ON
     * matters, and the missing-extra default of 0 never matches it.
     */
    BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

            switch (bluetoothState) {
                case BluetoothAdapter.STATE_ON:

                    // Same rule as the verified branch of initBluetooth, so scanning resumes only
                    // if an unlock or foreground event is still waiting and nothing is connected.
                    if (lockSettings.isVerified() && gatt == null) {
                        lockSettings.setVerified(false);
                        beginScanCycle();
                    }
                    break;

            }
        }
    };

    /**
     * Shows the scanned devices as a pick list. It needs an activity context and at least one
     * device; the dialog is built once and reused until a teardown nulls it, so later calls only
     * show it again.
     */
    private void showDeviceList() {

        if (this.context == null) {
            return;
        }

        if (this.deviceAdapter.getCount() == 0) {
            return;
        }

        if (deviceListDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View listView = LayoutInflater.from(this).inflate(R.layout.device_list_layout, null);
            builder.setAdapter(
                    this.deviceAdapter,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // A manual pick stores the chosen address as the user id and connects
                            // with automatic false, which makes the UI show the connecting
                            // progress dialog.
                            targetDevice = HYBluetoothManager.this.deviceAdapter.getDevice(which).getDevice();
                            String address = targetDevice.getAddress();
                            HYBluetoothManager.this.lockSettings.setUserId(address);
                            startConnect(false);
                        }
                    }
            );
            builder.setView(listView);
            deviceListDialog = builder.create();
            // Caps the list height at the real screen height minus 100 px; for example, on a 1920
            // px tall screen a 2000 px list is cut to 1820 px and a 1500 px list is left alone.
            listView.addOnLayoutChangeListener(
                    new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            int listHeight = listView.getHeight();
                            Display display = ((WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                            Point size = new Point();
                            // getRealSize includes system bars, so on newer platforms the limit is
                            // taken from the full display.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                display.getRealSize(size);
                            } else {
                                display.getSize(size);
                            }

                            if (listHeight > (size.y - 100)) {
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, (size.y - 100));
                                listView.setLayoutParams(params);
                            }
                        }
                    }
            );

            deviceListDialog.setCanceledOnTouchOutside(false);
        }

        deviceListDialog.show();
    }

    /**
     * Only type "1" has a message; any other value leaves the title empty. Confirming reopens the
     * password prompt, so the user can retry.
     */
    private void showPasswordError(String type) {

        String message = "";

        switch (type) {

            case "1":
                message = getString(R.string.bluetoothManager_alert_enter_password_check_fail);
                break;

            default:

        }

        final AlertDialog errorDialog = new AlertDialog.Builder(context).setTitle(message).setNegativeButton(
                getString(R.string.confirmButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showPasswordDialog();
                    }
                }
        ).create();
        errorDialog.setCanceledOnTouchOutside(false);
        errorDialog.show();
    }

    /**
     * Entry point from work message 8, posted after a notification descriptor write succeeds, so
     * the worker-thread branch of ensureAuthorized is used.
     */
    private void certifyNow() {
        ensureAuthorized(true);
    }

    /**
     * Asks the user for a six-character password. The view and dialog are built once and reused,
     * and the text field is cleared on each showing so an old entry is never resubmitted.
     */
    private void showPasswordDialog() {
        if (passwordView == null) {
            this.passwordView = LayoutInflater.from(this.context).inflate(R.layout.alert_check_password, null);
        }

        AppCompatEditText editText = passwordView.findViewById(R.id.checkPassword_text);
        editText.setText(null);
        if (this.passwordDialog == null) {
            this.passwordDialog = (new AlertDialog.Builder(this.context)).setTitle(this.getString(R.string.bluetoothManager_alert_enter_password)).setView(this.passwordView).setNegativeButton(this.getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String password = editText.getEditableText().toString();
                    // Only the length is checked here; sendTimeSync later parses the text as a
                    // decimal integer. Register type 1 is stored so sendTimeSync picks the
                    // password credential.
                    if (password.length() == 6) {
                        HYBluetoothManager.this.lockSettings.saveUserPassword(password, null);
                        HYBluetoothManager.this.lockSettings.setLoggedIn(true);
                        HYBluetoothManager.this.lockSettings.saveRegisterType(1,null);
                        Message certifyMessage = Message.obtain();
                        certifyMessage.what = 13;
                        // Work message 13 runs sendTimeSync on the worker thread, which sends the
                        // credential to the lock.
                        HYBluetoothManager.this.workHandler.sendMessage(certifyMessage);
                    } else {
                        HYBluetoothManager.this.showPasswordError("1");
                    }

                }
            }).setPositiveButton(this.getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create();
        }

        this.passwordDialog.setCanceledOnTouchOutside(false);
        if (!this.passwordDialog.isShowing()) {
            this.passwordDialog.show();
        }

        // Any connecting or scanning progress dialog is closed so it does not sit over the prompt.
        PacketUtils.dismissProgressDialog();
    }

    /*
    ---BUILDERS---
     */
    private TimerTask createScanTask(){
        // Runs on the timer thread, so it only posts work message 1; autoConnect then runs on the
        // worker thread with the rest of the scan state.
        TimerTask task = new TimerTask() {
            public void run() {
                Message scanMessage = new Message();
                scanMessage.what = 1;
                HYBluetoothManager.this.workHandler.sendMessage(scanMessage);
            }
        };
        return task;
    }
    /**
     * Built fresh by sendNextTask for each command because a cancelled TimerTask cannot be
     * scheduled again.
     */
    private TimerTask createReceiveTimeoutTask() {
        return new TimerTask() {
            public void run() {
                // Each tick runs on the work thread, which owns the task queue and current task.
                if (Looper.myLooper() != HYBluetoothManager.this.workHandler.getLooper()) {
                    HYBluetoothManager.this.workHandler.post(this);
                    return;
                }
                HYBluetoothManager.this.timeoutTicks++;
                // The timer ticks once a second after a one-second delay, so the task gives up on
                // the 16th tick, about 16 s after timeoutTicks was last reset. deliverData resets it
                // on every delivered packet, so this limits the silence between packets, not the
                // whole transfer.
                if (HYBluetoothManager.this.timeoutTicks > 15) {
                    // Stopping its own timer first means no further ticks arrive after the timeout
                    // has been handled.
                    if (HYBluetoothManager.this.receiveTimer != null) {
                        HYBluetoothManager.this.receiveTimer.cancel();
                        HYBluetoothManager.this.receiveTimer = null;
                    }
                    if (HYBluetoothManager.this.receiveTimeoutTask != null) {
                        HYBluetoothManager.this.receiveTimeoutTask.cancel();
                        HYBluetoothManager.this.receiveTimeoutTask = null;
                    }

                    // A command that finished between ticks has already left the queue, so nothing
                    // is reported for it.
                    if (!HYBluetoothManager.this.transferComplete) {
                        PacketUtils.printLog("超时");
                        Intent timeoutIntent = new Intent(HYBluetoothManager.this.getString(R.string.RECEIVE_DATA));
                        // outData -2 marks a timeout for listeners, while deliverData sends 0 with
                        // real data; type and arg1 let them match the broadcast to the command
                        // they sent.
                        timeoutIntent.putExtra("outData", (byte) -2);
                        timeoutIntent.putExtra("type", HYBluetoothManager.this.currentTask.getType());
                        timeoutIntent.putExtra("arg1", HYBluetoothManager.this.currentTask.getLabel());
                        HYBluetoothManager.this.localBroadcastManager.sendBroadcast(timeoutIntent);
                        // Dropping the task and reopening both gates lets the next queued command
                        // go; no work message 9 is posted here, so it waits for the next
                        // enqueueCommand or completion to post one.
                        HYBluetoothManager.this.pendingTasks.remove(HYBluetoothManager.this.currentTask);
                        HYBluetoothManager.this.currentTask = null;
                        HYBluetoothManager.this.receiveReady = true;
                        HYBluetoothManager.this.sendReady = true;
                    }
                }

            }
        };
    }

    /*
    ---HANDLERS---
     */
    //UI Handler
    private Handler.Callback uiCallback = new Handler.Callback() {
        // what groups the request and arg1 picks the case: 0 connection steps, 1 scan outcomes, 4
        // service discovery, 6 disconnect, 7 missing service, 13 certification, 14 password
        // prompt.
        @Override public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                // arg1 1 and 2 come from beginScanCycle: 1 when saved addresses exist so a known
                // lock is expected, 2 for a fresh scan.
                if (msg.arg1 == 1) {
                    PacketUtils.showProgressDialog(context, getString(R.string.bluetoothManagerService_locker_connecting));
                } else if (msg.arg1 == 2) {
                    PacketUtils.showProgressDialog(context, getString(R.string.bluetoothManagerService_locker_scanning));
                } else if (msg.arg1 == 3) {
                    // arg2 is 0 for a manual pick; the automatic path already shows a progress
                    // dialog from beginScanCycle.
                    if (msg.arg2 == 0) {
                        PacketUtils.showProgressDialog(context, getString(R.string.bluetoothManagerService_locker_connecting));
                    }

                    // Any previous GATT is closed here so that the connect posted one second later
                    // by startConnect starts on a fresh client.
                    if (HYBluetoothManager.this.gatt != null) {
                        HYBluetoothManager.this.gatt.close();
                        HYBluetoothManager.this.gatt = null;
                    }
                }else if(msg.arg1 == 4){
                    // autoConnect false asks for a direct connection; the result comes back
                    // through gattCallback on a binder thread.
                    gatt = targetDevice.connectGatt(HYBluetoothManager.this, false, HYBluetoothManager.this.gattCallback);
                }
            } else if (msg.what == 1) {
                // Cases 2 and 3 are the two give-up outcomes of autoConnect and case 4 is its
                // request for a manual pick.
                if (msg.arg1 == 1) {
                    HYBluetoothManager.this.deviceAdapter.notifyDataSetChanged();
                } else if (msg.arg1 == 2) {
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(HYBluetoothManager.this, getString(R.string.bluetoothManagerService_locker_connect_timeout), Toast.LENGTH_LONG);
                } else if (msg.arg1 == 3) {
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(HYBluetoothManager.this, getString(R.string.bluetoothManagerService_locker_scan_timeout), Toast.LENGTH_LONG);
                } else if (msg.arg1 == 4) {
                    PacketUtils.dismissProgressDialog();
                    HYBluetoothManager.this.showDeviceList();
                }
            } else if (msg.what == 4) {
                // 123 is the marker broadcastConnected puts in arg1; discovery runs here on the
                // main thread and its result arrives in onServicesDiscovered.
                if (msg.arg1 == 123) {
                    HYBluetoothManager.this.gatt.discoverServices();
                    if (msg.arg2 == 1) {
                        PacketUtils.showProgressDialog(context, getString(R.string.bluetoothManager_connect_success_tips));
                    }
                }
            } else if (msg.what == 6) {
                // Sent by disconnectAndReset; closing the GATT lets the next startConnect open a
                // new one.
                if (msg.arg1 == 1) {
                    if (HYBluetoothManager.this.gatt != null) {
                        HYBluetoothManager.this.gatt.close();
                        HYBluetoothManager.this.gatt = null;
                    }
                    PacketUtils.showToast(HYBluetoothManager.this, getString(R.string.bluetoothManagerService_locker_disconnect), Toast.LENGTH_LONG);
                    PacketUtils.dismissProgressDialog();
                }
            } else if (msg.what == 7) {
                // arg1 1 means the service lacked a needed characteristic and 2 means the service
                // itself was missing; both show the same message.
                if (msg.arg1 == 1) {
                    PacketUtils.showToast(HYBluetoothManager.this, getString(R.string.bluetoothManagerService_disconnect_no_service), Toast.LENGTH_LONG);
                } else if (msg.arg1 == 2) {
                    PacketUtils.showToast(HYBluetoothManager.this, getString(R.string.bluetoothManagerService_disconnect_no_service), Toast.LENGTH_LONG);
                }
            } else if (msg.what == 13) {
                if (msg.arg1 == 1) {
                    PacketUtils.showProgressDialog(context, getString(R.string.bluetoothManagerService_certification));
                } else if (msg.arg1 == 2) {
                    PacketUtils.showAlertDialog(context, getString(R.string.bluetoothManagerService_certification_timeout));
                    PacketUtils.dismissProgressDialog();
                }
            } else if (msg.what == 14) {
                // Lets worker-thread code ask for the password, since dialogs must be created on
                // the main thread.
                HYBluetoothManager.this.showPasswordDialog();
            }

            return false;
        }
    };

    //Work Handler
    private Handler.Callback workCallback = new Handler.Callback() {
        // Numbered steps run one at a time on the worker thread: 0 start scan, 1 scan tick, 2 stop
        // scan, 4 connected, 5 clear, 6 disconnected, 7 services found, 8 notifications on, 9 send
        // next command, 10 deliver next packet, 11 read RSSI, 12 report RSSI, 13 send credential
        // and time.
        @Override public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                HYBluetoothManager.this.startLeScan();
            } else if (msg.what == 1) {
                HYBluetoothManager.this.autoConnect();
            } else if (msg.what == 2) {
                HYBluetoothManager.this.stopScanning();
            } else if (msg.what == 3) {

            } else if (msg.what == 4) {
                HYBluetoothManager.this.broadcastConnected();
            } else if (msg.what == 5) {
                HYBluetoothManager.this.clearAndDisconnect();
            } else if (msg.what == 6) {
                HYBluetoothManager.this.disconnectAndReset();
            } else if (msg.what == 7) {
                HYBluetoothManager.this.setupCharacteristics();
            } else if (msg.what == 8) {
                HYBluetoothManager.this.certifyNow();
            } else if (msg.what == 9) {
                HYBluetoothManager.this.sendNextTask();
            } else if (msg.what == 10) {
                HYBluetoothManager.this.dispatchReceivedData();
            } else if (msg.what == 11) {
                HYBluetoothManager.this.readRssi();
            } else if (msg.what == 12) {
                HYBluetoothManager.this.broadcastRssi(msg.arg1);
            } else if (msg.what == 13) {
                HYBluetoothManager.this.sendTimeSync();
            }

            return false;
        }
    };

    /**
     * Runs after the GATT reports a connection: asks the main thread to discover services with the
     * success tip, then broadcasts connected state 1 and the device name.
     */
    private void broadcastConnected() {
        Message uiMessage = Message.obtain();
        uiMessage.what = 4;
        uiMessage.arg1 = 123;
        uiMessage.arg2 = 1;
        uiHandler.sendMessage(uiMessage);
        Intent connectIntent = new Intent(getString(R.string.BLUETOOTH_CONNECTEDSTATE));
        connectIntent.putExtra("state", 1);
        localBroadcastManager.sendBroadcast(connectIntent);
        Intent nameIntent = new Intent(getString(R.string.BLUETOOTH_NAME));
        nameIntent.putExtra("state", 1);
        // connectedDevice was set by startConnect when the connection began, so it is the device
        // this GATT was opened for.
        nameIntent.putExtra("name", connectedDevice.getName());
        localBroadcastManager.sendBroadcast(nameIntent);
    }

    /**
     * Tears down the whole session after a disconnect or a failed setup, so the next connection
     * starts from empty state.
     */
    private void disconnectAndReset() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }

        if (connectTask != null) {
            connectTask.cancel();
            connectTask = null;
        }

        writeCharacteristic = null;
        notifyCharacteristic = null;
        connectedDevice = null;
        scanCount = 0;
        // Clearing paired means the next connection has to authenticate again through
        // ensureAuthorized.
        this.lockSettings.setPaired(false);
        PacketUtils.dismissAlertDialog();
        stopScanning();
        if (receiveTimer != null) {
            receiveTimer.cancel();
            receiveTimer = null;
        }
        if (receiveTimeoutTask != null) {
            receiveTimeoutTask.cancel();
            receiveTimeoutTask = null;
        }

        // Pending commands and packets are dropped and both gates reopened, so nothing from the
        // old link is sent or delivered on a new one.
        timeoutTicks = 0;
        pendingTasks.clear();
        currentTask = null;
        receivedPackets.clear();
        pendingPacket = null;
        receiveReady = true;
        sendReady = true;

        // The list dialog belongs to the old context and list, so it is discarded and
        // showDeviceList builds a new one.
        if (deviceListDialog != null) {
            deviceListDialog.cancel();
            deviceListDialog = null;
        }

        // The main thread closes the GATT and shows the disconnect toast; state 2 tells listeners
        // the link is gone.
        Message uiMessageDisconnected = Message.obtain();
        uiMessageDisconnected.what = 6;
        uiMessageDisconnected.arg1 = 1;
        uiHandler.sendMessage(uiMessageDisconnected);
        Intent stateIntent = new Intent(getResources().getString(R.string.BLUETOOTH_CONNECTEDSTATE));
        stateIntent.putExtra("state", 2);
        localBroadcastManager.sendBroadcast(stateIntent);

        // In anti-lost mode the phone vibrates when the lock drops out. The array alternates wait
        // and vibrate times in milliseconds, giving buzzes of 1, 2, 3, 4 and 5 seconds over about
        // 18.1 s, and -1 plays it once.
        if (this.lockSettings.isAntiLost()) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {800, 1000, 700, 2000, 600, 3000, 500, 4000, 500, 5000};
            vibrator.vibrate(pattern, -1);
        }
    }

    private void broadcastRssi(int rssi){
        Intent intent = new Intent(getString(R.string.BLUETOOTH_RSSI));
        intent.putExtra("rssi", rssi);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false if the value cannot be set or the stack refuses to queue the write; the &&
     * skips the write when setValue fails. Success means only that the write was queued;
     * onCharacteristicWrite confirms it.
     */
    private boolean writeValue(byte[] value) {
        return this.writeCharacteristic.setValue(value) && this.gatt.writeCharacteristic(this.writeCharacteristic);
    }

    /**
     * Starts a connection to targetDevice: scanning stops, the main thread closes any old GATT,
     * and one second later it opens a new one. Both messages go to the same main looper, so the
     * close always runs before the connect.
     */
    private void startConnect(boolean automatic){
        this.stopScanning();
        Message uiMessage = Message.obtain();
        uiMessage.what = 0;
        uiMessage.arg1 = 3;
        uiMessage.arg2 = automatic ? 1 : 0;
        uiHandler.sendMessage(uiMessage);
        // An enabled flag from an earlier session is cleared along with paired, and logged-in is
        // set from the register type: type 0 has no stored credential, so it must log in with a
        // password.
        if (this.lockSettings.isEnabled()) {
            this.lockSettings.setEnabled(false);
            this.lockSettings.setPaired(false);
            if (this.lockSettings.getRegisterType(null) == 0) {
                this.lockSettings.setLoggedIn(false);
            } else {
                this.lockSettings.setLoggedIn(true);
            }
        }

        Message uiMessageConnect = Message.obtain();
        uiMessageConnect.what = 0;
        uiMessageConnect.arg1 = 4;
        uiHandler.sendMessageDelayed(uiMessageConnect, 1000);
        connectedDevice = targetDevice;
    }
    // Data Processing
    private void readRssi(){
        try {
            gatt.readRemoteRssi();
        }catch (Exception exception){

        }

    }

    /**
     * Takes the oldest received packet only while receiveReady is set; receiveReady stays false
     * until deliverData or a binder record-count call opens it again, which keeps packets in
     * arrival order.
     */
    private void dispatchReceivedData() {
        if (this.receivedPackets.size() != 0 && this.receiveReady) {
            PacketUtils.printLog("receiveDataSuccess");
            this.receiveReady = false;
            this.pendingPacket = this.receivedPackets.get(0);
            this.deliverData();
        }

    }

    /**
     * Parses pendingPacket and broadcasts the result for currentTask with outData 0, then either
     * waits for the client or moves on.
     */
    private void deliverData() {
        byte[] response = PacketUtils.parseResponse(this.pendingPacket.getData(), this.pendingPacket.getType());
        // Delivery is skipped for a null or empty parse result, a single byte 5, no current task,
        // or a type that differs from the current task. In those cases the packet is dropped and
        // receiving reopens for the next one.
        if (response != null && response.length > 0 && (response.length != 1 || response[0] != 5) && this.currentTask != null && this.pendingPacket.getType() == this.currentTask.getType()) {
            // When currentTask.isEmpty() is true, receiveReady is left false after broadcasting,
            // so delivery pauses until the client calls onRecordCount or onRecordAdded on the
            // binder.
            if (this.currentTask.isEmpty()) {
                Intent dataIntent = new Intent(this.getString(R.string.RECEIVE_DATA));
                dataIntent.putExtra("outData", (byte) 0);
                dataIntent.putExtra("data", response);
                dataIntent.putExtra("type", this.currentTask.getType());
                dataIntent.putExtra("arg1", this.currentTask.getLabel());
                this.localBroadcastManager.sendBroadcast(dataIntent);
                PacketUtils.printLog("数据分发:" + PacketUtils.toHex(response));
                this.receivedPackets.remove(this.pendingPacket);
                this.pendingPacket = null;
                this.timeoutTicks = 0;
                PacketUtils.printLog("等待获取数据总数");
            } else {
                Intent dataIntent = new Intent(this.getString(R.string.RECEIVE_DATA));
                dataIntent.putExtra("outData", (byte) 0);
                dataIntent.putExtra("data", response);
                dataIntent.putExtra("type", this.currentTask.getType());
                dataIntent.putExtra("arg1", this.currentTask.getLabel());
                this.localBroadcastManager.sendBroadcast(dataIntent);
                PacketUtils.printLog("数据分发:" + PacketUtils.toHex(response));
                this.receivedPackets.remove(this.pendingPacket);
                this.pendingPacket = null;
                // Receiving reopens right away and onReceiveComplete decides whether the task is
                // done or more packets are expected.
                this.receiveReady = true;
                this.timeoutTicks = 0;
                PacketUtils.printLog("数据分发完成");
                this.onReceiveComplete();
            }
        } else {
            // A rejected packet is discarded and work message 10 is posted, so any packets queued
            // behind it are still processed.
            this.receivedPackets.remove(this.pendingPacket);
            this.pendingPacket = null;
            this.receiveReady = true;
            Message receiveMessage = Message.obtain();
            receiveMessage.what = 10;
            this.workHandler.sendMessage(receiveMessage);
        }

    }

    //Scan LE
    private BluetoothAdapter.LeScanCallback scanCallback;

    {
        // Runs on a binder thread for each advertisement; only records with two fixed bytes at
        // offsets 5 and 6 are kept. The adapter backs a list view, so additions are posted to the
        // main thread.
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override public void onLeScan(BluetoothDevice device, int rssi,
                                           byte[] scanRecord) {
                if (scanRecord[5] == (byte) -16 && scanRecord[6] == (byte) -1) {
                    final ScanResult result = new ScanResult(device, rssi, scanRecord);
                    uiHandler.post(new Runnable() {
                        @Override public void run() {
                            HYBluetoothManager.this.deviceAdapter.addDevice(result);
                            HYBluetoothManager.this.deviceAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        };
    }

    /**
     * Every callback arrives on a binder thread and only posts a work message, so the state
     * changes run in order on the worker thread.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A non-success status is treated like a disconnect: the GATT is closed and the
            // session is reset.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Message workMessage = Message.obtain();
                    workMessage.what = 4;
                    workHandler.sendMessage(workMessage);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                    // The field rather than the parameter is closed; it refers to the same client
                    // opened in the main handler.
                    HYBluetoothManager.this.gatt.close();
                    Message workMessage = Message.obtain();
                    workMessage.what = 6;
                    workHandler.sendMessage(workMessage);
                }
            } else {
                HYBluetoothManager.this.gatt.close();
                Message workMessage = Message.obtain();
                workMessage.what = 6;
                workHandler.sendMessage(workMessage);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Only a successful discovery continues to characteristic setup.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Message workMessage = Message.obtain();
                workMessage.what = 7;
                workHandler.sendMessage(workMessage);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Fires once per successful descriptor write; each success posts message 8 and starts
            // authorization.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                PacketUtils.printLog("注册读通知成功");
                Message workMessage = Message.obtain();
                workMessage.what = 8;
                workHandler.sendMessage(workMessage);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                PacketUtils.printLog("写数据成功:" + PacketUtils.toHex(characteristic.getValue()));
                // Marks the command as written; notifications are ignored until this is set, so
                // replies are always matched to a command the lock received.
                currentTask.setReady(true);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            PacketUtils.printLog("读数据成功" + PacketUtils.toHex(characteristic.getValue()));
            // Notifications arriving with no command in flight, or before its write completes, are
            // dropped.
            if (currentTask == null || !currentTask.isReady()) {
                return;
            }
            if (characteristic != null) {
                byte[] value = characteristic.getValue();
                // Values of zero or one byte are ignored; longer ones are queued and work message
                // 10 delivers them in order.
                if (value.length > 1) {
                    Packet packet = new Packet();
                    packet.setData(value);
                    receivedPackets.add(packet);
                    Message workMessage = Message.obtain();
                    workMessage.what = 10;
                    workHandler.sendMessage(workMessage);
                }
            }
        }

        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // The RSSI value travels in arg1 to work message 12, which broadcasts it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Message msg = Message.obtain();
                msg.what = 12;
                msg.arg1 = rssi;
                workHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Results arrive in scanCallback until stopScanning or beginScanCycle stops the scan.
     */
    private void startLeScan(){
        bluetoothAdapter.startLeScan(scanCallback);
    }

    /**
     * Runs once per scan tick. Before the limit it connects when exactly one device was found,
     * prefers the last used address, then any saved address, and otherwise shows the pick list.
     * With no devices it keeps waiting, and once scanCount passes 10 with nothing connected it
     * gives up with a toast.
     */
    private void autoConnect() {
        String address = this.lockSettings.getBleAddress();
        ArrayList<String> addressList = this.lockSettings.getDeviceAddressList();
        // 扫描超过一定值之后
        if (this.scanCount > 10) {

            if (this.connectedDevice == null) {

                // With saved addresses the user expected a known lock, so a connect timeout is
                // shown; with none and nothing found, a scan timeout is shown. In every other case
                // the tick does nothing.
                if (addressList != null && addressList.size() != 0) {
                    this.stopScanning();
                    Message connectTimeoutMessage = Message.obtain();
                    connectTimeoutMessage.what = 1;
                    connectTimeoutMessage.arg1 = 2;
                    this.uiHandler.sendMessage(connectTimeoutMessage);
                } else if (this.deviceAdapter.getCount() == 0) {
                    this.stopScanning();
                    Message scanTimeoutMessage = Message.obtain();
                    scanTimeoutMessage.what = 1;
                    scanTimeoutMessage.arg1 = 3;
                    this.uiHandler.sendMessage(scanTimeoutMessage);
                }
            }

        } else if (this.lockSettings.isEnabled()) {
            Message listMessage = Message.obtain();
            listMessage.what = 1;
            listMessage.arg1 = 4;
            this.uiHandler.sendMessage(listMessage);
        } else if (this.deviceAdapter.getCount() == 0) {

        } else if (this.deviceAdapter.getCount() == 1) {
            this.targetDevice = this.deviceAdapter.getDevice(0).getDevice();
            String deviceAddress = this.targetDevice.getAddress();
            this.lockSettings.setUserId(deviceAddress);
            startConnect(true);
        } else if (addressList != null && addressList.size() != 0) {

            // First pass looks for the last used address; the second pass accepts any saved
            // address, so the most recent lock wins when several known locks are in range.
            boolean found = false;

            int index;
            for (index = 0; index < this.deviceAdapter.getCount(); ++index) {
                ScanResult device = this.deviceAdapter.getDevice(index);
                if (address.equals(device.getDevice().getAddress())) {
                    this.targetDevice = device.getDevice();
                    this.lockSettings.setUserId(address);
                    startConnect(true);
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (index = 0; !found && index < this.deviceAdapter.getCount(); ++index) {
                    ScanResult result = this.deviceAdapter.getDevice(index);
                    for (int listIndex = 0; listIndex < addressList.size(); ++listIndex) {
                        String savedAddress = addressList.get(listIndex);
                        if (savedAddress.equals(result.getDevice().getAddress())) {
                            this.targetDevice = result.getDevice();
                            this.lockSettings.setUserId(savedAddress);
                            startConnect(true);
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    Message listMessage = Message.obtain();
                    listMessage.what = 1;
                    listMessage.arg1 = 4;
                    this.uiHandler.sendMessage(listMessage);
                }
            }
        } else {
            Message listMessage = Message.obtain();
            listMessage.what = 1;
            listMessage.arg1 = 4;
            this.uiHandler.sendMessage(listMessage);
        }

        // Counted on every tick, including ticks that started a connection.
        ++this.scanCount;
    }

    // 清理设备，清除与设备之间的连接
    private void clearAndDisconnect() {
        // The found-device list is always emptied; the session is torn down only when something is
        // connected or open.
        this.deviceAdapter.clearDevices();
        if (this.connectedDevice != null || this.gatt != null) {
            // 重置设备列表为null
            this.deviceListDialog = null;
            this.disconnectAndReset();
        }
    }

    // 设置多个Characteristic，将读属性的Characteristic设置为Notification，使用写属性的Characteristic
    private void setupCharacteristics() {
        // Looks up one service and its notify and write characteristics by fixed UUID; if any is
        // missing, the main thread shows a toast and the session is torn down.
        BluetoothGattService gattService = this.gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
        // 找到给定的所有服务
        if (gattService != null) {
            // 获取指定uuid的特征，区分读写
            this.notifyCharacteristic = gattService.getCharacteristic(UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb"));
            this.writeCharacteristic = gattService.getCharacteristic(UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb"));
            if (this.notifyCharacteristic == null || this.writeCharacteristic == null) {
                Message serviceMessage = Message.obtain();
                serviceMessage.what = 7;
                serviceMessage.arg1 = 1;
                this.uiHandler.sendMessage(serviceMessage);
                this.clearAndDisconnect();
                return;
            }
            PacketUtils.printLog("找到特定服务");
            // A usable device is recorded in the known-address list and as the last used address,
            // which autoConnect prefers on the next scan.
            String address = this.connectedDevice.getAddress();
            // 更新设备列表
            lockSettings.updateDeviceAddressList(address, true);
            // 保存ble地址
            lockSettings.saveBleAddress(address);
            // 如果委托类型为空
            if (this.lockSettings.getRegisterType(null) == 0) {
                this.lockSettings.setLoggedIn(false);
            } else {
                this.lockSettings.setLoggedIn(true);
            }
            // 固定等待时间
            try {
                // Pauses the worker thread for one second before enabling notifications; other
                // work messages wait during this time.
                Thread.sleep(1000);
                // 设置读写的Characteristic为Notification
                if(gatt.setCharacteristicNotification(this.notifyCharacteristic, true)) {
                    List<BluetoothGattDescriptor> descriptors = this.notifyCharacteristic.getDescriptors();
                    if(descriptors != null && descriptors.size() > 0) {
                        Iterator<BluetoothGattDescriptor> iterator = descriptors.iterator();
                        while(iterator.hasNext()) {
                            BluetoothGattDescriptor descriptor = iterator.next();
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            this.gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } else {
            Message serviceMessage = Message.obtain();
            serviceMessage.what = 7;
            serviceMessage.arg1 = 2;
            this.uiHandler.sendMessage(serviceMessage);
            this.clearAndDisconnect();
        }
    }

    /**
     * Sends the login command: the stored credential followed by the current time, packed into
     * four bytes. Register type 0 has no credential, so nothing is sent and a password prompt is
     * needed first.
     */
    private void sendTimeSync() {
        if (this.lockSettings.getRegisterType(null) == 0) {
           return;
        }
        Message uiMessage = Message.obtain();
        uiMessage.what = 13;
        uiMessage.arg1 = 1;
        this.uiHandler.sendMessage(uiMessage);
        int packetType = 0;
        byte[] credential = new byte[0];
        byte[] payload;
        // Type 1 sends the password as three little-endian bytes with packet type 0; type 2 sends
        // the user-type byte and the id key with packet type 1.
        if(this.lockSettings.getRegisterType(null) == 1){
            int intPW = Integer.valueOf(this.lockSettings.getUserPassword(null));
            // For example, 100000 is 0x0186A0 and gives bytes A0 86 01; every six-digit value, up
            // to 999999 or 0x0F423F, fits in three bytes.
            credential = PacketUtils.concat(credential, new byte[]{(byte)intPW, (byte)(intPW >> 8), (byte)(intPW >> 16)});
            packetType = 0;
        }else if(this.lockSettings.getRegisterType(null) == 2){
            // 用户类型，加上idKey
            credential = PacketUtils.concat(PacketUtils.appendByte(credential, (byte)this.lockSettings.getUserType(null)), this.lockSettings.getIdKey(null));
            packetType = 1;
        }
        payload = credential;
        Calendar calendar = Calendar.getInstance();
        // The time is always taken at a fixed UTC+8 offset, whatever the phone's own zone is.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        // AM gives HOUR from 0 to 11 and PM adds 12, so hour ends up between 0 and 23.
        int hour = calendar.get(Calendar.AM_PM);
        if(hour == 0) {
            hour = calendar.get(Calendar.HOUR);
        } else {
            hour = calendar.get(Calendar.HOUR) + 12;
        }

        int minute = calendar.get(Calendar.MINUTE);
        int timeStamp = calendar.get(Calendar.SECOND);
        // Bit layout: seconds 0-5, minutes 6-11, hour 12-16, day 17-21, month 22-25, years since
        // 2000 at 26-31. For 15:30:05 the low bits hold 5 + 30×64 + 15×4096 = 63365.
        timeStamp |= year << 26;
        timeStamp |= 0;
        timeStamp |= month << 22;
        timeStamp |= day << 17;
        timeStamp |= hour << 12;
        timeStamp |= minute << 6;
        // The packed value is appended as four little-endian bytes, lowest byte first.
        payload = PacketUtils.concat(payload, new byte[]{(byte)timeStamp, (byte)(timeStamp >> 8), (byte)(timeStamp >> 16), (byte)(timeStamp >> 24)});
        // The session key is reset to two zero bytes before the login command is queued.
        LockSettings.getInstance().setSessionKey(new byte[]{0, 0});
        // Queued under label "main"; enqueueCommand returns false and nothing is sent if the write
        // characteristic is gone.
        this.enqueueCommand((byte)packetType, payload, "main");
    }

    /**
     * Writes the head of the queue when no other command is in flight and restarts the receive
     * timeout for it; the task stays queued until it completes, times out or gets a zero count.
     */
    private void sendNextTask() {
        if (this.pendingTasks.size() != 0 && this.sendReady) {
            this.sendReady = false;
            this.currentTask = this.pendingTasks.get(0);
            // The session key is saved before buildPacket runs so it can be put back if the write
            // is refused.
            byte[] sessionKey = LockSettings.getInstance().getSessionKey();
            byte[] data = PacketUtils.buildPacket(this.currentTask.getType(), this.currentTask.getData());
            boolean writeStatus = this.writeValue(data);
            if (!writeStatus) {
                // A refused write never reaches the lock, so the session key goes back to what the
                // lock still holds; the receive timeout below still reports the command.
                LockSettings.getInstance().setSessionKey(sessionKey);
            }
            if (this.receiveTimer != null) {
                this.receiveTimer.cancel();
                this.receiveTimer = null;
            }

            if (this.receiveTimeoutTask != null) {
                this.receiveTimeoutTask.cancel();
                this.receiveTimeoutTask = null;
            }

            // Each command gets a fresh count and a new timer, and transferComplete is cleared so
            // a timeout can be reported for it.
            this.timeoutTicks = 0;
            this.transferComplete = false;
            this.receiveTimeoutTask = createReceiveTimeoutTask();
            this.receiveTimer = new Timer();
            this.receiveTimer.schedule(this.receiveTimeoutTask, 1000, 1000);

        }
    }

    /**
     * Starts a fresh scan: clears old results, stops any running scan, posts the start to the
     * worker, and restarts the one-second tick timer with scanCount at 0. It does nothing while
     * the adapter is off.
     */
    private void beginScanCycle() {
        if (this.bluetoothAdapter.isEnabled()) {
            // 清楚所有设备
            this.deviceAdapter.clearDevices();
            // 停止蓝牙低功耗扫描
            bluetoothAdapter.stopLeScan(this.scanCallback);
            // 设置开始扫描
            Message scanMessage = Message.obtain();
            scanMessage.what = 0;
            this.workHandler.sendMessage(scanMessage);
            if (this.scanTimer != null) {
                this.scanTimer.cancel();
                this.scanTimer = null;
            }
            if (this.scanTask != null) {
                this.scanTask.cancel();
                this.scanTask = null;
            }
            this.scanCount = 0;
            this.scanTask = this.createScanTask();
            this.scanTimer = new Timer();
            this.scanTimer.schedule(this.scanTask, 1000, 1000);
            // The progress text is connecting when saved addresses exist and the enabled flag is
            // clear; otherwise it is scanning.
            if (!this.lockSettings.isEnabled()) {
                Message progressMessage = Message.obtain();
                progressMessage.what = 0;
                ArrayList<String> addressList = this.lockSettings.getDeviceAddressList();
                if (addressList != null && addressList.size() != 0) {
                    progressMessage.arg1 = 1;
                } else {
                    progressMessage.arg1 = 2;
                }
                this.uiHandler.sendMessage(progressMessage);
            } else {
                Message progressMessage = Message.obtain();
                progressMessage.what = 0;
                progressMessage.arg1 = 2;
                this.uiHandler.sendMessage(progressMessage);
            }
        }
    }

    /**
     * Queues a command and asks the worker to send it; if one is already in flight it waits behind
     * it. Returns false, queueing nothing, while there is no write characteristic, that is before
     * setup or after a teardown.
     */
    private boolean enqueueCommand(byte type, byte[] data, String label) {
        if (this.writeCharacteristic != null) {
            CommandPacket task = new CommandPacket();
            task.reset(type, data);
            task.setLabel(label);
            // Not ready until onCharacteristicWrite confirms the write, so early notifications are
            // not taken as its reply.
            task.setReady(false);
            this.pendingTasks.add(task);
            Message msg = Message.obtain();
            msg.what = 9;
            this.workHandler.sendMessage(msg);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called from both the worker and the main thread; it stops the scan, the tick timer and
     * resets scanCount, so autoConnect stops running.
     */
    private void stopScanning() {
        bluetoothAdapter.stopLeScan(this.scanCallback);
        this.scanCount = 0;
        if (this.scanTimer != null) {
            this.scanTimer.cancel();
            this.scanTimer = null;
        }

        if (this.scanTask != null) {
            this.scanTask.cancel();
            this.scanTask = null;
        }

    }

    // onWorkerThread: true when called from the work handler after notifications were registered
    private void ensureAuthorized(boolean onWorkerThread) {
        if (this.notifyCharacteristic != null && this.writeCharacteristic != null) {
            if (this.lockSettings.isLoggedIn()) {
                if (!this.lockSettings.isPaired()) {
                    // Logged-in is cleared before sending, so a second call before pairing does
                    // not send again; with register type 0 it asks for the password instead.
                    this.lockSettings.setLoggedIn(false);
                    // Callers off the worker thread post message 13 so sendTimeSync runs on the
                    // worker.
                    if (!onWorkerThread) {
                        Message certifyMessage = Message.obtain();
                        certifyMessage.what = 13;
                        this.workHandler.sendMessage(certifyMessage);
                    } else {
                        this.sendTimeSync();
                    }
                } else {
                    PacketUtils.printLog("已认证");
                }
            } else if (this.lockSettings.getRegisterType(null) == 0 && !this.lockSettings.isPaired()) {
                // The false branch shows the dialog directly, so callers passing false must be on
                // the main thread; the worker uses UI message 14 instead.
                if (!onWorkerThread) {
                    this.showPasswordDialog();
                } else {
                    Message passwordMessage = Message.obtain();
                    passwordMessage.what = 14;
                    this.uiHandler.sendMessage(passwordMessage);
                }
            } else {
                PacketUtils.printLog("kRegisterTypeNone和没有认证没有满足");
            }
        } else {
            PacketUtils.printLog("没有找到读写服务");
        }

    }

    /**
     * Runs after each delivered packet of a task with a known total; nextIndex returns how many
     * packets were received so far, and isFinished decides whether to end the task or wait for
     * more.
     */
    public void onReceiveComplete() {
        if (this.currentTask != null) {
            int received = this.currentTask.nextIndex();
            if (this.currentTask.isFinished()) {
                // A finished task leaves the queue, its timeout stops and work message 9 sends the
                // next command.
                this.pendingTasks.remove(this.currentTask);
                this.currentTask = null;
                this.sendReady = true;
                this.transferComplete = true;
                if (this.receiveTimer != null) {
                    this.receiveTimer.cancel();
                    this.receiveTimer = null;
                }
                if (this.receiveTimeoutTask != null) {
                    this.receiveTimeoutTask.cancel();
                    this.receiveTimeoutTask = null;
                }
                this.timeoutTicks = 0;
                PacketUtils.printLog("数据接收完成，已接收" + received + "次，等待发送数据");
                Message sendMessage = Message.obtain();
                sendMessage.what = 9;
                this.workHandler.sendMessage(sendMessage);
            } else {
                // Work message 10 delivers any packet that is already waiting.
                Message receiveMessage = Message.obtain();
                receiveMessage.what = 10;
                this.workHandler.sendMessage(receiveMessage);
                PacketUtils.printLog("数据接收完成，已接收" + received + "次，等待接收数据");
            }
        }
    }

    /**
     * Screen on does nothing. Screen off, unless anti-lost is on, sends the UI home, tears the
     * session down and stops scanning and timers. Unlock, unless anti-lost is on, marks verified
     * and calls initBluetooth, which starts a new scan.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {

            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {

                if (!HYBluetoothManager.this.lockSettings.isAntiLost()) {
                    Intent dismissIntent = new Intent(HYBluetoothManager.this.getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
                    HYBluetoothManager.this.localBroadcastManager.sendBroadcast(dismissIntent);
                    Message clearMessage = Message.obtain();
                    clearMessage.what = 5;
                    HYBluetoothManager.this.workHandler.sendMessage(clearMessage);
                    PacketUtils.dismissAlertDialog();
                    HYBluetoothManager.this.stopScanning();
                    // Stops the receive timeout right away on the main thread rather than waiting
                    // for message 5 to run on the worker.
                    if (HYBluetoothManager.this.receiveTimer != null) {
                        HYBluetoothManager.this.receiveTimer.cancel();
                        HYBluetoothManager.this.receiveTimer = null;
                    }

                    if (HYBluetoothManager.this.receiveTimeoutTask != null) {
                        HYBluetoothManager.this.receiveTimeoutTask.cancel();
                        HYBluetoothManager.this.receiveTimeoutTask = null;
                    }

                    if (HYBluetoothManager.this.deviceListDialog != null) {
                        HYBluetoothManager.this.deviceListDialog.cancel();
                        HYBluetoothManager.this.deviceListDialog = null;
                    }
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if (!HYBluetoothManager.this.lockSettings.isAntiLost()) {
                    // Verified makes initBluetooth clear it and start one scan when nothing is
                    // connected.
                    HYBluetoothManager.this.lockSettings.setVerified(true);
                    // 如果认证方式为空
                    if (HYBluetoothManager.this.lockSettings.getRegisterType(null) == 0) {
                        HYBluetoothManager.this.lockSettings.setLoggedIn(false);
                    } else {
                        HYBluetoothManager.this.lockSettings.setLoggedIn(true);
                    }
                    // 初始化蓝牙
                    HYBluetoothManager.this.initBluetooth();
                }
            }
        }
    };

    /**
     * Same teardown as screen off, without the go-home broadcast; it also resets timeoutTicks.
     */
    private BroadcastReceiver backgroundReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (!HYBluetoothManager.this.lockSettings.isAntiLost()) {
                Message clearMessage = Message.obtain();
                clearMessage.what = 5;
                HYBluetoothManager.this.workHandler.sendMessage(clearMessage);
                PacketUtils.dismissAlertDialog();
                HYBluetoothManager.this.stopScanning();
                if (HYBluetoothManager.this.receiveTimer != null) {
                    HYBluetoothManager.this.receiveTimer.cancel();
                    HYBluetoothManager.this.receiveTimer = null;
                }

                if (HYBluetoothManager.this.receiveTimeoutTask != null) {
                    HYBluetoothManager.this.receiveTimeoutTask.cancel();
                    HYBluetoothManager.this.receiveTimeoutTask = null;
                }

                HYBluetoothManager.this.timeoutTicks = 0;
                if (HYBluetoothManager.this.deviceListDialog != null) {
                    HYBluetoothManager.this.deviceListDialog.cancel();
                    HYBluetoothManager.this.deviceListDialog = null;
                }
            }
        }
    };

    /**
     * Same restart as unlock: it marks verified, sets logged-in from the register type and calls
     * initBluetooth.
     */
    private BroadcastReceiver foregroundReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (!HYBluetoothManager.this.lockSettings.isAntiLost()) {
                HYBluetoothManager.this.lockSettings.setVerified(true);
                if (HYBluetoothManager.this.lockSettings.getRegisterType(null) == 0) {
                    HYBluetoothManager.this.lockSettings.setLoggedIn(false);
                } else {
                    HYBluetoothManager.this.lockSettings.setLoggedIn(true);
                }

                HYBluetoothManager.this.initBluetooth();
            }
        }
    };
    /**
     * In-process client API. attachContext must come first, because connecting, prompts and
     * enabling Bluetooth need an activity context.
     */
    public class LocalBinder extends Binder {
        public void attachContext(Context c){
            setContext(c);
        }

        public BluetoothDevice getConnectedDevice(){
            return connectedDevice;
        }
        /**
         * True if the command was queued; the reply comes as a local RECEIVE_DATA broadcast
         * carrying the same type and label.
         */
        public boolean sendCommand(byte type, byte[] data, String label){
            return enqueueCommand(type, data, label);
        }

        public BluetoothGatt getGatt(){
            return gatt;
        }

        /**
         * Called by the client after reading a record count from a reply. Count 0 finishes the
         * current task and sends the next command; any other count replaces the task's total and
         * resumes delivery with work message 10. For example, count 3 lets three more packets
         * through, each passing onReceiveComplete.
         */
        public void onRecordCount(int count){
            // replaceTotal returns the previous total, which is only logged.
            int previousTotal = HYBluetoothManager.this.currentTask.replaceTotal(count);
            receiveReady = true;
            if(count == 0){
                if (HYBluetoothManager.this.currentTask != null) {
                    HYBluetoothManager.this.pendingTasks.remove(HYBluetoothManager.this.currentTask);
                    HYBluetoothManager.this.currentTask = null;
                    HYBluetoothManager.this.sendReady = true;
                    HYBluetoothManager.this.transferComplete = true;
                    if (HYBluetoothManager.this.receiveTimer != null) {
                        HYBluetoothManager.this.receiveTimer.cancel();
                        HYBluetoothManager.this.receiveTimer = null;
                    }
                    if (HYBluetoothManager.this.receiveTimeoutTask != null) {
                        HYBluetoothManager.this.receiveTimeoutTask.cancel();
                        HYBluetoothManager.this.receiveTimeoutTask = null;
                    }
                    HYBluetoothManager.this.timeoutTicks = 0;
                }
                PacketUtils.printLog("数据总数获取完成为0，上一次总数为" + previousTotal + "，等待发送数据");
                Message msg = Message.obtain();
                msg.what = 9;
                HYBluetoothManager.this.workHandler.sendMessage(msg);
            }else{
                Message msg = Message.obtain();
                msg.what = 10;
                HYBluetoothManager.this.workHandler.sendMessage(msg);
                PacketUtils.printLog("数据总数获取完成为" + count + "，等待接收数据");
            }
        }

        /**
         * Raises the current task's expected total by one and resumes delivery, so one more packet
         * is accepted before onReceiveComplete ends the task.
         */
        public void onRecordAdded(){
            int recordCount = HYBluetoothManager.this.currentTask.incrementTotal();
            HYBluetoothManager.this.receiveReady= true;
            Message msg = Message.obtain();
            msg.what = 10;
            HYBluetoothManager.this.workHandler.sendMessage(msg);
            PacketUtils.printLog("数据总数添加了1次，接收总数为" + recordCount + "，等待接收数据");
        }

        /**
         * Posts the same teardown the background receiver uses, on the worker thread.
         */
        public void dismissToHome(){
            Message clearMessage = Message.obtain();
            clearMessage.what = 5;
            HYBluetoothManager.this.workHandler.sendMessage(clearMessage);
        }

        public void initBluetooth(){
            HYBluetoothManager.this.initBluetooth();
        }

        /**
         * Calls ensureAuthorized with false, so the password dialog opens directly; the caller
         * must be on the main thread.
         */
        public void requestAuth(){
            HYBluetoothManager.this.ensureAuthorized(false);
        }
    }

}
