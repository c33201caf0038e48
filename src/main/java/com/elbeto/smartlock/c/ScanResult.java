/*
 * Pairs a scanned Bluetooth device with its signal strength; the scan record argument is not
 * stored.
 */
package com.elbeto.smartlock.c;

import android.bluetooth.BluetoothDevice;

public class ScanResult implements Comparable<ScanResult> {
	private BluetoothDevice device;
	private int rssi;

	public ScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
		this.device = device;
		this.rssi = rssi;
	}

	@Override
	public int compareTo(ScanResult another) {
		// Sorts stronger signals first: with this rssi -40 and another -70, -70 - (-40) = -30, so
		// this one comes first.
		return another.rssi - this.rssi;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || ScanResult.class != obj.getClass()) {
			return false;
		}
		ScanResult resault = (ScanResult) obj;
		// Equality and hash follow only the device, so two results for one device with different
		// rssi are equal.
		return this.device.equals(resault.getDevice());
	}

	@Override
	public int hashCode() {
		return device.hashCode();
	}

}
