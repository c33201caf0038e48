/*
 * Mutable user holder with an id, code, name and checked and online flags, with identity decided
 * by id alone.
 */
package com.elbeto.smartlock.c;

public class UserInfo {
	private int id;
	private String code;
	private String name;
	private boolean checked;
	private boolean online;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isOnline() {
		return online;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || UserInfo.class != obj.getClass()) {
			return false;
		}
		// The class must match exactly and only id is compared, with hashCode returning the same
		// id, so toggling checked or online never changes equality or the hash bucket.
		UserInfo user = (UserInfo) obj;
		return this.id == user.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int hashCode() {
		return this.id;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
