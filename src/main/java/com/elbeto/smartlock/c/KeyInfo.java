/*
 * Holds a key's id and name with its locked and active flags as plain mutable fields.
 */
package com.elbeto.smartlock.c;

public class KeyInfo {
	private int id;
	private String name;
	private boolean locked;
	private boolean active;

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

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// An exact class match is required, so subclass instances never equal a KeyInfo. Equality
		// and hashCode use only id, so two keys with one id but different names count as equal.
		if (obj == null || KeyInfo.class != obj.getClass()) {
			return false;
		}
		KeyInfo key = (KeyInfo) obj;
		return this.id == key.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public int hashCode() {
		return this.id;
	}

}
