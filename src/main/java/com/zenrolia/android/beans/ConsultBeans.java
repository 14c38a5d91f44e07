/*
 * Wraps a list of consult items, held by reference.
 */
package com.zenrolia.android.beans;

import java.util.List;

public class ConsultBeans {
	List<ConsultItem> list;

	public List<ConsultItem> getList() {
		return list;
	}

	public void setList(List<ConsultItem> list) {
		this.list = list;
	}
}
