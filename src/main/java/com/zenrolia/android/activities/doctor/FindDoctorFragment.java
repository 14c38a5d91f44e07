/*
 * A fragment that shows the find-a-doctor entry menu. It puts the second-treatment layout under
 * its own root and sends taps on the hospital, expert and guide tiles to their activities. It also
 * hides the host activity's back button and sets the host's title.
 */
package com.zenrolia.android.activities.doctor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.hospital.GuideCounterBasicInfoActivity;

@SuppressLint("InflateParams")
public class FindDoctorFragment extends Fragment implements View.OnClickListener {

	public static int step = 0;
	private LinearLayout root;
	private View selectView;
	private TextView tv_back;
	private TextView tv_title;
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, hence the InflateParams suppression; the fragment's container
		// attaches the returned view.
		return initViews(inflater.inflate(R.layout.fragment_find_doctor, null));
	}

	private View initViews(View layout) {
		root = (LinearLayout) layout;
		selectView = LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_second_treatment, null);
		root.addView(selectView);


		// Looked up through root, so the tiles may come from the appended second-treatment layout.
		LinearLayout ll_find_hospital = (LinearLayout) root
				.findViewById(R.id.ll_find_hospital);
		LinearLayout ll_find_doctor = (LinearLayout) root
				.findViewById(R.id.ll_find_doctor);
		LinearLayout ll_intelligent_guide = (LinearLayout) root
				.findViewById(R.id.ll_intelligent_guide);

		ll_find_hospital.setOnClickListener(this);
		ll_find_doctor.setOnClickListener(this);
		ll_intelligent_guide.setOnClickListener(this);
		
		// The title views belong to the host activity's layout, so they must exist there when
		// onCreateView runs, or these calls throw.
		tv_back = (TextView) getActivity().findViewById(R.id.title_back);
		tv_back.setVisibility(View.GONE);
		
		tv_title = (TextView) getActivity().findViewById(R.id.title_desc);
		tv_title.setText(getString(R.string.find_doctor));

		return root;
	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_find_hospital://找医院
			Intent intent = new Intent(getActivity(),HospitalFilterActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_find_doctor://找专家
			// Reuses the intent declared in the first case, because all cases of a switch share
			// one scope.
			intent = new Intent(getActivity(),DoctorFilterActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_intelligent_guide://智能导诊
			
			intent = new Intent(getActivity(),
					GuideCounterBasicInfoActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	

}
