/*
 * Holds a clinic department's name with two string ids, department_id and name_id, set and read
 * through plain accessors.
 */
package com.zenrolia.android.beans;

public class ClinicDepartmentBean {
	String name;
	String department_id;
	String name_id;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDepartment_id() {
		return department_id;
	}

	public void setDepartment_id(String department_id) {
		this.department_id = department_id;
	}

	public String getName_id() {
		return name_id;
	}

	public void setName_id(String name_id) {
		this.name_id = name_id;
	}
}
