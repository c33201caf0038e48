/*
 * Mutable holder of a lock's id and name with its active and locked flags.
 */
package com.elbeto.smartlock.c;

public class LockInfo {
	private int id;
	private String name;
	private boolean active;
	private boolean locked;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Identity rests on id alone, matching hashCode; changing id after adding to a hash set
		// strands the entry, and name and flags are ignored.
		if (obj == null || LockInfo.class != obj.getClass()) {
			return false;
		}
		LockInfo lock = (LockInfo) obj;
		return this.id == lock.id;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int hashCode() {
		return this.id;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
