/*
 * Callback through which one component hands an entered HospitalInfo to another.
 */
package com.zenrolia.android.activities.hospital;

import com.zenrolia.android.beans.HospitalInfo;

public interface OnInputHospitalInfoListener {
	public void OnInputHospitalInfo (HospitalInfo hospitalInfo);
}
