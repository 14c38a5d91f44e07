/*
 * Holds one disease of a department: an int id and the disease name in disease_name_zh.
 */
package com.zenrolia.android.beans;

public class DepartDisease {
	int id;
	String disease_name_zh;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDisease_name_zh() {
		return disease_name_zh;
	}

	public void setDisease_name_zh(String disease_name_zh) {
		this.disease_name_zh = disease_name_zh;
	}
}
