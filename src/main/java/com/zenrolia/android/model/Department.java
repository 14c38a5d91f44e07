/*
 * Has getters only, so its fields are set by code that writes them directly, such as reflection.
 * MethodsUtils.getDepartment maps a list of these to code/name maps.
 */
package com.zenrolia.android.model;

import java.util.List;

/**
 * A department of the dictionary from /department/getdictdepartmentlist, with its sub-departments.
 */
public class Department {
	private String id;
	private String department_name;
	private List<SubDepartment> sub_department;

	public String getId() {
		return id;
	}

	public String getDepartment_name() {
		return department_name;
	}

	public List<SubDepartment> getSub_department() {
		return sub_department;
	}
}
