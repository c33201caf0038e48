/*
 * Pairs an integer id with a name; the no-argument constructor leaves id 0 and name null.
 */
package com.elbeto.smartlock.c;

public class NamedItem {

	private int id;
	private String name;

	public NamedItem() {
	};

	public NamedItem(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
