/*
 * Holds one schedule day with morning and afternoon status beans plus date parts. No setter keeps
 * the parts in step, so whoever sets time also sets year, month, day and weekDay.
 */
package com.zenrolia.android.beans;

/**
 * One schedule day: time (epoch seconds), am and pm come from the server; year, month (0-based),
 * day and weekDay (Calendar.DAY_OF_WEEK) are filled in by the client from time.
 */
public class DepartDate {
	/**
	 * Boxed, so a day without a time stays null, and unboxing it would throw.
	 */
	Long time;
	DepartStatusBean am;
	DepartStatusBean pm;
	/**
	 * Zero until the client fills them.
	 */
	int year;
	int month;
	int day;
	int weekDay;

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public DepartStatusBean getAm() {
		return am;
	}

	public void setAm(DepartStatusBean am) {
		this.am = am;
	}

	public DepartStatusBean getPm() {
		return pm;
	}

	public void setPm(DepartStatusBean pm) {
		this.pm = pm;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getWeekDay() {
		return weekDay;
	}

	public void setWeekDay(int weekDay) {
		this.weekDay = weekDay;
	}
}
