/*
 * Holds one set of doctor appraisals with the overall count and average, both kept as strings and
 * so needing a parse before any calculation.
 */
package com.zenrolia.android.beans;

import java.util.List;

public class DoctorAppraiseBeans {
	String count;
	String average;
	List<DoctorAppraiseInfo> list;

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getAverage() {
		return average;
	}

	public void setAverage(String average) {
		this.average = average;
	}

	public List<DoctorAppraiseInfo> getList() {
		return list;
	}

	public void setList(List<DoctorAppraiseInfo> list) {
		this.list = list;
	}

	/**
	 * Only declared as a field type by DoctorAppraiseFragment; no member of it is used.
	 */
	public static class SortItem {
	}
}
