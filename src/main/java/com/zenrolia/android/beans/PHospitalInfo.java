/*
 * Plain data holder for one hospital entry: six strings for ids, avatar, name, level and
 * introduction, plus an int is_verify. The getters and setters copy values in and out with no
 * checks or conversions.
 */
package com.zenrolia.android.beans;

public class PHospitalInfo {
	/**
	 * id and hospital_id are independent fields; neither is derived from the other here.
	 */
	String id;
	String hospital_id;
	String hospital_avatar;
	String hospital_name;
	String hospital_level;
	String hospital_introduce;
	/**
	 * is_verify reads 0 until set, unlike the String fields, which read null.
	 */
	int is_verify;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHospital_id() {
		return hospital_id;
	}

	public void setHospital_id(String hospital_id) {
		this.hospital_id = hospital_id;
	}

	public String getHospital_avatar() {
		return hospital_avatar;
	}

	public void setHospital_avatar(String hospital_avatar) {
		this.hospital_avatar = hospital_avatar;
	}

	public String getHospital_name() {
		return hospital_name;
	}

	public void setHospital_name(String hospital_name) {
		this.hospital_name = hospital_name;
	}

	public String getHospital_level() {
		return hospital_level;
	}

	public void setHospital_level(String hospital_level) {
		this.hospital_level = hospital_level;
	}

	public String getHospital_introduce() {
		return hospital_introduce;
	}

	public void setHospital_introduce(String hospital_introduce) {
		this.hospital_introduce = hospital_introduce;
	}

	public int getIs_verify() {
		return is_verify;
	}

	public void setIs_verify(int is_verify) {
		this.is_verify = is_verify;
	}
}
