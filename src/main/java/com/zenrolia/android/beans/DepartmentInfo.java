/*
 * Carries a department id and name between screens as a Parcelable. writeToParcel writes the two
 * strings, and CREATOR reads them back in the same order into a new instance.
 */
package com.zenrolia.android.beans;

import android.os.Parcel;
import android.os.Parcelable;

public class DepartmentInfo implements Parcelable {
	String id;
	String department_name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDepartment_name() {
		return department_name;
	}

	public void setDepartment_name(String department_name) {
		this.department_name = department_name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order written here is the order createFromParcel reads; swapping one side swaps id
		// and name.
		dest.writeString(id);
		dest.writeString(department_name);
	}

	public static final Parcelable.Creator<DepartmentInfo> CREATOR = new Parcelable.Creator<DepartmentInfo>() {
		@Override
		public DepartmentInfo createFromParcel(Parcel source) {
			DepartmentInfo info = new DepartmentInfo();
			info.id = source.readString();
			info.department_name = source.readString();
			return info;
		}

		@Override
		public DepartmentInfo[] newArray(int size) {
			// Gives the framework a typed array to fill with unparcelled entries.
			return new DepartmentInfo[size];
		}
	};
}
