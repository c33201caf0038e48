/*
 * Stand-in for the air around the phone under Robolectric: an LE scan the app starts hears the
 * advertisements of every stand-in lock that LockRadio has in range.
 */
package com.elbeto.smartlock.stub;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class LockAdapterShadow extends ShadowBluetoothAdapter {
    @Override
    @Implementation
    protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(callback);
        LockRadio radio = LockRadio.current;
        // Advertisements arrive once, before this returns; Android delivers scan results later and
        // repeatedly.
        if (started && radio != null) {
            radio.advertise(callback);
        }
        return started;
    }
}
