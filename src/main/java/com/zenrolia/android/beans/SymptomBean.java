/*
 * Pairs an int id, 0 until set, with a name, null until set.
 */
package com.zenrolia.android.beans;

public class SymptomBean {
	int id;
	String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
