/*
 * Holds an appraisal list together with its count and average, both kept as strings exactly as
 * received, so any arithmetic needs parsing first.
 */
package com.zenrolia.android.beans;

import java.util.List;

public class AppraiseBeans {
	String count;
	String average;
	List<AppraiseInfo> list;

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

	public List<AppraiseInfo> getList() {
		return list;
	}

	public void setList(List<AppraiseInfo> list) {
		this.list = list;
	}
}
