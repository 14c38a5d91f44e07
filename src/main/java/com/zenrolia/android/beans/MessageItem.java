/*
 * Holds one message's title, content, time and is_read as strings, passed through the getters and
 * setters unchanged.
 */
package com.zenrolia.android.beans;

public class MessageItem {
	String title;
	String content;
	String time;
	/**
	 * is_read is text, not a boolean; the class gives it no meaning and checks no value.
	 */
	String is_read;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getIs_read() {
		return is_read;
	}

	public void setIs_read(String is_read) {
		this.is_read = is_read;
	}
}
