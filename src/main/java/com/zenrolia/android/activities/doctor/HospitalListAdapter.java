/*
 * Binds one hospital row per map into hospital_list_item: the avatar through the shared
 * ImageLoader, plus name, level, insurance badge, distance and area. Recycled rows keep their
 * looked-up views in a ViewHolder tag. addList appends a further page to the same list object that
 * getlist returns. One set of display options, built in the constructor, is reused for every
 * avatar.
 */
package com.zenrolia.android.activities.doctor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * Hospital rows from maps with id, avatar, name, level, safe ("1" = medical insurance), distance
 * and area.
 */
public class HospitalListAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> list;
	/**
	 * Shows the gray list background colour while loading, when the URI is empty and when loading
	 * fails. Decoded avatars are kept in memory so scrolling back does not decode them again.
	 */
	DisplayImageOptions options;

	public HospitalListAdapter(Context context, List<Map<String, Object>> list) {
		this.context = context;
		this.list = list;
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.gray_list_bg)
				.showImageForEmptyUri(R.color.gray_list_bg)
				.showImageOnFail(R.color.gray_list_bg).cacheInMemory(true)
				.build();
	}

	public void addList(List<Map<String, Object>> addList) {
		// Appends without refreshing; the caller calls notifyDataSetChanged afterwards.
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
		// Inflate and look up once per new row; recycled rows bring their holder back from the
		// tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.hospital_list_item, null);
			holder = new ViewHolder();
			holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_level = (TextView) convertView.findViewById(R.id.tv_level);
			holder.ll_medical_insurance = (LinearLayout) convertView.findViewById(R.id.ll_medical_insurance);
			holder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
			holder.tv_area = (TextView) convertView.findViewById(R.id.tv_area);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = list.get(position);
		// Called on every bind, so a recycled ImageView is given this row's avatar instead of
		// keeping the previous row's.
		ImageLoader.getInstance().displayImage(map.get("avatar") + "", holder.iv_avatar, options);
		holder.tv_name.setText(map.get("name") + "");
		holder.tv_level.setText(map.get("level") + "");
		// "1" as text or as a number shows the badge; any other value hides it with GONE.
		holder.ll_medical_insurance.setVisibility("1".equals(map.get("safe") + "") ? View.VISIBLE : View.GONE);
		// Distance is shown as given, with no unit or rounding added here.
		holder.tv_distance.setText(map.get("distance") + "");
		holder.tv_area.setText(map.get("area") + "");
		return convertView;
	}

	class ViewHolder {
		ImageView iv_avatar;
		TextView tv_name, tv_level, tv_distance, tv_area;
		LinearLayout ll_medical_insurance;
	}
}
