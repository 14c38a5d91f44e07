/*
 * Shows one doctor's profile: a row per linked hospital and department, the "good at" text, an
 * expandable list of speciality diseases and the introduction text. onCreateView inflates the
 * layout, looks up the views and keeps the inflater. setDoctorDetail must run after that, because
 * it fills those views and inflates the hospital rows with the stored inflater. Each expand or
 * collapse of the disease list leaves at most one group open and resets the list's fixed height,
 * so the height tracks the rows now shown.
 */
package com.zenrolia.android.activities.doctor;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.beans.Doctordetail;
import com.zenrolia.android.utils.MethodsUtils;

import java.util.List;

@SuppressLint("InflateParams")
public class DoctorIntroduceFragment extends Fragment {

	private ExpandableListView doctor_score_list;
	LinearLayout doctor_intro_top;
	TextView doctor_introduce;
	LinearLayout doctor_intro_skilled;
	TextView doctor_googat;
	LinearLayout doctor_intro_ill;
	LinearLayout doctor_intro_details;

	List<View> hospitalList;
	List<View> illList;

	int googatHeight;
	int introduceHeight;

	private List<Doctordetail.SDisease> group;

	LinearLayout root_view;

	LayoutInflater inflater;

	Doctordetail doctordetail;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Kept so setDoctorDetail can inflate hospital rows after the view is created.
		this.inflater = inflater;
		return initViews(inflater.inflate(R.layout.doctor_introduce_main, null));
	}

	private View initViews(View v) {
		root_view = (LinearLayout) v.findViewById(R.id.root_view);
		doctor_intro_top = (LinearLayout) v
				.findViewById(R.id.doctor_intro_top);
		doctor_intro_skilled = (LinearLayout) v
				.findViewById(R.id.doctor_intro_skilled);
		doctor_intro_ill = (LinearLayout) v.findViewById(R.id.doctor_intro_ill);
		doctor_intro_details = (LinearLayout) v
				.findViewById(R.id.doctor_intro_details);

		doctor_score_list = (ExpandableListView) v
				.findViewById(R.id.doctor_score_list);
		// 不让默认的向下箭头出现
		doctor_score_list.setGroupIndicator(null);
		// 点击一个，收起其余
		doctor_score_list
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
					@Override
					public void onGroupExpand(int groupPosition) {
						// group is set in setDoctorDetail, which also sets the adapter, so it
						// exists before any group can expand. Collapsing every other index keeps
						// one group open; expanding group 2 of 4 collapses 0, 1 and 3.
						for (int i = 0; i < group.size(); i++) {
							if (groupPosition != i) {
								doctor_score_list.collapseGroup(i);
							}
						}
						// The open group's children change the list's content height, so the fixed
						// height is measured again.
						setExpandableListViewHeight();
					}
				});
		doctor_score_list
				.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

					@Override
					public void onGroupCollapse(int groupPosition) {
						setExpandableListViewHeight();

					}
				});
		doctor_googat = (TextView) v.findViewById(R.id.doctor_goodat);
		doctor_introduce = (TextView) v.findViewById(R.id.doctor_introduce);
		return v;
	}

	public void setDoctorDetail(Doctordetail dt) {
		List<Doctordetail.DDoctorLink> doctor_link = dt.getDoctor_link();
		// Rows are appended to doctor_intro_top; a second call adds a second set next to the
		// first. Each row reads "hospital-department", e.g. "City Hospital-Cardiology".
		for (int i = 0; i < doctor_link.size(); i++) {
			Doctordetail.DDoctorLink doctorlink = doctor_link.get(i);
			View view = inflater.inflate(R.layout.doctor_hospital_item, null);
			TextView textview = (TextView) view
					.findViewById(R.id.doctor_hospital_name);
			textview.setText(doctorlink.getHospital_name() + "-"
					+ doctorlink.getDepartment_name());
			doctor_intro_top.addView(view);
		}
		doctor_googat.setText(dt.getDoctor_goodat());
		group = dt.getSpeciality_disease();
		doctor_score_list.setAdapter(new DoctorScoreAdapter(getActivity(),
				group));
		// Runs after setAdapter so the measured height covers the new groups.
		setExpandableListViewHeight();
		doctor_introduce.setText(dt.getDoctor_intro());
	}

	/**
	 * 重设ExpandableListView高度
	 * */
	private void setExpandableListViewHeight() {
		// Width fills the parent; height is a fixed pixel value from
		// MethodsUtils.getViewMeasuredHeight, so the list takes the height of its current content.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				MethodsUtils.getViewMeasuredHeight(doctor_score_list));
		doctor_score_list.setLayoutParams(lp);
	}

}
