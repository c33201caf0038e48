/*
 * Stand-in for the lock's end of a GATT link under Robolectric: every characteristic write the app
 * makes goes on to the stand-in lock through LockRadio.
 */
package com.elbeto.smartlock.stub;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class LockGattShadow extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeCharacteristic(characteristic);
        LockRadio radio = LockRadio.current;
        // Answers arrive as notifications before writeCharacteristic returns; on Android they come
        // later, on another thread.
        if (written && radio != null) {
            radio.written(gatt, characteristic.getValue());
        }
        return written;
    }
}
