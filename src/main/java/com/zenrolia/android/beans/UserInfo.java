/*
 * Holds a user's nickname, mobile, credit and avatar as strings, with plain getters and setters
 * and no checks.
 */
package com.zenrolia.android.beans;

public class UserInfo {
	String nickname;
	String mobile;
	/**
	 * credit is stored as text, so any arithmetic on it needs parsing by the caller.
	 */
	String credit;
	String avatar;

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getCredit() {
		return credit;
	}

	public void setCredit(String credit) {
		this.credit = credit;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
