/*
 * Holds one conversation entry: an int type, its text content, a long time and an avatar string.
 */
package com.zenrolia.android.beans;

public class ConversationBean {
	int type;
	String content;
	/**
	 * A primitive long, so a missing time reads as 0.
	 */
	long time;
	String avatar;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
