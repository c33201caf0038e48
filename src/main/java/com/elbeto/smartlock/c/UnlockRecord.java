/*
 * Holds one unlock log entry: user name, admin flag, unlock method type and a packed time value
 * that the record list unpacks into date fields.
 */
package com.elbeto.smartlock.c;

public class UnlockRecord {
	private int id;
	private String name;
	private boolean admin;
	private byte type;
	private int time;

	public String getName() {
		return name;
	}

	public int getTime() {
		return time;
	}

	public byte getType() {
		return type;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || UnlockRecord.class != obj.getClass()) {
			return false;
		}
		UnlockRecord record = (UnlockRecord) obj;
		// Only id counts. The record screen sets id to a running index, and its adapter skips any
		// record whose id it already holds.
		return this.id == record.id;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int hashCode() {
		return this.id;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public void setType(byte type) {
		this.type = type;
	}

}
