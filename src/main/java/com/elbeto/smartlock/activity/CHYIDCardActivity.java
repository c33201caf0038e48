/*
 * Lists, adds, renames, deletes and enables or disables ID cards stored on a Bluetooth lock,
 * working through a bound HYBluetoothManager service. User actions open dialogs on the main
 * thread, and these pass the work by message to a background HandlerThread. That thread builds the
 * command payloads (0x19 list, 0x1A add, 0x1B delete, 0x1C rename, 0x1E enable state) and sends
 * them through the binder. Replies come back as local broadcasts tagged "idcard". They are parsed
 * on the worker thread and turned into messages for the main-thread handler, which updates the
 * IdCardAdapter and shows progress dialogs and toasts. One field per operation (addingUser,
 * renamingUser, deletingUser, toggleSwitch) holds the pending target; it is set before the
 * request, cleared when a final reply or failure arrives, and a reply with no pending target is
 * dropped.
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

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbeto.smartlock.b.CheckedChangeListener;
import com.elbeto.smartlock.c.LockInfo;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.HomeKeyWatcher;
import com.elbeto.smartlock.until.LockSettings;
import com.elbeto.smartlock.until.PacketUtils;
import com.yuwentong.smartlock.neutral.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CHYIDCardActivity extends Activity implements View.OnClickListener {

    /**
     * Number of card records parsed since the list request; compared with expectedCount to tell
     * when the last announced card has arrived.
     */
    private int receivedCount = 0;
    /**
     * Number of cards announced by the list header; while it is zero, the next list packet is
     * treated as the header rather than as a card.
     */
    private int expectedCount = 0;
    /**
     * Card waiting for a delete reply; set by confirmRemove before the worker sends 0x1B, and null
     * whenever no delete is in flight, which makes the worker ignore delete replies.
     */
    private LockInfo deletingUser;
    /**
     * Card being added; its name is sent with 0x1A, and its id is filled in from the lock's
     * success reply before it is put into the list.
     */
    private LockInfo addingUser;
    /**
     * Copy of the card being renamed, carrying the original id and the new name; upserted into the
     * list when the lock accepts the rename.
     */
    private LockInfo renamingUser;

    public IdCardAdapter adapter;

    /**
     * True from onCreate until the list request has been sent once from onWindowFocusChanged.
     */
    private boolean needsInit;
    private LocalBroadcastManager broadcastManager;
    private HomeKeyWatcher homeKeyWatcher;
    /**
     * Row switch whose change is waiting for the lock's reply; its tag holds the list position,
     * and it is flipped back when the request fails, times out or is cancelled.
     */
    private SwitchCompat toggleSwitch;
    /**
     * State the user asked for on toggleSwitch; copied to the card on success, and its negation
     * restores the switch on failure.
     */
    private boolean pendingLimitState;

    /**
     * Binder of the bound service; null until onServiceConnected runs and again after a
     * disconnect.
     */
    private HYBluetoothManager.LocalBinder btBinder;
    /**
     * Lock settings for this context; read for the pairing check and written to turn auto-connect
     * off on focus.
     */
    private LockSettings session;
    /**
     * Main-thread handler running uiCallback; every view, dialog and adapter change from the
     * worker thread goes through it.
     */
    private Handler uiHandler;
    /**
     * Handler on the background thread created in onCreate; runs workerCallback so command sending
     * and reply parsing stay off the main thread.
     */
    private Handler workerHandler;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            btBinder = (HYBluetoothManager.LocalBinder) service;
            // If the window already has focus, the focus event may have come before the binder and
            // skipped the list request, so the focus logic runs again here; needsInit keeps the
            // request from being sent twice.
            if (hasWindowFocus()) onWindowFocusChanged(true);
        }

        public void onServiceDisconnected(ComponentName name) {
            btBinder = null;
        }
    };

    /**
     * Gate for every user action that talks to the lock: the binder must report a connected device
     * and a GATT handle, and the session must be paired. Otherwise an alert names the failed
     * condition and false is returned.
     */
    private boolean checkReady() {
        if (btBinder.getConnectedDevice() == null || btBinder.getGatt() == null) {
            PacketUtils.showAlertDialog(this, this.getString(R.string.more_noConnected));
            return false;
        } else if(!session.isPaired())
        {
            PacketUtils.showAlertDialog(this, this.getString(R.string.more_noCertification));
            return false;
        }
        return true;
    }
    /**
     * Main-thread dispatcher. what picks the operation: 6 list, 7 add, 8 rename, 9 delete and 10
     * enable state for replies; 2 add, 3 rename, 4 delete and 5 enable state for send progress.
     * arg1 picks the outcome, with 99 meaning timeout. Each final outcome dismisses the progress
     * dialog and clears the pending field so later stray replies are ignored.
     */
    private Handler.Callback uiCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (msg.what == 6) {
                // Timeout while listing: the list is refreshed with whatever cards arrived so far
                // before the progress dialog closes.
                if (msg.arg1 == 99) {
                    adapter.notifyDataSetChanged();

                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.App_Timeout), Toast.LENGTH_LONG);
                } else if (msg.arg1 == 1) {
                    adapter.notifyDataSetChanged();
                } else if (msg.arg1 == 2) {

                    // The lock reported zero cards; only a toast is shown and the list stays
                    // empty.
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.admin_noData), Toast.LENGTH_LONG);
                    PacketUtils.dismissProgressDialog();
                } else if (msg.arg1 == 3) {
                    // The last announced card has been parsed. Its upsert was posted earlier to
                    // this same looper, so this refresh runs after every card has been added.
                    adapter.notifyDataSetChanged();
                    PacketUtils.dismissProgressDialog();
                }
            } else if (msg.what == 7) {
                if (msg.arg1 == 99) {
                    // Timeout on add: the pending card is dropped without ever reaching the list.
                    addingUser = null;

                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.App_Timeout), Toast.LENGTH_LONG);
                } else if (msg.arg1 == 1) {
                    int step = msg.arg2;
                    if (step == 1) {

                    } else if (step == 2) {
                        // The lock confirmed the add; addingUser now carries the id set by
                        // handleAddResponse, so it is inserted and the pending add ends.
                        adapter.upsert(addingUser);
                        adapter.notifyDataSetChanged();
                        addingUser = null;

                        PacketUtils.dismissProgressDialog();
                        PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.admin_add_success), Toast.LENGTH_LONG);
                    }
                } else if (msg.arg1 == 4) {
                    // Intermediate reply: addingUser and the progress dialog are kept, because the
                    // add still waits for its final reply.
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.idcard_add_tips3), Toast.LENGTH_LONG);
                } else if (msg.arg1 == 5) {
                    addingUser = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.idcard_add_fail1), Toast.LENGTH_LONG);
                }else if (msg.arg1 == 6) {
                    // The progress text changes to the card-adding message, but the add stays
                    // pending.
                    PacketUtils.showProgressDialog(CHYIDCardActivity.this, getString(R.string.idcard_add_idcardadding));
                }else if (msg.arg1 == 7) {
                    addingUser = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.admin_add_failed_nameExist), Toast.LENGTH_LONG);
                }else if (msg.arg1 == 8) {
                    addingUser = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.admin_add_failed_memoryFull), Toast.LENGTH_LONG);
                }else if (msg.arg1 == 9) {
                    addingUser = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.admin_addUser_fali), Toast.LENGTH_LONG);
                }
            } else if (msg.what == 9) {
                if (msg.arg1 == 99) {
                    // Timeout on delete: the card stays in the list, since nothing confirmed its
                    // removal.
                    deletingUser = null;

                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.App_Timeout), Toast.LENGTH_LONG);
                } else if (msg.arg1 == 1) {
                    // deletingUser is the instance taken from the list in the long-click handler,
                    // so remove finds that same entry.
                    adapter.removeUser(deletingUser);
                    adapter.notifyDataSetChanged();

                    deletingUser = null;

                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.admin_remove_success), Toast.LENGTH_LONG);
                } else if (msg.arg1 == 2) {
                    deletingUser = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.touch_remove_fail), Toast.LENGTH_LONG);
                } else if (msg.arg1 == 3) {
                    deletingUser = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.App_no_delete_admin), Toast.LENGTH_LONG);
                }
            } else if (msg.what == 10) {
                if (msg.arg1 == 99) {
                    // Timeout: the switch shows the requested state, so setting its negation
                    // restores the card's real state. The row listener runs again but sees no
                    // difference from the stored state and opens no dialog.
                    toggleSwitch.setChecked(!pendingLimitState);
                    toggleSwitch = null;

                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.App_Timeout), Toast.LENGTH_LONG);
                } else if (msg.arg1 == 1) {
                    // Success: the card is looked up by the position stored in the switch tag and
                    // given the new state, which the switch already shows.
                    int position = (Integer)toggleSwitch.getTag();
                    LockInfo user = (LockInfo)adapter.getItem(position);
                    user.setActive(pendingLimitState);

                    toggleSwitch = null;

                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.success), Toast.LENGTH_LONG);
                } else if (msg.arg1 == 2) {
                    toggleSwitch.setChecked(!pendingLimitState);
                    toggleSwitch = null;

                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.fail), Toast.LENGTH_LONG);
                } else if (msg.arg1 == 3) {
                    toggleSwitch.setChecked(!pendingLimitState);
                    toggleSwitch = null;

                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.App_no_delete_admin), Toast.LENGTH_LONG);
                }
            } else if (msg.what == 8) {
                if (msg.arg1 == 99) {
                    renamingUser = null;

                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.App_Timeout), Toast.LENGTH_LONG);
                } else if (msg.arg1 == 1) {
                    // The renamed copy has the same id as the listed card, so upsert overwrites
                    // that entry's name and flags instead of adding a row.
                    adapter.upsert(renamingUser);
                    adapter.notifyDataSetChanged();

                    renamingUser = null;

                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.success), Toast.LENGTH_LONG);
                } else if (msg.arg1 == 2) {
                    renamingUser = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.fail), Toast.LENGTH_LONG);
                } else if (msg.arg1 == 3) {
                    renamingUser = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYIDCardActivity.this, getString(R.string.App_no_delete_admin), Toast.LENGTH_LONG);
                }
            } else if (msg.what == 2) {
                // what 2 to 5 come from the send methods: arg1 1 just before the command goes out,
                // and arg1 2 when sendCommand returns false. In that case the pending field is
                // cleared and an alert replaces the progress dialog.
                if (msg.arg1 == 1) {
                    PacketUtils.showProgressDialog(CHYIDCardActivity.this, getString(R.string.admin_adding));
                } else if (msg.arg1 == 2) {
                    addingUser = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showAlertDialog(CHYIDCardActivity.this, getString(R.string.touch_addTouch_fail));
                }
            } else if (msg.what == 4) {
                if (msg.arg1 == 1) {
                    PacketUtils.showProgressDialog(CHYIDCardActivity.this, getString(R.string.admin_deleteing));
                } else if (msg.arg1 == 2) {
                    deletingUser = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showAlertDialog(CHYIDCardActivity.this, getString(R.string.touch_addTouch_fail));
                }
            } else if (msg.what == 5) {
                if (msg.arg1 == 1) {
                    // Progress text for an enable-state request, built from the card name in the
                    // "data" extra and the open or close label chosen by arg2 (1 means open).
                    String name = msg.getData().getString("data");
                    String formatString = getString(R.string.idcard_limited_opening_tips);
                    String open = getString(msg.arg2 == 1 ? R.string.open : R.string.close);
                    String alert = String.format(formatString, open, name);
                    PacketUtils.showProgressDialog(CHYIDCardActivity.this, alert);
                } else if (msg.arg1 == 2) {
                    // Send failed: the switch goes back to its stored state before the alert is
                    // shown.
                    toggleSwitch.setChecked(!pendingLimitState);
                    toggleSwitch = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showAlertDialog(CHYIDCardActivity.this, getString(R.string.touch_addTouch_fail));
                }
            } else if (msg.what == 3) {
                if (msg.arg1 == 1) {
                    PacketUtils.showProgressDialog(CHYIDCardActivity.this, getString(R.string.touch_change_name_tips));
                } else if (msg.arg1 == 2) {
                    renamingUser = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showAlertDialog(CHYIDCardActivity.this, getString(R.string.touch_addTouch_fail));
                }
            }
            // Returning false lets the Handler fall through to its own handleMessage, which a
            // plain Handler leaves empty.
            return false;
        }
    };

    /**
     * Name dialog shared by add (type 1, user null) and rename (type 2, user is the card to
     * rename). name pre-fills the field, which is how the error dialog reopens it with the
     * rejected text.
     */
    private void showNameInput(final String name, final int type, final LockInfo user) {
        LayoutInflater factory = LayoutInflater.from(this);
        View renameView = factory.inflate(R.layout.touch_enter_name, null);
        final AppCompatEditText nameField = renameView.findViewById(R.id.enterName_text);

        if (name != null) {
            nameField.setText(name);
        }

        String title = null;
        if (type == 1) {
            title = getString(R.string.admin_enter_name_title1);
            nameField.setHint(R.string.admin_enter_name_title1);
        } else if (type == 2) {
            title = getString(R.string.admin_enter_name_title2);
            nameField.setHint(R.string.admin_enter_name_title2);
        }

        // The confirm label sits on the negative button and the cancel label on the positive one;
        // cancel only closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title).setView(renameView)
                .setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                               // Checks run in order, and the first failure opens showNameError,
                               // which reopens this dialog: blank after removing spaces (3), over
                               // 8 bytes in GB2312 (2), rename to the unchanged name (4), name
                               // already in the list (1). Only a name that passes all of them
                               // reaches showAddConfirm.
                               String name = nameField.getEditableText().toString();
                               String withoutSpaces = name.replace(" ", "");
                               if (withoutSpaces == null || withoutSpaces.length() == 0) {
                                   showNameError(name, 3, type, user);
                                   return;
                               }
                               byte[] nameBytes = new byte[0];
                               try {
                                   // The limit counts GB2312 bytes, not characters. Chinese
                                   // characters take two bytes each, so "张三" is 4 bytes and
                                   // passes, while five Chinese characters (10 bytes) or the ASCII
                                   // text "Front door" (10 bytes) are rejected.
                                   nameBytes = name.getBytes("GB2312");
                               } catch (UnsupportedEncodingException e) {
                                   e.printStackTrace();
                               }
                               if (nameBytes.length > 8) {
                                   showNameError(name, 2, type, user);
                                   return;
                               }
                               if (type == 2 && name.equals(user.getName())) {
                                   showNameError(name, 4, type, user);
                                   return;
                               }
                               // containsName compares only names, so a throwaway LockInfo
                               // carrying just the name is enough.
                               LockInfo check = new LockInfo();
                               check.setName(name);
                               if (adapter.containsName(check)) {
                                   showNameError(name, 1, type, user);
                               } else {
                                   showAddConfirm(name, type, user);
                               }
                           }
                       }
                ).setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }
    /**
     * Runs on the worker thread after showAddConfirm has set addingUser. Progress is announced
     * first so the dialog is up before the command leaves, then 0x1A is sent; a false return from
     * sendCommand is reported as what 2 with arg1 2.
     */
    private void sendAddIdCard() {
        Message message = Message.obtain();
        message.what = 2;
        message.arg1 = 1;
        uiHandler.sendMessage(message);


        byte[] data = new byte[0];
        byte[] nameData = new byte[0];
        try {
            nameData = addingUser.getName().getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // data starts empty, so the add payload holds only the GB2312 name passed through
        // concatPadded with length 8, unlike rename, which puts the card id first.
        data = PacketUtils.concatPadded(data, nameData, 8);

        if (!btBinder.sendCommand((byte)0x1A, data, "idcard")) {
            message = Message.obtain();
            message.what = 2;
            message.arg1 = 2;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Worker-thread rename: the payload is the card id as one byte followed by the new GB2312 name
     * through concatPadded with length 8, sent as 0x1C. Progress and send failure are reported as
     * what 3 with arg1 1 and 2.
     */
    private void sendRename() {
        Message msg = Message.obtain();
        msg.what = 3;
        msg.arg1 = 1;
        uiHandler.sendMessage(msg);

        // The cast keeps only the low 8 bits of the id; an id of 3 is sent as the byte 0x03.
        byte[] data = {(byte) renamingUser.getId()};
        byte[] nameData = new byte[0];
        try {
            nameData = renamingUser.getName().getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        data = PacketUtils.concatPadded(data, nameData, 8);

        if (!btBinder.sendCommand((byte)0x1C, data, "idcard")) {
            msg = Message.obtain();
            msg.what = 3;
            msg.arg1 = 2;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Maps the lock's reply to an add, keyed on the first byte of unPacket, to what 7 outcomes.
     * outData -2 is the timeout signal and short-circuits to arg1 99. A null unPacket with any
     * other outData sends nothing, so the add stays pending.
     */
    private void handleAddResponse(byte outData, byte[] unPacket) {
        if (outData == -2) {
            Message message = Message.obtain();
            message.what = 7;
            message.arg1 = 99;
            uiHandler.sendMessage(message);
            return;
        }
        if (unPacket != null) {
            PacketUtils.printLog("unPacket添加:" + PacketUtils.toHex(unPacket));
            // 0x0d ends the add successfully: unPacket[1] is the id the lock assigned, stored in
            // addingUser before the main thread inserts it.
            if (0x0d == unPacket[0]) {
                // onRecordCount gets 0 on every reply that ends the add and 2 on 0x10, while 0x11
                // calls onRecordAdded instead.
                btBinder.onRecordCount(0);
                byte index = unPacket[1];
                addingUser.setId(index);

                Message message = Message.obtain();
                message.what = 7;
                message.arg1 = 1;
                message.arg2 = 2;
                uiHandler.sendMessage(message);
            } else if (0x11 == unPacket[0]) {
                btBinder.onRecordAdded();
                Message message = Message.obtain();
                message.what = 7;
                message.arg1 = 4;
                uiHandler.sendMessage(message);
            } else if (0x0f == unPacket[0]) {
                btBinder.onRecordCount(0);
                Message message = Message.obtain();
                message.what = 7;
                message.arg1 = 5;
                uiHandler.sendMessage(message);
            }else if (0x10 == unPacket[0]) {
                btBinder.onRecordCount(2);
                Message message = Message.obtain();
                message.what = 7;
                message.arg1 = 6;
                uiHandler.sendMessage(message);
            } else if (0x07 == unPacket[0]) {
                btBinder.onRecordCount(0);
                Message message = Message.obtain();
                message.what = 7;
                message.arg1 = 7;
                uiHandler.sendMessage(message);
            } else if (0x08 == unPacket[0]) {
                btBinder.onRecordCount(0);
                Message message = Message.obtain();
                message.what = 7;
                message.arg1 = 8;
                uiHandler.sendMessage(message);
            }else {
                btBinder.onRecordCount(0);
                Message message = Message.obtain();
                message.what = 7;
                message.arg1 = 9;
                uiHandler.sendMessage(message);
            }
        }
    }

    /**
     * Rename reply: first byte 0x01 maps to success, 0x02 to failure and 0x17 to the admin refusal
     * text. Any other byte sends nothing and leaves renamingUser set; outData -2 is the timeout.
     */
    private void handleRenameResponse(byte outData, byte[] unPacket) {
        if (outData == -2) {
            Message message = Message.obtain();
            message.what = 8;
            message.arg1 = 99;
            uiHandler.sendMessage(message);
            return;
        }
        if (unPacket != null) {
            Message msg;
            PacketUtils.printLog("unPacket修改名字:" + PacketUtils.toHex(unPacket));
            if (unPacket[0] == 0x01) {
                msg = Message.obtain();
                msg.what = 8;
                msg.arg1 = 1;
                uiHandler.sendMessage(msg);
            } else if (unPacket[0] == 0x02) {
                msg = Message.obtain();
                msg.what = 8;
                msg.arg1 = 2;
                uiHandler.sendMessage(msg);
            } else if (unPacket[0] == 0x17) {
                msg = Message.obtain();
                msg.what = 8;
                msg.arg1 = 3;
                uiHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Parses 0x19 list replies in two phases keyed on expectedCount: while it is zero the packet
     * is the header, and afterwards each packet is one card. Example: header 03 02 sets
     * expectedCount to 2; after the second card packet receivedCount reaches 2, and what 6 with
     * arg1 3 closes the progress dialog.
     */
    private void handleListResponse(byte outData, byte[] unPacket) {
        if (outData == -2) {
            Message message = Message.obtain();
            message.what = 6;
            message.arg1 = 99;
            uiHandler.sendMessage(message);
            return;
        }

        Message message;

        if (unPacket != null) {
            PacketUtils.printLog("unPacketIDCard:" + PacketUtils.toHex(unPacket));
            // the first packet carries the number of cards, each following packet one card
            if (expectedCount == 0){
                // Packets that arrive before a header and do not start with 0x03 are ignored.
                if (unPacket[0] == 0x03) {
                    // Masking with 0xFF reads the count as unsigned, so a count byte of 0xC8 gives
                    // 200 rather than -56.
                    expectedCount = unPacket[1] & 0xFF;
                    // A zero count leaves expectedCount at 0, and the main thread is told there is
                    // no data, which also closes the progress dialog.
                    if (expectedCount == 0) {
                        message = Message.obtain();
                        message.what = 6;
                        message.arg1 = 2;
                        uiHandler.sendMessage(message);
                    }
                    int count = expectedCount & 0xFF;
                    btBinder.onRecordCount(count);
                }
            }else
            {
                // Card packet layout: bytes 0 to 7 hold the name, byte 8 the card index and byte 9
                // the state flags, so the packet must be at least 10 bytes long.
                byte[] nameData = PacketUtils.subBytes(unPacket, 0, 8);
                // clear everything after the first zero byte of the name
                boolean foundEnd = false;
                // Example: name bytes 41 00 42 00 00 00 00 00 become 41 00 00 00 00 00 00 00, so
                // the stray 42 is dropped and the decoded name is "A" once the NUL characters are
                // removed.
                for (int i = 0; i < nameData.length; i++) {
                    if (nameData[i] == 0) {
                        foundEnd = true;
                        continue;
                    }
                    if (foundEnd) {
                        nameData[i] = 0;
                    }
                }

                int cardIndex = unPacket[8];

                // bit 7: enabled, bit 6: no name stored
                byte stateByte = unPacket[9];
                // Example: state 0xC0 gives activeState 0x80 and emptyNameState 0x40, so the card
                // is active, its name stays null and it is marked locked. 0x80 gives an active
                // named card, and 0x00 an inactive named card.
                int activeState = stateByte & 0x80;
                int emptyNameState = stateByte & 0x40;

                final LockInfo user = new LockInfo();
                user.setId(cardIndex);
                String userName = null;
                if (emptyNameState != 0x40) {
                    try {
                        userName = new String(nameData, "GB2312").replace("\0", "");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                user.setName(userName);
                // Here locked marks a card with no stored name; the adapter shows a placeholder
                // for it, and only such cards get the rename option on long click.
                user.setLocked(emptyNameState == 0x40);
                user.setActive(activeState == 0x80);

                // The adapter is changed only on the main thread, so the card is handed over by
                // posting rather than added from this worker thread.
                uiHandler.post(new Runnable() {
                    public void run() {
                        adapter.upsert(user);
                        adapter.notifyDataSetChanged();
                    }
                });

                // Counted on the worker thread; the closing message is queued after the posted
                // upsert, so the main looper runs them in that order.
                receivedCount++;
                if (receivedCount >= expectedCount) {
                    message = Message.obtain();
                    message.what = 6;
                    message.arg1 = 3;
                    uiHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Enable-state reply for 0x1E: 0x01 is success, 0x02 failure and 0x17 the admin refusal text,
     * mapped to what 10 with arg1 1, 2 and 3. outData -2 is the timeout, and other bytes leave
     * toggleSwitch pending.
     */
    private void handleLimitResponse(byte outData, byte[] unPacket) {
        if (outData == -2) {
            Message message = Message.obtain();
            message.what = 10;
            message.arg1 = 99;
            uiHandler.sendMessage(message);
            return;
        }
        if (unPacket != null) {
            PacketUtils.printLog("unPacket限开:" + PacketUtils.toHex(unPacket));
            Message message;
            if (unPacket[0] == 0x01) {
                message = Message.obtain();
                message.what = 10;
                message.arg1 = 1;
                uiHandler.sendMessage(message);
            } else if (unPacket[0] == 0x02) {
                message = Message.obtain();
                message.what = 10;
                message.arg1 = 2;
                uiHandler.sendMessage(message);
            }  else if (unPacket[0] == 0x17) {
                message = Message.obtain();
                message.what = 10;
                message.arg1 = 3;
                uiHandler.sendMessage(message);
            }

        }
    }

    /**
     * Delete reply for 0x1B, with the same code mapping as rename and enable state: 0x01 removes
     * the card from the list, 0x02 fails and 0x17 shows the admin refusal text. outData -2 is the
     * timeout.
     */
    private void handleDeleteResponse(byte outData, byte[] unPacket) {
        if (outData == -2) {
            Message message = Message.obtain();
            message.what = 9;
            message.arg1 = 99;
            uiHandler.sendMessage(message);
            return;
        }
        Message message;
        if (unPacket != null) {
            PacketUtils.printLog("unPacket删除:" + PacketUtils.toHex(unPacket));
            if (unPacket[0] == 0x01) {
                message = Message.obtain();
                message.what = 9;
                message.arg1 = 1;
                uiHandler.sendMessage(message);
            } else if (unPacket[0] == 0x02) {
                message = Message.obtain();
                message.what = 9;
                message.arg1 = 2;
                uiHandler.sendMessage(message);
            } else if (unPacket[0] == 0x17) {
                message = Message.obtain();
                message.what = 9;
                message.arg1 = 3;
                uiHandler.sendMessage(message);
            }
        }
    }
    /**
     * Worker-thread delete: the payload is the one-byte id of deletingUser, sent as 0x1B. Progress
     * and send failure go out as what 4 with arg1 1 and 2.
     */
    private void sendDelete() {
        Message message = Message.obtain();
        message.what = 4;
        message.arg1 = 1;
        uiHandler.sendMessage(message);
        byte[] data = {(byte) deletingUser.getId()};
        if (!btBinder.sendCommand((byte)0x1B, data, "idcard")) {
            message = Message.obtain();
            message.what = 4;
            message.arg1 = 2;
            uiHandler.sendMessage(message);
        }
    }
    /**
     * Asks before deleting, showing a placeholder for a card with no name. Confirming stores the
     * card in deletingUser before messaging the worker, so the reply filter in workerCallback
     * accepts the answer.
     */
    private void confirmRemove(final LockInfo checkUser) {

        String name = checkUser.getName();
        if (name == null) {
            name = getString(R.string.touch_touchlist_empty);
        }
        String tips = String.format(getString(R.string.idcard_removeidcard_tips_title), name);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.tips))
                .setMessage(tips)
                .setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                               deletingUser = checkUser;
                               Message message = Message.obtain();
                               message.what = 4;
                               workerHandler.sendMessage(message);
                           }
                       }
                ).setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    /**
     * type picks the error text (1 duplicate, 2 too long, 3 empty, 4 unchanged on rename); addType
     * picks the add or rename wording for an empty name. The only button reopens showNameInput
     * with the rejected name so the user can edit it.
     */
    private void showNameError(final String name, int type, final int addType, final LockInfo user) {
        String title = "";
        String message = "";
        switch (type) {
            case 1:
                title = getString(R.string.admin_enter_name_existed_title);
                message = getString(R.string.admin_enter_name_existed_message);
                break;
            case 2:
                title = getString(R.string.admin_enter_name_error_title);
                message = getString(R.string.admin_enter_name_error_message);
                break;
            case 3:
                if (addType == 1) {
                    title = getString(R.string.admin_enter_name_empty_title1);
                    message = getString(R.string.admin_enter_name_empty_message1);
                } else if (addType == 2) {
                    title = getString(R.string.admin_enter_name_empty_title2);
                    message = getString(R.string.admin_enter_name_empty_message2);
                }
                break;
            case 4:
                title = getString(R.string.touch_enter_name_existed1_title);
                message = getString(R.string.admin_enter_name_existed1_message);
                break;
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showNameInput(name, addType, user);
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    /**
     * Final confirmation after validation. For an add it stores a new unlocked, active card in
     * addingUser and messages the worker with what 2. For a rename it builds a copy with the
     * original id and active state in renamingUser and uses what 3. The pending field is set
     * before the message, so a reply cannot be handled while it is still null.
     */
    private void showAddConfirm(final String name, final int type, final LockInfo user) {
        String title = null;
        if (type == 1) {
            title = String.format(getString(R.string.touch_addtouch_tips_title1), name);
        } else if (type == 2) {
            title = String.format(getString(R.string.touch_addtouch_tips_title2), name);
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                LockInfo adminUser = new LockInfo();
                adminUser.setName(name);
                if (type == 1) {
                    adminUser.setLocked(false);
                    adminUser.setActive(true);
                    addingUser = adminUser;
                    Message message = Message.obtain();
                    message.what = 2;
                    workerHandler.sendMessage(message);
                } else if (type == 2) {
                    adminUser.setId(user.getId());
                    adminUser.setLocked(false);
                    adminUser.setActive(user.isActive());
                    renamingUser = adminUser;
                    Message message = Message.obtain();
                    message.what = 3;
                    workerHandler.sendMessage(message);
                }
            }
        }).setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    @Override
    public void onClick(View v) {

    }

    /**
     * Starts an add only when the lock is connected and paired; type 1 with no previous name and
     * no card.
     */
    public void addAction(View view) {
        if (!checkReady()) {
            return;
        }

        showNameInput(null, 1, null);
    }

    public void backAction(View view) {
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idcard);

        // The background thread serialises all command sending and reply parsing; its looper is
        // quit in onDestroy.
        HandlerThread thread = new HandlerThread("IDCardHandlerThread");
        thread.start();
        workerHandler = new Handler(thread.getLooper(), workerCallback);
        uiHandler = new Handler(Looper.getMainLooper(), uiCallback);

        ListView listView = findViewById(R.id.listView);

        session = LockSettings.withContext(this);

        adapter = new IdCardAdapter(this, stateChangeListener);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(itemLongClickListener);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Both receivers are registered here, before the service is bound, so they are in place by
        // the time the first list request can be sent.
        IntentFilter dataFilter = new IntentFilter(getString(R.string.RECEIVE_DATA));
        broadcastManager.registerReceiver(dataReceiver, dataFilter);

        IntentFilter closeFilter = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        broadcastManager.registerReceiver(finishReceiver, closeFilter);

        this.homeKeyWatcher = new HomeKeyWatcher(this);
        homeKeyWatcher.setOnHomePressedListener(homePressListener);
        homeKeyWatcher.startWatch();

        Intent service = new Intent(this, HYBluetoothManager.class);
        bindService(service, this.serviceConnection, Context.BIND_AUTO_CREATE);

        // Arms the one-time list request made in onWindowFocusChanged.
        needsInit = true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes onCreate's registrations and binding, then quits the worker looper, which
        // discards any messages still queued for it.
        homeKeyWatcher.stopWatch();

        broadcastManager.unregisterReceiver(dataReceiver);
        broadcastManager.unregisterReceiver(finishReceiver);

        unbindService(this.serviceConnection);
        workerHandler.getLooper().quit();
    }
    /**
     * The card list is requested once, on the first focus gain after creation with btBinder set
     * (or when btBinder arrives while the window has focus). Auto-connect is
     * turned off on every focus gain.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            session.setAutoConnect(false);
            if (needsInit && btBinder != null) {
                needsInit = false;
                // This dialog is closed by the list handler on the last card, on an empty list or
                // on timeout, or right away if the send fails.
                PacketUtils.showCancelableProgressDialog(this, getString(R.string.app_waiting), false);

                // The list request payload is a single zero byte.
                byte[] data = new byte[1];
                data[0] = 0;
                if (!btBinder.sendCommand((byte) 0x19, data, "idcard")) {
                    PacketUtils.showAlertDialog(this, getString(R.string.app_disconnected_bluetooth));
                    PacketUtils.dismissProgressDialog();
                }
            }
        }
    }
    /**
     * Forwards only broadcasts whose "arg1" extra is "idcard" to the worker as what 1, with all
     * extras attached; the worker reads outData, data and type from them.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Object type = intent.getExtras();
            if (type != null) {
                type = intent.getExtras().getString("arg1");
                if (type != null && type.equals("idcard")) {
                    Message message = Message.obtain();
                    message.what = 1;
                    message.setData(intent.getExtras());
                    workerHandler.sendMessage(message);
                }
            }
        }
    };
    /**
     * Called when a row switch changes. If the requested state differs from the card's stored
     * state, the switch and the requested state are remembered and a confirmation is shown.
     * Confirming sends what 5 with the position and 1 or 0 to the worker; cancelling flips the
     * switch back.
     */
    private CheckedChangeListener stateChangeListener = new CheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!checkReady()) {
                return;
            }
            int position = (Integer) buttonView.getTag();
            LockInfo user = (LockInfo)adapter.getItem(position);
            // Equal states mean the change came from restoring the switch rather than from the
            // user, so nothing is asked.
            if (user.isActive() != isChecked) {
                toggleSwitch = (SwitchCompat)buttonView;
                pendingLimitState = isChecked;


                String open = getString(R.string.open);
                if (!isChecked) {
                    open = getString(R.string.close);
                }

                String remark = user.getName();
                if (remark == null) {
                    remark = getString(R.string.idcard_idcardlist_emptyname);
                }

                String message = String.format(getString(R.string.touch_limited_tips_title), open, remark);

                AlertDialog dialog = new AlertDialog.Builder(CHYIDCardActivity.this)
                        .setMessage(message)
                        .setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog, int whichButton) {
                                           Message message = Message.obtain();
                                           message.what = 5;
                                           message.arg1 = position;
                                           message.arg2 = isChecked ? 0x01 : 0x00;
                                           workerHandler.sendMessage(message);
                                       }
                                   }
                        ).setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Flipping back fires this listener again, but the restored value now
                        // equals user.isActive(), so no second dialog opens.
                        toggleSwitch.setChecked(!isChecked);
                        toggleSwitch = null;
                    }
                }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    };

    /**
     * Runs on the worker thread. on chooses the open or close text in the progress dialog and is
     * sent as the state byte after the card id.
     */
    private void sendLimitToggle(int position, int on) {
        // position indexes the adapter as it stood when the user confirmed.
        LockInfo checkUser = (LockInfo)adapter.getItem(position);

        Message message = Message.obtain();
        message.what = 5;
        message.arg1 = 1;
        message.arg2 = on;
        Bundle data = new Bundle();
        String remark = checkUser.getName();
        data.putString("data", remark);
        message.setData(data);
        uiHandler.sendMessage(message);

        // The payload is two bytes, card id then state: enabling card 5 sends 05 01, and disabling
        // it sends 05 00.
        byte[] payload = new byte[0];
        payload = PacketUtils.appendByte(payload, (byte)checkUser.getId());
        payload = PacketUtils.appendByte(payload, (byte)on);
        if (!btBinder.sendCommand((byte)0x1E, payload, "idcard")) {
            message = Message.obtain();
            message.what = 5;
            message.arg1 = 2;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Long press on a row: cards with no stored name get a menu with rename, delete and cancel,
     * while named cards go straight to the delete confirmation.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (!checkReady()) {
                return false;
            }

            final LockInfo lock = (LockInfo)adapter.getItem(position);
            if (lock.isLocked()) {
                String name = getString(R.string.idcard_idcardlist_emptyname);

                String tips = String.format(getString(R.string.touch_alert_title), name);
                final String items[] = {getString(R.string.touch_alert_item1), getString(R.string.touch_alert_item2), getString(R.string.cancelButton)};
                AlertDialog dialog = new AlertDialog.Builder(CHYIDCardActivity.this).setTitle(tips).setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which 2 is the cancel item; the other choices are matched by label text
                        // rather than by index.
                        if (which != 2) {
                            String label = items[which];
                            if (label.equals(getString(R.string.touch_alert_item1))) {
                                String remark = lock.getName();
                                showNameInput(remark, 2, lock);
                            } else if (label.equals(getString(R.string.touch_alert_item2))) {
                                confirmRemove(lock);
                            }
                        }
                    }
                }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                confirmRemove(lock);
            }
            // Returning false leaves the long click unconsumed.
            return false;
        }
    };

    /**
     * Worker-thread dispatcher. what 1 carries a reply, and its type extra selects the parser. A
     * reply for add, delete, enable state or rename is dropped while the matching pending field is
     * null, for example a late reply after a timeout has cleared it. what 2, 3, 4 and 5 send the
     * add, rename, delete and enable-state commands.
     */
    private Handler.Callback workerCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                Bundle data = msg.getData();
                byte outData = data.getByte("outData");
                byte[] unPacket = data.getByteArray("data");
                byte operation = data.getByte("type");
                String arg = data.getString("arg1");
                if (arg == null || !arg.equals("idcard")) {
                    return false;
                }
                // 0x19 list, 0x1A add, 0x1B delete, 0x1E limit, 0x1C rename
                if (operation == 0x19) {
                    handleListResponse(outData, unPacket);
                } else if (operation == 0x1A) {
                    if (addingUser == null) {
                        return false;
                    }
                    handleAddResponse(outData, unPacket);
                } else if (operation == 0x1B) {
                    if (deletingUser == null) {
                        return false;
                    }
                    handleDeleteResponse(outData, unPacket);
                } else if (operation == 0x1E) {
                    if (toggleSwitch == null) {
                        return false;
                    }
                    handleLimitResponse(outData, unPacket);
                } else if (operation == 0x1C) {
                    if (renamingUser == null) {
                        return false;
                    }
                    handleRenameResponse(outData, unPacket);
                }
            } else if (msg.what == 2) {
                sendAddIdCard();
            } else if (msg.what == 4) {
                sendDelete();
            } else if (msg.what == 5) {
                sendLimitToggle(msg.arg1, msg.arg2);
            } else if (msg.what == 3) {
                sendRename();
            }
            return false;
        }
    };
    /**
     * List model for the cards; changed only from the main thread, and it forwards row switch
     * changes to the activity's CheckedChangeListener.
     */
    private class IdCardAdapter extends BaseAdapter {

        private ArrayList<LockInfo> users = new ArrayList<LockInfo>();
        private CheckedChangeListener stateListener;

        /**
         * Inserts a card or, when the list already holds it by LockInfo.equals, copies name,
         * locked and active onto the entry with the same id.
         */
        void upsert(LockInfo user) {
            if (users.contains(user)) {
                for (LockInfo u : users) {
                    if (user.getId() == u.getId()) {
                        u.setName(user.getName());
                        u.setLocked(user.isLocked());
                        u.setActive(user.isActive());
                        break;
                    }
                }
            } else {
                users.add(user);
            }
        }

        /**
         * True when any listed card has the same name; the candidate's name must not be null,
         * since equals is called on it.
         */
        boolean containsName(LockInfo user) {
            boolean ans = false;
            for (LockInfo u : users) {
                String old = user.getName();
                String n = u.getName();
                if (old.equals(n)) {
                    ans = true;
                }
            }
            return ans;
        }

        void removeUser(LockInfo user) {
            users.remove(user);
        }

        public int getCount() {
            return users.size();
        }

        public Object getItem(int position) {
            return users.get(position);
        }

        /**
         * The row position doubles as the item id.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)CHYIDCardActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.touch_list_item, null);
            }

            LockInfo user = users.get(position);
            SwitchCompat stateView = convertView.findViewById(R.id.stateButton);
            TextView nameView = convertView.findViewById(R.id.nameText);


            // Cards with no stored name show placeholder text instead.
            String userName = user.getName();
            if (user.isLocked()) {
                userName = getString(R.string.admin_user_nameEmpty);
            }
            nameView.setText(userName);

            // The listener is removed before setChecked, so binding a recycled row does not fire a
            // change for the previous row. It is then attached again, and the tag is set to the
            // row position that the activity reads back.
            stateView.setOnCheckedChangeListener(null);
            stateView.setTag(0);
            stateView.setChecked(user.isActive());
            stateView.setOnCheckedChangeListener(checkListener);
            stateView.setTag(position);

            return convertView;
        }

        private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only events from the row's state switch are passed on; exceptions thrown by the
                // activity's listener are logged instead of propagating.
                int id = buttonView.getId();
                if (id != R.id.stateButton) return;

                try {
                    stateListener.onCheckedChanged(buttonView, isChecked);
                } catch (Exception e) {
                    PacketUtils.printLog(e.toString());
                }
            }
        };

        private IdCardAdapter(Context context, CheckedChangeListener listener) {
            super();

            this.stateListener = listener;
        }
    }


    /**
     * Closes this screen when another part of the app broadcasts the dismiss-to-home action.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            finish();
        }
    };
    /**
     * Home press and long press act the same: announce that the app is going to the background,
     * ask other screens to dismiss, then finish.
     */
    HomeKeyWatcher.HomePressListener homePressListener = new HomeKeyWatcher.HomePressListener() {
        @Override
        public void onHomePressed() {

            Intent home = new Intent(getString(R.string.ENTERBACKGROUND));
            broadcastManager.sendBroadcast(home);
            Intent dismiss = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            broadcastManager.sendBroadcast(dismiss);

            finish();
        }

        @Override
        public void onHomeLongPressed() {
            Intent home = new Intent(getString(R.string.ENTERBACKGROUND));
            broadcastManager.sendBroadcast(home);
            Intent dismiss = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            broadcastManager.sendBroadcast(dismiss);

            finish();
        }
    };
}
