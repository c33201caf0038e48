/*
 * Screen for managing the users stored on a Bluetooth lock: it requests the user list, adds users,
 * deletes users and toggles each user's limited-opening flag. User actions on the main thread
 * store a pending object and post a request to a background worker thread, which builds the
 * command and sends it through the bound HYBluetoothManager service. Replies come back as local
 * broadcasts and go to the same worker, which decodes them and posts result codes to the UI
 * handler. The UI handler updates the list adapter, closes progress dialogs and clears the pending
 * object. The list request is sent only once both the service is bound and the window has focus.
 */
package com.elbeto.smartlock.activity;

import android.annotation.SuppressLint;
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
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbeto.smartlock.b.CheckedChangeListener;
import com.elbeto.smartlock.c.UserInfo;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.HomeKeyWatcher;
import com.elbeto.smartlock.until.LockSettings;
import com.elbeto.smartlock.until.PacketUtils;
import com.yuwentong.smartlock.neutral.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CHYAdminActivity extends Activity implements View.OnClickListener{

    /*开锁,关锁*/
    private SwitchCompat pendingSwitch;
    /*开锁,关锁*/
    private boolean pendingSwitchState;
    private HomeKeyWatcher homeWatcher;
    /**
     * User built by the confirm dialog and encoded by sendAddUser; a success reply writes the
     * lock-assigned id into it before the UI thread adds it to the list.
     */
    private UserInfo pendingAddUser;
    private LockSettings settings;
    /**
     * Set in onCreate and cleared when the list request goes out, so the list is requested at most
     * once per activity instance.
     */
    private boolean needsInit;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Built in CHANGE_NAME_MODE; the UI handler merges it into the list on success and clears it
     * on every result.
     */
    private UserInfo pendingUpdateUser;
    /**
     * User chosen by long-press; its id is sent by sendDeleteUser, and while it is null delete
     * replies are ignored.
     */
    private UserInfo pendingDeleteUser;
    private UserListAdapter userAdapter;

    /**
     * Number of user records decoded so far; once it reaches totalUserCount the loading dialog is
     * closed.
     */
    private int receivedUserCount=0;

    /**
     * Count taken from the list header reply. While it is 0, an incoming list packet is parsed as
     * a header rather than as a user record.
     */
    private int totalUserCount = 0;

    /**
     * Runs on the AdminHandlerThread: builds and sends commands and decodes replies, so none of
     * that work happens on the main thread.
     */
    private Handler workHandler;
    /**
     * Bound to the main looper; the only place where the adapter and the dialogs are touched after
     * a reply.
     */
    private Handler uiHandler;
    private HYBluetoothManager.LocalBinder bluetoothService;
    /**
     * The binder cast assumes HYBluetoothManager returns its LocalBinder. If the window already
     * has focus when binding finishes, the focus handler is replayed, so the list request fires
     * whichever of the two comes last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            bluetoothService = (HYBluetoothManager.LocalBinder) binder;
            if (hasWindowFocus()) onWindowFocusChanged(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bluetoothService = null;
        }
    };

    /**
     * Main-thread half of the protocol: what 6/7/8/9/10 carry reply results for
     * list/add/update/delete/limit, and what 2/3/4/5 open the progress dialog for a request. arg1
     * 99 always means the worker saw a timeout.
     */
    private Handler.Callback uiCallback=new Handler.Callback() {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            CHYAdminActivity activity =CHYAdminActivity.this;
            switch (msg.what){
                // List results: 1 refreshes the list, 3 means every expected record has arrived, 2
                // means the lock reported zero users, and 99 is a timeout.
                case 6:
                    switch (msg.arg1){
                        case 99:
                            userAdapter.notifyDataSetChanged();
                            PacketUtils.dismissProgressDialog();
                            PacketUtils.showToast(activity,getString(R.string.App_Timeout),Toast.LENGTH_LONG);
                            break;
                        case 1:
                            userAdapter.notifyDataSetChanged();
                            break;
                        case 3:
                            userAdapter.notifyDataSetChanged();
                            PacketUtils.dismissProgressDialog();
                            break;
                        case 2:
                            PacketUtils.showToast(activity, activity.getString(R.string.admin_noData),
                                    Toast.LENGTH_LONG);
                            PacketUtils.dismissProgressDialog();
                            break;
                    }
                    break;
                case 7:
                    switch (msg.arg1){
                        case 99:
                            pendingAddUser = null;
                            PacketUtils.dismissProgressDialog();
                            PacketUtils.showToast(activity, CHYAdminActivity.this.getString(R.string.App_Timeout), Toast.LENGTH_LONG);
                            break;
                        case 1:
                            // Only a success adds the user, using the id that
                            // handleAddUserResponse stored. Every add outcome clears
                            // pendingAddUser so later add replies are ignored.
                            userAdapter.addOrUpdateUser(pendingAddUser);
                            userAdapter.notifyDataSetChanged();
                            pendingAddUser = null;
                            PacketUtils.dismissProgressDialog();
                            PacketUtils.showToast(activity, CHYAdminActivity.this.getString(R.string.admin_addUser_success), Toast.LENGTH_LONG);
                            break;
                        case 2:
                            // Status codes 2, 3, 4 and 5 map to lock status bytes 0x02, 0x07, 0x16
                            // and 0x08 and show a blocking alert instead of a toast.
                            pendingAddUser = null;
                            PacketUtils.dismissProgressDialog();
                            PacketUtils
                                    .showAlertDialog(activity, getString(R.string.admin_addUser_fali));
                            break;
                        case 3:
                            pendingAddUser = null;
                            PacketUtils.dismissProgressDialog();
                            PacketUtils
                                    .showAlertDialog(activity, getString(R.string.admin_addUser_existed));
                            break;
                        case 4:
                            pendingAddUser = null;
                            PacketUtils.dismissProgressDialog();
                            PacketUtils.showAlertDialog(activity,
                                    getString(R.string.admin_addUser_passwordExisted));
                            break;
                        case 5:
                            pendingAddUser = null;
                            PacketUtils.dismissProgressDialog();
                            PacketUtils.showAlertDialog(activity, getString(R.string.admin_addUser_memory));
                            break;
                    }
                    break;
                case 9:
                    switch (msg.arg1) {
                        case 99:
                            pendingDeleteUser = null;
                            PacketUtils.dismissProgressDialog();
                            PacketUtils.showToast(activity, CHYAdminActivity.this.getString(R.string.App_Timeout),
                                    Toast.LENGTH_LONG);
                            break;
                        case 1:
                            // Removal relies on the list holding the same object the long-press
                            // handler stored in pendingDeleteUser.
                            userAdapter.removeUser(pendingDeleteUser);
                            userAdapter.notifyDataSetChanged();
                            pendingDeleteUser = null;
                            PacketUtils.dismissProgressDialog();
                            PacketUtils.showToast(activity, CHYAdminActivity.this.getString(R.string.admin_remove_success),
                                    Toast.LENGTH_LONG);
                            break;
                        case 2:
                            pendingDeleteUser = null;
                            PacketUtils.dismissProgressDialog();
                            PacketUtils.showToast(activity, CHYAdminActivity.this.getString(R.string.touch_remove_fail), Toast.LENGTH_LONG);
                            break;
                    }
                    break;
                case 10:
                    switch (msg.arg1){
                        case 99:
                            // Reverting the switch calls the listener again, but the model still
                            // holds the old value, so stateChangeListener returns early and no
                            // second dialog opens.
                            pendingSwitch.setChecked(!pendingSwitchState);
                            pendingSwitch = null;
                            PacketUtils.dismissProgressDialog();
                            PacketUtils.showToast(activity, CHYAdminActivity.this.getString(R.string.App_Timeout), Toast.LENGTH_LONG);
                            break;
                        case 1:
                            // On success only the model is updated, because the switch already
                            // shows the new state; the row comes from the tag set in getView.
                            int pendingSwitchRow = (int)pendingSwitch.getTag();
                            UserInfo infoUser = (UserInfo)userAdapter.getItem(pendingSwitchRow);
                            infoUser.setChecked(pendingSwitchState);
                            pendingSwitch=null;
                            PacketUtils.dismissProgressDialog();
                            PacketUtils.showToast(activity,CHYAdminActivity.this.getString(R.string.success),Toast.LENGTH_LONG);
                            break;
                        case 2:
                            pendingSwitch.setChecked(!pendingSwitchState);
                            pendingSwitch = null;
                            PacketUtils.dismissProgressDialog();
                            PacketUtils.showToast(activity, CHYAdminActivity.this.getString(R.string.fail), Toast.LENGTH_LONG);
                            break;
                    }
                    break;

                case 8:
                    switch (msg.arg1){
                        case 99:
                            pendingUpdateUser = null;
                            PacketUtils.dismissProgressDialog();
                            PacketUtils.showToast(activity,CHYAdminActivity.this.getString(R.string.App_Timeout), Toast.LENGTH_LONG);
                            break;
                        case 1:
                            userAdapter.addOrUpdateUser(pendingUpdateUser);
                            userAdapter.notifyDataSetChanged();
                            pendingUpdateUser = null;
                            PacketUtils.dismissProgressDialog();
                            PacketUtils
                                    .showToast(activity, CHYAdminActivity.this.getString(R.string.success), Toast.LENGTH_LONG);
                            break;
                        case 2:
                            pendingUpdateUser = null;
                            PacketUtils.dismissProgressDialog();
                            PacketUtils
                                    .showToast(activity, CHYAdminActivity.this.getString(R.string.fail), Toast.LENGTH_LONG);
                            break;
                    }
                    break;

                // Progress-only messages. The worker posts them just before it writes the matching
                // command.
                case 2:
                    if (msg.arg1==1){
                        PacketUtils.showProgressDialog(activity,activity.getString(R.string.admin_adding));
                    }
                    break;
                case 4:
                    if (msg.arg1==1){
                        PacketUtils.showProgressDialog(
                                activity, activity.getString(R.string.admin_deleteing));
                    }
                    break;
                // arg2 chooses the open or close wording, and the bundle's "data" entry supplies
                // the user name inserted into the tip.
                case 5:
                    if (msg.arg1==1){
                        Bundle bundle = msg.getData();
                        String userName =
                                bundle.getString("data");
                        String showTip = String.format(
                                CHYAdminActivity.this.getString(R.string.touch_limited_opening_tips),
                                msg.arg2 == 1 ? CHYAdminActivity.this.getString(R.string.open)
                                        : CHYAdminActivity.this.getString(R.string.close), userName);
                        PacketUtils.showProgressDialog(activity,showTip);
                    }
                    break;
                case 3:
                    PacketUtils.showProgressDialog(
                            activity, activity.getString(R.string.touch_change_name_tips));
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Worker-thread dispatcher: what 1 is a reply forwarded by dataReceiver, and what 2, 4 and 5
     * send the add, delete and limit commands.
     */
    private Handler.Callback workCallback=new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            switch (message.what){
                case 1:
                    Bundle bundle=message.getData();
                    byte outData = bundle.getByte("outData");
                    byte[] data = bundle.getByteArray("data");
                    byte type = bundle.getByte("type");
                    String arg = bundle.getString("arg1");
                // Only replies tagged "admin" are handled. The reply type matches the command byte
                // that was sent: 4 list, 2 add, 3 delete, 18 limit. Add, delete and limit replies
                // are dropped unless a request of that kind is pending.
                if (arg != null && arg.equals("admin")) {
                    if (type == 4)
                        handleUserListResponse(outData, data);
                    else if (type == 2) {
                        if (pendingAddUser != null)
                            handleAddUserResponse(outData, data);
                    } else if (type == 3) {
                        if (pendingDeleteUser != null)
                            handleDeleteResponse(outData, data);
                    } else if (type == 18) {
                        if (pendingSwitch != null)
                            handleLimitResponse(outData, data);
                    }
                }
                    break;
                case 2:
                    sendAddUser();
                    break;
                case 4:
                    sendDeleteUser();
                    break;
                case 5:
                    sendLimitCommand(message.arg1, message.arg2);
                    break;
                default:
                    break;
            }

            return false;
        }
    };

    /**
     * Sends command 18 with a two-byte payload: the user's id, then 1 to enable or 0 to disable.
     * For example, id 5 enabled gives payload 05 01. index is the adapter position carried in the
     * confirmation message.
     */
    private void sendLimitCommand(int index, int on) {
        final UserInfo userInfo = (UserInfo) userAdapter.getItem(index);

        Message message = Message.obtain();
        message.what = 5;
        message.arg1 = 1;
        message.arg2 = on;
        Bundle bundle = new Bundle();
        bundle.putString("data", userInfo.getName());
        message.setData(bundle);

        // The UI is told to show the progress tip before the command is written, so a quick
        // reply's dismiss call comes after the dialog is shown.
        uiHandler.sendMessage(message);

        byte[] data = new byte[0];
        data = PacketUtils.appendByte(data, (byte) userInfo.getId());
        data = PacketUtils.appendByte(data, (byte) on);

        bluetoothService.sendCommand((byte) 18, data, "admin");
    }

    /**
     * Decodes the add reply: status byte 0x01 carries the new id in byte 1; 0x02, 0x07, 0x16 and
     * 0x08 become UI codes 2 to 5. Any other status posts nothing, which leaves the progress
     * dialog open.
     */
    private void handleAddUserResponse(byte outData, byte[] rep_packet) {

        // outData 0xfe is passed to the UI as a timeout (arg1 99) and the payload is not read.
        if (outData == ((byte) 0xfe)) {
            Message message = Message.obtain();
            message.what = 7;
            message.arg1 = 99;

            uiHandler.sendMessage(message);
            return;
        }

        if (rep_packet != null) {
            PacketUtils.printLog("unPacket添加:" + PacketUtils.toHex(rep_packet));
            byte status = rep_packet[0];
            if (0x01 == status) {
                byte id = rep_packet[1];

                // The id is written on the worker thread before the success message is posted, so
                // the UI thread sees it when it adds the user.
                pendingAddUser.setId(id);

                Message message = Message.obtain();
                message.what = 7;
                message.arg1 = 1;

                uiHandler.sendMessage(message);
            } else if (0x02 == status) {

                Message message = Message.obtain();
                message.what = 7;
                message.arg1 = 2;

                uiHandler.sendMessage(message);
            } else if (0x07 == status) {

                Message message = Message.obtain();
                message.what = 7;
                message.arg1 = 3;

                uiHandler.sendMessage(message);
            } else if (0x16 == status) {

                Message message = Message.obtain();
                message.what = 7;
                message.arg1 = 4;

                uiHandler.sendMessage(message);
            } else if (0x08 == status) {
                Message message = Message.obtain();
                message.what = 7;
                message.arg1 = 5;

                uiHandler.sendMessage(message);
            }

        }
    }

    /**
     * Decodes the limit reply: status 0x01 is success and any other status is failure. Both
     * results are posted as what 10 for the UI to commit or revert the switch.
     */
    @SuppressLint("StringFormatInvalid")
    private void handleLimitResponse(byte outData, byte[] rep_packet) {

        if (outData == ((byte) 0xfe)) {
            Message message = Message.obtain();
            message.what = 10;
            message.arg1 = 99;
            uiHandler.sendMessage(message);
            return;
        }
        if (rep_packet != null) {
            PacketUtils.printLog("unPacket限开:" + PacketUtils.toHex(rep_packet));
            int status = rep_packet[0];
            if (status == 0x01) {
                Message message = Message.obtain();
                message.what = 10;
                message.arg1 =1;
                uiHandler.sendMessage(message);
            } else {
                Message message = Message.obtain();
                message.what = 10;
                message.arg1 = 2;
                uiHandler.sendMessage(message);
            }
        }
    }

    /**
     * Decodes the delete reply the same way: status 0x01 removes the user on the UI thread, and
     * any other value shows the failure toast.
     */
    @SuppressLint("StringFormatInvalid")
    private void handleDeleteResponse(byte outData, byte[] rep_packet) {

        if (outData == ((byte) 0xfe)) {
            Message message = Message.obtain();
            message.what = 9;
            message.arg1 = 99;

            uiHandler.sendMessage(message);
            return;
        }
        if (rep_packet != null) {
            PacketUtils.printLog("unPacket删除:" + PacketUtils.toHex(rep_packet));
            int status = rep_packet[0];
            if (status == 0x01) {
                Message message = Message.obtain();
                message.what = 9;
                message.arg1 = 1;

                uiHandler.sendMessage(message);
            } else {
                Message message = Message.obtain();
                message.what = 9;
                message.arg1 = 2;

                uiHandler.sendMessage(message);
            }
        }
    }

    /**
     * List replies arrive as one header packet followed by one packet per user. The header is
     * status 0x03 with the count in byte 1. Each record holds an 8-byte GB2312 name, a 3-byte
     * little-endian password, the id at byte 11 and a flag byte at 12.
     */
    @SuppressLint("StringFormatInvalid")
    private void handleUserListResponse(byte outData, byte[] rep_packet) {

        if (outData == ((byte) 0xfe)) {

            Message message = Message.obtain();
            message.what = 6;
            message.arg1 = 99;

            uiHandler.sendMessage(message);

            return;
        }
        if (rep_packet != null) {
            PacketUtils.printLog("unPacketUser:" + PacketUtils.toHex(rep_packet));
            // A header whose status is not 0x03 is ignored, so totalUserCount stays 0 and the next
            // packet is again read as a header.
            if (totalUserCount == 0) {
                int status = rep_packet[0];
                if (status == 0x03) {
                    // The count is read unsigned, so a byte of 0xC8 gives 200 rather than -56.
                    totalUserCount = rep_packet[1] & 0xff;
                    if (totalUserCount == 0) {
                        Message message = Message.obtain();
                        message.what = 6;
                        message.arg1 = 2;

                        uiHandler.sendMessage(message);
                    }

                    int total = totalUserCount & 0xff;
                    // Tells the service how many records to expect, including when the count is
                    // zero.
                    bluetoothService.onRecordCount(total);
                }
            } else {
                byte[] name = PacketUtils.subBytes(rep_packet, 0, 8);

                // Everything after the first zero byte is cleared, so leftover bytes behind the
                // terminator never reach the decoded name, and the zeros are dropped from it. For
                // example, 41 42 00 43 becomes 41 42 00 00 and decodes as "AB".
                boolean ended = false;
                for (int i = 0; i < name.length; i++) {
                    if (ended) {
                        name[i] = 0;
                    } else if (name[i] == 0) {
                        ended = true;
                    }
                }

                byte[] psd = PacketUtils.subBytes(rep_packet, 8, 3);
                byte id = rep_packet[11];
                byte flag = rep_packet[12];
                // Flag bit 0x80 marks the user as checked (limited opening on). Bit 0x40 marks the
                // user as online; for those users the name is not decoded and the row shows a
                // placeholder.
                int on = flag & 0x80;
                int type = flag & 0x40;

                String nameString = null;
                if (type != 0x40) {
                    try {
                        nameString = new String(name, "GB2312").replace("\0", "");
                    } catch (final UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // The password is three little-endian bytes. For example, 40 E2 01 gives 0x01E240
                // = 123456, and 00 00 00 gives 0.
                int a = psd[0] & 0xff, b = psd[1] & 0xff, c = psd[2] & 0xff;
                int psdValue = ((c << 16) | (b << 8) | a);
                StringBuilder sb = new StringBuilder();
                sb.append(psdValue);

                // The number is left-padded with zeros to six digits, so 1234 becomes "001234" and
                // 0 becomes "000000". A value of seven or more digits is kept as it is.
                if (sb.length() < 6) {
                    int value = 6 - sb.length();
                    for (int i = 0; i < value; i++) {
                        sb.insert(0, "0");
                    }
                }

                final UserInfo info = new UserInfo();
                info.setId(id);
                info.setName(nameString);
                info.setCode(sb.toString());
                info.setOnline(type == 0x40);
                info.setChecked(on == 0x80);

                // The adapter is changed only on the main thread, so the record is posted there
                // rather than added from the worker.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        userAdapter.addOrUpdateUser(info);
                        userAdapter.notifyDataSetChanged();
                    }
                });

                // Completion is checked against the header count. With a count of 3, the third
                // record posts arg1 3, which refreshes the list and closes the loading dialog.
                receivedUserCount++;
                if (receivedUserCount >= totalUserCount) {
                    Message message = Message.obtain();
                    message.what = 6;
                    message.arg1 = 3;

                    uiHandler.sendMessage(message);
                }
               }
            }
    }

    /**
     * Opens the deleting dialog through the UI handler, then sends command 3 whose one-byte
     * payload is the pending user's id.
     */
    private void sendDeleteUser() {

        uiHandler.obtainMessage(4, 1, 0).sendToTarget();
        byte[] frame_data = new byte[1];
        frame_data[0] = (byte) pendingDeleteUser.getId();

        bluetoothService.sendCommand((byte) 3, frame_data, "admin");
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Long-press asks for confirmation before deleting. Rows with id 0 are skipped, the same rows
     * whose switch and password getView hides.
     */
    AdapterView.OnItemLongClickListener itemLongClickListener=new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final UserInfo info = (UserInfo) userAdapter.getItem(position);
            if (info.getId() != 0) {
                String msg = String.format(getString(R.string.admin_confirm_delete_message),
                        getString(R.string.admin_select_authority_man), info.getName());
                // The negative button carries the confirm label and starts the delete; the
                // positive button carries the cancel label and only dismisses the dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(CHYAdminActivity.this)
                        .setTitle(getString(R.string.tips))
                        .setMessage(msg).setNegativeButton(getString(R.string.confirmButton),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        pendingDeleteUser = info;
                                        Message message = Message.obtain();
                                        message.what = 4;
                                        // The delete is handed to the worker thread, which reads
                                        // pendingDeleteUser; that is why the field is set first.
                                        workHandler.sendMessage(message);
                                    }
                                })
                        .setPositiveButton(getString(R.string.cancelButton),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
            return false;
        }
    };


    /**
     * Holds the users shown in the list, in arrival order, and forwards switch changes from each
     * row to the CheckedChangeListener given to its constructor.
     */
    private class UserListAdapter extends BaseAdapter{

        private UserListAdapter(Context context, CheckedChangeListener listener) {
            stateListener = listener;
        }

        /**
         * If the list already contains an equal object (by UserInfo.equals), copies name, online,
         * code and checked onto the entry with the same id; otherwise appends the user. A reply
         * listing an existing user therefore refreshes that user instead of adding a duplicate.
         */
        void addOrUpdateUser(UserInfo userInfo) {
            if (users.contains(userInfo)) {
                for (UserInfo aUser : users) {
                    if (userInfo.getId() == aUser.getId()) {
                        aUser.setName(userInfo.getName());
                        aUser.setOnline(userInfo.isOnline());
                        aUser.setCode(userInfo.getCode());
                        aUser.setChecked(userInfo.isChecked());
                        break;
                    }
                }
            } else {
                users.add(userInfo);
            }
        }

        /**
         * Name-only match, used to reject a new user whose name is already in the list. The loop
         * has no early exit, so the result is true if any entry matches.
         */
        boolean hasUser(UserInfo userInfo) {
            boolean result = false;
            for (UserInfo aUsesr : users) {
                if (userInfo.getName().equals(aUsesr.getName())) {
                    result = true;
                }
            }
            return result;
        }

        void removeUser(UserInfo userInfo) {
            users.remove(userInfo);
        }

        private ArrayList<UserInfo> users = new ArrayList<>();

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private CheckedChangeListener stateListener;

        /**
         * Only events from the stateButton view are forwarded. An exception thrown by the outer
         * listener is logged and swallowed so it cannot break the list.
         */
        private CompoundButton.OnCheckedChangeListener checkListener=new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (compoundButton.getId() == R.id.stateButton) {
                    try {
                        stateListener.onCheckedChanged(compoundButton, isChecked);
                    } catch (Exception e) {
                        PacketUtils.printLog(e.toString());
                    }

                }
            }
        };

        /**
         * Rows are reused through convertView, so every view state is reset on each call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater mInflateer = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                convertView = mInflateer.inflate(R.layout.admin_list_item, null);
            }

            UserInfo userInfo = users.get(position);

            SwitchCompat stateButton = convertView.findViewById(R.id.stateButton);
            TextView nameText = convertView.findViewById(R.id.nameText);
            TextView passwordText = convertView.findViewById(R.id.passwordText);

            String name = userInfo.getName();

            // Online users show the placeholder string instead of their name, which for them was
            // never decoded.
            nameText.setText(userInfo.isOnline() ? getString(R.string.admin_user_nameEmpty) : name);

            // The listener is removed before setChecked, so binding a recycled row does not count
            // as a user toggle. It is reattached only for rows with a nonzero id.
            stateButton.setOnCheckedChangeListener(null);
            stateButton.setTag(0);
            // Rows with id 0 hide the switch and password and cannot be toggled, matching the
            // long-press rule.
            if (userInfo.getId() == 0) {

                stateButton.setVisibility(View.INVISIBLE);
                passwordText.setVisibility(View.INVISIBLE);

                stateButton.setChecked(false);
                passwordText.setText(null);
            } else {
                stateButton.setVisibility(View.VISIBLE);
                passwordText.setVisibility(View.VISIBLE);

                // Set the toggle "on" or "off" based on the current state
                stateButton.setChecked(userInfo.isChecked());

                // 密码
                String code = userInfo.getCode();
                passwordText.setText(code);

                stateButton.setOnCheckedChangeListener(checkListener);
                // The tag holds the row position, which stateChangeListener and the UI handler use
                // to find the UserInfo.
                stateButton.setTag(position);
            }
            return convertView;
        }
    }
    public void backAction(View view) {
        finish();
    }

    /**
     * Setup order matters: both handlers exist before the receivers are registered, so a reply
     * arriving early can still be queued. The adapter exists before any result can reach the UI
     * handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        // One worker thread per activity instance; onDestroy quits its looper.
        HandlerThread thread = new HandlerThread("AdminHandlerThread");
        thread.start();
        workHandler = new Handler(thread.getLooper(), workCallback);
        uiHandler = new Handler(Looper.getMainLooper(), uiCallback);

        ListView listView = this.findViewById(R.id.listView);
        userAdapter = new UserListAdapter(this, stateChangeListener);
        listView.setAdapter(userAdapter);
        listView.setOnItemLongClickListener(itemLongClickListener);

        settings = LockSettings.withContext(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter receiveFilter = new IntentFilter(
                getString(R.string.RECEIVE_DATA));
        localBroadcastManager.registerReceiver(dataReceiver, receiveFilter);

        IntentFilter finishFilter = new IntentFilter(
                getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        localBroadcastManager.registerReceiver(finishReceiver, finishFilter);

        homeWatcher = new HomeKeyWatcher(this);

        homeWatcher.setOnHomePressedListener(homeKeyListener);

        homeWatcher.startWatch();

        // Binding is asynchronous; serviceConnection fills bluetoothService later, and the list
        // request waits for it.
        bindService(new Intent(this, HYBluetoothManager.class), serviceConnection,
                Context.BIND_AUTO_CREATE);

        // Makes the first window-focus gain with the service bound request the user list.
        needsInit = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases what onCreate registered: the home-key watcher, both receivers, the service
        // binding and the worker thread.
        homeWatcher.stopWatch();
        workHandler.getLooper().quit();

        localBroadcastManager.unregisterReceiver(dataReceiver);
        localBroadcastManager.unregisterReceiver(finishReceiver);

        unbindService(serviceConnection);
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
     * On every focus gain the settings' auto-connect is switched off. The list request, command 4
     * with a single zero byte, is sent only while needsInit is set and the service is bound.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // On first focus, request the full user list from the lock
        if (hasFocus) {
            settings.setAutoConnect(false);

            if (needsInit && bluetoothService != null) {
                needsInit = false;

                // The waiting dialog is shown first. If sendCommand returns false, it is replaced
                // by a disconnected alert and needsInit stays cleared.
                PacketUtils.showCancelableProgressDialog(this, getString(R.string.app_waiting), false);
                byte[] frame_data = new byte[1];
                frame_data[0] = 0;
                boolean sent = bluetoothService.sendCommand((byte) 4, frame_data, "admin");
                if (!sent) {
                    PacketUtils.showAlertDialog(this, getString(R.string.app_disconnected_bluetooth));
                    PacketUtils.dismissProgressDialog();
                }
            }
        }
    }

    /**
     * Closes this screen when the app-wide dismiss-to-home broadcast arrives.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Receives every RECEIVE_DATA broadcast and passes only those tagged "admin" to the worker,
     * with the whole extras bundle: outData, data, type and arg1.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                String arg = intent.getExtras().getString("arg1");

                if (arg != null && arg.equals("admin")) {
                    Message message = Message.obtain();
                    message.what = 1;
                    message.setData(intent.getExtras());
                    workHandler.sendMessage(message);
                }
            }
        }
    };

    /**
     * Both home and long-home presses send the background and dismiss-to-home broadcasts to the
     * app, then close this screen.
     */
    HomeKeyWatcher.HomePressListener homeKeyListener=new HomeKeyWatcher.HomePressListener() {
        @Override
        public void onHomePressed() {
            Intent enterBackground = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(enterBackground);
            Intent dismissToHome =
                    new Intent(CHYAdminActivity.this.getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(dismissToHome);
            CHYAdminActivity.this.finish();
        }

        @Override
        public void onHomeLongPressed() {
            Intent enterBackground = new Intent(CHYAdminActivity.this.getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(enterBackground);
            Intent dismissToHome =
                    new Intent(CHYAdminActivity.this.getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(dismissToHome);
            CHYAdminActivity.this.finish();
        }
    };

    /**
     * Shows the validation error for the given code (1 duplicate name, 2 name too long, 3 empty
     * input, 4 password not six characters). Its confirm button reopens the entry dialog with the
     * same arguments so the user can correct the input.
     */
    private void showInputError(final String name, final String password, final int mode, int error, final UserInfo user) {
        String msg = "";
        String message = "";
        switch (error) {
            case 1:
                msg = getString(R.string.admin_enter_name_existed_title);
                message = getString(R.string.admin_enter_name_existed_message);
                break;
            case 2:
                msg = getString(R.string.admin_enter_name_error_title);
                message = getString(R.string.admin_enter_name_error_message);
                break;
            case 3:
                msg = getString(R.string.admin_enter_content_empty_title);
                message = getString(R.string.admin_enter_content_empty_message);
                break;
            case 4:
                msg = getString(R.string.admin_enter_password_error_title);
                message = getString(R.string.admin_enter_pasword_error_message);
                break;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(CHYAdminActivity.this)
                .setTitle(msg).setMessage(message)
                .setNegativeButton(getString(R.string.confirmButton),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showNameInputDialog(name, password, mode, user);
                            }
                        })
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Last step before a request: asks for confirmation, then builds the UserInfo according to
     * mode and posts it to the worker.
     */
    private void showConfirmAddDialog(final String name, final String password, final int mode,
                                      final UserInfo user) {
        String message = String.format(getString(R.string.admin_name_authority_title), name);
        AlertDialog alertDialog = new AlertDialog.Builder(CHYAdminActivity.this)
                .setTitle(message)
                .setNegativeButton(getString(R.string.confirmButton),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                UserInfo info = new UserInfo();
                                info.setName(name);

                                switch (mode) {
                                    // A new user is sent as checked and not online, with the typed
                                    // password as its code; worker message 2 encodes it.
                                    case ADD_MODE:

                                        info.setOnline(false);
                                        info.setChecked(true);
                                        info.setCode(password);

                                        pendingAddUser = info;

                                        Message addMessage = Message.obtain();
                                        addMessage.what = 2;
                                        workHandler.sendMessage(addMessage);

                                        break;
                                    // Keeps the existing id and checked state, stores the result
                                    // as pendingUpdateUser and posts worker message 3.
                                    case CHANGE_NAME_MODE:

                                        info.setId(user.getId());
                                        info.setOnline(false);
                                        info.setChecked(user.isChecked());

                                        pendingUpdateUser = info;

                                        Message updateMessage = Message.obtain();
                                        updateMessage.what = 3;
                                        workHandler.sendMessage(updateMessage);

                                        break;

                                }

                            }
                        })
                .setPositiveButton(getString(R.string.cancelButton),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Entry dialog for name and password. name pre-fills the name field when the dialog is
     * reopened after an error. addAction opens it with nulls.
     */
    private void showNameInputDialog(final String name, final String password, final int mode,
                                     final UserInfo user) {
        View view = LayoutInflater.from(CHYAdminActivity.this)
                .inflate(R.layout.admin_enter_name, null);

        final AppCompatEditText nameAppCompatEditText = view.findViewById(R.id.enterName_text);
        final AppCompatEditText passwordAppCompatEditText = view.findViewById(R.id.enterPassword_text);

        if (name != null)
            nameAppCompatEditText.setText(name);
        nameAppCompatEditText.setHint(R.string.admin_enter_name_title1);
        passwordAppCompatEditText.setHint(getString(R.string.admin_addUser_enterPassword));
        AlertDialog addDialog = new AlertDialog.Builder(CHYAdminActivity.this)
                .setTitle(getString(R.string.admin_addUser_pleaseEnter))

                .setView(view).setNegativeButton(getString(R.string.confirmButton),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Editable nameInput = nameAppCompatEditText.getEditableText();
                                String input = nameInput.toString();

                                Editable passwordInput = passwordAppCompatEditText.getEditableText();
                                String password = passwordInput.toString();

                                // Spaces are removed only for the emptiness test; the name kept
                                // and sent still contains its spaces.
                                String trimmedInput = input.replace(" ", "");
                                if (trimmedInput == null || trimmedInput.length() == 0 || password == null
                                        || password.length() == 0) {
                                    showInputError(input, password, mode, 3, user);
                                } else {

                                    byte[] nameBytes = new byte[0];
                                    try {
                                        // Length is measured in GB2312 bytes because the lock
                                        // stores an 8-byte name field. For example, a
                                        // four-character Chinese name takes 8 bytes and passes,
                                        // while a five-character one takes 10 and is rejected.
                                        nameBytes = input.getBytes("GB2312");
                                    } catch (final UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                    if (nameBytes.length > 8) {
                                        showInputError(input, password, mode, 2, user);
                                    } else if (password.length() != 6) {
                                        showInputError(input, password, mode, 4, user);
                                    } else {

                                        UserInfo userInfo = new UserInfo();
                                        userInfo.setName(input);

                                        // Duplicate names are detected against the list already
                                        // loaded from the lock, through hasUser.
                                        if (userAdapter.hasUser(userInfo)) {
                                            showInputError(input, password, mode, 1, user);
                                        } else {
                                            showConfirmAddDialog(input, password, mode, user);
                                        }
                                    }

                                }

                            }
                        })
                .setPositiveButton(getString(R.string.cancelButton),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .create();
        addDialog.setCanceledOnTouchOutside(false);

        addDialog.show();
    }

    /**
     * Runs on the worker: shows the adding dialog, then sends command 2 with the GB2312 name
     * fitted to 8 bytes followed by a 3-byte little-endian password.
     */
    private void sendAddUser() {
        Message message = Message.obtain();
        message.what = 2;
        message.arg1 = 1;
        uiHandler.sendMessage(message);

        byte[] data = new byte[0];
        byte[] nameData = new byte[0];
        byte[] passwordData = new byte[3];

        try {
            nameData = pendingAddUser.getName().getBytes("GB2312");
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Width 8 matches the name field that handleUserListResponse reads from bytes 0 to 7.
        data = PacketUtils.concatPadded(data, nameData, 8);

        // The six-character code is parsed as a number, so leading zeros are dropped: "001234"
        // becomes 1234 and is sent as D2 04 00.
        int password = Integer.valueOf(pendingAddUser.getCode());

        // Low byte first, the reverse of how handleUserListResponse rebuilds it. For example,
        // 123456 = 0x01E240 is sent as 40 E2 01.
        passwordData[0] = (byte) password;
        passwordData[1] = (byte) (password >> 8);
        passwordData[2] = (byte) (password >> 16);

        data = PacketUtils.concat(data, passwordData);

        bluetoothService.sendCommand((byte) 2, data, "admin");
    }

    private static final int ADD_MODE = 1;
    private static final int CHANGE_NAME_MODE = 2;

    public void addAction(View view) {
        showNameInputDialog(null, null, ADD_MODE, null);
    }

    /**
     * Runs for every user toggle forwarded from a row. It records the pending switch, then asks
     * for confirmation before anything is sent.
     */
    private CheckedChangeListener stateChangeListener=new CheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton stateButton, boolean on) {
            final int index = (int) stateButton.getTag();
            final UserInfo userInfo = (UserInfo) userAdapter.getItem(index);
            // Returns when the model already holds this value; this is what keeps programmatic
            // reverts from reopening the dialog.
            if (userInfo.isChecked() == on)
                return;
            pendingSwitch = (SwitchCompat) stateButton;
            pendingSwitchState = on;

            // A null name is shown with the empty-name string in the tip. The dialog is built only
            // for nonzero ids.
            if (userInfo.getId() != 0) {
                String name = userInfo.getName() == null ?
                        CHYAdminActivity.this.getString(R.string.touch_touchlist_emptyname) :
                        userInfo.getName();
                String message = String
                        .format(CHYAdminActivity.this.getString(R.string.touch_limited_tips_title),
                                on ? getString(R.string.open) : getString(R.string.close),
                                name);
                AlertDialog alertDialog = new AlertDialog.Builder(CHYAdminActivity.this)
                        .setMessage(message)
                        .setNegativeButton(getString(R.string.confirmButton),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Message message = Message.obtain();
                                        message.what = 5;
                                        // The worker receives the row position in arg1 and the
                                        // target state (1 on, 0 off) in arg2, which
                                        // sendLimitCommand uses to look up the user.
                                        message.arg1 = index;
                                        message.arg2 = on ? 1 : 0;
                                        workHandler.sendMessage(message);
                                    }
                                })
                        .setPositiveButton(getString(R.string.cancelButton),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel puts the switch back; the re-entrant listener
                                        // call returns early because the model is unchanged.
                                        pendingSwitch.setChecked(!on);
                                        pendingSwitch = null;

                                    }
                                }).create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }

        }
    };

}
