/*
 * Fills score cells, one per map, with the map's "title" and "score" values. Cells are reused
 * without a holder, so both text views are looked up on every bind.
 */
package com.zenrolia.android.activities.doctor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenrolia.android.R;

import java.util.List;
import java.util.Map;

/**
 * Score cells from maps with "title" and "score".
 */
public class ScorePadAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> list;

	public ScorePadAdapter(Context context, List<Map<String, Object>> list) {
		this.context = context;
		this.list = list;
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
		// Inflate only when no recycled cell is offered.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.doctor_score_pad_item, null);
		}
		((TextView) convertView.findViewById(R.id.tv_title)).setText(list.get(position).get("title") + "");
		((TextView) convertView.findViewById(R.id.tv_score)).setText(list.get(position).get("score") + "");
		return convertView;
	}
}
