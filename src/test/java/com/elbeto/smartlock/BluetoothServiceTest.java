package com.elbeto.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.widget.TextView;

import com.elbeto.smartlock.activity.CHYMainActivity;
import com.elbeto.smartlock.stub.StandInLock;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.LockSettings;
import com.yuwentong.smartlock.neutral.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The service's scan, send queue and receive queue, driven by the main screen against the stand-in lock. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private final Certified app = new Certified();

    @After
    public void end() {
        app.close();
    }

    @Test
    public void twoSavedLocksSeenInOneScanTickOpenOneConnection() {
        BluetoothDevice back = app.host.radio.put(new StandInLock("Back door", "111111"));
        BluetoothDevice front = app.host.app.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("C0:FF:EE:00:00:01");
        // Both locks were used before; the last one used is out of range now.
        LockSettings.getInstance().updateDeviceAddressList(front.getAddress(), true);
        LockSettings.getInstance().updateDeviceAddressList(back.getAddress(), true);
        // The last-used address matches neither device, so the scan finds two saved locks at once.
        LockSettings.getInstance().saveBleAddress("C0:FF:EE:00:00:09");
        app.host.startMain();
        // After the code dialog shows, 2 s more gives later scan ticks a chance to open a second
        // connection.
        app.runUntil(() -> app.host.dialogWith(R.id.checkPassword_text) != null);
        app.host.run(2000);
        // The GATT count is summed over both devices, so a connection to either one counts, but
        // two do not.
        assertEquals(1, shadowOf(front).getBluetoothGatts().size() + shadowOf(back).getBluetoothGatts().size());
    }

    @Test
    public void aWriteTheGattRefusesTimesOutAndLaterCommandsStillReachTheLock() {
        CHYMainActivity main = app.admin().main;
        TextView state = main.findViewById(R.id.lockStateText);
        app.runUntil(() -> main.getString(R.string.main_lockstate_close).contentEquals(state.getText()));
        HYBluetoothManager.LocalBinder binder = (HYBluetoothManager.LocalBinder) app.host.service.get().onBind(null);
        ShadowBluetoothGatt gatt = shadowOf(binder.getGatt());
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // The lock-state poll, every 2 s, meets the busy GATT.
        app.host.run(3000);
        // Writes succeed again before the failed command times out, and the 30 s wait then looks
        // for the timeout alert.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        assertTrue(app.host.runUntil(() -> main.getString(R.string.App_Timeout).equals(Certified.alertTitle()), 30000));
        // A later state change must still reach the screen, which shows that the send queue was
        // not left blocked.
        app.lock.setLockState(2);
        app.runUntil(() -> main.getString(R.string.main_lockstate_open).contentEquals(state.getText()));
    }

    @Test
    public void aGarbledAnswerIsDroppedAndTheCodeTypedAgainCertifies() {
        // The next answer from the lock arrives corrupted and has to be dropped.
        app.host.radio.garbleNextAnswer();
        app.connect("123456");
        // The certification times out and the app asks for the code again.
        assertTrue(app.host.runUntil(() -> app.host.dialogWith(R.id.checkPassword_text) != null, 30000));
        app.type("123456");
        // Typing the same code again must certify.
        app.runUntil(() -> LockSettings.getInstance().isPaired());
    }
}
