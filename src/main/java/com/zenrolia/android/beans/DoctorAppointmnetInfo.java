/*
 * Holds a doctor's outpatient slots together with the doctor and department they belong to and a
 * remind_id. AppointmentInfo keeps every slot value, even year, month, day and price, as strings,
 * so callers parse them before any date or sum. DetailInfo is Serializable so it can go into an
 * Intent extra as one object.
 */
package com.zenrolia.android.beans;

import java.io.Serializable;
import java.util.List;

public class DoctorAppointmnetInfo {
	/**
	 * The nested AppointmentInfo below, one per bookable slot.
	 */
	List<AppointmentInfo> list;
	DetailInfo detail;
	/**
	 * Primitive, so it reads 0 when never set.
	 */
	int remind_id;

	public List<AppointmentInfo> getList() {
		return list;
	}

	public void setList(List<AppointmentInfo> list) {
		this.list = list;
	}

	public DetailInfo getDetail() {
		return detail;
	}

	public void setDetail(DetailInfo detail) {
		this.detail = detail;
	}

	public int getRemind_id() {
		return remind_id;
	}

	public void setRemind_id(int remind_id) {
		this.remind_id = remind_id;
	}

	/**
	 * One outpatient slot of the doctor; time is "1" for morning and "2" for afternoon.
	 */
	public static class AppointmentInfo {
		String id;
		String week_day;
		String time;
		String year;
		String month;
		String day;
		/**
		 * Price is text too, so it is shown as given and must be parsed before any sum.
		 */
		String price;
		/**
		 * is_amount and type are strings whose values this class does not interpret.
		 */
		String is_amount;
		String type;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getWeek_day() {
			return week_day;
		}

		public void setWeek_day(String week_day) {
			this.week_day = week_day;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getYear() {
			return year;
		}

		public void setYear(String year) {
			this.year = year;
		}

		public String getMonth() {
			return month;
		}

		public void setMonth(String month) {
			this.month = month;
		}

		public String getDay() {
			return day;
		}

		public void setDay(String day) {
			this.day = day;
		}

		public String getPrice() {
			return price;
		}

		public void setPrice(String price) {
			this.price = price;
		}

		public String getIs_amount() {
			return is_amount;
		}

		public void setIs_amount(String is_amount) {
			this.is_amount = is_amount;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}

	/**
	 * The doctor and department the slots belong to; passed to the booking screen as an extra.
	 */
	public static class DetailInfo implements Serializable {
		/**
		 * A fixed serialVersionUID keeps a serialized DetailInfo readable as long as the fields
		 * stay compatible.
		 */
		private static final long serialVersionUID = 1L;
		/**
		 * All six fields are strings, so the whole object serializes with no further classes.
		 */
		String doctor_id;
		String doctor_name;
		String department_id;
		String department_name;
		String hospital_id;
		String hospital_name;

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

		public String getDepartment_id() {
			return department_id;
		}

		public void setDepartment_id(String department_id) {
			this.department_id = department_id;
		}

		public String getDepartment_name() {
			return department_name;
		}

		public void setDepartment_name(String department_name) {
			this.department_name = department_name;
		}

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
	}
}
