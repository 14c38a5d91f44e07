/*
 * Plain data holder for one doctor entry. Strings carry identity, name, title, goodat, avatar,
 * outpatient text, order time and hospital name; ints carry doctor_outpatient_type,
 * special_disease_comments and is_verify. Every getter returns its field as stored and every
 * setter overwrites it, with no checks or conversions. The class therefore keeps no rules beyond
 * the field types, and the getter and setter names keep the underscores of the fields.
 */
package com.zenrolia.android.beans;

public class PDoctorInfo {
	/**
	 * id and doctor_id are separate fields; nothing here ties one to the other or fills one from
	 * the other.
	 */
	String id;
	String doctor_id;
	String doctor_name;
	String doctor_title;
	String doctor_goodat;
	String doctor_avatar;
	/**
	 * The int fields read 0 until set, while the String fields read null, so a stored 0 cannot be
	 * told apart from one never set.
	 */
	int doctor_outpatient_type;
	String doctor_outpatient;
	int special_disease_comments;
	int is_verify;
	String order_time;
	String hospital_name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDoctor_id() {
		return doctor_id;
	}

	public void setDoctor_id(String doctor_id) {
		this.doctor_id = doctor_id;
	}

	public String getDoctor_name() {
		return doctor_name;
	}

	public void setDoctor_name(String doctor_name) {
		this.doctor_name = doctor_name;
	}

	public String getDoctor_title() {
		return doctor_title;
	}

	public void setDoctor_title(String doctor_title) {
		this.doctor_title = doctor_title;
	}

	public String getDoctor_goodat() {
		return doctor_goodat;
	}

	public void setDoctor_goodat(String doctor_goodat) {
		this.doctor_goodat = doctor_goodat;
	}

	public String getDoctor_avatar() {
		return doctor_avatar;
	}

	public void setDoctor_avatar(String doctor_avatar) {
		this.doctor_avatar = doctor_avatar;
	}

	public int getDoctor_outpatient_type() {
		return doctor_outpatient_type;
	}

	public void setDoctor_outpatient_type(int doctor_outpatient_type) {
		this.doctor_outpatient_type = doctor_outpatient_type;
	}

	public String getDoctor_outpatient() {
		return doctor_outpatient;
	}

	public void setDoctor_outpatient(String doctor_outpatient) {
		this.doctor_outpatient = doctor_outpatient;
	}

	public int getSpecial_disease_comments() {
		return special_disease_comments;
	}

	public void setSpecial_disease_comments(int special_disease_comments) {
		this.special_disease_comments = special_disease_comments;
	}

	public int getIs_verify() {
		return is_verify;
	}

	public void setIs_verify(int is_verify) {
		this.is_verify = is_verify;
	}

	public String getOrder_time() {
		return order_time;
	}

	public void setOrder_time(String order_time) {
		this.order_time = order_time;
	}

	public String getHospital_name() {
		return hospital_name;
	}

	public void setHospital_name(String hospital_name) {
		this.hospital_name = hospital_name;
	}
}
