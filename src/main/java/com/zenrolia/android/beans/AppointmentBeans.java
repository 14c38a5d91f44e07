/*
 * Groups a list of appointments with per-status counts, both held as given with no derived state.
 */
package com.zenrolia.android.beans;

import java.util.List;

public class AppointmentBeans {
	List<AppointmentInfo> list;
	List<StatusInfo> statuslist;

	public List<AppointmentInfo> getList() {
		return list;
	}

	public void setList(List<AppointmentInfo> list) {
		this.list = list;
	}

	public List<StatusInfo> getStatuslist() {
		return statuslist;
	}

	public void setStatuslist(List<StatusInfo> statuslist) {
		this.statuslist = statuslist;
	}

	/**
	 * Pairs a status code with how many appointments have it; both default to 0 when never set.
	 */
	public static class StatusInfo {
		int status;
		int count;

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}
}
