/*
 * Stand-in for the radio between the phone and the stand-in door locks (no lock exists here): it
 * puts StandInLock instances in range of the app under Robolectric's Bluetooth shadows. Each lock
 * appears in the app's LE scan, accepts connectGatt, offers service ffe0 with notify
 * characteristic ffe4 (descriptor 2902) and write characteristic ffe9, and answers every frame
 * the app writes as notifications.
 */
package com.elbeto.smartlock.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LockRadio {
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static volatile LockRadio current;

    private final BluetoothAdapter adapter;
    private final Map<BluetoothDevice, StandInLock> inRange = new LinkedHashMap<>();
    private final Map<BluetoothGatt, StandInLock> links = new LinkedHashMap<>();
    private boolean noise;

    public LockRadio(BluetoothAdapter adapter) {
        this.adapter = adapter;
        shadowOf(adapter).setEnabled(true);
        current = this;
    }

    /** Brings a lock in range; its device gets the next free address. */
    public synchronized BluetoothDevice put(StandInLock lock) {
        BluetoothDevice device = adapter.getRemoteDevice(String.format("C0:FF:EE:00:00:%02X", inRange.size() + 1));
        shadowOf(device).setName(lock.getName());
        shadowOf(device).setGattConnectionInterceptor(gatt -> connect(gatt, lock));
        inRange.put(device, lock);
        return device;
    }

    synchronized void advertise(BluetoothAdapter.LeScanCallback callback) {
        for (Map.Entry<BluetoothDevice, StandInLock> entry : inRange.entrySet()) {
            // Every advertisement reports a fixed RSSI of -50, where a real scan reports a
            // strength that varies.
            callback.onLeScan(entry.getKey(), -50, entry.getValue().advertisement());
        }
    }

    private synchronized void connect(BluetoothGatt gatt, StandInLock lock) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        links.put(gatt, lock);
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
    }

    /** Hands a frame the app wrote to its lock and notifies the app of each answer. */
    void written(BluetoothGatt gatt, byte[] frame) {
        List<byte[]> answers;
        synchronized (this) {
            StandInLock lock = links.get(gatt);
            if (lock == null) {
                return;
            }
            answers = lock.receive(frame);
            if (noise && !answers.isEmpty()) {
                noise = false;
                answers.get(0)[3] ^= 1;
            }
            shadowOf(gatt.getDevice()).setName(lock.getName());
        }
        BluetoothGattCharacteristic notify = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        // Answers reach the app's callback whether or not the app turned on notifications for
        // ffe4; on Android they arrive only once the app has enabled them.
        for (byte[] answer : answers) {
            notify.setValue(answer);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        }
    }

    /** Noise on the air: the next answer a lock sends reaches the app with one bit flipped. */
    public synchronized void garbleNextAnswer() {
        noise = true;
    }

    /** Every link to the lock drops; the lock stays in range and can be found again. */
    public synchronized void drop(StandInLock lock) {
        for (Map.Entry<BluetoothGatt, StandInLock> link : links.entrySet()) {
            if (link.getValue() == lock) {
                shadowOf(link.getKey()).notifyDisconnection(link.getKey().getDevice().getAddress());
            }
        }
        links.values().removeIf(linked -> linked == lock);
    }
}
