/*
 * Holds one doctor entry of a hospital listing: identity, title, specialty text, outpatient date
 * and avatar as strings, four flags as ints, and a single hospital and department link.
 */
package com.zenrolia.android.beans;

public class HDoctorInfo {
	String doctor_id;
	String doctor_name;
	String doctor_title;
	String doctor_goodat;
	/**
	 * Kept as the text sent, not parsed into a date.
	 */
	String outpatient_date;
	String avatar;
	/**
	 * These flags are ints here, unlike the string flags of Doctordetail; each reads 0 when never
	 * set.
	 */
	int is_experts;
	int is_verify;
	int is_outpatient;
	int is_commend;
	/**
	 * A single link, where Doctordetail holds a list of them.
	 */
	Doctordetail.DDoctorLink doctor_link;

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

	public String getOutpatient_date() {
		return outpatient_date;
	}

	public void setOutpatient_date(String outpatient_date) {
		this.outpatient_date = outpatient_date;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getIs_experts() {
		return is_experts;
	}

	public void setIs_experts(int is_experts) {
		this.is_experts = is_experts;
	}

	public int getIs_verify() {
		return is_verify;
	}

	public void setIs_verify(int is_verify) {
		this.is_verify = is_verify;
	}

	public int getIs_outpatient() {
		return is_outpatient;
	}

	public void setIs_outpatient(int is_outpatient) {
		this.is_outpatient = is_outpatient;
	}

	public int getIs_commend() {
		return is_commend;
	}

	public void setIs_commend(int is_commend) {
		this.is_commend = is_commend;
	}

	public Doctordetail.DDoctorLink getDoctor_link() {
		return doctor_link;
	}

	public void setDoctor_link(Doctordetail.DDoctorLink doctor_link) {
		this.doctor_link = doctor_link;
	}
}
