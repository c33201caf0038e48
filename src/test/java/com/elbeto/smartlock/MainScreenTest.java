/*
 * Drives the main screen through Certified against one or two StandInLocks. The tests cover
 * choosing a lock from the scan list, reconnecting with the saved ID key, locking and unlocking,
 * losing the link and the home key. They also check the refusals shown to unconnected, uncertified
 * or non-admin users. Each test builds its own Certified and closes it afterwards. Results are
 * read from view state: the text of nameText and lockStateText, and, through imageOf, the drawable
 * resource an ImageView was created from. Local broadcasts are watched with receive, which flips
 * an AtomicBoolean when one arrives.
 */
package com.elbeto.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbeto.smartlock.activity.CHYMainActivity;
import com.elbeto.smartlock.adapter.DeviceListAdapter;
import com.elbeto.smartlock.c.ScanResult;
import com.elbeto.smartlock.stub.StandInLock;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.LockSettings;
import com.yuwentong.smartlock.neutral.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Certified app = new Certified();

    @After
    public void end() {
        app.close();
    }

    @Test
    public void withTwoLocksTheListPicksTheOneToConnect() {
        // A second lock with its own code makes the scan list show two rows.
        app.host.radio.put(new StandInLock("Back door", "111111"));
        CHYMainActivity main = app.host.startMain().get();
        main.listAction(null);
        app.runUntil(() -> deviceList() != null && deviceList().getListView().getCount() == 2);
        AlertDialog list = deviceList();
        // The order of scan results is not fixed, so the row is chosen by device name: if row 0 is
        // Back door it is clicked, otherwise row 1.
        int row = "Back door".equals(((ScanResult) list.getListView().getItemAtPosition(0)).getDevice().getName()) ? 0 : 1;
        list.getListView().performItemClick(null, row, row);
        // Picking a row connects to that lock: its name shows, the password dialog asks for its
        // code and the link image turns green.
        app.runUntil(() -> "Back door".equals(name(main)) && app.host.dialogWith(R.id.checkPassword_text) != null);
        assertEquals(R.drawable.green1, imageOf(main, R.id.connectedStateView));
    }

    @Test
    public void aNewConnectionCertifiesWithTheSavedIdKey() {
        CHYMainActivity main = app.admin().main;
        // Dropping the lock breaks the link; the red image and an unpaired LockSettings show the
        // app noticed.
        app.host.radio.drop(app.lock);
        app.runUntil(() -> imageOf(main, R.id.connectedStateView) == R.drawable.red1);
        assertFalse(LockSettings.getInstance().isPaired());
        // Pressing the lock button while unlinked starts a new connection.
        main.lockAction(main.findViewById(R.id.lockButton));
        AtomicBoolean asked = new AtomicBoolean();
        app.runUntil(() -> {
            // compareAndSet from false keeps the flag true once any poll saw the dialog, so even a
            // dialog that shows only briefly is caught.
            asked.compareAndSet(false, app.host.dialogWith(R.id.checkPassword_text) != null);
            return LockSettings.getInstance().isPaired();
        });
        assertFalse("no password dialog", asked.get());
        // Register type 2 is what the admin certification left in LockSettings, and reconnecting
        // with the saved key keeps it.
        assertEquals(2, LockSettings.getInstance().getRegisterType(null));
    }

    @Test
    public void lockActionUnlocksAndLocksAndThePollFollowsTheLock() {
        CHYMainActivity main = app.admin().main;
        TextView state = main.findViewById(R.id.lockStateText);
        String open = main.getString(R.string.main_lockstate_open);
        String closed = main.getString(R.string.main_lockstate_close);
        // The poll must first report the lock closed, so the button press below toggles a known
        // state.
        app.runUntil(() -> closed.contentEquals(state.getText()));
        main.lockAction(main.findViewById(R.id.lockButton));
        app.runUntil(() -> open.contentEquals(state.getText()));
        // The lock itself must report state 2 after the unlock, not only the screen.
        assertEquals(2, app.lock.getLockState());
        assertEquals(R.drawable.unlock, imageOf(main, R.id.lockButton));
        main.lockAction(main.findViewById(R.id.lockButton));
        app.runUntil(() -> closed.contentEquals(state.getText()));
        assertEquals(R.drawable.lock, imageOf(main, R.id.lockButton));
        // Changing the state on the lock side without any tap shows the screen follows the lock by
        // polling.
        app.lock.setLockState(2);
        app.runUntil(() -> open.contentEquals(state.getText()));
    }

    @Test
    public void aLostLinkClearsTheScreenAndWithTheAlarmOnAlertsAndClosesTheOthers() {
        CHYMainActivity main = app.admin().main;
        // With anti-lost on, a lost link also sends the dismiss broadcast to the other screens,
        // shows the disconnect alert and later a toast.
        LockSettings.getInstance().setAntiLost(true);
        AtomicBoolean dismissed = receive(main, R.string.ALL_DISMISS_TO_HOME_NOTIFICATION);
        app.host.radio.drop(app.lock);
        app.runUntil(() -> imageOf(main, R.id.connectedStateView) == R.drawable.red1 && dismissed.get());
        assertEquals("", name(main));
        assertEquals(R.drawable.nolock, imageOf(main, R.id.lockButton));
        // A zero width is how the battery bar shows no reading.
        assertEquals(0, main.findViewById(R.id.battery_view).getLayoutParams().width);
        assertEquals(main.getString(R.string.app_locker_disconnect), Certified.alertTitle());
        app.runUntil(() -> main.getString(R.string.bluetoothManagerService_locker_disconnect)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void screensRefuseWhileNotConnectedOrNotCertified() {
        CHYMainActivity main = app.admin().main;
        app.host.radio.drop(app.lock);
        app.runUntil(() -> imageOf(main, R.id.connectedStateView) == R.drawable.red1);
        // While unlinked, More and buttons 1, 2 and 4 answer with the not-connected alert.
        assertGatesSay(main, R.string.more_noConnected);
        // After the admin code changes on the lock, reconnecting ends at the password dialog with
        // register type 0 rather than certifying, and the same gates then answer not certified.
        app.lock.setAdminCode("222222");
        main.lockAction(main.findViewById(R.id.lockButton));
        app.runUntil(() -> app.host.dialogWith(R.id.checkPassword_text) != null);
        assertEquals(0, LockSettings.getInstance().getRegisterType(null));
        assertGatesSay(main, R.string.more_noCertification);
    }

    /**
     * Opens More and then buttons 1, 2 and 4 in turn, expecting the same alert each time and no
     * activity started. ShadowDialog.reset before each button clears the shown dialogs, so
     * alertTitle reads the alert that button raised and not an earlier one.
     */
    private static void assertGatesSay(CHYMainActivity main, int alert) {
        main.moreAction(null);
        assertEquals(main.getString(alert), Certified.alertTitle());
        for (int button : new int[]{R.id.button1, R.id.button2, R.id.button4}) {
            ShadowDialog.reset();
            main.buttonsAction(main.findViewById(button));
            assertEquals(main.getString(alert), Certified.alertTitle());
        }
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void screensRefuseAUserWhoIsNotAdmin() {
        // codeOf("users", 1) gives a user code rather than the admin one, and it leaves user type
        // 3 in LockSettings.
        CHYMainActivity main = app.connect(app.lock.codeOf("users", 1)).main;
        app.runUntil(() -> LockSettings.getInstance().isPaired());
        assertEquals(3, LockSettings.getInstance().getUserType(null));
        main.moreAction(null);
        assertEquals(main.getString(R.string.main_no_is_admin), Certified.alertTitle());
        // For a non-admin all four buttons refuse, button3 included.
        for (int button : new int[]{R.id.button1, R.id.button2, R.id.button3, R.id.button4}) {
            ShadowDialog.reset();
            main.buttonsAction(main.findViewById(button));
            assertEquals(main.getString(R.string.main_no_is_admin), Certified.alertTitle());
        }
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aUserWhoIsNotAdminIsNotMadeAdminWhenTheAppStartsAgain() {
        app.connect(app.lock.codeOf("users", 1));
        app.runUntil(() -> LockSettings.getInstance().isPaired()
                && LockSettings.getInstance().getPasswordList().size() == 5);
        // The main screen is torn down and started again. The stored user type must still be 3 and
        // not raised to admin, so button3 stays refused.
        app.mainController.pause().stop().destroy();

        CHYMainActivity main = app.host.startMain().get();
        assertEquals(3, LockSettings.getInstance().getUserType(null));
        main.buttonsAction(main.findViewById(R.id.button3));
        assertEquals(main.getString(R.string.main_no_is_admin), Certified.alertTitle());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void fingerprintsAreRefusedWhenTheLockHasNone() {
        // With these parameters reported by the lock, button1 shows the fixed alert text below
        // instead of opening a screen.
        app.lock.setParameters(3, 0, false, true, true);
        CHYMainActivity main = app.admin().main;
        main.buttonsAction(main.findViewById(R.id.button1));
        assertEquals("此设备不支持指纹功能", Certified.alertTitle());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theHomeKeyDropsTheLinkUnlessTheAlarmIsOn() {
        CHYMainActivity main = app.admin().main;
        // onBind hands back the service's LocalBinder, used here only to see whether a GATT link
        // is held.
        HYBluetoothManager.LocalBinder binder = (HYBluetoothManager.LocalBinder) app.host.service.get().onBind(null);
        AtomicBoolean background = receive(main, R.string.ENTERBACKGROUND);
        LockSettings.getInstance().setAntiLost(true);
        // With anti-lost on, the home key still sends ENTERBACKGROUND, but 500 ms later the GATT
        // link must still be held.
        pressHome(main);
        app.runUntil(background::get);
        app.host.run(500);
        assertNotNull(binder.getGatt());
        LockSettings.getInstance().setAntiLost(false);
        // With anti-lost off, the same key drops the link and the link image turns red.
        pressHome(main);
        app.runUntil(() -> binder.getGatt() == null && imageOf(main, R.id.connectedStateView) == R.drawable.red1);
    }

    private static void pressHome(Context context) {
        // This sends the broadcast Android uses when the home key is pressed, with reason homekey,
        // as the app would receive it.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
    }

    /**
     * Registers with LocalBroadcastManager for the action named by the string resource; the
     * returned flag turns true on the first matching broadcast and stays true.
     */
    private static AtomicBoolean receive(Context context, int action) {
        AtomicBoolean received = new AtomicBoolean();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.set(true);
            }
        }, new IntentFilter(context.getString(action)));
        return received;
    }

    private static AlertDialog deviceList() {
        // Only a showing AlertDialog whose list is backed by DeviceListAdapter matches, so the
        // password dialog and other alerts are skipped; null when none is up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null
                    && ((AlertDialog) dialog).getListView().getAdapter() instanceof DeviceListAdapter) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static String name(CHYMainActivity main) {
        return ((TextView) main.findViewById(R.id.nameText)).getText().toString();
    }

    private static int imageOf(CHYMainActivity main, int id) {
        // Compares by the resource id the drawable was created from, so callers test against
        // R.drawable values.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
