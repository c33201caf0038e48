/*
 * Wraps a raw frame and caches its third byte as the type, so setData needs at least three bytes.
 */
package com.elbeto.smartlock.c;

public class Packet {
	private byte[] data;
	private byte type;

	public void setData(byte[] data) {
		this.data = data;
		this.type = data[2];
	}

	public byte[] getData() {
		return data;
	}

	public byte getType() {
		return type;
	}

}
