/*
 * Shows and edits the list of touch entries stored on a device that is reached through the bound
 * HYBluetoothManager service: it lists, adds, renames, deletes and enables or disables entries.
 * Each user action goes through dialogs that set one pending field (addTouch, renameTouch,
 * deleteTouch or pendingSwitch) and post a message to a background HandlerThread, which builds the
 * payload and calls sendCommand with the owner tag "touch". Device replies arrive as local
 * broadcasts and are forwarded to that thread. There they are routed by opcode, and only while the
 * matching pending field is set. Each routed reply becomes a numbered message for the main-thread
 * callback, which updates the adapter, dialogs and toasts and clears the pending field. The first
 * list query goes out from onWindowFocusChanged once the service is bound.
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
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbeto.smartlock.adapter.TouchListAdapter;
import com.elbeto.smartlock.b.CheckedChangeListener;
import com.elbeto.smartlock.c.KeyInfo;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.HomeKeyWatcher;
import com.elbeto.smartlock.until.LockSettings;
import com.elbeto.smartlock.until.PacketUtils;
import com.yuwentong.smartlock.neutral.R;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public class CHYTouchActivity extends Activity implements View.OnClickListener {

    /**
     * Entry being renamed. showAddConfirmDialog sets it before posting work message 3,
     * sendRenameCommand reads its id and name, and every outcome of UI messages 8 and 3/2 clears
     * it again.
     */
    private KeyInfo renameTouch;
    /**
     * Entry awaiting deletion. Opcode 7 replies are routed only while it is non-null, so a reply
     * that arrives after it was cleared is dropped.
     */
    private KeyInfo deleteTouch;
    /**
     * New entry being enrolled. It carries the chosen name, unlocked and active flags; its id is
     * filled from data[1] of the final reply 13 before it is added to the adapter.
     */
    private KeyInfo addTouch;

    /**
     * Target state of the switch the user just flipped. The timeout, failure and cancel paths
     * restore the switch to the opposite of this value.
     */
    private boolean pendingSwitchState;
    /**
     * Switch whose change awaits the device. Opcode 11 replies are handled only while it is
     * non-null, and the UI callback reads its tag to find the list position.
     */
    private SwitchCompat pendingSwitch;

    /**
     * Cached enrollment dialog. dismissAddTouchDialog nulls it together with its view and image,
     * so the next showAddTouchDialog inflates everything again.
     */
    private AlertDialog addTouchDialog;
    private View addTouchView;
    private AppCompatImageView addTouchImage;
    /**
     * Progress drawables touch0 to touch17, filled in onCreate; pickRandomImageIndex returns an
     * index from 0 to 17 into this array.
     */
    private int[] touchImages;
    // number of captures shown so far while enrolling a new touch
    private int enrollStep;
    /**
     * Record frames counted after the list header; compared with expectedPacketCount to detect the
     * last frame.
     */
    private byte receivedPacketCount = 0;
    /**
     * Entry count taken from data[1] of the list header frame; while it is 0,
     * handleTouchListResponse treats the next frame as a header.
     */
    private byte expectedPacketCount = 0;
    /**
     * Null until onServiceConnected and again after a disconnect; every send and every connection
     * check goes through it.
     */
    private HYBluetoothManager.LocalBinder bluetoothService;
    private LocalBroadcastManager localBroadcastManager;
    private HomeKeyWatcher homeKeyWatcher;
    /**
     * True from onCreate until the list query has been sent once, so focus changes after that do
     * not send the query again.
     */
    private boolean pendingInit;
    public TouchListAdapter adapter;
    /**
     * Handler on TouchHandlerThread. Payload building, sendCommand calls and reply parsing run
     * here, off the main thread.
     */
    private Handler workHandler;
    /**
     * Main-thread handler. All view, adapter and dialog changes are sent back through it.
     */
    private Handler uiHandler;



    /**
     * Stored lock settings. getUserLevel gives the number of captures per enrollment, and isPaired
     * gates every action.
     */
    private LockSettings deviceState;

    /**
     * Binding can finish after the window has already gained focus, and in that case the focus
     * callback would have skipped the list query because the service was still null.
     */
    private ServiceConnection bluetoothConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CHYTouchActivity.this.bluetoothService = (HYBluetoothManager.LocalBinder) service;
            // Replays the focus callback so the pending list query is sent now.
            if (hasWindowFocus()) onWindowFocusChanged(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothService = null;
        }

    };

    /**
     * Runs on the main thread. msg.what 2 to 5 report the send phase of add, rename, delete and
     * enable/disable, with arg1 1 to show progress and 2 when sendCommand failed. msg.what 6 to 10
     * carry device results for list, add, rename, delete and enable/disable, and arg1 99 means the
     * reply status was -2, which is shown with the App_Timeout text.
     */
    private Handler.Callback uiCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            int arg1 = msg.arg1;
            // List query results: 1 only refreshes, 2 comes from a header count of zero, and 3
            // follows the last record frame.
            if (msg.what == 6) {
                if (99 == arg1) {
                    adapter.notifyDataSetChanged();
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.App_Timeout), Toast.LENGTH_LONG);
                } else if (1 == arg1) {
                    adapter.notifyDataSetChanged();
                } else if (2 == arg1) {
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.admin_noData), Toast.LENGTH_LONG);
                    PacketUtils.dismissProgressDialog();
                } else if (3 == arg1) {
                    adapter.notifyDataSetChanged();
                    PacketUtils.dismissProgressDialog();
                }
            } else if (msg.what == 7) {
                // Enrollment results. The arg1 codes are assigned by handleAddResponse from the
                // first reply byte, for example reply 16 gives 7 and reply 13 gives 1.
                if (99 == arg1) {
                    addTouch = null;
                    dismissAddTouchDialog();
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.App_Timeout), Toast.LENGTH_LONG);
                } else if (1 == arg1) {
                    // Reply 13 sends two messages: arg2 1 right away, which shows the final image,
                    // and arg2 2 one second later, which commits the entry and closes the dialog.
                    int step = msg.arg2;
                    if (1 == step) {
                        // Passing 13 makes updateAddProgress jump to the last step and image
                        // touch17.
                        updateAddProgress((byte) 13);
                    } else if (2 == step) {
                        // addTouch now holds the id taken from the reply, so the adapter stores
                        // the entry under its real id.
                        adapter.addOrUpdate(addTouch);
                        adapter.notifyDataSetChanged();
                        addTouch = null;
                        dismissAddTouchDialog();
                        PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.admin_add_success), Toast.LENGTH_LONG);
                    }
                } else if (2 == arg1) {
                    // One capture was taken (device reply 12), so the progress image advances one
                    // step.
                    updateAddProgress((byte) 12);
                } else if (3 == arg1) {
                    PacketUtils.showToast(CHYTouchActivity.this, CHYTouchActivity.this.getString(R.string.touch_add_tips2), Toast.LENGTH_LONG);
                } else if (4 == arg1) {
                    PacketUtils.showToast(CHYTouchActivity.this, CHYTouchActivity.this.getString(R.string.touch_add_tips3), Toast.LENGTH_LONG);
                } else if (5 == arg1) {
                    addTouch = null;
                    dismissAddTouchDialog();
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.touch_add_fail1), Toast.LENGTH_LONG);
                } else if (6 == arg1) {
                    addTouch = null;
                    dismissAddTouchDialog();
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.touch_add_fail3), Toast.LENGTH_LONG);
                } else if (7 == arg1) {
                    // Device reply 16 means enrollment began; the capture dialog replaces the
                    // progress dialog.
                    showAddTouchDialog();
                } else if (8 == arg1) {
                    // Name-exists and memory-full results clear the request and the progress
                    // dialog but do not call dismissAddTouchDialog.
                    addTouch = null;
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.admin_add_failed_nameExist), Toast.LENGTH_LONG);
                    PacketUtils.dismissProgressDialog();
                } else if (9 == arg1) {
                    addTouch = null;
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.admin_add_failed_memoryFull), Toast.LENGTH_LONG);
                    PacketUtils.dismissProgressDialog();
                } else if (10 == arg1) {
                    addTouch = null;
                    dismissAddTouchDialog();
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.admin_add_failed_touchblurry), Toast.LENGTH_LONG);
                    PacketUtils.dismissProgressDialog();
                } else if (11 == arg1) {
                    addTouch = null;
                    dismissAddTouchDialog();
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.admin_addUser_fali), Toast.LENGTH_LONG);
                    PacketUtils.dismissProgressDialog();
                }
            } else if (msg.what == 9) {
                if (99 == arg1) {
                    deleteTouch = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.App_Timeout), Toast.LENGTH_LONG);
                } else if (1 == arg1) {
                    adapter.removeItem(deleteTouch);
                    adapter.notifyDataSetChanged();
                    deleteTouch = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.admin_remove_success), Toast.LENGTH_LONG);
                } else if (2 == arg1) {
                    deleteTouch = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.touch_remove_fail), Toast.LENGTH_LONG);
                } else if (3 == arg1) {
                    deleteTouch = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.App_no_delete_admin), Toast.LENGTH_LONG);
                }
            } else if (msg.what == 10) {
                // Enable/disable results. Every case except 1 flips the switch back to the state
                // the model still holds. If the adapter forwards that change to switchListener,
                // the item's isActive already equals the new state, so the listener returns early
                // and no new dialog opens.
                if (99 == arg1) {
                    pendingSwitch.setChecked(!pendingSwitchState);
                    pendingSwitch = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.App_Timeout), Toast.LENGTH_LONG);
                } else if (1 == arg1) {
                    // The tag is the list position set on the switch; only on success does the
                    // model's active flag change.
                    int position = (Integer) pendingSwitch.getTag();
                    KeyInfo info = (KeyInfo) adapter.getItem(position);
                    info.setActive(pendingSwitchState);
                    pendingSwitch = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.success), Toast.LENGTH_LONG);
                } else if (2 == arg1) {
                    pendingSwitch.setChecked(!pendingSwitchState);
                    pendingSwitch = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.fail), Toast.LENGTH_LONG);
                } else if (3 == arg1) {
                    pendingSwitch.setChecked(!pendingSwitchState);
                    pendingSwitch = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.App_no_delete_admin), Toast.LENGTH_LONG);
                }
            } else if (msg.what == 8) {
                if (99 == arg1) {
                    renameTouch = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.App_Timeout), Toast.LENGTH_LONG);
                } else if (1 == arg1) {
                    // renameTouch carries the old id with the new name, so addOrUpdate replaces
                    // the existing row.
                    adapter.addOrUpdate(renameTouch);
                    adapter.notifyDataSetChanged();
                    renameTouch = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.success), Toast.LENGTH_LONG);
                } else if (2 == arg1) {
                    renameTouch = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.fail), Toast.LENGTH_LONG);
                } else if (3 == arg1) {
                    renameTouch = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showToast(CHYTouchActivity.this, getString(R.string.App_no_delete_admin), Toast.LENGTH_LONG);
                }
            } else if (msg.what == 2) {
                // Send phase of an add: arg1 1 opens the progress dialog before sending, and arg1
                // 2 means sendCommand returned false, so the request is dropped.
                if (1 == arg1) {
                    PacketUtils.showProgressDialog(CHYTouchActivity.this, getString(R.string.admin_adding));
                } else if (2 == arg1) {
                    addTouch = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showAlertDialog(CHYTouchActivity.this,
                            getString(R.string.touch_addTouch_fail));
                }
            } else if (msg.what == 4) {
                if (1 == arg1) {
                    PacketUtils.showProgressDialog(CHYTouchActivity.this,
                            getString(R.string.admin_deleteing));
                } else if (2 == arg1) {
                    deleteTouch = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showAlertDialog(CHYTouchActivity.this,
                            getString(R.string.touch_addTouch_fail));
                }
            } else if (msg.what == 5) {
                if (1 == arg1) {
                    // The entry name comes in the bundle, and arg2 picks the open or close text (1
                    // means open), matching the payload byte sent.
                    Bundle data = msg.getData();
                    String touchname = data.getString("data");
                    String msgTips = String.format(
                            getString(R.string.touch_limited_opening_tips),
                            msg.arg2 == 1 ? getString(R.string.open)
                                    : getString(R.string.close), touchname);
                    PacketUtils.showProgressDialog(CHYTouchActivity.this, msgTips);
                } else if (2 == arg1) {
                    // The send failed, so the flipped switch is returned to its previous position.
                    pendingSwitch.setChecked(!pendingSwitchState);
                    pendingSwitch = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showAlertDialog(CHYTouchActivity.this,
                            getString(R.string.touch_addTouch_fail));
                }
            } else if (msg.what == 3) {
                if (1 == arg1) {
                    PacketUtils.showProgressDialog(CHYTouchActivity.this,
                            getString(R.string.touch_change_name_tips));
                } else if (2 == arg1) {
                    renameTouch = null;
                    PacketUtils.dismissProgressDialog();
                    PacketUtils.showAlertDialog(CHYTouchActivity.this,
                            getString(R.string.touch_addTouch_fail));
                }
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // for these plain Handlers.
            return false;
        }

    };

    /**
     * Runs on TouchHandlerThread. msg.what 1 is a device reply forwarded by dataReceiver; 2 to 5
     * send the add, rename, delete and enable/disable commands for the current pending field.
     */
    private Handler.Callback workCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                Bundle data = msg.getData();
                // Bundle keys as delivered in the broadcast: "outData" holds the status (-2 is the
                // timeout path), "data" the payload and "type" the opcode.
                byte status = data.getByte("outData");
                byte[] buf = data.getByteArray("data");
                byte opCode = data.getByte("type");
                String owner = data.getString("arg1");
                if (owner != null && owner.equals("touch")) {
                    // Each opcode matches the one sent for that action. Except for the list (5), a
                    // reply counts only while its pending field is set, so replies after a timeout
                    // or failure are ignored.
                    if (opCode == 5) {
                        handleTouchListResponse(status, buf);
                    } else if (opCode == 6 && addTouch != null) {
                        handleAddResponse(status, buf);
                    } else if (opCode == 7 && deleteTouch != null) {
                        handleDeleteResponse(status, buf);
                    } else if (opCode == 11 && pendingSwitch != null) {
                        handleLimitResponse(status, buf);
                    } else if (opCode == 13 && renameTouch != null) {
                        handleRenameResponse(status, buf);
                    }
                }
            } else if (msg.what == 2) {
                sendAddTouchCommand();
            } else if (msg.what == 4) {
                sendDeleteTouchCommand();
            } else if (msg.what == 5) {
                sendSetLimitCommand(msg.arg1, msg.arg2);
            } else if (msg.what == 3) {
                sendRenameCommand();
            }
            return false;
        }

    };

    /**
     * Locked entries, which have no decoded name, get a menu offering rename, delete or cancel;
     * other entries go straight to the delete confirmation.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            // Shows its own alert when not connected or not paired; returning false leaves the
            // long click unconsumed.
            if (!isConnectedAndCertified()) {
                return false;
            }
            final KeyInfo item = (KeyInfo) adapter.getItem(position);
            if (item.isLocked()) {
                String touchname = getString(R.string.touch_touchlist_emptyname);
                String title = String.format(getString(R.string.touch_alert_title), touchname);
                final String[] items = new String[]{getString(R.string.touch_alert_item1), getString(R.string.touch_alert_item2),
                        getString(R.string.cancelButton)};
                AlertDialog alert = new AlertDialog.Builder(
                        CHYTouchActivity.this).setTitle(title).setItems(items,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                // Index 2 is the cancel item. The other choices are matched by
                                // their text, so the menu order can change without breaking the
                                // branches.
                                if (position != 2) {
                                    String itemValue = items[position];
                                    if (itemValue.equals(getString(R.string.touch_alert_item1))) {
                                        showNameInputDialog(item.getName(), 2,
                                                item);
                                    } else if (itemValue.equals(getString(R.string.touch_alert_item2))) {
                                        showDeleteConfirm(item);
                                    }
                                }
                            }

                        }).create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            } else {
                showDeleteConfirm(item);
            }

            return false;
        }

    };

    /**
     * Asks before deleting. A null name is shown with the empty-entry text, and the button
     * labelled confirm (the negative one) starts the deletion.
     */
    private void showDeleteConfirm(final KeyInfo item) {
        String touchname = item.getName() == null ? getString(R.string.touch_touchlist_empty)
                : item.getName();
        String msgTips = String.format(
                getString(R.string.touch_removetouch_tips_title), touchname);
        AlertDialog alert = new AlertDialog.Builder(CHYTouchActivity.this)
                .setTitle(getString(R.string.tips)).setMessage(msgTips)
                .setNegativeButton(getString(R.string.confirmButton),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Set before posting so that sendDeleteTouchCommand on the work
                                // thread and the later reply routing both see the entry.
                                deleteTouch = item;
                                Message msg = Message.obtain();
                                msg.what = 4;
                                workHandler.sendMessage(msg);
                            }
                        })
                .setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Asks the device to enable or disable an entry when its switch is flipped.
     */
    private CheckedChangeListener switchListener = new CheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton button, final boolean checked) {
            // Returns without reverting the switch; only the alert from isConnectedAndCertified is
            // shown.
            if (!isConnectedAndCertified()) {
                return;
            }
            final int position = (Integer) button.getTag();
            KeyInfo item = (KeyInfo) adapter.getItem(position);
            // A change that matches the model, such as a revert done by this activity, needs no
            // command.
            if (item.isActive() == checked) {
                return;
            }
            // Kept until the reply so the UI callback can either commit the model change or revert
            // the switch.
            pendingSwitch = (SwitchCompat) button;
            pendingSwitchState = checked;
            String touchname = item.getName() == null ? getString(R.string.touch_touchlist_emptyname) : item.getName();
            String msgTips = String.format(getString(R.string.touch_limited_tips_title), checked ? getString(R.string.open) : getString(R.string.close), touchname);
            AlertDialog alert = new AlertDialog.Builder(CHYTouchActivity.this).setMessage(msgTips)
                    .setNegativeButton(getString(R.string.confirmButton),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Carries the list position and 1 for enable or 0 for disable;
                                    // sendSetLimitCommand looks the item up again by that
                                    // position.
                                    Message msg = Message.obtain();
                                    msg.what = 5;
                                    msg.arg1 = position;
                                    msg.arg2 = checked ? 1 : 0;
                                    workHandler.sendMessage(msg);
                                }
                            }).setPositiveButton((getString(R.string.cancelButton)), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling only undoes the visual toggle; the model keeps its state.
                            pendingSwitch.setChecked(!checked);
                            pendingSwitch = null;

                        }
                    }).create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }

    };

    /**
     * Builds the rename payload from the entry id byte followed by the GB2312 name and passes it
     * to PacketUtils.concatPadded with 8, the same byte limit showNameInputDialog enforces. For
     * example, id 3 with name "AB" starts as {3} and {0x41, 0x42}.
     */
    private void sendRenameCommand() {
        Message msg = Message.obtain();
        msg.what = 3;
        msg.arg1 = 1;
        // Opens the progress dialog before sending; if sendCommand returns false, what 3 with arg1
        // 2 clears renameTouch and shows an alert.
        uiHandler.sendMessage(msg);
        byte[] opData = new byte[]{(byte) renameTouch.getId()};
        byte[] titleData = new byte[0];
        try {
            // If the encoding is missing, the name part stays empty and only the id goes out.
            titleData = renameTouch.getName().getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] data = PacketUtils.concatPadded(opData, titleData, 8);
        if (!bluetoothService.sendCommand((byte) 13, data,
                "touch")) {
            msg = Message.obtain();
            msg.what = 3;
            msg.arg1 = 2;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Payload is two bytes, the entry id and the flag. For example, enabling id 4 sends {4, 1}
     * with opcode 11.
     */
    private void sendSetLimitCommand(int position, int opData) {
        KeyInfo item = (KeyInfo) adapter.getItem(position);
        Message msg = Message.obtain();
        msg.what = 5;
        msg.arg1 = 1;
        msg.arg2 = opData;
        Bundle data = new Bundle();
        // The name goes into the bundle only for the progress text, where the UI formats it with
        // open or close.
        data.putString("data", item.getName());
        msg.setData(data);
        uiHandler.sendMessage(msg);

        byte[] sendData = new byte[0];
        sendData = PacketUtils.appendByte(sendData, (byte) item.getId());
        sendData = PacketUtils.appendByte(sendData, (byte) opData);
        if (!bluetoothService.sendCommand((byte) 11,
                sendData, "touch")) {
            msg = Message.obtain();
            msg.what = 5;
            msg.arg1 = 2;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Maps the first reply byte to UI message 7: 16 gives 7 (started), 12 gives 2 (one capture),
     * 13 gives 1 (done, id in data[1]), 14 gives 3, 17 gives 4, 15 gives 5, 2 gives 6, 7 gives 8,
     * 8 gives 9, 24 gives 10, and anything else gives 11. Each reply that ends the enrollment also
     * calls onRecordCount(0) on the service.
     */
    private void handleAddResponse(byte outData, byte[] data) {
        if (outData == -2) {
            Message msg = Message.obtain();
            msg.what = 7;
            msg.arg1 = 99;
            uiHandler.sendMessage(msg);
        } else if (data != null) {
            PacketUtils.printLog("unPacket添加:" + PacketUtils.toHex(data));
            byte dataType = data[0];
            if (13 == dataType) {
                // Byte 1 of the completion reply is the id the device assigned to the new entry.
                bluetoothService.onRecordCount(0);
                addTouch.setId(data[1]);
                Message msg = Message.obtain();
                msg.what = 7;
                msg.arg1 = 1;
                msg.arg2 = 1;
                uiHandler.sendMessage(msg);
                msg = Message.obtain();
                msg.what = 7;
                msg.arg1 = 1;
                msg.arg2 = 2;
                // The one-second delay keeps the final image on screen before the entry is
                // committed and the dialog closes.
                uiHandler.sendMessageDelayed(msg, 1000);
            } else if (12 == dataType) {
                Message msg = Message.obtain();
                msg.what = 7;
                msg.arg1 = 2;
                uiHandler.sendMessage(msg);
            } else if (14 == dataType) {
                // Replies 14 and 17 call onRecordAdded instead of onRecordCount and only show a
                // hint toast, so the enrollment continues.
                bluetoothService.onRecordAdded();
                Message msg = Message.obtain();
                msg.what = 7;
                msg.arg1 = 3;
                uiHandler.sendMessage(msg);
            } else if (17 == dataType) {
                bluetoothService.onRecordAdded();
                Message msg = Message.obtain();
                msg.what = 7;
                msg.arg1 = 4;
                uiHandler.sendMessage(msg);
            } else if (7 == dataType) {
                //name existed too
                bluetoothService.onRecordCount(0);
                Message msg = Message.obtain();
                msg.what = 7;
                msg.arg1 = 8;
                uiHandler.sendMessage(msg);
            } else if (8 == dataType) {
                //The Memory is full
                bluetoothService.onRecordCount(0);
                Message msg = Message.obtain();
                msg.what = 7;
                msg.arg1 = 9;
                uiHandler.sendMessage(msg);
            } else if (24 == dataType) {
                //finger_is_blur
                bluetoothService.onRecordCount(0);
                Message msg = Message.obtain();
                msg.what = 7;
                msg.arg1 = 10;
                uiHandler.sendMessage(msg);
            } else if (2 == dataType) {
                bluetoothService.onRecordCount(0);
                Message msg = Message.obtain();
                msg.what = 7;
                msg.arg1 = 6;
                uiHandler.sendMessage(msg);
            } else if (16 == dataType) {
                // Enrolment has started. The count is one more than the frames to come (user level
                // captures, then 13), so the task stays open until 13 calls onRecordCount(0). The
                // level is the same value that updateAddProgress treats as the number of captures.
                bluetoothService.onRecordCount(deviceState.getUserLevel() + 2);
                Message msg = Message.obtain();
                msg.what = 7;
                msg.arg1 = 7;
                uiHandler.sendMessage(msg);
            } else if (15 == dataType) {
                bluetoothService.onRecordCount(0);
                Message msg = Message.obtain();
                msg.what = 7;
                msg.arg1 = 5;
                uiHandler.sendMessage(msg);
            } else {
                // adding fails
                bluetoothService.onRecordCount(0);
                Message msg = Message.obtain();
                msg.what = 7;
                msg.arg1 = 11;
                uiHandler.sendMessage(msg);
            }

        }
    }

    /**
     * Reply 1 is success, 2 is failure and 23 uses the App_no_delete_admin text. Any other first
     * byte sends nothing, and renameTouch stays set.
     */
    private void handleRenameResponse(byte outData, byte[] data) {
        if (outData == -2) {
            Message msg = Message.obtain();
            msg.what = 8;
            msg.arg1 = 99;
            uiHandler.sendMessage(msg);
        } else if (data != null) {
            PacketUtils.printLog("unPacket修改名字:" + PacketUtils.toHex(data));
            byte dataType = data[0];
            if (dataType == 1) {
                Message msg = Message.obtain();
                msg.what = 8;
                msg.arg1 = 1;
                uiHandler.sendMessage(msg);
            } else if (dataType == 2) {
                Message msg = Message.obtain();
                msg.what = 8;
                msg.arg1 = 2;
                uiHandler.sendMessage(msg);
            } else if (23 == dataType) {
                Message msg = Message.obtain();
                msg.what = 8;
                msg.arg1 = 3;
                uiHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Same mapping as the rename reply, but for the enable/disable command: 1, 2 and 23 become UI
     * arg1 1, 2 and 3.
     */
    private void handleLimitResponse(byte outData, byte[] data) {
        if (outData == -2) {
            Message msg = Message.obtain();
            msg.what = 10;
            msg.arg1 = 99;
            uiHandler.sendMessage(msg);
        } else if (data != null) {
            PacketUtils.printLog("unPacket限开:" + PacketUtils.toHex(data));
            byte dataType = data[0];
            if (dataType == 1) {
                Message msg = Message.obtain();
                msg.what = 10;
                msg.arg1 = 1;
                uiHandler.sendMessage(msg);
            } else if (dataType == 2) {
                Message msg = Message.obtain();
                msg.what = 10;
                msg.arg1 = 2;
                uiHandler.sendMessage(msg);
            } else if (23 == dataType) {
                Message msg = Message.obtain();
                msg.what = 10;
                msg.arg1 = 3;
                uiHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Same mapping for the delete reply. On 1 the UI removes deleteTouch from the adapter; on
     * every case deleteTouch is cleared.
     */
    private void handleDeleteResponse(byte outData, byte[] data) {
        if (outData == -2) {
            Message msg = Message.obtain();
            msg.what = 9;
            msg.arg1 = 99;
            uiHandler.sendMessage(msg);
        } else if (data != null) {
            PacketUtils.printLog("unPacket删除:" + PacketUtils.toHex(data));
            byte dataType = data[0];
            if (dataType == 1) {
                Message msg = Message.obtain();
                msg.what = 9;
                msg.arg1 = 1;
                uiHandler.sendMessage(msg);
            } else if (dataType == 2) {
                Message msg = Message.obtain();
                msg.what = 9;
                msg.arg1 = 2;
                uiHandler.sendMessage(msg);
            } else if (23 == dataType) {
                Message msg = Message.obtain();
                msg.what = 9;
                msg.arg1 = 3;
                uiHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Reads the list reply as a header frame followed by one frame per entry. The header starts
     * with 3 and holds the count in byte 1; a first frame with any other first byte is ignored.
     * Each record frame has an 8-byte name, the id at byte 8 and flags at byte 9.
     */
    private void handleTouchListResponse(byte outData, byte[] data) {
        if (outData == -2) {
            Message msg = Message.obtain();
            msg.what = 6;
            msg.arg1 = 99;
            uiHandler.sendMessage(msg);
        } else if (data != null) {
            PacketUtils.printLog("unPacketTouch:" + PacketUtils.toHex(data));
            if (expectedPacketCount == 0) {
                byte commandCode = data[0];
                if (commandCode == 3) {
                    expectedPacketCount = data[1];
                    // A count of zero means there are no entries; the UI shows the no-data text
                    // and closes the progress dialog.
                    if (expectedPacketCount == 0) {
                        Message msg = Message.obtain();
                        msg.what = 6;
                        msg.arg1 = 2;
                        uiHandler.sendMessage(msg);
                    }
                    // Masked so the service gets the count as 0 to 255 instead of a signed byte.
                    int count = expectedPacketCount & 0xff;
                    bluetoothService.onRecordCount(count);
                }
            } else {
                // name bytes: everything after the first zero byte is cleared
                byte[] title = PacketUtils.subBytes(data, 0, 8);
                boolean foundByteZero = false;
                // For example, 41 00 42 43 00 00 00 00 becomes 41 00 00 00 00 00 00 00. The zero
                // bytes are then dropped from the decoded name.
                for (int i = 0; i < title.length; i++) {
                    byte value = title[i];
                    if (value == 0) {
                        foundByteZero = true;
                        continue;
                    }
                    if (foundByteZero) {
                        title[i] = 0;
                    }
                }
                // Flag bit 0x80 means active and bit 0x40 means locked. For example, flags 0xC0
                // give active and locked, and 0x80 gives active and unlocked.
                byte id = data[8];
                byte flags = data[9];
                int active = flags & 0x80;
                int locked = flags & 0x40;

                final KeyInfo info = new KeyInfo();
                String name = null;

                // Locked entries keep a null name; the list and the long-click menu show an
                // empty-name text for them.
                if (locked != 64) {
                    try {
                        name = new String(title, "GB2312").replace("\0", "");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                info.setId(id);
                info.setName(name);
                info.setLocked(locked == 64);
                info.setActive(active == 128);

                // The adapter may only be touched on the main thread. This post and the completion
                // message below go into the same uiHandler queue in order, so the last entry is
                // added before the progress dialog is dismissed.
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        adapter.addOrUpdate(info);
                        adapter.notifyDataSetChanged();

                    }
                });

                receivedPacketCount++;
                // Greater-or-equal, so for example with a count of 2 the completion message goes
                // out after the second record frame.
                if (receivedPacketCount >= expectedPacketCount) {
                    Message msg = Message.obtain();
                    msg.what = 6;
                    msg.arg1 = 3;
                    uiHandler.sendMessage(msg);
                }
            }
        }
    }

    // sends the delete command for deleteTouch
    private void sendDeleteTouchCommand() {
        Message msg = Message.obtain();
        msg.what = 4;
        msg.arg1 = 1;
        uiHandler.sendMessage(msg);

        // The delete payload is just the entry id byte, sent with opcode 7.
        byte[] opData = new byte[]{(byte) deleteTouch.getId()};
        if (!bluetoothService.sendCommand((byte) 7, opData,
                "touch")) {
            msg = Message.obtain();
            msg.what = 4;
            msg.arg1 = 2;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * The add payload has no id prefix, only the name passed to concatPadded with 8; the device
     * returns the new id in the final reply 13.
     */
    private void sendAddTouchCommand() {
        Message msg = Message.obtain();
        msg.what = 2;
        msg.arg1 = 1;
        uiHandler.sendMessage(msg);

        byte[] temp = new byte[0];
        byte[] titleData = new byte[0];
        try {
            titleData = addTouch.getName().getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] data = PacketUtils.concatPadded(temp, titleData, 8);
        if (!bluetoothService.sendCommand((byte) 6, data,
                "touch")) {
            msg = Message.obtain();
            msg.what = 2;
            msg.arg1 = 2;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Name entry for adding (input 1, k null) or renaming (input 2, k the entry). Checks run in
     * this order: blank after removing spaces (error 3), more than 8 GB2312 bytes (error 2),
     * rename to the same name (error 4), name already in the adapter (error 1), and only then the
     * confirmation. Each error dialog reopens this one with the rejected text.
     */
    private void showNameInputDialog(final String oldName, final int input,
                                     final KeyInfo k) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.touch_enter_name, null);
        AppCompatEditText et = v.findViewById(R.id.enterName_text);
        if (oldName != null) {
            et.setText(oldName);
        }
        String title = null;
        if (input == 1) {
            title = getString(R.string.admin_enter_name_title1);
            et.setHint(R.string.admin_enter_name_title1);
        } else if (input == 2) {
            title = getString(R.string.admin_enter_name_title2);
            et.setHint(R.string.admin_enter_name_title2);
        }
        AlertDialog alert = new AlertDialog.Builder(CHYTouchActivity.this)
                .setTitle(title)
                .setView(v)
                .setNegativeButton((getString(R.string.confirmButton)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String editText = et.getEditableText().toString();
                        // Only space characters are removed for the blank check; the name sent
                        // keeps its spaces.
                        String trimText = editText.replace(" ", "");
                        if (trimText == null || trimText.length() == 0) {
                            showNameErrorDialog(editText, 3, input, k);
                            return;
                        } else {
                            byte[] bytes = new byte[0];
                            try {
                                bytes = editText.getBytes("GB2312");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // GB2312 uses one byte for ASCII and two for each Chinese character,
                            // so "ABCDEFGH" or four Chinese characters fit, while five Chinese
                            // characters (10 bytes) are rejected.
                            if (bytes.length > 8) {
                                showNameErrorDialog(editText, 2, input, k);
                            } else {
                                if (input == 2) {
                                    if (editText.equals(k.getName())) {
                                        showNameErrorDialog(editText, 4, input, k);
                                        return;
                                    }
                                }
                                // A throwaway KeyInfo lets containsName compare by name only.
                                KeyInfo tempKey = new KeyInfo();
                                tempKey.setName(editText);
                                if (adapter.containsName(tempKey)) {
                                    showNameErrorDialog(editText, 1, input, k);
                                } else {
                                    showAddConfirmDialog(editText, input, k);
                                }
                            }
                        }
                    }
                }).setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Picks the error title and message by code; error 3 also depends on add or rename mode.
     * Confirming reopens the name dialog with the rejected text so the user can edit it.
     */
    private void showNameErrorDialog(final String name, int errCode, final int input, final KeyInfo k) {
        String title = "";
        String message = "";
        if (errCode == 1) {
            title = getString(R.string.admin_enter_name_existed_title);
            message = getString(R.string.admin_enter_name_existed_message);
        } else if (errCode == 2) {
            title = getString(R.string.admin_enter_name_error_title);
            message = getString(R.string.admin_enter_name_error_message);
        } else if (errCode == 3) {
            if (input == 1) {
                title = getString(R.string.admin_enter_name_empty_title1);
                message = getString(R.string.admin_enter_name_empty_message1);
            } else if (input == 2) {
                title = getString(R.string.admin_enter_name_empty_title2);
                message = getString(R.string.admin_enter_name_empty_message2);
            }
        } else if (errCode == 4) {
            title = getString(R.string.touch_enter_name_existed1_title);
            message = getString(R.string.admin_enter_name_existed1_message);
        }

        AlertDialog alert = new AlertDialog.Builder(CHYTouchActivity.this).setTitle(title).setMessage(message)
                .setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showNameInputDialog(name, input, k);
                    }
                }).create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * After confirmation, builds the request record and hands it to the work thread. An add is
     * created unlocked and active. A rename keeps the entry's id and active flag and sets locked
     * false, so a successful rename also shows the entry as unlocked.
     */
    private void showAddConfirmDialog(final String name, final int input, final KeyInfo k) {
        String title = null;
        if (input == 1) {
            title = String.format(getString(R.string.touch_addtouch_tips_title1), name);
        }
        if (input == 2) {
            title = String.format(getString(R.string.touch_addtouch_tips_title2), name);
        }
        AlertDialog alert = new AlertDialog.Builder(CHYTouchActivity.this).setTitle(title)
                .setNegativeButton(getString(R.string.confirmButton),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                KeyInfo tempInfo = new KeyInfo();
                                tempInfo.setName(name);
                                if (input == 1) {
                                    tempInfo.setLocked(false);
                                    tempInfo.setActive(true);
                                    // The pending field is set before posting, because
                                    // sendAddTouchCommand reads it on the work thread.
                                    addTouch = tempInfo;
                                    Message msg = Message.obtain();
                                    msg.what = 2;
                                    workHandler.sendMessage(msg);
                                } else if (input == 2) {
                                    tempInfo.setId(k.getId());
                                    tempInfo.setLocked(false);
                                    tempInfo.setActive(k.isActive());
                                    renameTouch = tempInfo;
                                    Message msg = Message.obtain();
                                    msg.what = 3;
                                    workHandler.sendMessage(msg);
                                }
                            }
                        }).setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Reuses the cached view, image and dialog when they exist, resets the image to touch0 and the
     * step counter to 0, and replaces the progress dialog that was shown while sending.
     */
    private void showAddTouchDialog() {
        if (addTouchView == null) {
            addTouchView = LayoutInflater.from(this).inflate(R.layout.add_touch_layout, null);
        }
        if (addTouchImage == null) {
            addTouchImage = addTouchView.findViewById(R.id.imageView);
        }
        addTouchImage.setImageResource(R.drawable.touch0);
        if (addTouchDialog == null) {
            addTouchDialog = new AlertDialog.Builder(this).setView(addTouchView).create();
        }
        addTouchDialog.setCanceledOnTouchOutside(false);
        addTouchImage.setImageResource(R.drawable.touch0);
        enrollStep = 0;
        if (!addTouchDialog.isShowing())
            addTouchDialog.show();
        PacketUtils.dismissProgressDialog();
    }

    /**
     * Advances the enrollment picture. Each call counts one step; state 13 forces the last step.
     * With level 3, the first two captures show images from 1-8 and then 9-16, a third capture
     * returns without a change, and 13 shows touch17. Levels 5 and 10 work the same with more
     * steps.
     */
    public void updateAddProgress(byte state) {
        if (addTouchDialog != null) {
            if (!addTouchDialog.isShowing()) {
                addTouchDialog.show();
            }
            enrollStep++;
            int recordCount = deviceState.getUserLevel();
            int imageIndex;
            // The finishing reply sets the step to the level so pickRandomImageIndex chooses image
            // 17.
            if (state == 13) {
                enrollStep = recordCount;
                imageIndex = pickRandomImageIndex();
            } else if (enrollStep < recordCount) {
                imageIndex = pickRandomImageIndex();
            } else return;
            addTouchImage.setImageResource(touchImages[imageIndex]);
        }
    }

    /**
     * Only a dialog that is showing is cancelled; its view and image references are dropped with
     * it, so a new enrollment starts from a fresh layout.
     */
    public void dismissAddTouchDialog() {
        if (addTouchDialog != null && addTouchDialog.isShowing()) {
            try {
                addTouchDialog.cancel();
                addTouchDialog = null;
                addTouchView = null;
                addTouchImage = null;
            } catch (Exception e) {
            }
        }
    }

    // picks the progress image for the current enroll step; the level decides how many steps there are
    private int pickRandomImageIndex() {
        int imageIndex = 0;
        int recordCount = deviceState.getUserLevel();
        // nextInt(65535) returns 0 to 65534, and the generator is seeded with the current time on
        // each call. Integer division makes the bucket edges 8191, 16382 and so on for eighths, so
        // the last bucket (57337 and up) holds slightly more values.
        int random = new Random(System.currentTimeMillis()).nextInt(65535);
        // Level 3 has two random steps of eight images each, level 5 has four steps of four, and
        // level 10 has steps of two with fixed images at steps 4 and 8. The final step of each is
        // image 17, and any other level leaves index 0 (touch0).
        if (recordCount == 3) {
            switch (enrollStep) {
                case 1:
                    if (random < 65535 / 8) {
                        imageIndex = 1;
                    } else if (random < 65535 / 8 * 2) {
                        imageIndex = 2;
                    } else if (random < 65535 / 8 * 3) {
                        imageIndex = 3;
                    } else if (random < 65535 / 8 * 4) {
                        imageIndex = 4;
                    } else if (random < 65535 / 8 * 5) {
                        imageIndex = 5;
                    } else if (random < 65535 / 8 * 6) {
                        imageIndex = 6;
                    } else if (random < 65535 / 8 * 7) {
                        imageIndex = 7;
                    } else if (random <= 65535) {
                        imageIndex = 8;
                    }
                    break;
                case 2:
                    if (random < 65535 / 8) {
                        imageIndex = 9;
                    } else if (random < 65535 / 8 * 2) {
                        imageIndex = 10;
                    } else if (random < 65535 / 8 * 3) {
                        imageIndex = 11;
                    } else if (random < 65535 / 8 * 4) {
                        imageIndex = 12;
                    } else if (random < 65535 / 8 * 5) {
                        imageIndex = 13;
                    } else if (random < 65535 / 8 * 6) {
                        imageIndex = 14;
                    } else if (random < 65535 / 8 * 7) {
                        imageIndex = 15;
                    } else if (random <= 65535) {
                        imageIndex = 16;
                    }
                    break;
                case 3:
                    imageIndex = 17;
                    break;

                default:
                    break;
            }

        } else if (recordCount == 5) {
            switch (enrollStep) {
                case 1:
                    if (random < 65535 / 4) {
                        imageIndex = 1;
                    } else if (random < 65535 / 4 * 2) {
                        imageIndex = 2;
                    } else if (random < 65535 / 4 * 3) {
                        imageIndex = 3;
                    } else if (random <= 65535) {
                        imageIndex = 4;
                    }
                    break;
                case 2:
                    if (random < 65535 / 4) {
                        imageIndex = 5;
                    } else if (random < 65535 / 4 * 2) {
                        imageIndex = 6;
                    } else if (random < 65535 / 4 * 3) {
                        imageIndex = 7;
                    } else if (random <= 65535) {
                        imageIndex = 8;
                    }
                    break;
                case 3:
                    if (random < 65535 / 4) {
                        imageIndex = 9;
                    } else if (random < 65535 / 4 * 2) {
                        imageIndex = 10;
                    } else if (random < 65535 / 4 * 3) {
                        imageIndex = 11;
                    } else if (random <= 65535) {
                        imageIndex = 12;
                    }
                    break;
                case 4:
                    if (random < 65535 / 4) {
                        imageIndex = 13;
                    } else if (random < 65535 / 4 * 2) {
                        imageIndex = 14;
                    } else if (random < 65535 / 4 * 3) {
                        imageIndex = 15;
                    } else if (random <= 65535) {
                        imageIndex = 16;
                    }
                    break;
                case 5:
                    imageIndex = 17;
                    break;

                default:
                    break;
            }

        } else if (recordCount == 10) {
            switch (enrollStep) {
                case 1:
                    if (random < 65535 / 2) {
                        imageIndex = 1;
                    } else if (random <= 65535) {
                        imageIndex = 2;
                    }
                    break;
                case 2:
                    if (random < 65535 / 2) {
                        imageIndex = 3;
                    } else if (random <= 65535) {
                        imageIndex = 4;
                    }
                    break;
                case 3:
                    if (random < 65535 / 2) {
                        imageIndex = 5;
                    } else if (random <= 65535) {
                        imageIndex = 6;
                    }
                    break;
                case 4:
                    imageIndex = 7;
                    break;
                case 5:
                    if (random < 65535 / 2) {
                        imageIndex = 8;
                    } else if (random <= 65535) {
                        imageIndex = 9;
                    }
                    break;
                case 6:
                    if (random < 65535 / 2) {
                        imageIndex = 10;
                    } else if (random <= 65535) {
                        imageIndex = 11;
                    }
                    break;
                case 7:
                    if (random < 65535 / 2) {
                        imageIndex = 12;
                    } else if (random <= 65535) {
                        imageIndex = 13;
                    }
                    break;
                case 8:
                    imageIndex = 14;
                    break;
                case 9:
                    if (random < 65535 / 2) {
                        imageIndex = 15;
                    } else if (random <= 65535) {
                        imageIndex = 16;
                    }
                    break;
                case 10:
                    imageIndex = 17;
                    break;

                default:
                    break;
            }

        }
        return imageIndex;
    }

    /**
     * Opens the name dialog in add mode with an empty field, but only when connected and paired.
     */
    public void addAction(View view) {
        if (isConnectedAndCertified()) {
            showNameInputDialog(null, 1, null);
        }
    }

    @Override
    public void onClick(View v) {

    }

    public void backAction(View view) {
        finish();
    }

    /**
     * The HandlerThread must be started before its looper is used by workHandler. Receivers are
     * registered before binding, and pendingInit is set so the first focus after binding sends the
     * list query.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touch);
        HandlerThread thread = new HandlerThread("TouchHandlerThread");
        thread.start();
        workHandler = new Handler(thread.getLooper(), workCallback);
        uiHandler = new Handler(Looper.getMainLooper(), uiCallback);
        // The order must match the drawable numbers, because pickRandomImageIndex returns the
        // index of image N as N.
        touchImages = new int[]{R.drawable.touch0, R.drawable.touch1,
                R.drawable.touch2, R.drawable.touch3, R.drawable.touch4,
                R.drawable.touch5, R.drawable.touch6, R.drawable.touch7,
                R.drawable.touch8, R.drawable.touch9, R.drawable.touch10,
                R.drawable.touch11, R.drawable.touch12, R.drawable.touch13,
                R.drawable.touch14, R.drawable.touch15, R.drawable.touch16,
                R.drawable.touch17,};
        ListView lv = findViewById(R.id.listView);
        // Read once here; its user level and paired flag are queried each time they are needed.
        deviceState = LockSettings.withContext(this);
        adapter = new TouchListAdapter(this, switchListener);
        lv.setAdapter(adapter);
        lv.setOnItemLongClickListener(itemLongClickListener);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter dataFilter = new IntentFilter(getString(R.string.RECEIVE_DATA));
        localBroadcastManager.registerReceiver(dataReceiver, dataFilter);
        IntentFilter finishFilter = new IntentFilter(
                getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        localBroadcastManager.registerReceiver(finishReceiver, finishFilter);
        homeKeyWatcher = new HomeKeyWatcher(this);
        homeKeyWatcher.setOnHomePressedListener(homeKeyListener);
        homeKeyWatcher.startWatch();
        bindService(new Intent(this, HYBluetoothManager.class),
                bluetoothConnection, Context.BIND_AUTO_CREATE);
        this.pendingInit = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        homeKeyWatcher.stopWatch();
        localBroadcastManager.unregisterReceiver(dataReceiver);
        localBroadcastManager.unregisterReceiver(finishReceiver);
        unbindService(bluetoothConnection);
        // Quitting the looper ends TouchHandlerThread; messages still queued for it are not
        // processed.
        workHandler.getLooper().quit();
    }

    /**
     * Every focus gain turns auto-connect off. The list query (opcode 5, payload {0}) is sent only
     * on the first gain with bluetoothService set, or when it arrives while the window has focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs on every focus gain, even after the query has been sent.
            deviceState.setAutoConnect(false);
            if (pendingInit && bluetoothService != null) {
                pendingInit = false;
                PacketUtils.showCancelableProgressDialog(this, getString(R.string.app_waiting), false);
                // The list query payload is a single zero byte with opcode 5; its reply goes to
                // handleTouchListResponse.
                byte[] sendData = new byte[]{0,};
                if (!bluetoothService.sendCommand((byte) 5,
                        sendData, "touch")) {
                    // A failed send is reported at once and the waiting dialog is closed.
                    PacketUtils.showAlertDialog(this,
                            getString(R.string.app_disconnected_bluetooth));
                    PacketUtils.dismissProgressDialog();
                }
            }
        }
    }

    /**
     * Finishes the activity when the shared dismiss-to-home broadcast arrives.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CHYTouchActivity.this.finish();
        }
    };
    /**
     * Runs on the main thread and only forwards replies tagged "touch". The whole extras bundle is
     * passed on, so workCallback reads the same keys the sender used.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                String owner = intent.getExtras().getString("arg1");
                if (owner != null && owner.equals("touch")) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.setData(intent.getExtras());
                    workHandler.sendMessage(msg);
                }
            }
        }
    };
    /**
     * Press and long press act the same: announce background, ask other screens to dismiss, and
     * finish this one.
     */
    HomeKeyWatcher.HomePressListener homeKeyListener = new HomeKeyWatcher.HomePressListener() {

        @Override
        public void onHomePressed() {
            Intent intent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(intent);
            intent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(intent);
            CHYTouchActivity.this.finish();
        }

        @Override
        public void onHomeLongPressed() {
            Intent intent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(intent);
            intent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(intent);
            CHYTouchActivity.this.finish();
        }
    };

    /**
     * Checks that there is a connected device and a GATT handle, then that the stored settings are
     * paired. Each failure shows its own alert and returns false, so callers just stop.
     */
    private boolean isConnectedAndCertified() {
        if (bluetoothService.getConnectedDevice() == null
                || bluetoothService.getGatt() == null) {
            PacketUtils.showAlertDialog(CHYTouchActivity.this, getString(R.string.more_noConnected));
            return false;
        }
        if (!deviceState.isPaired()) {
            // 未认证
            PacketUtils.showAlertDialog(CHYTouchActivity.this,
                    getString(R.string.more_noCertification));
            return false;
        }
        return true;
    }

}
