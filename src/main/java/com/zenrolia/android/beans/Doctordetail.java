/*
 * Holds the detail of one doctor: identity, title, counts, avatar, flags, speciality and
 * introduction text, the speciality diseases with their scores, and the hospitals and departments
 * the doctor works at. Counts and flags are strings here, so they are shown or compared as text.
 * The nested DDoctorLink is also used by HDoctorInfo, and each SDisease becomes one group of
 * DoctorScoreAdapter.
 */
package com.zenrolia.android.beans;

import java.util.List;
import java.util.Map;

public class Doctordetail {
	String doctor_id;
	String doctor_name;
	String doctor_title;
	/**
	 * Kept as text, so counts are shown as given rather than formatted.
	 */
	String patient_num;
	String attention_num;
	String avatar;
	/**
	 * Flags are strings in this class, while HDoctorInfo keeps the same flags as ints, so
	 * comparisons differ between the two.
	 */
	String is_experts;
	String is_verify;
	/**
	 * An int, so it reads 0 when never set.
	 */
	int attention_id;
	String doctor_goodat;
	String doctor_intro;
	/**
	 * DoctorScoreAdapter treats a null list as no groups.
	 */
	List<SDisease> speciality_disease;
	List<DDoctorLink> doctor_link;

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

	public String getPatient_num() {
		return patient_num;
	}

	public void setPatient_num(String patient_num) {
		this.patient_num = patient_num;
	}

	public String getAttention_num() {
		return attention_num;
	}

	public void setAttention_num(String attention_num) {
		this.attention_num = attention_num;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getIs_experts() {
		return is_experts;
	}

	public void setIs_experts(String is_experts) {
		this.is_experts = is_experts;
	}

	public String getIs_verify() {
		return is_verify;
	}

	public void setIs_verify(String is_verify) {
		this.is_verify = is_verify;
	}

	public int getAttention_id() {
		return attention_id;
	}

	public void setAttention_id(int attention_id) {
		this.attention_id = attention_id;
	}

	public String getDoctor_goodat() {
		return doctor_goodat;
	}

	public void setDoctor_goodat(String doctor_goodat) {
		this.doctor_goodat = doctor_goodat;
	}

	public String getDoctor_intro() {
		return doctor_intro;
	}

	public void setDoctor_intro(String doctor_intro) {
		this.doctor_intro = doctor_intro;
	}

	public List<SDisease> getSpeciality_disease() {
		return speciality_disease;
	}

	public void setSpeciality_disease(List<SDisease> speciality_disease) {
		this.speciality_disease = speciality_disease;
	}

	public List<DDoctorLink> getDoctor_link() {
		return doctor_link;
	}

	public void setDoctor_link(List<DDoctorLink> doctor_link) {
		this.doctor_link = doctor_link;
	}

	/**
	 * A hospital and department the doctor works at.
	 */
	public static class DDoctorLink {
		/**
		 * Only the hospital has an id here; the department is carried by name alone.
		 */
		String hospital_id;
		String hospital_name;
		String department_name;

		public String getHospital_id() {
			return hospital_id;
		}

		public void setHospital_id(String hospital_id) {
			this.hospital_id = hospital_id;
		}

		public String getHospital_name() {
			return hospital_name;
		}

		public void setHospital_name(String hospital_name) {
			this.hospital_name = hospital_name;
		}

		public String getDepartment_name() {
			return department_name;
		}

		public void setDepartment_name(String department_name) {
			this.department_name = department_name;
		}
	}

	/**
	 * A speciality disease with its overall score and the single scores in score_list, each map
	 * holding "name" and "score".
	 */
	public static class SDisease {
		String disease_name;
		/**
		 * The overall score is a string, shown as is in the group row.
		 */
		String score;
		/**
		 * Each map needs "name" and "score"; a null list gives the disease no child rows in
		 * DoctorScoreAdapter.
		 */
		List<Map<String, String>> score_list;

		public String getDisease_name() {
			return disease_name;
		}

		public void setDisease_name(String disease_name) {
			this.disease_name = disease_name;
		}

		public String getScore() {
			return score;
		}

		public void setScore(String score) {
			this.score = score;
		}

		public List<Map<String, String>> getScore_list() {
			return score_list;
		}

		public void setScore_list(List<Map<String, String>> score_list) {
			this.score_list = score_list;
		}
	}
}
