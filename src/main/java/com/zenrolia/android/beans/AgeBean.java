/*
 * Carries one age entry, an int id with its display text, through plain getters and setters.
 */
package com.zenrolia.android.beans;

public class AgeBean {
	int id;
	String age;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}
}
