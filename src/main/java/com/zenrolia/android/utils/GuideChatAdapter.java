/*
 * Binds chat rows to list items with two view types, one per side. getView inflates the side's
 * layout only when no view is recycled. On every call it finds the time, message and avatar views,
 * formats the time, and asks the shared ImageLoader to show that side's avatar URL, using the
 * row's placeholder.
 */
package com.zenrolia.android.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenrolia.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Chat rows: "person" 0 is the other side (left, app_chat_layout), 1 the user (right,
 * customer_chat_layout). "image" is the left side's placeholder drawable (-1 for none), "text" the
 * message and "time" its epoch seconds.
 */
public class GuideChatAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String, Object>> list;
	private String otherAvatar;
	private String userAvatar;
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public GuideChatAdapter(Context context, List<HashMap<String, Object>> list, String otherAvatar, String userAvatar) {
		this.context = context;
		this.list = list;
		this.otherAvatar = otherAvatar;
		this.userAvatar = userAvatar;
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

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// The cast expects an Integer under "person". Any value other than 0 gives type 1, the
		// user's side, and a missing key throws NullPointerException on unboxing.
		return ((Integer) list.get(position).get("person")) == 0 ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> row = list.get(position);
		boolean other = getItemViewType(position) == 0;
		// Reuse works because ListView, told of two view types, only hands back a view inflated
		// for the same side.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					other ? R.layout.app_chat_layout : R.layout.customer_chat_layout, parent, false);
		}
		TextView time = (TextView) convertView.findViewById(other ? R.id.conversation_time_app : R.id.conversation_time_cust);
		TextView msg = (TextView) convertView.findViewById(other ? R.id.app_msg : R.id.customer_msg);
		ImageView avatar = (ImageView) convertView.findViewById(other ? R.id.app_chat_img : R.id.customer_chat_img);

		// Seconds become milliseconds for Date: 60 becomes 60000, one minute after the epoch,
		// shown in the device's time zone. The Number cast accepts an Integer or a Long.
		time.setText(format.format(new Date(((Number) row.get("time")).longValue() * 1000L)));
		msg.setText((String) row.get("text"));

		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
		// Options are rebuilt per row because a recycled view can move to a row with a different
		// placeholder. With -1 no placeholder is set, and the URL depends only on the side, not
		// the row.
		int image = (Integer) row.get("image");
		if (image != -1) {
			options.showImageOnLoading(image).showImageForEmptyUri(image).showImageOnFail(image);
		}
		ImageLoader.getInstance().displayImage(other ? otherAvatar : userAvatar, avatar, options.build());
		return convertView;
	}
}
