/*
 * Runs the main lock screen. It starts and binds the HYBluetoothManager service, sends lock
 * commands through its binder, and turns the replies into view updates and stored LockSettings
 * values. Replies arrive as local broadcasts and go to a worker HandlerThread, which decodes them
 * by command type. The decoders post result codes to a main-looper handler, and that handler alone
 * touches views. A successful authentication sets off a chain of requests, first parameters and
 * then dynamic passwords, and once paired a timer polls the lock state every two seconds. The
 * lockState and batteryLevel fields are written by the worker decoders and read on the main
 * thread.
 */
package com.elbeto.smartlock.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbeto.smartlock.until.AppHandlers;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.HomeKeyWatcher;
import com.elbeto.smartlock.until.LockSettings;
import com.elbeto.smartlock.until.PacketUtils;
import com.yuwentong.smartlock.neutral.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CHYMainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Fires the polling task built by createTimer; cancelled and nulled in onDestroy.
     */
    private Timer timer;
    /**
     * Kept as a field so onDestroy can cancel the task separately from the timer.
     */
    private TimerTask timerTask;
    /**
     * Last battery percentage decoded from an auth, lock or unlock reply. It is written on the
     * worker thread and drawn later by the main callback through updateBatteryBar, and it stays 0
     * until such a reply arrives.
     */
    private int batteryLevel = 0;
    /**
     * Measured once, on the first window focus gain, when layout has given the view a size;
     * updateBatteryBar treats it as the 100% width.
     */
    private float batteryViewWidth;//电池标的宽度
    /**
     * Measured at the same moment and reapplied to every new layout params, so resizing the bar
     * keeps its height.
     */
    private float barHeight;
    private HomeKeyWatcher mHomeKeyWatcher;
    /**
     * Kept so onDestroy can stop the same service it started, after unbinding.
     */
    private Intent bluetoothService;
    /**
     * Set in onServiceConnected and cleared on disconnect. Every command and connection check goes
     * through it, so it is null until the service has bound.
     */
    private HYBluetoothManager.LocalBinder localBinder;

    // 主线程Handler
    private Handler mMainHandler;
    // 业务线程Handler
    private Handler mWorkHandler;
    //本地广播管理对象
    private LocalBroadcastManager mLocalBroadcaster;
    /**
     * Store for pairing, login, register and user type, lock parameters and the password list,
     * read and written across this screen.
     */
    private LockSettings mLockSettings;
    /**
     * Lock position from the last unlock, lock or state reply. The UI maps 1 to closed and 2 to
     * open, and lockAction uses it to pick unlock or lock, so while it is still 0 a tap on a
     * paired lock sends nothing.
     */
    private int lockState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This thread's looper runs workCallback, which keeps reply decoding and command sending
        // off the main thread; the looper is quit in onDestroy.
        HandlerThread mainHandlerThread = new HandlerThread("MainHandlerThread");
        mainHandlerThread.start();

        this.mWorkHandler = new Handler(mainHandlerThread.getLooper(), workCallback);
        // Handler on the main looper: the only path by which worker results reach the views.
        this.mMainHandler = new Handler(Looper.getMainLooper(), mMainHandlerCallback);
        // Views are looked up before receivers and the service binding exist, so they are set
        // before any message reaches the main callback.
        initViews();

        mLocalBroadcaster = LocalBroadcastManager.getInstance(this);
        mLockSettings = LockSettings.withContext(this);

        // 监听Home键
        mHomeKeyWatcher = new HomeKeyWatcher(this);
        mHomeKeyWatcher.setOnHomePressedListener(homePressListener);
        mHomeKeyWatcher.startWatch();

        bluetoothService = new Intent(this, HYBluetoothManager.class);
        // Starting the service as well as binding it keeps it alive apart from the binding;
        // onDestroy undoes both.
        startService(bluetoothService);
        // onServiceConnected arrives later and asynchronously, so localBinder is still null for
        // the rest of onCreate.
        bindService(bluetoothService, bluetoothConnection, Context.BIND_AUTO_CREATE);

        // Lock replies; receiveReciver forwards only those tagged "main" to the worker.
        IntentFilter receiveFilter = new IntentFilter(getString(R.string.RECEIVE_DATA));
        mLocalBroadcaster.registerReceiver(receiveReciver, receiveFilter);

        IntentFilter connectedStateFilter = new IntentFilter(getString(R.string.BLUETOOTH_CONNECTEDSTATE));
        mLocalBroadcaster.registerReceiver(connectedStateReceiver, connectedStateFilter);

        IntentFilter rssiFilter = new IntentFilter(getString(R.string.BLUETOOTH_RSSI));
        mLocalBroadcaster.registerReceiver(getRSSIReceiver, rssiFilter);

        IntentFilter nameFilter = new IntentFilter(getString(R.string.BLUETOOTH_NAME));
        mLocalBroadcaster.registerReceiver(getNameReceiver, nameFilter);

        // Verified is set at every start. Logged-in follows the register type: 0 means not logged
        // in, and any other stored type means logged in. lockAction applies the same rule before
        // requesting auth.
        mLockSettings.setVerified(true);
        //根据注册类型设置登录状态
        if (mLockSettings.getRegisterType(null) == 0) {
            mLockSettings.setLoggedIn(false);
        } else {
            mLockSettings.setLoggedIn(true);
        }

        // Lets the first focus gain measure the battery view and request permissions, once.
        isInitFlag = true;
        // 启动定时任务
        createTimer();
        timer = new Timer();
        // First run after 3 s, then every 2 s; the task itself only posts to the worker when
        // auto-connect and pairing are both set.
        timer.schedule(timerTask, 3000, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHomeKeyWatcher.stopWatch();

        // Each receiver registered in onCreate is unregistered here, one for one, before the
        // binder goes away.
        mLocalBroadcaster.unregisterReceiver(receiveReciver);
        mLocalBroadcaster.unregisterReceiver(connectedStateReceiver);
        mLocalBroadcaster.unregisterReceiver(getNameReceiver);
        mLocalBroadcaster.unregisterReceiver(getRSSIReceiver);

        // The service was both started and bound, so it is unbound and then stopped.
        unbindService(bluetoothConnection);
        stopService(bluetoothService);

        // 销毁定时任务
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        // Timer and task are cancelled before this point, so polling cannot post to the worker
        // after its looper quits; quitting ends the HandlerThread started in onCreate.
        mWorkHandler.getLooper().quit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back schedules the delayed process exit, and the event is still passed to the superclass
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitApp();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 退出程序 过程
     */
    private void exitApp() {
        // The 500 ms delay lets the caller return first. Then finish() and System.exit(0) end the
        // activity and the process.
        AppHandlers.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                System.exit(0);
            }
        }, 500);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Each focus gain enables auto-connect, which the polling task checks before reading
            // lock state.
            mLockSettings.setAutoConnect(true);
            if (isInitFlag) {
                isInitFlag = false;
                // Sizes are read here rather than in onCreate because the view has been laid out
                // by the time the window first gains focus.
                batteryViewWidth = batteryView.getWidth();
                barHeight = batteryView.getHeight();
                // User type 1 is saved only where no type is stored yet, and unlocks the admin-only
                // screens until an authentication reply stores another type; a stored type stays.
                if (mLockSettings.getUserType(null) == 0) {
                    mLockSettings.saveUserType(1, null);
                }

                // 确保权限与位置
                ensurePermissionsAndLocation();
            } else {
                // On later focus gains a set registered flag is consumed: it is cleared, user type
                // is reset to 1, and Bluetooth is reinitialized through the binder when bound.
                if (mLockSettings.isRegistered()) {
                    mLockSettings.setRegistered(false);
                    mLockSettings.saveUserType(1, null);
                    if (localBinder != null) {
                        localBinder.initBluetooth();
                    }
                }
            }
        }
    }

    private ServiceConnection bluetoothConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Binder from the service; attachContext hands it this activity before any other
            // binder call.
            localBinder = (HYBluetoothManager.LocalBinder) service;
            localBinder.attachContext(CHYMainActivity.this);
            // isConnectedBluetooth lets initBluetooth run once per connect attempt, whether the
            // binding or ensurePermissionsAndLocation gets there first; listAction and lockAction
            // clear it to allow another attempt.
            if (!isConnectedBluetooth) {
                isConnectedBluetooth = true;
                localBinder.initBluetooth();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            localBinder = null;
        }
    };

    /**
     * Runs on the main looper. message.what names the source (15 name, 0 connection, 2 RSSI, 3
     * authentication, 5 unlock, 7 lock, 13 lock state, 14 dynamic password, 11 parameters), and
     * arg1 carries the outcome, where 99 is the timeout code in each branch that checks it.
     */
    private Handler.Callback mMainHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 15) {
                // The name is shown only for states 1 and 2; getNameReceiver defaults a missing
                // state to 0, which is ignored.
                if (message.arg1 == 1 || message.arg1 == 2) {
                    Bundle bundle = message.getData();
                    String name = bundle.getString("name");
                    nameText.setText(name);
                }
            } else if (message.what == 0) {
                //连接状态
                if (message.arg1 == 1) {
                    connectedStateView.setImageResource(R.drawable.green1);
                } else if (message.arg1 == 2) {
                    // State 2 is a disconnect: icons go to disconnected and unlocked-unknown, the
                    // name is cleared, and with anti-lost on other screens are told to return home
                    // and an alert is shown.
                    connectedStateView.setImageResource(R.drawable.red1);
                    lockButton.setImageResource(R.drawable.nolock);
                    lockButton.setSelected(false);
                    nameText.setText("");
                    // 断开连接时的防失联处理
                    if (mLockSettings.isAntiLost()) {
                        // 通知所有页面回到主界面
                        Intent intent = new Intent(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
                        mLocalBroadcaster.sendBroadcast(intent);
                        PacketUtils.showAlertDialog(CHYMainActivity.this,getString(R.string.app_locker_disconnect));
                    }
                    // Level 0 shrinks the bar to zero width and paints it red.
                    updateBatteryBar(0);
                }
            } else if (message.what == 2) {
                //rssi 不做处理
            } else if (message.what == 3) {
                // Timeout and codes 3 and 7 all reset register type to 0 and logged-in to false,
                // then ask the binder to authenticate again. Timeout and 7 also show an alert and
                // close the progress dialog, while 3 only logs.
                if (message.arg1 == 99) {
                    PacketUtils.showAlertDialog(CHYMainActivity.this,getString(R.string.app_certification_timeout));
                    PacketUtils.dismissProgressDialog();
                    //认证失败 清除已设置的内容
                    mLockSettings.saveRegisterType(0, null);
                    mLockSettings.setLoggedIn(false);
                    localBinder.requestAuth();
                } else if (message.arg1 == 1 || message.arg1 == 2) {
                    //认证成功
                    updateBatteryBar(batteryLevel);
                    // Codes 1 (user) and 2 (admin) draw the battery level the decoder stored
                    // before posting, then set the closed-lock icon, toast success and close the
                    // progress dialog.
                    lockButton.setImageResource(R.drawable.lock);
                    PacketUtils.showToast(CHYMainActivity.this, getString(R.string.certification_success), Toast.LENGTH_LONG);
                    PacketUtils.printLog("success" + message.arg1);
                    PacketUtils.dismissProgressDialog();
                }else if (message.arg1 == 3) {
                    PacketUtils.printLog("fail");
                    //认证失败 重新走认证流程
                    mLockSettings.saveRegisterType(0, null);
                    mLockSettings.setLoggedIn(false);
                    localBinder.requestAuth();
                } else if (message.arg1 == 7) {
                    PacketUtils.showAlertDialog(CHYMainActivity.this,getString(R.string.certification_failed));
                    PacketUtils.dismissProgressDialog();
                    //认证失败 清除已设置的内容
                    mLockSettings.saveRegisterType(0, null);
                    mLockSettings.setLoggedIn(false);
                    localBinder.requestAuth();
                }
            } else if (message.what == 5) {
                if (message.arg1 == 99) {
                    PacketUtils.showAlertDialog(CHYMainActivity.this,getString(R.string.App_Timeout));
                } else if (message.arg1 == 1) {
                    // Success redraws battery and lock from the fields the decoder set just before
                    // posting this message; a lockState other than 1 or 2 leaves the text and icon
                    // as they were.
                    updateBatteryBar(batteryLevel);
                    if (lockState == 1) {
                        lockStateText.setText(getString(R.string.main_lockstate_close));
                        lockButton.setImageResource(R.drawable.lock);
                    } else if (lockState == 2) {
                        lockStateText.setText(getString(R.string.main_lockstate_open));
                        lockButton.setImageResource(R.drawable.unlock);
                    }
                } else if (message.arg1 == 2) {
                    PacketUtils.showAlertDialog(CHYMainActivity.this,getString(R.string.main_unlock_fail1));
                } else if (message.arg1 == 3) {
                    PacketUtils.showAlertDialog(CHYMainActivity.this,getString(R.string.certification_fail2));
                }
           } else if (message.what == 7) {
                if (message.arg1 == 99) {
                    PacketUtils.showAlertDialog(CHYMainActivity.this,getString(R.string.App_Timeout));
                } else if (message.arg1 == 1) {
                    // Same handling as the unlock result, with the lock-failure text for code 2.
                    updateBatteryBar(batteryLevel);
                    if (lockState == 1) {
                        lockStateText.setText(getString(R.string.main_lockstate_close));
                        lockButton.setImageResource(R.drawable.lock);
                    } else if (lockState == 2) {
                        lockStateText.setText(getString(R.string.main_lockstate_open));
                        lockButton.setImageResource(R.drawable.unlock);
                    }
                } else if (message.arg1 == 2) {
                    PacketUtils.showAlertDialog(CHYMainActivity.this,getString(R.string.main_lock_fail1));
                } else if (message.arg1 == 3) {
                    PacketUtils.showAlertDialog(CHYMainActivity.this,getString(R.string.certification_fail2));
                }
          }  else if (message.what == 13) {
                if (message.arg1 == 99) {
                    PacketUtils.showAlertDialog(CHYMainActivity.this,getString(R.string.App_Timeout));
                } else if (message.arg1 == 1) {
                    // The state-poll result updates only the text and icon, not the battery bar;
                    // only timeout and code 1 have branches here.
                    if (lockState == 1) {
                        lockStateText.setText(getString(R.string.main_lockstate_close));
                        lockButton.setImageResource(R.drawable.lock);
                    } else if (lockState == 2) {
                        lockStateText.setText(getString(R.string.main_lockstate_open));
                        lockButton.setImageResource(R.drawable.unlock);
                    }
                }

            } else if (message.what == 14) {
                if (message.arg1 == 99) {
                    PacketUtils.showAlertDialog(CHYMainActivity.this,getString(R.string.App_Timeout));
                } else if (message.arg1 == 1) {
                    PacketUtils.showToast(CHYMainActivity.this,getString(R.string.certification_success),Toast.LENGTH_LONG);
                } else if (message.arg1 == 2) {
                    PacketUtils.showAlertDialog(CHYMainActivity.this,getString(R.string.main_parameter_error));
                }
            } else if (message.what == 11) {
                if (message.arg1 == 99) {
                    PacketUtils.showAlertDialog(CHYMainActivity.this,getString(R.string.App_Timeout));
                } else if (message.arg1 == 1) {
                    PacketUtils.showToast(CHYMainActivity.this,getString(R.string.certification_success),Toast.LENGTH_LONG);

                } else if (message.arg1 == 2) {
                    PacketUtils.showAlertDialog(CHYMainActivity.this,getString(R.string.main_parameter_error));
                }
            }
            return false;
        }
    };

    /**
     * Runs on the worker thread. what 1 carries a reply bundle from receiveReciver, while 4, 6, 10
     * and 12 send unlock, lock, parameter and state requests.
     */
    private Handler.Callback workCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            if (message.what == 1) {//收到蓝牙数据
                Bundle bundle = message.getData();
                // "outData" holds the status byte, where 0xFE means timeout. "data" is the payload
                // and "type" the command type.
                byte state = bundle.getByte("outData");
                byte[] payload = bundle.getByteArray("data");
                byte type = bundle.getByte("type");
                // Tag naming the screen a reply belongs to; every request from this screen is sent
                // with "main".
                String arg1 = bundle.getString("arg1");

                if(arg1!=null && arg1.equals("main")){
                    // Authentication replies are decoded only while unpaired and only for the
                    // matching register type (1 for 0x00, 2 for 0x01); every other type is decoded
                    // only once paired.
                    if (type == (byte) 0x00) {//认证
                        if (mLockSettings.getRegisterType(null) == 1 && !mLockSettings.isPaired())
                            unPacketCertification(state, payload);
                    } else if (type == (byte) 0x01) {//管理员认证
                        if (mLockSettings.getRegisterType(null) == 2 && !mLockSettings.isPaired())
                            unPacketCertification(state, payload);
                    } else if (type == (byte) 0x08) {//开锁
                        if (mLockSettings.isPaired()) {
                            unPacketUnlock(state, payload);
                        }
                    } else if (type == (byte) 0x13) {//关锁
                        if (mLockSettings.isPaired()) {
                            unPacketLock(state, payload);
                        }
                    } else if (type == (byte) 0x0C) {
                        if (mLockSettings.isPaired()) {
                            unPacketDynamicpassword(state, payload);//动态密码
                        }
                    } else if (type == (byte) 0x11) {
                        if (mLockSettings.isPaired()) {
                            unPacketParameters(state, payload);//参数
                        }
                    } else if (type == (byte) 0x14) {
                        if (mLockSettings.isPaired()) {
                            unPacketLockState(state, payload);//读取锁状态
                        }
                    }
                }
            }else if (message.what == 4) {
                requestUnlock();
            } else if (message.what == 6) {
                requestLock();
            } else if (message.what == 10) {
                sendParameters();
            } else if (message.what == 12) {
                requestLockState();
            }
            return false;
        }
    };

    private void requestLockState() {
        // Each request here carries one random byte as its only payload; the type 0x14 reply is
        // decoded by unPacketLockState.
        byte[] sendData = {PacketUtils.randomByte()};
        localBinder.sendCommand((byte) 0x14, sendData, "main");
    }

    private void sendParameters() {
        byte[] sendData = {PacketUtils.randomByte()};
        // The type 0x11 reply goes to unPacketParameters, which on success goes on to request
        // dynamic passwords.
        localBinder.sendCommand((byte) 0x11, sendData, "main");
    }

    private BroadcastReceiver receiveReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Broadcasts without extras are dropped.
            if (bundle == null) {
                return;
            }
            String arg1 = bundle.getString("arg1");
            // Replies tagged for other screens are ignored, so only this screen's requests reach
            // the worker.
            if(arg1!=null && arg1.equals("main")){
                Message message = Message.obtain();
                message.what = 1;
                // The whole extras bundle is passed on; workCallback reads "outData", "data",
                // "type" and "arg1" from it.
                message.setData(intent.getExtras());
                mWorkHandler.sendMessage(message);
            }
        }
    };

    private BroadcastReceiver connectedStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message message = Message.obtain();
            message.what = 0;
            // A missing state extra defaults to 2, the disconnected branch of the main callback.
            message.arg1 = intent.getIntExtra("state", 2);
            message.setData(intent.getExtras());
            mMainHandler.sendMessage(message);
        }
    };

    private BroadcastReceiver getNameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message message = Message.obtain();
            message.what = 15;
            message.arg1 = intent.getIntExtra("state", 0);
            message.setData(intent.getExtras());
            mMainHandler.sendMessage(message);
        }
    };

    private BroadcastReceiver getRSSIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message message = Message.obtain();
            message.what = 2;
            // RSSI travels in arg1; the main callback does nothing for what 2.
            message.arg1 = intent.getIntExtra("rssi", 0);
            mMainHandler.sendMessage(message);
        }
    };

    HomeKeyWatcher.HomePressListener homePressListener = new HomeKeyWatcher.HomePressListener() {
        @Override
        public void onHomePressed() {
            // Short and long Home presses both broadcast the same background notice.
            Intent backgroundIntent = new Intent(getString(R.string.ENTERBACKGROUND));
            LocalBroadcastManager.getInstance(CHYMainActivity.this).sendBroadcast(backgroundIntent);
        }

        @Override
        public void onHomeLongPressed() {
            Intent backgroundIntent = new Intent(getString(R.string.ENTERBACKGROUND));
            LocalBroadcastManager.getInstance(CHYMainActivity.this).sendBroadcast(backgroundIntent);

        }
    };

    /**
     * True when either the GPS or the network provider is on; with no LocationManager both checks
     * stay false. Example: GPS off and network on gives true.
     */
    public static boolean isLocationEnabled(Context mContext) {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPS = false;
        if (lm != null) {
            isGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        boolean isNetwork = false;
        if (lm != null) {
            isNetwork = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        if (isGPS || isNetwork) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获得图像界面的元素
     */
    private AppCompatTextView nameText;
    private AppCompatImageButton lockButton;
    private AppCompatImageView connectedStateView;
    private AppCompatTextView lockStateText;
    private AppCompatImageView batteryView;
    /**
     * Fills the view fields used by the main callback and updateBatteryBar.
     */
    private void initViews() {
        nameText = findViewById(R.id.nameText);
        lockButton = findViewById(R.id.lockButton);
        lockStateText = findViewById(R.id.lockStateText);
        batteryView = findViewById(R.id.battery_view);
        connectedStateView = findViewById(R.id.connectedStateView);
    }

    /**
     * True once initBluetooth has been requested for the current attempt; set by the service
     * connection or by ensurePermissionsAndLocation.
     */
    private boolean isConnectedBluetooth = false;
    /**
     * Starts a fresh connect attempt: clearing isConnectedBluetooth lets
     * ensurePermissionsAndLocation call initBluetooth again.
     */
    public void listAction(View view) {
        mLockSettings.setVerified(true);
        mLockSettings.setEnabled(true);
        isConnectedBluetooth = false;
        // 确保权限与位置
        ensurePermissionsAndLocation();
    }

    public void lockAction(View view) {
        // No device or no GATT means not connected, so the connection flow restarts instead of a
        // command being sent.
        if (localBinder.getConnectedDevice() == null || localBinder.getGatt() == null) { //未连接
            mLockSettings.setVerified(true);
            isConnectedBluetooth = false;
            // 确保权限与位置
            ensurePermissionsAndLocation();
            return;
        }
        // Unpaired: logged-in follows the register type as in onCreate, then auth is requested,
        // and the reply is decoded by unPacketCertification.
        if (!mLockSettings.isPaired()) {//未认证
            if (mLockSettings.getRegisterType(null) == 0) {
                mLockSettings.setLoggedIn(false);
            } else {
                mLockSettings.setLoggedIn(true);
            }
            localBinder.requestAuth();
        } else {
            if (mLockSettings.isPaired()) {
                // Paired: the command comes from lockState and is sent on the worker, 4 for unlock
                // when 1 and 6 for lock when 2.
                if (lockState == 1) {
                    //开锁
                    Message message = Message.obtain();
                    message.what = 4;
                    mWorkHandler.sendMessage(message);
                } else if (lockState == 2) {
                    //关锁
                    Message message = Message.obtain();
                    message.what = 6;
                    mWorkHandler.sendMessage(message);
                }
            }
        }
    }

    public void moreAction(View view) {
        // Only user type 1 may open this screen, and only when connected and paired; request code
        // 24 lets onActivityResult recognise its return.
        if (mLockSettings.getUserType(null) != 1) {
            PacketUtils.showAlertDialog(this,getString(R.string.main_no_is_admin));
            return;
        }
        if (!isReadyToOperate()) {
            return;
        }
        Intent intent = new Intent(this, CHYMoreActivity.class);
        startActivityForResult(intent, 24);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 25 from request 24 shows the exit progress and schedules the process exit.
        if(resultCode == 25){
            if(requestCode==24){
                PacketUtils.showProgressDialog(this, getString(R.string.app_onExit));
                exitApp();
            }
        }
    }

    public void buttonsAction(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.button1:
                // All four buttons need user type 1. Buttons 1, 2 and 4 also need connection and
                // pairing, while button 3 needs only a non-empty stored password list.
                if (mLockSettings.getUserType(null) != 1) {//指纹权限
                    PacketUtils.showAlertDialog(this,getString(R.string.main_no_is_admin));
                    return;
                } else {
                    if (!isReadyToOperate())
                        return;
                    // isBusy holds bit 0x80 of the parameter flag byte, or the forced value when
                    // lock level is non-zero; only then does the fingerprint screen open.
                    if (mLockSettings.isBusy()) {
                        intent = new Intent(this, CHYTouchActivity.class);
                    } else {
                        PacketUtils.showAlertDialog(this,"此设备不支持指纹功能");
                    }
                }
                break;
            case R.id.button2:
                if (mLockSettings.getUserType(null) != 1) {//管理信息更改
                    PacketUtils.showAlertDialog(this,getString(R.string.main_no_is_admin));
                    return;
                } else {
                    if (!isReadyToOperate())
                        return;
                    intent = new Intent(this, CHYAdminActivity.class);
                }
                break;
            case R.id.button3:
                if (mLockSettings.getUserType(null) != 1) {//动态密码
                    PacketUtils.showAlertDialog(this,getString(R.string.main_no_is_admin));
                    return;
                } else {
                    if (mLockSettings.getPasswordList() == null || mLockSettings.getPasswordList().size() == 0) {
                        PacketUtils.showAlertDialog(this,getString(R.string.more_dynamic_nopassword));

                        return;
                    }
                    intent = new Intent(this, CHYDynamicPasswordActivity.class);
                }
                break;
            case R.id.button4:
                if (mLockSettings.getUserType(null) != 1) {//开锁记录
                    PacketUtils.showAlertDialog(this,getString(R.string.main_no_is_admin));
                    return;
                } else {
                    if (!isReadyToOperate())
                        return;
                    intent = new Intent(this, CHYUnlockrecordActivity.class);
                }
                break;

        }
        if (intent != null)
            startActivity(intent);
    }

    /**
     * Connection is checked before pairing, so an unconnected lock gets the not-connected alert
     * even if the paired flag is still set.
     */
    private boolean isReadyToOperate() {
        if ((this.localBinder.getConnectedDevice() != null) && (this.localBinder.getGatt() != null)) {
            if (this.mLockSettings.isPaired()) {
                return true;
            }
            PacketUtils.showAlertDialog(this,  getString(R.string.more_noCertification));
            return false;
        }
        PacketUtils.showAlertDialog(this,  getString(R.string.more_noConnected));
        return false;
    }

    /**
     * 请求定位权限，检查位置服务是否开启，未开启则打开设置页，然后启动蓝牙
     */
    public void ensurePermissionsAndLocation() {
        // The permission request does not wait for an answer; the method goes on to the location
        // check and Bluetooth start in the same call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 请求权限
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION}, 1);

            // 检查权限解释
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // The rationale toast appears right after the request when the system reports that
                // one should be shown.
                PacketUtils.showToast(getApplicationContext(), getString(R.string.bluetooth_authorization_tips), Toast.LENGTH_LONG);
            }
        }

        /* 检查系统位置服务 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationEnabled(getApplicationContext())) {
            // Skipped below API 23; otherwise, with both location providers off, the system
            // location settings screen is opened.
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
        }

        /* 启动蓝牙 */
        if (localBinder != null && !isConnectedBluetooth) {
            // Runs only if the service is already bound and no attempt is running; otherwise
            // onServiceConnected starts Bluetooth when the binding completes.
            isConnectedBluetooth = true;
            localBinder.initBluetooth();
        }
    }

    /**
     * 发送 开锁 蓝牙数据
     */
    private void requestUnlock() {
        // The type 0x08 reply is decoded by unPacketUnlock.
        byte[] sendData = {PacketUtils.randomByte()};
        this.localBinder.sendCommand((byte) 0x08, sendData, "main");
    }

    /**
     * 发送 关锁 蓝牙数据
     */
    private void requestLock() {
        // The type 0x13 reply is decoded by unPacketLock.
        byte[] sendData = {PacketUtils.randomByte()};
        this.localBinder.sendCommand((byte) 0x13, sendData, "main");
    }

    private void requestDynamicPassword() {
        // Sent after a successful parameter reply; the type 0x0C reply fills the stored password
        // list.
        byte[] sendData = {PacketUtils.randomByte()};
        this.localBinder.sendCommand((byte) 0x0C, sendData, "main");
    }

    /**
     * 更新电量条
     *
     * @param level 电量百分比
     */
    private void updateBatteryBar(float level) {
        // Levels up to 20 are red, and anything above is green.
        if (level <= 20) {
            batteryView.setBackgroundColor(getResources().getColor(R.color.colorRed));
        } else {
            batteryView.setBackgroundColor(getResources().getColor(R.color.colorGreen));
        }
        // Width scales from the measured full width: level 50 on a 300 px view gives 150 px, and
        // level 0 gives 0. Before the first focus the full width is 0, so the bar collapses.
        float width = (float) (level / 100.0) * batteryViewWidth;
        // New params copy the current ones, get fixed margins of 3, 3, 7 and 3, and are wrapped as
        // LinearLayoutCompat params carrying the measured height.
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(batteryView.getLayoutParams());
        lp.leftMargin = 3;
        lp.topMargin = 3;
        lp.rightMargin = 7;
        lp.bottomMargin = 3;
        ViewGroup.LayoutParams lp2 = new LinearLayoutCompat.LayoutParams(lp);
        lp2.height = (int) barHeight;
        lp2.width = (int) width;
        batteryView.setLayoutParams(lp2);
    }

    //解析认证
    private void unPacketCertification(byte headResult, byte[] payload) {
        // Status 0xFE posts a timeout; otherwise payload byte 0 selects the outcome.
        if (headResult == (byte) 0xFE) {//超时
            Message message = Message.obtain();
            message.what = 3;
            message.arg1 = 99;
            mMainHandler.sendMessage(message);
        } else {
            if (payload != null && payload.length > 0) {
                PacketUtils.printLog("unPacket认证:" + PacketUtils.toHex(payload));
                byte result = payload[0];
                // Success layout: byte 0 is 0x09, the id comes from subBytes(payload, 1, 2), the
                // user type is at byte 3 and an optional battery at byte 4. Example: byte 4 of
                // 0x9C is -100 as a Java byte, and Math.abs makes it 100.
                if ((byte) 0x09 == result && payload.length >= 4) {//认证成功
                    byte[] id = PacketUtils.subBytes(payload, 1, 2);
                    byte type = payload[3];
                    if (payload.length >= 5) {
                        batteryLevel = Math.abs(payload[4]);
                    }
                    // The type is saved whatever its value. 0xFF clears the stored password and
                    // register type. Any other type stores the id and register type 2, and after
                    // reporting success it requests parameters.
                    mLockSettings.saveUserType(type, null);
                    if (type != (byte) 0xFF) {
                        mLockSettings.saveIdKey(id, null);
                        mLockSettings.saveRegisterType(2, null);
                    } else {
                        mLockSettings.saveUserPassword(null, null);
                        mLockSettings.saveRegisterType(0, null);
                    }
                    // Paired is set before success is posted, so from then on the worker dispatch
                    // stops routing auth replies here.
                    mLockSettings.setPaired(true);
                    //认证成功
                    Message message = Message.obtain();
                    message.what = 3;
                    message.arg1 = 1;
                    mMainHandler.sendMessage(message);
                    if (type != (byte) 0xFF) {
                        sendParameters();
                    }
                } else if ((byte) 0x01 == result) {//管理认证
                    // Admin success reads only byte 1 as battery, and requests parameters unless
                    // the stored user type is 0xFF.
                    if (payload.length >= 2) {
                        batteryLevel = Math.abs(payload[1]);
                    }
                    mLockSettings.setPaired(true);
                    //认证成功
                    Message message = Message.obtain();
                    message.what = 3;
                    message.arg1 = 2;
                    mMainHandler.sendMessage(message);
                    if (mLockSettings.getUserType(null) != (byte) 0xFF) {
                        sendParameters();
                    }
                } else if ((byte) 0x02 == result) {//认证失败
                    Message message = Message.obtain();
                    message.what = 3;
                    message.arg1 = 3;
                    mMainHandler.sendMessage(message);
                } else {
                    // Any other code reports failure 7 only while still unpaired.
                    if (!mLockSettings.isPaired()) {
                        Message message = Message.obtain();
                        message.what = 3;
                        message.arg1 = 7;
                        mMainHandler.sendMessage(message);
                    }
                }
            }
        }
    }

    //解析关锁返回数据
    private void unPacketLock(byte headResult, byte[] payload) {
        if (headResult == (byte) 0xFE) {//超时
            Message message = Message.obtain();
            message.what = 7;
            message.arg1 = 99;
            mMainHandler.sendMessage(message);
        } else {
            if (payload != null && payload.length > 0) {
                PacketUtils.printLog("unPacket关锁:" + PacketUtils.toHex(payload));
                byte result = payload[0];
                // Success needs three bytes: result, battery and lock state. Code 0x14 maps to
                // arg1 3, which the main callback shows as a certification alert; other codes post
                // nothing.
                if ((byte) 0x01 == result && payload.length >= 3) {//关锁成功
                    batteryLevel = Math.abs(payload[1]);
                    lockState = payload[2];
                    Message message = Message.obtain();
                    message.what = 7;
                    message.arg1 = 1;
                    mMainHandler.sendMessage(message);
                } else if ((byte) 0x02 == result) {//关锁失败
                    Message message = Message.obtain();
                    message.what = 7;
                    message.arg1 = 2;
                    mMainHandler.sendMessage(message);
                } else if ((byte) 0x14 == result) {
                    Message message = Message.obtain();
                    message.what = 7;
                    message.arg1 = 3;
                    mMainHandler.sendMessage(message);
                }
            }
        }
    }

    //解析动态密码
    private void unPacketDynamicpassword(byte headResult, byte[] payload) {
        if (headResult == (byte) 0xFE) {//超时
            Message message = Message.obtain();
            message.what = 14;
            message.arg1 = 99;
            mMainHandler.sendMessage(message);
        } else {
            if (payload != null) {
                PacketUtils.printLog("unPacket获取动态密码:" + PacketUtils.toHex(payload));
                // Five 20-bit codes are packed into 13 bytes. Code i takes its low byte from
                // payload[2i], its middle byte from payload[2i+1], and its top nibble from byte 10
                // + i/2, low nibble for even i and high for odd. Bytes 0x40 and 0xE2 with nibble 1
                // give 0x40 | 0xE2<<8 | 1<<16 = 123456. Any other length is dropped without a
                // message.
                if (payload.length == 13) {
                    ArrayList<String> array = new ArrayList<String>(5);
                    for (int i = 0; i < 5; i++) {
                        int[] mm = new int[3];
                        mm[0] = payload[i * 2] & 0xFF;
                        mm[1] = payload[i * 2 + 1] & 0xFF;
                        int h = payload[10 + i / 2] & 0xFF;
                        if (i % 2 == 0) {
                            mm[2] = h & 0xF;
                        } else {
                            mm[2] = (h & 0xF0) >> 4;
                        }
                        String bits = "" + (mm[0] | mm[1] << 8 | mm[2] << 16);
                        StringBuilder ss = new StringBuilder();
                        // Left-pads to six digits, so 42 becomes "000042"; values above 999999, up
                        // to 0xFFFFF (1048575), keep seven digits.
                        if(bits.length()<6){
                            for (int j = 0; j < 6-bits.length(); j++) {
                                ss.append("0");
                            }
                        }
                        ss.append(bits);
                        array.add(ss.toString());
                    }
                    // This stored list is what button3 checks before opening the password screen.
                    mLockSettings.savePasswordList(array);
                }
            }
        }
    }

    //解析锁状态
    private void unPacketLockState(byte headResult, byte[] payload) {
        if (headResult == (byte) 0xFE) {//超时
            Message message = Message.obtain();
            message.what = 13;
            message.arg1 = 99;
            mMainHandler.sendMessage(message);
        } else {
            if (payload != null && payload.length > 0) {
                PacketUtils.printLog("unPacket锁状态:" + PacketUtils.toHex(payload));
                // 0x01 with a state byte updates lockState and posts code 1; anything else posts
                // code 2.
                if (0x01 == payload[0] && payload.length >= 2) {
                    lockState = payload[1];
                    Message message = Message.obtain();
                    message.what = 13;
                    message.arg1 = 1;
                    mMainHandler.sendMessage(message);
                } else {
                    Message message = Message.obtain();
                    message.what = 13;
                    message.arg1 = 2;
                    mMainHandler.sendMessage(message);
                }
            }
        }
    }

    //解析参数
    private void unPacketParameters(byte headResult, byte[] payload) {
        if (headResult == (byte) 0xFE) {//超时
            Message message = Message.obtain();
            message.what = 11;
            message.arg1 = 99;
            mMainHandler.sendMessage(message);
        } else {
            if (payload != null && payload.length > 0) {
                PacketUtils.printLog("unPacket参数:" + PacketUtils.toHex(payload));
                // Needs result 0x01 and seven bytes: user level, lock level, three reserved bytes,
                // then a flag byte.
                if (0x01 == payload[0] && payload.length >= 7) {
                    mLockSettings.setUserLevel(payload[1]);
                    mLockSettings.setLockLevel(payload[2]);
                    mLockSettings.setReservedIndex(payload[3]);
                    mLockSettings.setReservedValue(payload[4]);
                    mLockSettings.setReservedCount(payload[5]);
                    byte doorValue = payload[6];
                    // Flag bits: 0x80 busy, 0x40 open, 0x20 reserved flag. The signed byte widens
                    // to int before masking, but each mask still returns its bit, so 0xC0 gives
                    // busy and open with the flag off.
                    int open = doorValue & 0x40;
                    int optionFlag = doorValue & 0x20;

                    mLockSettings.setBusy((doorValue & 0x80) == 0x80);
                    mLockSettings.setOpen(open == 0x40);
                    mLockSettings.setReservedFlag(optionFlag == 0x20);
                    // With busy clear and a non-zero lock level, busy is forced on and open and
                    // the flag are forced off.
                    if (!mLockSettings.isBusy() && mLockSettings.getLockLevel() != 0) {
                        //锁级别不为0时强制设置标志位
                        mLockSettings.setBusy(true);
                        mLockSettings.setOpen(false);
                        mLockSettings.setReservedFlag(false);
                    }
                    // Success posts no message and goes straight on to request dynamic passwords;
                    // failure posts code 2, a parameter-error alert.
                    requestDynamicPassword();
                } else {
                    Message message = Message.obtain();
                    message.what = 11;
                    message.arg1 = 2;
                    mMainHandler.sendMessage(message);
                }
            }
        }
    }

    //解析开锁返回的数据
    private void unPacketUnlock(byte headResult, byte[] payload) {
        if (headResult == (byte) 0xFE) {//超时
            Message message = Message.obtain();
            message.what = 5;
            message.arg1 = 99;
            mMainHandler.sendMessage(message);
        } else {
            if (payload != null && payload.length > 0) {
                PacketUtils.printLog("unPacket开锁:" + PacketUtils.toHex(payload));
                byte result = payload[0];
                // Same layout as the lock reply: result 0x01, then battery, then lock state.
                if ((byte) 0x01 == result && payload.length >= 3) {//开锁成功
                    batteryLevel = Math.abs(payload[1]);
                    lockState = payload[2];
                    Message message = Message.obtain();
                    message.what = 5;
                    message.arg1 = 1;
                    mMainHandler.sendMessage(message);
                } else if ((byte) 0x02 == result) {//开锁失败
                    Message message = Message.obtain();
                    message.what = 5;
                    message.arg1 = 2;
                    mMainHandler.sendMessage(message);
                } else if ((byte) 0x14 == result) {
                    Message message = Message.obtain();
                    message.what = 5;
                    message.arg1 = 3;
                    mMainHandler.sendMessage(message);
                }
            }
        }
    }


    /**
     * Stores the task in timerTask as well as returning it; onCreate schedules the field.
     */
    private TimerTask createTimer() {
        return timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread and only posts; the worker sends the state request on
                // message 12.
                if (mLockSettings.isAutoConnect()) {
                    if (mLockSettings.isPaired()) {
                        // 已认证时定时读取锁状态
                        mWorkHandler.sendEmptyMessage(12);
                    }
                }
            }
        };
    }

    /**
     * Set at the end of onCreate and cleared by the first focus gain.
     */
    private boolean isInitFlag;// 窗口首次初始化标志
}
