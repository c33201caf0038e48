/*
 * Mutable user row holding an id, name, code, active and enabled flags and a count, with identity
 * decided by id alone.
 */
package com.elbeto.smartlock.c;

public class UserEntry {

	private int id;
	private String name;
	private String code;
	private boolean active;
	private int count;
	private boolean enabled;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public int getCount() {
		return count;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || UserEntry.class != obj.getClass()) {
			return false;
		}
		// Requires the exact same class and compares only id, consistent with hashCode returning
		// id, so entries that differ in name, code or count still count as equal.
		UserEntry user = (UserEntry) obj;
		return this.id == user.id;
	}

	public boolean isActive() {
		return active;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public int hashCode() {
		return this.id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setCount(int count) {
		this.count = count;
	}

}
