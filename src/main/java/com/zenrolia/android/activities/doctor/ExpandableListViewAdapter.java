/*
 * Shows departments as expandable groups with their sub-departments as children, bound by name
 * into dep_list_group and dep_list_child, which share the tv_name id. Positions index straight
 * into the list and into each group's getSub_department list. Children are selectable, so a tap on
 * one reaches the list's child click listener.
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
import com.zenrolia.android.model.Department;
import com.zenrolia.android.model.SubDepartment;

import java.util.List;

/**
 * Departments as groups, their sub-departments as children.
 */
public class ExpandableListViewAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<Department> list;

	public ExpandableListViewAdapter(Context context, List<Department> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getGroupCount() {
		// The list passed in must not be null.
		return list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<SubDepartment> subs = list.get(groupPosition).getSub_department();
		// A department with no sub_department list shows as a group with no children.
		return subs == null ? 0 : subs.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return list.get(groupPosition).getSub_department().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups, so ids are reported as not stable.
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
			convertView = LayoutInflater.from(context).inflate(R.layout.dep_list_group, null);
		}
		((TextView) convertView.findViewById(R.id.tv_name)).setText(list.get(groupPosition).getDepartment_name());
		return convertView;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.dep_list_child, null);
		}
		((TextView) convertView.findViewById(R.id.tv_name)).setText(list.get(groupPosition).getSub_department()
				.get(childPosition).getDepartment_name());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets child click listeners receive taps on sub-departments.
		return true;
	}
}
