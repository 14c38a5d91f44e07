/*
 * Holds the symptoms listed under one body part in child.
 */
package com.zenrolia.android.beans;

import java.util.List;

public class BodyPartBean {
	List<SymptomBean> child;

	public List<SymptomBean> getChild() {
		return child;
	}

	public void setChild(List<SymptomBean> child) {
		this.child = child;
	}
}
