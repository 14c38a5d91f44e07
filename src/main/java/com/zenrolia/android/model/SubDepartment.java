/*
 * One sub-department with a string id and name; MethodsUtils.getSubDepartment turns each into a
 * code/name map.
 */
package com.zenrolia.android.model;

public class SubDepartment {
	private String id;
	private String department_name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDepartment_name() {
		return department_name;
	}

	public void setDepartment_name(String department_name) {
		this.department_name = department_name;
	}
}
