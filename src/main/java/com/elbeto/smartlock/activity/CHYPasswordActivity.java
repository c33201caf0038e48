/*
 * Manages the list of code-based users stored on a lock through a bound Bluetooth service: it
 * requests the list, decodes each record into a UserEntry, and sends add, rename, code-change,
 * delete and enable/disable commands. Commands and incoming packets are handled on a background
 * HandlerThread (workHandler), while dialogs, toasts and adapter changes run on the main thread
 * (uiHandler), and the two sides exchange Message objects keyed by small what codes. A user action
 * is first staged in one of the pending fields, then the worker builds and sends the packet, and
 * the matching response handler turns the reply's first byte into an arg1 result that uiCallback
 * reports and applies to the list. Replies arrive as local broadcasts that dataReceiver forwards
 * to the worker, and the first list request waits until both the service binder and window focus
 * are present.
 */
package com.elbeto.smartlock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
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

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.elbeto.smartlock.b.CheckedChangeListener;
import com.elbeto.smartlock.c.UserEntry;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.HomeKeyWatcher;
import com.elbeto.smartlock.until.LockSettings;
import com.elbeto.smartlock.until.PacketUtils;
import com.yuwentong.smartlock.neutral.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Activity holding the user list, the two handlers and every dialog step of the edit flows; the
 * View.OnClickListener method it implements is empty, and buttons reach addAction and backAction
 * directly.
 */
public class CHYPasswordActivity
        extends Activity
        implements View.OnClickListener {
    /**
     * True until the list request (command 21) has been attempted; onWindowFocusChanged clears it
     * before sending, so the request is tried at most once per activity instance even when the
     * send fails.
     */
    private boolean needsInit;
    /**
     * Used in the code shown here only to switch auto-connect off each time the window gains
     * focus.
     */
    private LockSettings appStateManager;
    /**
     * Local broadcast manager used both to receive data and finish broadcasts and to send the
     * home-key broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Backing list for the ListView; records decoded on the worker are handed to the main thread
     * before they are added or changed here.
     */
    private PasswordAdapter passwordAdapter;
    /**
     * Each pending field holds the UserEntry of one operation in flight: a dialog callback sets it
     * on the main thread, the worker reads it to build the packet, and uiCallback clears it when
     * the result or timeout arrives; workCallback drops any reply whose pending field is null.
     */
    private UserEntry pendingDeleteItem;
    /**
     * New user awaiting the add reply; its id is filled in from the reply before uiCallback
     * inserts it into the list.
     */
    private UserEntry pendingAddItem;
    /**
     * Copy of the entry with the new name, applied to the list by addOrUpdate on success.
     */
    private UserEntry pendingRenameItem;
    /**
     * Copy of the entry with the new code and count, applied by addOrUpdate on success.
     */
    private UserEntry pendingCodeItem;
    /**
     * The switch the user flipped, kept so a refused or timed-out enable change can be set back;
     * pendingSwitchState is the state the user asked for, and the switch's tag gives the row.
     */
    private SwitchCompat pendingSwitch;
    private boolean pendingSwitchState;

    /**
     * Number of list records decoded so far; once it reaches expectedCount the list load is
     * reported complete. Both counters are signed bytes.
     */
    private byte receivedCount = 0;
    /**
     * Record count taken from the list header packet; while it is zero, incoming list packets are
     * read as header candidates rather than records.
     */
    private byte expectedCount = 0;

    /**
     * Binder from HYBluetoothManager through which every command is sent; it is null before
     * onServiceConnected and again after a disconnect.
     */
    private HYBluetoothManager.LocalBinder bluetoothBinder;
    /**
     * Binding callbacks; the binder is stored here and cleared when the service disconnects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetoothBinder = (HYBluetoothManager.LocalBinder) service;
            // If focus arrived before the bind completed, onWindowFocusChanged already ran with a
            // null binder and skipped the list request; replaying it here starts that request once
            // the binder exists.
            if (hasWindowFocus()) onWindowFocusChanged(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothBinder = null;
        }
    };

    /**
     * Handler on the PasswordHandlerThread looper, so packets are built, sent and decoded off the
     * main thread.
     */
    private Handler workHandler;
    /**
     * Main-looper handler that runs uiCallback and the per-record Runnables posted from the
     * worker.
     */
    private Handler uiHandler;
    /**
     * Main-thread side of every exchange. The what code names the operation and phase: 2, 3, 11, 4
     * and 5 show a progress dialog when an add, rename, code change, delete or enable command goes
     * out, 7, 8, 12, 9 and 10 handle their outcomes, and 6 handles the list load. In the outcome
     * cases arg1 99 is the timeout report, 1 is success, and 2 to 5 are the refusals picked by the
     * response handlers.
     */
    private Handler.Callback uiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 2: {
                    // Only arg1 1 opens the dialog, and sendAddPassword always sets it.
                    if (msg.arg1 == 1) {
                        PacketUtils.showProgressDialog(CHYPasswordActivity.this, getString(R.string.admin_adding));
                    }
                    break;
                }
                case 7: {
                    // arg1 99 comes from a reply whose outData is -2; the staged add is discarded
                    // and the toast uses the App_Timeout string.
                    if (msg.arg1 == 99) {
                        pendingAddItem = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.App_Timeout),
                                              Toast.LENGTH_LONG);
                    } else if (msg.arg1 == 1) {
                        // The staged entry already carries the id that handleAddResponse read from
                        // the reply, so the row appears with its lock-side id and only after the
                        // lock accepted it.
                        passwordAdapter.addOrUpdate(pendingAddItem);
                        passwordAdapter.notifyDataSetChanged();
                        pendingAddItem = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.admin_addUser_success),
                                              Toast.LENGTH_LONG);
                    } else if (msg.arg1 == 2) {
                        // arg1 2 to 5 come from reply bytes 2, 7, 22 and 8 in handleAddResponse;
                        // each clears the staged add and shows an alert dialog instead of a toast.
                        pendingAddItem = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showAlertDialog(CHYPasswordActivity.this, getString(R.string.admin_addUser_fali));
                    } else if (msg.arg1 == 3) {
                        pendingAddItem = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showAlertDialog(CHYPasswordActivity.this, getString(R.string.admin_addUser_existed));
                    } else if (msg.arg1 == 4) {
                        pendingAddItem = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showAlertDialog(CHYPasswordActivity.this, getString(R.string.admin_addUser_passwordExisted));
                    } else if (msg.arg1 == 5) {
                        pendingAddItem = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showAlertDialog(CHYPasswordActivity.this, getString(R.string.admin_addUser_memory));
                    }
                    break;
                }
                case 3: {
                    // No arg1 check here; sendRenameCommand always sends arg1 1.
                    PacketUtils.showProgressDialog(CHYPasswordActivity.this, getString(R.string.touch_change_name_tips));
                    break;
                }
                case 8: {
                    if (msg.arg1 == 99) {
                        pendingRenameItem = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.App_Timeout),
                                              Toast.LENGTH_LONG);
                    } else if (msg.arg1 == 1) {
                        // addOrUpdate copies the fields onto the listed row with the same id when
                        // the list holds an equal entry, so the new name replaces the old one in
                        // place.
                        passwordAdapter.addOrUpdate(pendingRenameItem);
                        passwordAdapter.notifyDataSetChanged();
                        pendingRenameItem = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.success),
                                              Toast.LENGTH_LONG);
                    } else if (msg.arg1 == 2) {
                        pendingRenameItem = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.fail),
                                              Toast.LENGTH_LONG);
                    } else if (msg.arg1 == 3) {
                        // arg1 3 comes from reply byte 23 and is shown with the
                        // App_no_delete_admin string; the code-change, delete and enable results
                        // use the same mapping.
                        pendingRenameItem = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.App_no_delete_admin),
                                              Toast.LENGTH_LONG);
                    }
                    break;
                }
                case 11: {
                    // Shown when sendChangeCodeCommand starts, before the packet goes out.
                    PacketUtils.showProgressDialog(CHYPasswordActivity.this, getString(R.string.password_change_password_tips));
                    break;
                }
                case 12: {
                    if (msg.arg1 == 99) {
                        pendingCodeItem = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.App_Timeout),
                                              Toast.LENGTH_LONG);
                    } else if (msg.arg1 == 1) {
                        // The staged entry holds the new code and a count equal to its length, so
                        // the row shows the code with any leading zeros as typed.
                        passwordAdapter.addOrUpdate(pendingCodeItem);
                        passwordAdapter.notifyDataSetChanged();
                        pendingCodeItem = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.success),
                                              Toast.LENGTH_LONG);
                    } else if (msg.arg1 == 2) {
                        pendingCodeItem = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.fail),
                                              Toast.LENGTH_LONG);
                    } else if (msg.arg1 == 3) {
                        pendingCodeItem = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.App_no_delete_admin),
                                              Toast.LENGTH_LONG);
                    }
                    break;
                }
                case 4: {
                    if (msg.arg1 == 1) {
                        // Only arg1 1 opens the dialog; sendDeleteCommand passes 1 through
                        // obtainMessage.
                        PacketUtils.showProgressDialog(CHYPasswordActivity.this, getString(R.string.admin_deleteing));
                    }
                    break;
                }
                case 9: {
                    if (msg.arg1 == 99) {
                        pendingDeleteItem = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.App_Timeout),
                                              Toast.LENGTH_LONG);
                    } else if (msg.arg1 == 1) {
                        // ArrayList.remove matches by equals; pendingDeleteItem is the instance
                        // taken from the adapter in the long-click handler, and addOrUpdate edits
                        // rows in place, so that instance is still the listed one.
                        passwordAdapter.removeItem(pendingDeleteItem);
                        passwordAdapter.notifyDataSetChanged();
                        pendingDeleteItem = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.admin_remove_success),
                                              Toast.LENGTH_LONG);
                    } else if (msg.arg1 == 2) {
                        pendingDeleteItem = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.touch_remove_fail),
                                              Toast.LENGTH_LONG);
                    } else if (msg.arg1 == 3) {
                        pendingDeleteItem = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.App_no_delete_admin),
                                              Toast.LENGTH_LONG);
                    }
                    break;
                }
                // List load: 99 refreshes whatever records arrived and closes the wait dialog with
                // a timeout toast, 2 is a header announcing zero records, and 3 follows the last
                // expected record.
                case 6: {
                    if (msg.arg1 == 99) {
                        // Records added before the timeout stay in the list and are shown by this
                        // refresh.
                        passwordAdapter.notifyDataSetChanged();
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.App_Timeout),
                                              Toast.LENGTH_LONG);
                    } else if (msg.arg1 == 1) {
                        passwordAdapter.notifyDataSetChanged();
                    } else if (msg.arg1 == 2) {
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.admin_noData),
                                              Toast.LENGTH_LONG);
                        // Closes the wait dialog opened in onWindowFocusChanged.
                        PacketUtils.dismissProgressDialog();
                    } else if (msg.arg1 == 3) {
                        // Queued by the worker after the last record's Runnable, and the main
                        // looper runs them in order, so the refresh sees the last record already
                        // added.
                        passwordAdapter.notifyDataSetChanged();
                        PacketUtils.dismissProgressDialog();
                    }
                    break;
                }
                case 5: {
                    if(msg.arg1 == 1) {
                        // The name comes from the "data" key that sendLimitCommand puts in the
                        // bundle, and arg2 1 selects the open string, any other value the close
                        // string.
                        String name = msg.getData().getString("data");
                        PacketUtils.showProgressDialog(CHYPasswordActivity.this, String.format(getString(R.string.password_limited_opening_tips),msg.arg2 == 1?getString(R.string.open):getString(R.string.close),name));
                    }

                    break;
                }
                case 10: {
                    if (msg.arg1 == 99) {
                        // Setting the switch back fires switchChangeListener again, but the entry
                        // still holds the old enabled value, so the states match and no new
                        // confirmation opens.
                        pendingSwitch.setChecked(!pendingSwitchState);
                        pendingSwitch = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.App_Timeout),
                                              Toast.LENGTH_LONG);
                    } else if (msg.arg1 == 1) {
                        // The tag is the row position set in getView; only the entry's flag is
                        // updated, with no list refresh, because the switch already shows the new
                        // state.
                        int indx = (Integer) pendingSwitch.getTag();
                        UserEntry item = (UserEntry) passwordAdapter.getItem(indx);
                        item.setEnabled(pendingSwitchState);
                        pendingSwitch = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.success),
                                              Toast.LENGTH_LONG);
                    } else if (msg.arg1 == 2) {
                        // Same revert as the timeout case, so the switch again matches the entry's
                        // stored state.
                        pendingSwitch.setChecked(!pendingSwitchState);
                        pendingSwitch = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.fail),
                                              Toast.LENGTH_LONG);
                    } else if (msg.arg1 == 3) {
                        pendingSwitch.setChecked(!pendingSwitchState);
                        pendingSwitch = null;
                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYPasswordActivity.this,
                                              getString(R.string.App_no_delete_admin),
                                              Toast.LENGTH_LONG);
                    }
                    break;
                }
            }
            // Returning false lets Handler.handleMessage run as well, which does nothing for a
            // plain Handler.
            return false;
        }
    };

    private Handler.Callback workCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // what 1 is a packet forwarded by dataReceiver with the keys outData, data, type and
            // arg1; the other what codes are commands queued after a dialog staged the matching
            // pending field.
            if (msg.what == 1) {
                Bundle bundle = msg.getData();
                byte outData = bundle.getByte("outData");
                byte[] data = bundle.getByteArray("data");
                byte type = bundle.getByte("type");
                String arg1 = bundle.getString("arg1");
                // Checked again here although dataReceiver already filters on it; packets for
                // other screens are dropped.
                if (arg1 != null && arg1.equals("password")) {
                    if (type == 31) {
                        if (pendingCodeItem != null) {
                            handlePasswordResponse(outData, data);
                        }
                    } else if (type == 21) {
                        // The type byte matches the command byte the send methods use: 21 list, 22
                        // add, 23 delete, 24 rename, 29 enable, 31 code change; list packets are
                        // handled without a pending check because the list request is not staged
                        // in a field.
                        handleUserPacket(outData, data);
                    } else if (type == 22) {
                        if (pendingAddItem != null) {
                            handleAddResponse(outData, data);
                        }
                    } else if (type == 24) {
                        if (pendingRenameItem != null) {
                            handleRenameResponse(outData, data);
                        }
                    } else if (type == 23) {
                        if (pendingDeleteItem != null) {
                            handleDeleteResponse(outData, data);
                        }
                    } else if (type == 29) {
                        if (pendingSwitch != null) {
                            handleLimitResponse(outData, data);
                        }
                    }
                }
            } else if (msg.what == 2) {
                // Each command method first queues its progress message to the main thread and
                // then sends through the binder.
                sendAddPassword();
            } else if (msg.what == 11) {
                sendChangeCodeCommand();
            } else if (msg.what == 3) {
                sendRenameCommand();
            } else if (msg.what == 4) {
                sendDeleteCommand();
            } else if (msg.what == 5) {
                // arg1 is the row position and arg2 the requested state (1 or 0), both set by the
                // switch confirmation dialog.
                sendLimitCommand(msg.arg1,msg.arg2);
            }
            return false;
        }
    };

    /**
     * Add packet layout: the GB2312 name passed through concatPadded with width 8, then the code
     * as four bytes with the least significant first, then one byte holding count minus one in
     * bits 3 to 5. For code "0123": Integer.valueOf gives 123, so the code bytes are 7B 00 00 00,
     * and count 4 gives (4-1)<<3 = 0x18.
     */
    private void sendAddPassword() {
        // The progress message is queued before the packet is built, so the dialog is already
        // pending on the main thread while the send runs.
        Message message = Message.obtain();
        message.what = 2;
        message.arg1 = 1;
        uiHandler.sendMessage(message);

        byte[] data = new byte[0];
        byte[] nameData = new byte[0];
        // If GB2312 is unsupported the exception is printed and nameData stays empty.
        try {
            nameData = this.pendingAddItem.getName().getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        data = PacketUtils.concatPadded(data, nameData, 8);
        // Parsing drops leading zeros, so "0123" and "123" yield the same value, and the count
        // byte preserves the difference; a code that is not a decimal integer makes
        // Integer.valueOf throw here on the worker thread.
        int code = Integer.valueOf(this.pendingAddItem.getCode());
        byte[] codeData = {(byte) code, (byte) (code >> 8), (byte) (code >> 16), (byte) (code >> 24)};
        data = PacketUtils.concat(data, codeData);
        // The inner cast takes the low byte of count minus one before shifting: count 8 gives 7<<3
        // = 56 (0x38) and count 1 gives 0. The edit dialog keeps the code between 1 and 8
        // characters, so the value fits bits 3 to 5.
        data = PacketUtils.appendByte(data, (byte) ((byte) (this.pendingAddItem.getCount() - 1) << 3));
        bluetoothBinder.sendCommand((byte) 22, data, "password");
    }

    /**
     * Rename packet: the id byte followed by the GB2312 name passed through concatPadded with
     * width 8.
     */
    private void sendRenameCommand() {
        Message message = Message.obtain();
        message.what = 3;
        message.arg1 = 1;
        uiHandler.sendMessage(message);

        // The cast keeps the low eight bits of the id; ids in this screen come from single bytes
        // of list records and add replies.
        byte[] numData = {(byte) this.pendingRenameItem.getId()};
        byte[] nameData = new byte[0];
        try {
            nameData = this.pendingRenameItem.getName().getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        numData = PacketUtils.concatPadded(numData, nameData, 8);
        bluetoothBinder.sendCommand((byte) 24, numData, "password");
    }

    /**
     * Code-change packet: the id byte, the four code bytes least significant first, then the count
     * byte, laid out like the tail of the add packet.
     */
    private void sendChangeCodeCommand() {
        Message message = Message.obtain();
        message.what = 11;
        message.arg1 = 1;
        uiHandler.sendMessage(message);

        byte[] data = {(byte) this.pendingCodeItem.getId()};
        int code = Integer.valueOf(this.pendingCodeItem.getCode());
        byte[] codeData = {(byte) code, (byte) (code >> 8), (byte) (code >> 16), (byte) (code >> 24)};
        data = PacketUtils.concat(data, codeData);
        // Same count encoding as in sendAddPassword: a 6-digit code gives (6-1)<<3 = 40.
        data = PacketUtils.appendByte(data, (byte) ((byte) (this.pendingCodeItem.getCount() - 1) << 3));
        bluetoothBinder.sendCommand((byte) 31, data, "password");
    }

    /**
     * Enable packet is two bytes, the row's id and enalbe (1 or 0); the entry is looked up by the
     * position captured when the switch flipped, read from the adapter on the worker thread.
     */
    private void sendLimitCommand(int index,int enalbe) {
        UserEntry item = (UserEntry) this.passwordAdapter.getItem(index);
        Message message = Message.obtain();
        message.what = 5;
        message.arg1 = 1;
        // arg2 carries the requested state so the progress text can say open or close.
        message.arg2 = enalbe;
        Bundle bundle = new Bundle();
        bundle.putString("data",item.getName());
        message.setData(bundle);
        uiHandler.sendMessage(message);

        byte[] data = new byte[0];
        data = PacketUtils.appendByte(data, (byte) item.getId());
        data = PacketUtils.appendByte(data, (byte) enalbe);
        bluetoothBinder.sendCommand((byte) 29, data, "password");
    }

    private void sendDeleteCommand() {
        // Progress message what 4 with arg1 1, then a one-byte packet holding the entry's id.
        uiHandler.obtainMessage(4, 1, 0).sendToTarget();
        byte[] data = {(byte) this.pendingDeleteItem.getId()};
        bluetoothBinder.sendCommand((byte) 23, data, "password");
    }

    /**
     * List protocol: a header packet whose first byte is 3 and second byte the record count,
     * followed by one packet per record. Record layout: bytes 0 to 7 name, 8 to 10 the low three
     * code bytes, 11 the id, 12 a flag byte.
     */
    private void handleUserPacket(byte outData, byte[] data) {
        // outData -2 is reported as list arg1 99, however many records had already arrived.
        if(outData == -2) {
            Message message = Message.obtain();
            message.what = 6;
            message.arg1 = 99;
            uiHandler.sendMessage(message);
        } else if (data != null) {
            PacketUtils.printLog("unPacketUser:"+PacketUtils.toHex(data));
            // The first packet carries the number of records that follow
            if (this.expectedCount == 0) {
                // A packet arriving while expectedCount is zero is taken as the header only when
                // its first byte is 3; any other packet is ignored.
                if (data[0] == 3) {
                    this.expectedCount = data[1];

                    // A count of zero leaves expectedCount at zero, so a later packet would be
                    // read as a header again.
                    if (this.expectedCount == 0) {
                        Message message = Message.obtain();
                        message.what = 6;
                        message.arg1 = 2;
                        uiHandler.sendMessage(message);
                    }
                    // Masking passes the count to the service as an unsigned value: a count byte
                    // of -56 becomes 200.
                    int result = this.expectedCount & 0xff;
                    bluetoothBinder.onRecordCount(result);
                }
            } else {
                // After the header packet, each packet is one record. Bytes after the first zero
                // are cleared, and the zeros are dropped from the GB2312 decode, so no leftover
                // bytes or padding reach the name.
                byte[] name = PacketUtils.subBytes(data, 0, 8);
                // Example: name bytes b0 b1 00 b3 … become b0 b1 00 00 …, and the decode below
                // strips the zeros, leaving only b0 b1 for the name.
                boolean isEnd = false;

                // Clear everything after the first zero terminator
                for (int i = 0; i < name.length; i++) {
                    if (isEnd) {
                        name[i] = 0;
                    } else if (name[i] == 0) {
                        isEnd = true;

                    }
                }

                // Only three code bytes come from the record; bits 24 to 26 of the code come from
                // the flag's low three bits.
                byte[] codeData = PacketUtils.subBytes(data, 8, 3);
                // data must hold at least 13 bytes here, since the id and flag are read at indexes
                // 11 and 12.
                byte id = data[11];
                byte flag = data[12];
                // Flag byte: bit 7 enabled, bit 6 no name, bits 3-5 code length - 1, bits 0-2 high bits of the code
                int enabled = (flag & 128);
                int isNull = (flag & 64);
                // tips is the code length minus one, 0 to 7. Example flag 0x98 (1001 1000):
                // enabled is 128, isNull is 0, tips is 3, and the code's high bits are 0.
                int tips = ((flag & 56) >> 3);

                final UserEntry entry = new UserEntry();

                String tempName = null;
                // The name is decoded only when bit 6 is clear; with it set tempName stays null.
                if (isNull != 64) {
                    try {
                        tempName = new String(name, "GB2312").replace("\0", "");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                int num0 = (codeData[0] & 0xff);
                int num1 = (codeData[1] & 0xff);
                int num2 = (codeData[2] & 0xff);
                int num3 = (flag & 7);
                // Worked example: code bytes 7B 00 00 with flag 0x18 give num 123 and tips 3, so
                // four digits are expected and "123" becomes "0123", the code that sendAddPassword
                // encoded. All bits set give 134,217,727 (2^27 - 1), above the 99,999,999 an
                // 8-digit code can reach.
                int num = num0 | (num1 << 8) | (num2 << 16) | (num3 << 24);
                String tempPassword = num + "";
                StringBuilder builder = new StringBuilder();

                // Restore leading zeros of the code
                if (tempPassword.length() < (tips + 1)) {
                    // tempPassword does not change inside the loop, so exactly (tips + 1) minus
                    // its length zeros are added.
                    for (int i = 0; i < (tips + 1) - tempPassword.length(); i++) {
                        builder.append("0");
                    }
                }
                builder.append(tempPassword);

                entry.setId(id);
                entry.setName(tempName);
                entry.setCode(builder.toString());
                // setActive stores the no-name bit; such rows show the empty-name string in
                // getView and get the rename option in the long-click menu.
                entry.setActive(isNull == 64);
                entry.setCount(tips + 1);
                entry.setEnabled(enabled == 128);

                // The entry is posted to the main thread so the adapter list only changes on the
                // thread that draws the ListView.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        passwordAdapter.addOrUpdate(entry);
                        passwordAdapter.notifyDataSetChanged();
                    }
                });
                this.receivedCount += 1;
                // The check comes after the increment: with expectedCount 3, the third record
                // sends the completion message.
                if (this.receivedCount >= this.expectedCount) {
                    Message message = Message.obtain();
                    message.what = 6;
                    message.arg1 = 3;
                    uiHandler.sendMessage(message);
                }

            }
        }
    }

    /**
     * Add reply: first byte 1 is success with the new id in the second byte, and bytes 2, 7, 22
     * and 8 become arg1 2 to 5. Any other first byte sends nothing, so the progress dialog and
     * pendingAddItem remain.
     */
    private void handleAddResponse(byte outData, byte[] data) {
        if (outData == -2) {
            Message message = Message.obtain();
            message.what = 7;
            message.arg1 = 99;
            uiHandler.sendMessage(message);
        } else if (data != null) {
            PacketUtils.printLog("unPacket添加:" + PacketUtils.toHex(data));
            int tmp = 0;
            byte d = data[tmp];

            if (1 == d) {
                tmp = 1;
                byte id = data[tmp];
                // The id is set on the worker before the success message is queued, so uiCallback
                // inserts the entry with its id.
                this.pendingAddItem.setId(id);

                Message message = Message.obtain();
                message.what = 7;
                message.arg1 = 1;
                uiHandler.sendMessage(message);
            } else if (2 == d) {
                Message message = Message.obtain();
                message.what = 7;
                message.arg1 = 2;
                uiHandler.sendMessage(message);
            } else if (7 == d) {
                Message message = Message.obtain();
                message.what = 7;
                message.arg1 = 3;
                uiHandler.sendMessage(message);
            } else if (22 == d) {
                Message message = Message.obtain();
                message.what = 7;
                message.arg1 = 4;
                uiHandler.sendMessage(message);
            } else if (8 == d) {
                Message message = Message.obtain();
                message.what = 7;
                message.arg1 = 5;
                uiHandler.sendMessage(message);
            }
        }
    }

    /**
     * Rename reply: first byte 1, 2 or 23 becomes arg1 1, 2 or 3 under what 8; any other byte
     * sends nothing and leaves the rename pending.
     */
    private void handleRenameResponse(byte outData, byte[] data) {
        if (outData == -2) {
            Message message = Message.obtain();
            message.what = 8;
            message.arg1 = 99;
            uiHandler.sendMessage(message);
        } else if (data != null) {
            PacketUtils.printLog("unPacket修改名字:" + PacketUtils.toHex(data));
            int tmp = 0;
            byte d = data[tmp];

            // Only the first byte is read; the rest of the reply is logged but not used.
            if (d == 1) {
                Message message = Message.obtain();
                message.what = 8;
                message.arg1 = 1;
                uiHandler.sendMessage(message);
            } else if (d == 2) {
                Message message = Message.obtain();
                message.what = 8;
                message.arg1 = 2;
                uiHandler.sendMessage(message);
            } else if (d == 23) {
                Message message = Message.obtain();
                message.what = 8;
                message.arg1 = 3;
                uiHandler.sendMessage(message);
            }
        }
    }

    /**
     * Code-change reply: first byte 1, 2 or 23 becomes arg1 1, 2 or 3 under what 12; outData -2
     * becomes the timeout report.
     */
    private void handlePasswordResponse(byte outData, byte[] data) {
        if (outData == -2) {
            Message message = Message.obtain();
            message.what = 12;
            message.arg1 = 99;
            uiHandler.sendMessage(message);
        } else if (data != null) {
            PacketUtils.printLog("unPacket修改密码:" + PacketUtils.toHex(data));
            int tmp = 0;
            byte d = data[tmp];

            if (d == 1) {
                Message message = Message.obtain();
                message.what = 12;
                message.arg1 = 1;
                uiHandler.sendMessage(message);
            } else if (d == 2) {
                Message message = Message.obtain();
                message.what = 12;
                message.arg1 = 2;
                uiHandler.sendMessage(message);
            } else if (d == 23) {
                Message message = Message.obtain();
                message.what = 12;
                message.arg1 = 3;
                uiHandler.sendMessage(message);
            }
        }
    }

    /**
     * Enable reply: first byte 1, 2 or 23 becomes arg1 1, 2 or 3 under what 10, which sets the
     * entry's flag or reverts the switch.
     */
    private void handleLimitResponse(byte outData, byte[] data) {
        if(outData == -2) {
            Message message = Message.obtain();
            message.what = 10;
            message.arg1 = 99;
            uiHandler.sendMessage(message);
        } else if (data != null) {
            PacketUtils.printLog("unPacket限开:" + PacketUtils.toHex(data));
            int tmp = 0;
            byte d = data[tmp];
            if (d == 1) {
                Message message = Message.obtain();
                message.what = 10;
                message.arg1 = 1;
                uiHandler.sendMessage(message);
            } else if (d == 2) {
                Message message = Message.obtain();
                message.what = 10;
                message.arg1 = 2;
                uiHandler.sendMessage(message);
            } else if (d == 23) {
                Message message = Message.obtain();
                message.what = 10;
                message.arg1 = 3;
                uiHandler.sendMessage(message);
            }
        }
    }

    /**
     * Delete reply: first byte 1, 2 or 23 becomes arg1 1, 2 or 3 under what 9; only arg1 1 removes
     * the row.
     */
    private void handleDeleteResponse(byte outData, byte[] data) {
        if(outData == -2) {
            Message message = Message.obtain();
            message.what = 9;
            message.arg1 = 99;
            uiHandler.sendMessage(message);
        } else if (data != null) {
            PacketUtils.printLog("unPacket删除:" + PacketUtils.toHex(data));
            int tmp = 0;
            byte d = data[tmp];
            if (d == 1) {
                Message message = Message.obtain();
                message.what = 9;
                message.arg1 = 1;
                uiHandler.sendMessage(message);
            } else if (d == 2) {
                Message message = Message.obtain();
                message.what = 9;
                message.arg1 = 2;
                uiHandler.sendMessage(message);
            } else if (d == 23) {
                Message message = Message.obtain();
                message.what = 9;
                message.arg1 = 3;
                uiHandler.sendMessage(message);
            }
        }
    }

    /**
     * Long-press menu. Rows flagged as having no name offer item1 (rename, edit type 2), item3
     * (change code, type 3), item2 (remove) and cancel; other rows offer only item3, item2 and
     * cancel. The chosen label is matched by its text rather than its index, so each branch keeps
     * working as long as the labels differ.
     */
    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final UserEntry entry = (UserEntry) passwordAdapter.getItem(position);
            // isActive holds the record's no-name bit, so only these rows can get a name through
            // the rename option.
            if (entry.isActive()) {
                String title = String.format(getString(R.string.touch_alert_title), getString(R.string.password_passwordlist_emptyname));
                AlertDialog.Builder builder = new AlertDialog.Builder(CHYPasswordActivity.this).setTitle(title);

                // Cancel is last, so its index is 3 in this four-item list.
                final String[] items = {getString(R.string.touch_alert_item1), getString(R.string.touch_alert_item3), getString(R.string.touch_alert_item2), getString(R.string.cancelButton)};
                AlertDialog alert = builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        if (index != 3) {
                            String title = items[index];

                            // Rename and code-change both pass the current name and code so the
                            // edit dialog can prefill the field it shows.
                            if (title.equals(getString(R.string.touch_alert_item1))) {
                                showEditDialog(entry.getName(), entry.getCode(), 2, entry);
                            } else if (title.equals(getString(R.string.touch_alert_item3))) {
                                showEditDialog(entry.getName(), entry.getCode(), 3, entry);
                            } else if (title.equals(getString(R.string.touch_alert_item2))) {
                                showRemoveConfirmDialog(entry);
                            }
                        }
                    }
                }).create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            } else {

                // Rows with a name show it in the title.
                String title = String.format(getString(R.string.touch_alert_title), entry.getName());

                AlertDialog.Builder builder = new AlertDialog.Builder(CHYPasswordActivity.this).setTitle(title);

                final String[] items = {getString(R.string.touch_alert_item3), getString(R.string.touch_alert_item2), getString(R.string.cancelButton)};
                AlertDialog alert = builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        // The shorter list puts cancel at index 2.
                        if (index != 2) {
                            String title = items[index];

                            if (title.equals(getString(R.string.touch_alert_item3))) {
                                showEditDialog(entry.getName(), entry.getCode(), 3, entry);

                            } else if (title.equals(getString(R.string.touch_alert_item2))) {
                                showRemoveConfirmDialog(entry);
                            }
                        }
                    }
                }).create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }
            return false;
        }
    };

    /**
     * Remove confirmation: a null name is replaced by the touch_touchlist_empty string in the
     * message. Confirm sits on the negative button and cancel on the positive one; cancel does
     * nothing.
     */
    private void showRemoveConfirmDialog(final UserEntry entry) {
        String tips = String.format(getString(R.string.password_removepassword_tips_title),
                                    entry.getName() == null ? getString(R.string.touch_touchlist_empty) : entry.getName());
        AlertDialog alert = new AlertDialog.Builder(this).setTitle(getString(R.string.tips))
                                                         .setMessage(tips)
                                                         .setNegativeButton(getString(R.string.confirmButton),
                                                                            new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    // The entry is staged before the message is queued
                                                                                    // because sendDeleteCommand reads it on the worker.
                                                                                    pendingDeleteItem = entry;
                                                                                    Message message = Message.obtain();
                                                                                    message.what = 4;
                                                                                    workHandler.sendMessage(message);
                                                                                }
                                                                            })
                                                         .setPositiveButton(getString(R.string.cancelButton),
                                                                            new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {

                                                                                }
                                                                            })
                                                         .create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }


    /**
     * Edit dialog for type 1 (add: name and code), 2 (rename: name only) and 3 (change code: code
     * only). Each type inflates its own layout and finds only the fields it shows; the type checks
     * keep the absent field untouched. Confirm checks in this order: empty input (error 3), name
     * over 8 GB2312 bytes (2), code over 8 characters (4), duplicate name (1) or duplicate code
     * (5); input that passes goes to showAuthorityDialog.
     */
    private void showEditDialog(final String name, final String password, final int type, final UserEntry entry) {
        AppCompatEditText nameEdit = null;
        AppCompatEditText codeEdit = null;
        View v = null;

        if (type == 1) {

            v = LayoutInflater.from(this).inflate(R.layout.admin_enter_name, null);
            nameEdit = v.findViewById(R.id.enterName_text);
            codeEdit = v.findViewById(R.id.enterPassword_text);
            nameEdit.setHint(R.string.admin_enter_name_title1);
            codeEdit.setHint(getString(R.string.admin_addUser_enterPassword));

        } else if (type == 2) {

            v = LayoutInflater.from(this).inflate(R.layout.touch_enter_name, null);
            nameEdit = v.findViewById(R.id.enterName_text);
            nameEdit.setHint(R.string.admin_enter_name_title1);

        } else if (type == 3) {
            v = LayoutInflater.from(this).inflate(R.layout.password_enter_password, null);
            codeEdit = v.findViewById(R.id.enterPassword_text);
            codeEdit.setHint(R.string.admin_addUser_enterPassword);
        }

        // Prefill happens only for the fields the type shows; error dialogs reopen this dialog
        // with the typed values through these parameters.
        if (name != null && type != 3) {
            nameEdit.setText(name);
        }
        if (password != null && type != 2) {
            codeEdit.setText(password);
        }

        final AppCompatEditText nameField = nameEdit;
        final AppCompatEditText codeField = codeEdit;
        AlertDialog alert = new AlertDialog.Builder(this).setTitle(getString(R.string.admin_addUser_pleaseEnter))
                                                         .setView(v)
                                                         .setNegativeButton(getString(R.string.confirmButton),
                                                                            new DialogInterface.OnClickListener() {

                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    // Values are read when confirm is pressed, from the
                                                                                    // fields captured in the final locals above.
                                                                                    String tempName = null;
                                                                                    String tempPassword = null;
                                                                                    if (type == 1) {
                                                                                        tempName = nameField.getEditableText().toString();
                                                                                        tempPassword = codeField.getEditableText().toString();
                                                                                    } else if (type == 2) {
                                                                                        tempName = nameField.getEditableText().toString();
                                                                                    } else if (type == 3) {
                                                                                        // The existing name is kept so the confirmation
                                                                                        // title can show it.
                                                                                        tempName = name;
                                                                                        tempPassword = codeField.getEditableText().toString();
                                                                                    }
                                                                                    boolean isEmpty = false;
                                                                                    // Spaces are ignored only for the emptiness check
                                                                                    if (type == 1) {
                                                                                        // Spaces are removed only for this check: "  "
                                                                                        // counts as empty, while "a b" is kept with its
                                                                                        // space for the length check and encoding.
                                                                                        String trimmedName = tempName.replace(" ", "");

                                                                                        if (trimmedName == null || trimmedName.length() == 0 || tempPassword == null || tempPassword.length() == 0) {
                                                                                            isEmpty = true;
                                                                                        }
                                                                                    } else if (type == 2) {
                                                                                        String trimmedName = tempName.replace(" ", "");

                                                                                        if (trimmedName == null || trimmedName.length() == 0) {
                                                                                            isEmpty = true;
                                                                                        }
                                                                                    } else if (type == 3) {

                                                                                        // The code is not trimmed, so a code of spaces
                                                                                        // passes this check.
                                                                                        if (tempPassword == null || tempPassword.length() == 0)
                                                                                            isEmpty = true;
                                                                                    }
                                                                                    if (isEmpty) {
                                                                                        showErrorDialog(tempName, tempPassword, type, 3, entry);
                                                                                    } else {
                                                                                        byte[] bytes = new byte[0];
                                                                                        if (type == 1 || type == 2) {
                                                                                            try {
                                                                                                // The limit counts GB2312 bytes rather than
                                                                                                // characters: eight ASCII letters pass, but five
                                                                                                // Chinese characters (two bytes each, ten in all)
                                                                                                // fail.
                                                                                                bytes = tempName.getBytes("GB2312");
                                                                                            } catch (UnsupportedEncodingException e) {
                                                                                                e.printStackTrace();
                                                                                            }
                                                                                        }
                                                                                        boolean isFault = false;
                                                                                        // The name limit is checked first, so when both are
                                                                                        // too long only the name error appears.
                                                                                        if ((type == 1 || type == 2) && bytes.length > 8) {
                                                                                            showErrorDialog(tempName, tempPassword, type, 2, entry);
                                                                                        } else if ((type == 1 || type == 3) && tempPassword.length() > 8) {
                                                                                            showErrorDialog(tempName, tempPassword, type, 4, entry);
                                                                                        } else {
                                                                                            UserEntry item = new UserEntry();
                                                                                            if (type == 1 || type == 2) {
                                                                                                item.setName(tempName);
                                                                                                // Compared against every listed row, including the
                                                                                                // one being renamed, so keeping the current name
                                                                                                // counts as a duplicate.
                                                                                                isFault = passwordAdapter.hasSameName(item);
                                                                                                if (isFault) {
                                                                                                    showErrorDialog(tempName, tempPassword, type, 1, entry);

                                                                                                }
                                                                                            } else if (type == 3) {
                                                                                                item.setCode(tempPassword);
                                                                                                // Likewise a code equal to the row's own current
                                                                                                // code counts as a duplicate.
                                                                                                isFault = passwordAdapter.hasSamePassword(item);
                                                                                                if (isFault) {
                                                                                                    showErrorDialog(tempName, tempPassword, type, 5, entry);
                                                                                                }
                                                                                            }

                                                                                            // Both duplicate checks leave isFault false for
                                                                                            // types that skip them, so any input that gets this
                                                                                            // far goes to the final confirmation.
                                                                                            if (!isFault) {
                                                                                                showAuthorityDialog(tempName, tempPassword, type, entry);
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            })
                                                         .setPositiveButton(getString(R.string.cancelButton),
                                                                            new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                                                }
                                                                            })
                                                         .create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Maps error 1 to 5 to a title and message; any other value leaves both empty. Its only button
     * reopens showEditDialog with the same name, code, type and entry, so the user edits what was
     * typed instead of starting over.
     */
    private void showErrorDialog(final String name, final String password, final int type, int error, final UserEntry entry) {

        String title = "";
        String message = "";

        if (error == 1) {

            title = getString(R.string.admin_enter_name_existed_title);
            message = getString(R.string.admin_enter_name_existed_message);

        } else if (error == 2) {
            title = getString(R.string.admin_enter_name_error_title);
            message = getString(R.string.admin_enter_name_error_message);
        } else if (error == 3) {

            title = getString(R.string.admin_enter_content_empty_title);
            message = getString(R.string.admin_enter_content_empty_message);

        } else if (error == 4) {

            title = getString(R.string.admin_enter_password_error_title);
            message = getString(R.string.password_enter_password_error_message);
        } else if (error == 5) {
            title = getString(R.string.password_enter_password_error_title1);
            message = getString(R.string.password_enter_password_error_message1);
        }

        // Only a confirm button is set, and outside touches do not cancel, so closing the error
        // always returns to the edit dialog.
        AlertDialog alert = new AlertDialog.Builder(this).setTitle(title)
                                                         .setMessage(message)
                                                         .setNegativeButton(getString(R.string.confirmButton),
                                                                            new DialogInterface.OnClickListener() {

                                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                                    showEditDialog(name, password, type, entry);
                                                                                }
                                                                            })
                                                         .create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Final confirmation titled with the name; confirm builds a fresh UserEntry for the type,
     * stages it in the matching pending field and queues the worker command, while cancel discards
     * the input.
     */
    private void showAuthorityDialog(final String name, final String password, final int type, final UserEntry entry) {
        String tips = String.format(getString(R.string.admin_name_authority_title), name);
        AlertDialog alert = new AlertDialog.Builder(this).setTitle(tips)
                                                         .setNegativeButton(getString(R.string.confirmButton),
                                                                            new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                                    UserEntry item = new UserEntry();
                                                                                    item.setName(name);
                                                                                    if (type == 1) {
                                                                                        // A new user is marked as having a name and enabled,
                                                                                        // with count equal to the code length ("0123" gives
                                                                                        // 4); its id stays unset until the add reply
                                                                                        // supplies it.
                                                                                        item.setActive(false);
                                                                                        item.setEnabled(true);
                                                                                        item.setCode(password);
                                                                                        item.setCount(password.length());
                                                                                        pendingAddItem = item;
                                                                                        Message message = Message.obtain();
                                                                                        message.what = 2;
                                                                                        workHandler.sendMessage(message);
                                                                                    } else if (type == 2) {
                                                                                        // Rename copies id, enabled state, code and count
                                                                                        // from the row and clears the no-name flag, so after
                                                                                        // success addOrUpdate shows the new name and the
                                                                                        // rename option disappears.
                                                                                        item.setId(entry.getId());
                                                                                        item.setActive(false);
                                                                                        item.setEnabled(entry.isEnabled());
                                                                                        item.setCode(entry.getCode());
                                                                                        item.setCount(entry.getCount());

                                                                                        pendingRenameItem = item;
                                                                                        Message message = Message.obtain();
                                                                                        message.what = 3;
                                                                                        workHandler.sendMessage(message);
                                                                                    } else if (type == 3) {
                                                                                        // Code change keeps the row's id and flags and takes
                                                                                        // count from the new code, so a 5-digit code sends
                                                                                        // count byte (5-1)<<3 = 32.
                                                                                        item.setId(entry.getId());
                                                                                        item.setActive(entry.isActive());
                                                                                        item.setEnabled(entry.isEnabled());
                                                                                        item.setCode(password);
                                                                                        item.setCount(password.length());
                                                                                        pendingCodeItem = item;
                                                                                        Message message = Message.obtain();
                                                                                        message.what = 11;
                                                                                        workHandler.sendMessage(message);
                                                                                    }
                                                                                }
                                                                            })
                                                         .setPositiveButton(getString(R.string.cancelButton),
                                                                            new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                                                }
                                                                            })
                                                         .create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Starts the add flow: edit type 1 with no prefill and no existing entry.
     */
    public void addAction(View v) {
        showEditDialog(null, null, 1, null);
    }

    /**
     * Closes this screen; onDestroy then unbinds and stops the worker.
     */
    public void backAction(View v) {
        finish();
    }

    /**
     * Set-up order matters: workHandler exists before dataReceiver is registered because the
     * receiver posts to it, and binding comes last so onServiceConnected finds everything in
     * place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password);

        // The thread must be started before getLooper, which waits until the thread's looper is
        // ready.
        HandlerThread handlerThread = new HandlerThread("PasswordHandlerThread");
        handlerThread.start();
        this.workHandler = new Handler(handlerThread.getLooper(), this.workCallback);
        // Bound to the main looper explicitly, so uiCallback and posted Runnables always run on
        // the main thread.
        this.uiHandler = new Handler(Looper.getMainLooper(), this.uiCallback);
        ListView accountList = findViewById(R.id.listView);
        this.passwordAdapter = new PasswordAdapter(this, this.switchChangeListener);
        accountList.setAdapter(this.passwordAdapter);
        accountList.setOnItemLongClickListener(this.itemLongClickListener);
        // switchChangeListener passed to the adapter above is a field initializer, already set
        // when onCreate runs.
        this.appStateManager = LockSettings.withContext(this);
        // The list request waits for the first window focus with the binder delivered.
        this.needsInit = true;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter dataReceiverFilter = new IntentFilter(getString(R.string.RECEIVE_DATA));
        // Packets from the service arrive through this receiver and are forwarded to the worker.
        this.broadcastManager.registerReceiver(this.dataReceiver, dataReceiverFilter);
        IntentFilter finishFilter = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        this.broadcastManager.registerReceiver(this.finishReceiver, finishFilter);
        this.homeKeyWatcher = new HomeKeyWatcher(this);
        this.homeKeyWatcher.setOnHomePressedListener(this.homePressListener);
        this.homeKeyWatcher.startWatch();
        Intent intent = new Intent(this, HYBluetoothManager.class);
        // Binding is asynchronous; the binder arrives later in onServiceConnected, which may also
        // trigger the list request.
        bindService(intent, this.serviceConnection, Service.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown mirrors onCreate: watcher, receivers, service binding, then the worker looper.
        this.homeKeyWatcher.stopWatch();
        this.broadcastManager.unregisterReceiver(this.dataReceiver);
        this.broadcastManager.unregisterReceiver(this.finishReceiver);
        // This undoes the registrations, the bind and the worker thread made in onCreate.
        unbindService(this.serviceConnection);
        // quit discards messages still queued on the worker, so a command queued but not yet sent
        // is dropped.
        this.workHandler.getLooper().quit();
    }

    private HomeKeyWatcher homeKeyWatcher;
    /**
     * Both a press and a long press send ENTERBACKGROUND and then DISMISS_TO_HOME_NOTIFICATION
     * before closing this screen.
     */
    HomeKeyWatcher.HomePressListener homePressListener = new HomeKeyWatcher.HomePressListener() {
        @Override
        public void onHomePressed() {

            Intent intent = new Intent(getString(R.string.ENTERBACKGROUND));
            broadcastManager.sendBroadcast(intent);

            Intent dismissToHome = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            broadcastManager.sendBroadcast(dismissToHome);

            CHYPasswordActivity.this.finish();

        }

        @Override
        public void onHomeLongPressed() {

            Intent intent = new Intent(getString(R.string.ENTERBACKGROUND));
            broadcastManager.sendBroadcast(intent);

            Intent dismissToHome = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            broadcastManager.sendBroadcast(dismissToHome);

            CHYPasswordActivity.this.finish();

        }
    };

    /**
     * Closes this screen when an ALL_DISMISS_TO_HOME_NOTIFICATION broadcast arrives.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            finish();
        }
    };

    /**
     * Forwards every RECEIVE_DATA broadcast whose arg1 extra is "password" to the worker as what
     * 1, passing the whole extras bundle as the message data; broadcasts without extras or with
     * another arg1 are ignored.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                String arg1 = intent.getExtras().getString("arg1");
                if (arg1 != null && arg1.equals("password")) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    // The extras carry the outData, data and type keys that workCallback reads.
                    msg.setData(intent.getExtras());
                    workHandler.sendMessage(msg);
                }
            }
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Auto-connect is turned off on every focus gain, independently of the one-time list
            // request.
            this.appStateManager.setAutoConnect(false);
            // Both conditions are needed: focus can come before the bind completes, in which case
            // onServiceConnected replays this call.
            if (this.needsInit && this.bluetoothBinder != null) {
                this.needsInit = false;
                // The wait dialog stays until the list handler reports a timeout, an empty list or
                // the last record.
                PacketUtils.showCancelableProgressDialog(this, getString(R.string.app_waiting),false);
                // The list request is command 21 with a single zero byte as payload.
                byte[] data = new byte[]{0};
                // A false return from sendCommand is reported as a Bluetooth disconnection;
                // needsInit is already cleared, so the request is not retried on a later focus.
                if (!this.bluetoothBinder.sendCommand((byte) 21, data, "password")) {
                    PacketUtils.showAlertDialog(this, getString(R.string.app_disconnected_bluetooth));
                    PacketUtils.dismissProgressDialog();
                }
            }
        }
    }

    /**
     * Runs for user taps and for any setChecked made after getView reattached its listener. A
     * dialog opens only when the new state differs from the entry's stored flag, which is why
     * reverting a switch to that flag never prompts again.
     */
    private CheckedChangeListener switchChangeListener = new CheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean checked) {
            // The tag holds the row position, which getView sets on every bind.
            final int position = (int) buttonView.getTag();
            final UserEntry entry = (UserEntry) passwordAdapter.getItem(position);
            if (entry.isEnabled() != checked) {
                // Remembered so the dialog's cancel button and the result handler can set the
                // switch back.
                pendingSwitch = (SwitchCompat) buttonView;
                pendingSwitchState = checked;

                String title = String.format(getString(R.string.touch_limited_tips_title),
                                             getString(checked?R.string.open:R.string.close),
                        entry.getName() == null ? getString(R.string.password_passwordlist_emptyname) : entry.getName());
                AlertDialog alert = new AlertDialog.Builder(CHYPasswordActivity.this)
                                            .setMessage(title)
                                            .setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    Message message = Message.obtain();
                                                    message.what = 5;
                                                    // The position is captured now, and sendLimitCommand
                                                    // reads the entry at that position later on the
                                                    // worker.
                                                    message.arg1 = position;
                                                    message.arg2 = checked?1:0;
                                                    workHandler.sendMessage(message);
                                                }
                                            })
                                            .setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Reverting fires this listener once more with the
                                                    // entry's own state, so nothing further happens.
                                                    pendingSwitch.setChecked(!checked);
                                                    pendingSwitch = null;
                                                }
                                            })
                                            .create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }
        }
    };

    /**
     * Adapter over the decoded users in arrival order; rows are recycled admin_list_item views
     * with a name, the code text and an enable switch.
     */
    private class PasswordAdapter
            extends BaseAdapter {

        /**
         * The activity's switch listener, called through checkedListener for the state switch of
         * each row.
         */
        private CheckedChangeListener switchChangeListener;
        private ArrayList<UserEntry> items = new ArrayList<>();

        private PasswordAdapter(Context context, CheckedChangeListener switchChangeListener) {
            this.switchChangeListener = switchChangeListener;
        }

        /**
         * When the list holds an entry equal to item (by UserEntry.equals), the first row with the
         * same id gets its fields overwritten in place and nothing is added; otherwise item is
         * appended. Editing in place keeps references such as pendingDeleteItem pointing at the
         * listed row.
         */
        void addOrUpdate(UserEntry item) {
            if (this.items.contains(item)) {
                for (UserEntry userEntry : this.items) {
                    if (item.getId() == userEntry.getId()) {
                        userEntry.setName(item.getName());
                        userEntry.setActive(item.isActive());
                        userEntry.setEnabled(item.isEnabled());
                        userEntry.setCode(item.getCode());
                        userEntry.setCount(item.getCount());
                        return;
                    }
                }
            } else {
                // New ids land at the end, so rows keep the order in which records and successful
                // adds arrived.
                this.items.add(item);
            }
        }

        /**
         * True if any listed row has a name equal to item's; callers pass a name read from a text
         * field, so item.getName() is non-null, and rows with a null name never match.
         */
        boolean hasSameName(UserEntry item) {

            boolean isFault = false;
            for (Iterator<UserEntry> iterator = items.iterator(); iterator.hasNext(); ) {
                UserEntry userEntry = iterator.next();

                // The loop keeps going after a match; the result is the same, just found later.
                if (item.getName().equals(userEntry.getName())) {
                    isFault = true;
                }
            }
            return isFault;
        }

        /**
         * True if any listed row has a code equal to item's code string, so "0123" and "123" are
         * different codes here.
         */
        boolean hasSamePassword(UserEntry item) {

            boolean isFault = false;
            for (Iterator<UserEntry> iterator = items.iterator(); iterator.hasNext(); ) {
                UserEntry userEntry = iterator.next();

                if (item.getCode().equals(userEntry.getCode())) {
                    isFault = true;
                }
            }
            return isFault;
        }

        /**
         * Removes the first row equal to item; nothing changes when none matches.
         */
        void removeItem(UserEntry item) {
            this.items.remove(item);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions come from getView tags and menu clicks and are valid only until the list
            // changes.
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just its position.
            return position;
        }

        /**
         * Shared by every row; forwards only changes from the stateButton view, and logs rather
         * than rethrows an exception from the activity's listener.
         */
        private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Filtering by view id keeps any other compound button in the row layout from
                // reaching the enable flow.
                if (buttonView.getId() == R.id.stateButton) try {
                    switchChangeListener.onCheckedChanged(buttonView, isChecked);
                } catch (Exception e) {
                    PacketUtils.printLog(e.toString());
                }
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their old switch state and tag until they are rebound below.
            if (convertView == null) {
                LayoutInflater linflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = linflater.inflate(R.layout.admin_list_item, null);
            }

            // position comes from the ListView and is within 0 to getCount() - 1.
            UserEntry item = this.items.get(position);
            SwitchCompat stateButton = convertView.findViewById(R.id.stateButton);
            TextView nameText = convertView.findViewById(R.id.nameText);
            TextView contentText = convertView.findViewById(R.id.passwordText);
            String name = item.getName();
            // Rows with the no-name bit show the admin_user_nameEmpty string instead of their null
            // name.
            nameText.setText(item.isActive() ? getString(R.string.admin_user_nameEmpty) : name);
            // Detach the listener while the recycled switch is reset
            stateButton.setOnCheckedChangeListener(null);
            stateButton.setTag(0);
            // Runs while the listener is detached, so rebinding a row never opens the confirmation
            // dialog.
            stateButton.setChecked(item.isEnabled());
            contentText.setText(item.getCode());
            stateButton.setOnCheckedChangeListener(this.checkedListener);
            // Set on every bind because a recycled switch may have belonged to another row;
            // switchChangeListener and the enable result handler read it to find the entry.
            stateButton.setTag(position);
            return convertView;
        }
    }
}
