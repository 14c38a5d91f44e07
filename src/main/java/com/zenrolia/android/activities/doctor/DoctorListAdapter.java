/*
 * Binds a list of doctor rows, each a map of string keys, to one of two layouts. The layout
 * depends on whether "op_date" holds an appointment date. getView reads name, job, hospital,
 * department, goodat, avatar, badge flags and a JSON "comment" string from each map. The score
 * list in that comment is turned into title/score maps for ScorePadAdapter. In the appointment
 * layout the appointment label opens DoctorDetailsActivity for that row's doctor id.
 */
package com.zenrolia.android.activities.doctor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.utils.MethodsUtils;
import com.zenrolia.android.widgets.CustomGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorListAdapter extends BaseAdapter {
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private Context context;
	private List<Map<String, Object>> list;
	DisplayImageOptions options;

	/**
	 * Values returned by getItemViewType; they must stay in the range 0 to getViewTypeCount() - 1.
	 */
	final int TYPE_NO_APPOINTMENT = 0, TYPE_APPOINTMENT = 1;

	public DoctorListAdapter(Context context, List<Map<String, Object>> list) {
		this.context = context;
		this.list = list;
		// A gray color stands in while the avatar loads and when the URI is empty or fails to
		// load; loaded images are kept in memory.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.gray_list_bg)
				.showImageForEmptyUri(R.color.gray_list_bg)
				.showImageOnFail(R.color.gray_list_bg).cacheInMemory(true)
				.build();
	}

	/**
	 * 追加数据；遍历中出现的ConcurrentModificationException被忽略。
	 * 
	 * @param addList
	 */
	public void addList(List<Map<String, Object>> addList) {
		// Appends to the same list given to the constructor, in order; the adapter itself does not
		// call notifyDataSetChanged.
		try {
			for (Map<String, Object> m : addList)
				list.add(m);
		} catch (ConcurrentModificationException e) {
		}
	}

	public List<Map<String, Object>> getlist() {
		return list;
	}

	@Override
	public int getCount() {
		Log.i("list.size", list.size() + "::");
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

	@Override
	public int getItemViewType(int position) {
		// Every row map must hold a non-null op_date. An empty string or the text "null" gives the
		// left, no-appointment layout; any other value, such as a date string, gives the right
		// layout.
		if (list.get(position).get("op_date").toString().equals("")
				|| list.get(position).get("op_date").toString().equals("null")) {
			return TYPE_NO_APPOINTMENT;
		}
		return TYPE_APPOINTMENT;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertview, ViewGroup parent) {

		ViewHolder viewHolder = null;
		ViewHolder viewHolder1 = null;
		// A recycled convertview always comes from the same view type, so its tag holds the holder
		// built for that layout.
		int type = getItemViewType(position);
		if (convertview == null) {
			switch (type) {
			case TYPE_NO_APPOINTMENT:
				convertview = LayoutInflater.from(context).inflate(
						R.layout.activity_doctor_list_item_left, null);

				viewHolder = new ViewHolder();
				viewHolder.iv_avatar = (ImageView) convertview
						.findViewById(R.id.iv_avatar);
				viewHolder.tv_name = (TextView) convertview
						.findViewById(R.id.tv_name);
				viewHolder.tv_department = (TextView) convertview
						.findViewById(R.id.tv_department);
				viewHolder.tv_good_at = (TextView) convertview
						.findViewById(R.id.tv_good_at);
				viewHolder.iv_professional = (ImageView) convertview
						.findViewById(R.id.iv_professional);
				viewHolder.iv_real_name = (ImageView) convertview
						.findViewById(R.id.iv_real_name);
				viewHolder.tv_appointment = (TextView) convertview
						.findViewById(R.id.tv_appointment);
				viewHolder.tv_score = (TextView) convertview
						.findViewById(R.id.tv_score);
				viewHolder.tv_total = (TextView) convertview
						.findViewById(R.id.tv_total);
				viewHolder.rb_total = (RatingBar) convertview
						.findViewById(R.id.rb_total);
				viewHolder.expandable = (LinearLayout) convertview
						.findViewById(R.id.expandable);
				viewHolder.expandable_toggle_button = (LinearLayout) convertview
						.findViewById(R.id.expandable_toggle_button);
				viewHolder.gv = (CustomGridView) convertview
						.findViewById(R.id.gv_score);
				convertview.setTag(viewHolder);
				break;

			case TYPE_APPOINTMENT:
				convertview = LayoutInflater.from(context).inflate(
						R.layout.activity_doctor_list_item_right, null);
				viewHolder1 = new ViewHolder();
				viewHolder1.iv_avatar = (ImageView) convertview
						.findViewById(R.id.iv_avatar);
				viewHolder1.tv_name = (TextView) convertview
						.findViewById(R.id.tv_name);
				viewHolder1.tv_department = (TextView) convertview
						.findViewById(R.id.tv_department);
				viewHolder1.tv_good_at = (TextView) convertview
						.findViewById(R.id.tv_good_at);
				viewHolder1.iv_professional = (ImageView) convertview
						.findViewById(R.id.iv_professional);
				viewHolder1.iv_real_name = (ImageView) convertview
						.findViewById(R.id.iv_real_name);
				viewHolder1.tv_appointment = (TextView) convertview
						.findViewById(R.id.tv_appointment);
				viewHolder1.tv_score = (TextView) convertview
						.findViewById(R.id.tv_score);
				viewHolder1.tv_total = (TextView) convertview
						.findViewById(R.id.tv_total);
				viewHolder1.rb_total = (RatingBar) convertview
						.findViewById(R.id.rb_total);
				viewHolder1.expandable = (LinearLayout) convertview
						.findViewById(R.id.expandable);
				viewHolder1.expandable_toggle_button = (LinearLayout) convertview
						.findViewById(R.id.expandable_toggle_button);
				viewHolder1.gv = (CustomGridView) convertview
						.findViewById(R.id.gv_score);
				convertview.setTag(viewHolder1);
				break;
			}
		} else {
			switch (type) {
			case TYPE_NO_APPOINTMENT:
				viewHolder = (ViewHolder) convertview.getTag();
				break;
			case TYPE_APPOINTMENT:
				viewHolder1 = (ViewHolder) convertview.getTag();
				break;
			}
		}

		// Both branches now use one holder variable; only the one matching type was filled.
		viewHolder = type == TYPE_NO_APPOINTMENT ? viewHolder : viewHolder1;

		if (type == TYPE_NO_APPOINTMENT) {
			viewHolder.expandable.setBackgroundResource(R.drawable.thedrop_downbox_left);
			viewHolder.tv_appointment.setText(context.getString(R.string.non_appointment));
			// Concatenating with "" makes both an Integer 0 and the string "0" match, hiding the
			// score toggle.
			if (TextUtils.equals("0", "" +list.get(position).get("visible_score"))){
				viewHolder.expandable_toggle_button.setVisibility(View.GONE);
			} else {
				viewHolder.expandable_toggle_button.setVisibility(View.VISIBLE);
			}
			
		} else {
			
			if (TextUtils.equals("0", "" +list.get(position).get("visible_score"))){
				viewHolder.expandable_toggle_button.setVisibility(View.GONE);
			} else {
				viewHolder.expandable_toggle_button.setVisibility(View.VISIBLE);
			}
			
			viewHolder.expandable.setBackgroundResource(R.drawable.thedrop_downbox_right);
			// Label reads the appointment text, a space and op_date converted to "MM-dd" by
			// MethodsUtils.DateConvert.
			viewHolder.tv_appointment
					.setText(context.getString(R.string.appointment)
							+ " "
							+ MethodsUtils.DateConvert(list.get(position)
									.get("op_date").toString(), "MM-dd"));
			// The listener is set on every bind, so a recycled view opens the doctor of the row it
			// now shows.
			viewHolder.tv_appointment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent doc_intent = new Intent(context,
							DoctorDetailsActivity.class);
					// The id goes as a string, and the detail screen opens on page index 1 with
					// external_reference set.
					doc_intent.putExtra("doctor_id",
							list.get(position).get("id") + "");
					doc_intent.putExtra("current_page", 1);
					doc_intent.putExtra("external_reference", true);
					context.startActivity(doc_intent);
				}
			});
		}

		// Avatar URL comes from the "avatar" entry; a missing key throws before loading starts.
		ImageLoader.getInstance().displayImage(
				list.get(position).get("avatar").toString(),
				viewHolder.iv_avatar, options);

		// 姓名+职称
		viewHolder.tv_name
				.setText(list.get(position).get("name").toString()
						+ " "
						+ list.get(position).get("job").toString());
		// 医院+科室
		viewHolder.tv_department.setText(list.get(position).get("hospital")
				.toString()
				+ " " + list.get(position).get("department").toString());
		// 擅长
		viewHolder.tv_good_at.setText(list.get(position).get("goodat")
				.toString());
		// 是否专家
		if (Integer.valueOf(list.get(position).get("expert").toString()) == 0)
			viewHolder.iv_professional.setVisibility(View.GONE);
		else
			viewHolder.iv_professional.setVisibility(View.VISIBLE);

		// 是否实名
		if (Integer.valueOf(list.get(position).get("verift").toString()) == 0)
			viewHolder.iv_real_name.setVisibility(View.GONE);
		else
			viewHolder.iv_real_name.setVisibility(View.VISIBLE);

		// "comment" is a JSON string holding "composite" (score and name) and "score_list";
		// "composite" is itself read as a string and parsed again.
		try {
			JSONObject jsonObject = new JSONObject(list.get(position)
					.get("comment").toString());
			JSONObject composite = new JSONObject(
					jsonObject.getString("composite"));
			viewHolder.tv_score.setText(composite.getString("score"));
			viewHolder.tv_total.setText(composite.getString("name"));
			// Stars are floored, so a score of "4.6" shows 4.0 stars while tv_score still shows
			// "4.6".
			viewHolder.rb_total
					.setRating((float) Math.floor(Double.parseDouble(composite
							.getString("score"))));

			// When parsing fails the trace is printed and the score views keep what they held from
			// the previous bind.
			JSONArray jsonArray = new JSONArray(
					jsonObject.getString("score_list"));
			Log.i("listsize", jsonArray.length() + "...");
			viewHolder.gv.setAdapter(new ScorePadAdapter(context,
					jsonConvert(jsonArray)));
			viewHolder.gv.setSelector(android.R.color.transparent);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertview;
	}

	/**
	 * Turns each {name, score} element into {title, score}, e.g. {"name":"Skill","score":"5"}
	 * becomes title Skill, score 5. Any element that is not an object throws JSONException.
	 */
	List<Map<String, Object>> jsonConvert(JSONArray jsonArray)
			throws JSONException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", jsonObject.get("name"));
			map.put("score", jsonObject.get("score"));
			list.add(map);
		}
		return list;
	}

	/**
	 * Caches view lookups per inflated row and is stored as the row's tag; both layouts share
	 * these ids.
	 */
	class ViewHolder {
		ImageView iv_avatar;
		TextView tv_name;
		TextView tv_department;
		TextView tv_good_at;
		ImageView iv_professional;
		ImageView iv_real_name;
		TextView tv_appointment;
		TextView tv_score;
		TextView tv_total;
		RatingBar rb_total;
		LinearLayout expandable;
		LinearLayout expandable_toggle_button;
		CustomGridView gv;
	}

}
