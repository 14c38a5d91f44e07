/*
 * Wraps a list of MessageItem rows behind a plain getter and setter.
 */
package com.zenrolia.android.beans;

import java.util.List;

public class MessageBeans {
	List<MessageItem> list;

	public List<MessageItem> getList() {
		return list;
	}

	public void setList(List<MessageItem> list) {
		this.list = list;
	}
}
