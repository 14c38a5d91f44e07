/*
 * Shows a doctor's speciality diseases in an expandable list. Each SDisease is a group showing its
 * name and overall score, and the maps in its score_list become that group's child rows with a
 * name and a score. Rows are inflated once and refilled on reuse, looking their text views up each
 * time.
 */
package com.zenrolia.android.activities.doctor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.beans.Doctordetail;

import java.util.List;
import java.util.Map;

/**
 * One group per speciality disease (name and score); its children are the single scores.
 */
public class DoctorScoreAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<Doctordetail.SDisease> list;

	public DoctorScoreAdapter(Context context, List<Doctordetail.SDisease> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getGroupCount() {
		// A null list means no groups, so the other methods are only asked for positions that
		// exist.
		return list == null ? 0 : list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A disease without a score_list has no children rather than failing.
		List<Map<String, String>> scores = list.get(groupPosition).getScore_list();
		return scores == null ? 0 : scores.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return list.get(groupPosition).getScore_list().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids restart at 0 in every group, which is why hasStableIds reports false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_doctor_detail_score_group, null);
		}
		Doctordetail.SDisease disease = list.get(groupPosition);
		((TextView) convertView.findViewById(R.id.doctor_ill_name)).setText(disease.getDisease_name());
		((TextView) convertView.findViewById(R.id.doctor_ill_score)).setText(disease.getScore());
		return convertView;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_doctor_detail_score_child, null);
		}
		Map<String, String> score = list.get(groupPosition).getScore_list().get(childPosition);
		((TextView) convertView.findViewById(R.id.a_title)).setText(score.get("name"));
		((TextView) convertView.findViewById(R.id.a_number)).setText(score.get("score"));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Score rows are display only, so child clicks are not reported.
		return false;
	}
}
