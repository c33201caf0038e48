/*
 * Tracks one outgoing command: its type, payload and label, plus a count of parts sent against an
 * expected total. reset starts a new command and nextIndex advances it until finished.
 */
package com.elbeto.smartlock.c;

public class CommandPacket {
	private byte[] data;
	private int total;
	private byte type;
	private int sent;
	private boolean ready;
	private boolean finished;
	private String label;

	public int nextIndex() {
		// Pre-increments, so with total 1 the first call returns 1 and sets finished; with total 0
		// the first call also finishes.
		if (++sent >= total) {
			finished = true;
		}
		return sent;
	}

	public byte[] getData() {
		return data;
	}

	public String getLabel() {
		return label;
	}

	public byte getType() {
		return type;
	}

	public boolean isEmpty() {
		return total == 0;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isReady() {
		return ready;
	}

	public void reset(byte type, byte[] data) {
		this.data = data;
		this.type = type;
		// These types start with total 0, so isEmpty stays true until replaceTotal or
		// incrementTotal sets a count; ready and label are left untouched.
		if (type == 4 || type == 5
				|| type == 9 || type == 21
				|| type == 25 || type == 6
				|| type == 26) {
			this.total = 0;
		} else {
			this.total = 1;
		}
		this.sent = 0;
		this.finished = false;
	}

	public int replaceTotal(int total) {
		int temp = this.total;
		this.total = total;
		return temp;
	}

	public int incrementTotal() {
		return ++this.total;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

}
