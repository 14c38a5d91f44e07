/*
 * Binds one department row per map into department_list_item, reusing recycled rows through a
 * ViewHolder stored as the row's tag. addList appends a further page of maps to the same list
 * object that getlist hands out, so the caller decides when the view refreshes. Every map value is
 * shown through string concatenation, so any object type prints.
 */
package com.zenrolia.android.activities.doctor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrolia.android.R;

import java.util.List;
import java.util.Map;

/**
 * Department rows from maps with id, hospital, department, level, safe ("1" = medical insurance)
 * and area.
 */
public class DepartmentAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference; addList and any caller of getlist change what the adapter shows.
	 */
	private List<Map<String, Object>> list;

	public DepartmentAdapter(Context context, List<Map<String, Object>> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Only appends; the list view shows the new rows once the caller calls notifyDataSetChanged.
	 */
	public void addList(List<Map<String, Object>> addList) {
		list.addAll(addList);
	}

	public List<Map<String, Object>> getlist() {
		return list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its views looked up once; a recycled row brings its holder
		// back through the tag, so the tag must always hold a ViewHolder.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.department_list_item, null);
			holder = new ViewHolder();
			holder.tv_department_name = (TextView) convertView.findViewById(R.id.tv_department_name);
			holder.tv_hospital_name = (TextView) convertView.findViewById(R.id.tv_hospital_name);
			holder.tv_level = (TextView) convertView.findViewById(R.id.tv_level);
			holder.ll_medical_insurance = (LinearLayout) convertView.findViewById(R.id.ll_medical_insurance);
			holder.tv_area = (TextView) convertView.findViewById(R.id.tv_area);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = list.get(position);
		// Appending "" turns any value into text; a missing key shows as the word null.
		holder.tv_department_name.setText(map.get("department") + "");
		holder.tv_hospital_name.setText(map.get("hospital") + "");
		holder.tv_level.setText(map.get("level") + "");
		// Comparing text lets both the string "1" and the integer 1 show the insurance badge;
		// anything else, including null, hides it with GONE so it takes no space.
		holder.ll_medical_insurance.setVisibility("1".equals(map.get("safe") + "") ? View.VISIBLE : View.GONE);
		holder.tv_area.setText(map.get("area") + "");
		return convertView;
	}

	class ViewHolder {
		TextView tv_department_name, tv_hospital_name, tv_level, tv_area;
		LinearLayout ll_medical_insurance;
	}
}
