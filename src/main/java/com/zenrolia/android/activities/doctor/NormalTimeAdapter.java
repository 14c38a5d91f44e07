/*
 * Renders each timetable day as one list row: a date label over morning and afternoon columns
 * filled with views built from JSON slot objects. Each row map must hold "date" in epoch seconds
 * and "am" and "pm" as JSONArrays. The type fixed at construction picks the fill. TYPE_NORMAL
 * shows at most one slot per half-day, as a check mark that opens RegularClinicReservation or as
 * placeholder text. Any other type lists every slot as a doctor name that opens
 * DoctorDetailsActivity.
 */
package com.zenrolia.android.activities.doctor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.RegularClinicReservation;
import com.zenrolia.android.utils.MethodsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NormalTimeAdapter extends BaseAdapter {

	private Context context;
	List<Map<String, Object>> list = null;
	/**
	 * getView compares this only to TYPE_NORMAL, so any other value is handled like TYPE_SPECIAL.
	 */
	private int type = 0;
	static final int TYPE_NORMAL = 0;
	static final int TYPE_SPECIAL = 1;

	public NormalTimeAdapter(Context context, List<Map<String, Object>> list,
			int type) {
		this.context = context;
		this.list = list;
		this.type = type;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : -1;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "InflateParams", "SimpleDateFormat" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row stores its ViewHolder as the view tag, so a recycled convertView skips the
		// findViewById lookups.
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.department_time_list_item, null);
			viewHolder.tv_week = (TextView) convertView
					.findViewById(R.id.tv_week);
			viewHolder.ll_am = (LinearLayout) convertView
					.findViewById(R.id.ll_am);
			viewHolder.ll_pm = (LinearLayout) convertView
					.findViewById(R.id.ll_pm);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The stored value is in seconds and Date takes milliseconds, so 86400 becomes 86400000. A
		// non-numeric value makes parseLong throw NumberFormatException, which the JSONException
		// catch below does not handle.
		Date day = new Date(Long
				.parseLong(list.get(position).get("date").toString()) * 1000);
		// The pattern "MM-dd E" gives a two-digit month and day followed by the default locale's
		// short weekday name.
		SimpleDateFormat sm = new SimpleDateFormat("MM-dd E");
		String date = sm.format(day);
		Log.i("date", (Long.parseLong(list.get(position).get("date").toString()) * 1000)
				+ "::" + date);
		viewHolder.tv_week.setText(date);

		JSONArray am_ar = (JSONArray) list.get(position).get("am");
		JSONArray pm_ar = (JSONArray) list.get(position).get("pm");
		// A recycled row still holds the slot views of the row it showed before. Clearing first
		// keeps them from piling up as the list scrolls.
		viewHolder.ll_am.removeAllViews();
		viewHolder.ll_pm.removeAllViews();
		
		try {
			// In this branch an empty half-day adds nothing and its column stays blank. The other
			// branch adds the placeholder text instead.
			if (type == TYPE_NORMAL) {
				Log.i("fuck1", am_ar.length() + "::" + pm_ar.length());
				if (am_ar.length() > 0) {
					// Only index 0 is read here. An is_amount of 1 gives the clickable check mark,
					// and any other number gives the placeholder.
					JSONObject am_jo = (JSONObject) am_ar.get(0);
					if (am_jo.getInt("is_amount") == 1) {
						viewHolder.ll_am.addView(createImageView(am_jo));
					} else {
						viewHolder.ll_am.addView(createTextView(null));
					}
				}
				if (pm_ar.length() > 0) {
					JSONObject pm_jo = (JSONObject) pm_ar.get(0);
					if (pm_jo.getInt("is_amount") == 1) {
						viewHolder.ll_pm.addView(createImageView(pm_jo));
					} else {
						viewHolder.ll_pm.addView(createTextView(null));
					}
				}
			} else {
				Log.i("fuck2", am_ar.length() + "::" + pm_ar.length());
				if (am_ar.length() > 0) {
					for (int i = 0; i < am_ar.length(); i++) {
						JSONObject am_jo = (JSONObject) am_ar.get(i);
						viewHolder.ll_am.addView(createTextView(am_jo));
						
					}
				} else {
					viewHolder.ll_am.addView(createTextView(null));
				}
				if (pm_ar.length() > 0) {
					for (int i = 0; i < pm_ar.length(); i++) {
						JSONObject pm_jo = (JSONObject) pm_ar.get(i);
						viewHolder.ll_pm.addView(createTextView(pm_jo));
					}
				} else {
					viewHolder.ll_pm.addView(createTextView(null));
				}
			}
		} catch (JSONException e) {
			// A slot that fails to parse stops filling the row at that point. Views already added
			// stay, and the row is still returned.
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		TextView tv_week;
		LinearLayout ll_am;
		LinearLayout ll_pm;
	}

	/**
	 * The slot's hospital_id is passed under the extra key "hospital_id".
	 */
	private ImageView createImageView(JSONObject object) throws JSONException {
		ImageView iv = new ImageView(context);
		iv.setImageResource(R.drawable.check_mark);
		// The id is read before the listener is made, so a missing key throws while the row is
		// built, and a click uses the value captured then.
		final String id = object.getString("hospital_id");  
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, RegularClinicReservation.class).
						putExtra("hospital_id", id));
			}
		});
		return iv;
	}
	
	private TextView createTextView(JSONObject object) throws JSONException {
		// Each text wraps its content and gets a top margin of MethodsUtils.dip2px(context, 3), so
		// stacked names are spaced apart.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, MethodsUtils.dip2px(context, 3), 0, 0);
		
		TextView tv = new TextView(context);
		tv.setTextSize(14);
		tv.setTextColor(context.getResources().getColor(R.color.blue_text_deep));
		tv.setLayoutParams(lp);
		// A null object produces the placeholder: the "non" string with no click listener.
		if(object == null){
			tv.setText(context.getResources().getString(R.string.non));
		}else{
			tv.setText(object.getString("doctor_name"));
			final String id = object.getString("doctor_id");
			tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context,DoctorDetailsActivity.class)
					.putExtra("doctor_id", id));
				}
			});
		}
		return tv;
	}

}
