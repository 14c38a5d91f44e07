/*
 * Shows the signed-in user's followed doctors as a paged list that loads more as the user scrolls.
 * getListItem inflates the layout and then calls initListView, which adds a status footer, a
 * scroll listener and an append callback before requesting page 1. mHander parses each response:
 * page 1 builds a new DoctorAdapter, and later pages are appended through the callback. The fields
 * PAGE, loading, nodata and isLastRow decide when scrolling may ask for another page. The adapter
 * binds the rows, opens a doctor's details, and cancels a follow; a cancel that the server accepts
 * reloads the list from page 1.
 */
package com.zenrolia.android.activities.person;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.doctor.DoctorDetailsActivity;
import com.zenrolia.android.beans.PDoctorInfo;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.widgets.CustomDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ConcurrentModificationException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("InflateParams")
public class DoctorFragment {

	ListView doctorListView;

	private DoctorAdapter mAdapter;

	HttpInteractive httpInstance;
	Context context;
	Gson gson;
	/**
	 * 1-based page number sent with each request; the scroll listener raises it before asking, and
	 * a value of 1 makes mHander rebuild the adapter.
	 */
	private int PAGE = 1;// 页索引初始值
	/**
	 * A response holding fewer items than this is taken as the last page.
	 */
	private int PAGESIZE = 7;// 运行加载数量

	/**
	 * Set once the list's last row, which can be the footer, is visible; only an appended later
	 * page clears it.
	 */
	boolean isLastRow = false;
	/**
	 * True after a short page, which stops scroll loading until a full page comes back.
	 */
	boolean nodata = false;
	boolean loading = false; // 一页正在加载

	DisplayImageOptions options;

	private ProgressBar progressBar;

	private TextView tv_loading;

	public DoctorFragment() {

	}

	/**
	 * Only this constructor sets context, which the footer, the requests and the handlers all
	 * read.
	 */
	public DoctorFragment(Context context) {
		this.context = context;
		initImageLoader();
	}

	/**
	 * Must run before any other member is used: it sets doctorListView and gson, and through
	 * initListView it starts the first request.
	 */
	public View getListItem(LayoutInflater inflater) {

		View rootView = inflater.inflate(R.layout.person_attention_doctor_list,
				null);

		doctorListView = (ListView) rootView
				.findViewById(R.id.person_attention_doctor_list);

		gson = new Gson();

		initListView();

		return rootView;
	}

	public void initListView() {
		// The footer holds the spinner and text that mHander updates; it is disabled so it does
		// not act as a row. It is added before the first response sets the adapter.
		View footerView = LayoutInflater.from(context).inflate(
				R.layout.list_item_footer, null);
		footerView.setClickable(false);
		progressBar = (ProgressBar) footerView.findViewById(R.id.pb_loading);
		tv_loading = (TextView) footerView.findViewById(R.id.tv_loading);
		footerView.setEnabled(false);
		doctorListView.addFooterView(footerView);
		doctorListView.setOnScrollListener(sl);

		// Used only for pages after the first, when mAdapter already exists.
		loadCompleteListener = new DoctorLoadComplete() {

			@Override
			public void loadComplete(List<PDoctorInfo> list) {
				mAdapter.addList(list);
				mAdapter.notifyDataSetChanged();
			}
		};

		initHttpRequest();
	}

	/**
	 * Posts the session with the current PAGE and PAGESIZE without changing PAGE; the result
	 * arrives in mHander, which clears loading again.
	 */
	public void initHttpRequest() {
		loading = true;
		httpInstance = HttpInteractive.getInstance();
		RequestParams param = httpInstance.getRequestParams();
		String session = httpInstance.getSession(context);
		param.put("__session", session);
		param.put("page", PAGE);
		param.put("pagesize", PAGESIZE);
		httpInstance.post("/attention/doctor", param, mHander);
	}

	private AbsListView.OnScrollListener sl = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// totalItemCount includes the footer: with 10 items plus the footer, first visible row
			// 6 and 5 visible rows gives 6 + 5 == 11, so the bottom is reached.
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0) {
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Requests the next page only when scrolling has stopped at the bottom, the last
			// response was a full page and no page is in flight.
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& !nodata && !loading) {
				// Raising PAGE first makes the request ask for the next page, for example 2 after
				// 1.
				PAGE++;
				initHttpRequest();
			}
		}
	};

	public void initImageLoader() {
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.gray_bg)
				.showImageForEmptyUri(R.color.gray_bg)
				.showImageOnFail(R.color.gray_bg).cacheInMemory(true).build();

	}

	/**
	 * Clears loading on both success and failure so that the scroll listener can ask again.
	 */
	private AsyncHttpResponseHandler mHander = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] header,
				byte[] responceResults) {
			loading = false;
			// An Integer result is ignored apart from clearing loading; only a String body is read
			// as JSON.
			Object data = JsonParser.parse(statusCode, responceResults,
					(Activity) context);
			if (!(data instanceof Integer)) {
				if (data != null && data instanceof String) {
					// The body must be an object with a "list" array, which Gson turns into
					// PDoctorInfo items.
					JsonArray jsonArray = JsonParser
							.getJsonObject((String) data).getAsJsonArray(
									"list");
					List<PDoctorInfo> templist = gson.fromJson(
							jsonArray,
							new TypeToken<List<PDoctorInfo>>() {
							}.getType());
					// Page 1 replaces the whole adapter, which also happens when a cancelled
					// follow resets PAGE to 1.
					if (PAGE == 1) {
						mAdapter = new DoctorAdapter(context, templist);
						doctorListView.setAdapter(mAdapter);
					} else {
						isLastRow = false;
						loadCompleteListener.loadComplete(templist);
					}
					// With PAGESIZE 7, a page of 7 keeps the spinner and the loading text, while a
					// page of 3 sets nodata, hides the spinner and shows the no-data text.
					if (templist.size() < PAGESIZE) {
						nodata = true;
						progressBar.setVisibility(View.GONE);
						tv_loading.setText(context.getString(R.string.no_data));
					} else {
						nodata = false;
						progressBar.setVisibility(View.VISIBLE);
						tv_loading.setText(context
								.getString(R.string.isloading));
					}
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] header, byte[] responceResults,
				Throwable error) {
			// Clearing loading lets the next idle stop at the bottom try again.
			loading = false;
			// The page was not loaded, so the next stop at the bottom asks for it again.
			PAGE--;
			progressBar.setVisibility(View.GONE);
			tv_loading.setText(context.getString(R.string.load_failed));
		}
	};
	private DoctorLoadComplete loadCompleteListener;

	/**
	 * Reads and extends the list that Gson built for page 1 in place, so later pages go into that
	 * same list object.
	 */
	public class DoctorAdapter extends BaseAdapter {
		Context context;
		List<PDoctorInfo> data;

		public DoctorAdapter(Context context, List<PDoctorInfo> data) {
			this.context = context;
			this.data = data;

		}

		/**
		 * Adds the new items after the existing ones, in order; the caller then calls
		 * notifyDataSetChanged.
		 */
		public void addList(List<PDoctorInfo> addList) {
			try {
				for (PDoctorInfo p : addList) {
					data.add(p);
				}
			} catch (ConcurrentModificationException e) {

			}
		}

		@Override
		public int getCount() {
			return data != null ? data.size() : -1;
		}

		@Override
		public Object getItem(int position) {
			return this.data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row and looks up its views only when no recycled view is given; a
			// recycled row gets its cached holder back from its tag.
			if (convertView == null) {
				holder = new HolderObject();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.person_attention_doctor_item, null);
				holder.doctot_icon = (ImageView) convertView
						.findViewById(R.id.doctor_icon);
				// The icon's parent is the area that opens the doctor's details.
				holder.parent = (View) holder.doctot_icon.getParent();
				holder.zhuan = (ImageView) convertView.findViewById(R.id.zhuan);
				holder.shi = (ImageView) convertView.findViewById(R.id.shi);
				holder.doctor_name = (TextView) convertView
						.findViewById(R.id.doctor_name);
				holder.doctor_level = (TextView) convertView
						.findViewById(R.id.doctor_level);
				holder.doctor_content = (TextView) convertView
						.findViewById(R.id.doctor_content);
				holder.doctor_time = (TextView) convertView
						.findViewById(R.id.doctor_time);
				holder.cancel_attention = (TextView) convertView
						.findViewById(R.id.cancel_attention);
				holder.cancel_attention_left = (TextView) convertView
						.findViewById(R.id.cancel_attention_left);
				holder.doctor_time_left = (TextView) convertView.findViewById(R.id.doctor_time_left);
				holder.left_bar = (LinearLayout) convertView
						.findViewById(R.id.doctor_attention_left);
				holder.right_bar = (LinearLayout) convertView
						.findViewById(R.id.doctor_attention_right);
				convertView.setTag(holder);
			} else {
				holder = (HolderObject) convertView.getTag();
			}

			// Stored in the field item, which each call overwrites.
			item = data.get(position);
			if (item != null) {
				String name = item.getDoctor_name();
				String title = item.getDoctor_title();

				String goodat = item.getDoctor_goodat();

				String icon = item.getDoctor_avatar();

				int is_full = item.getDoctor_outpatient_type();

				String outpatient = item.getDoctor_outpatient(); // 剩余号数

				int is_experts = item.getSpecial_disease_comments(); // 是否专家

				int is_verify = item.getIs_verify();

				String time = item.getOrder_time();

				holder.doctor_content.setText(goodat);
				holder.parent.setOnClickListener(doctorListener);
				// Row views carry the row's position in their tags, so at click time the listeners
				// look up data.get(position) for whatever item the view is showing.
				holder.parent.setTag(Integer.valueOf(position));

				holder.doctor_level.setText(item.getHospital_name());

				holder.doctor_name.setText(String.valueOf(name) + " " + title);
				holder.doctor_time.setText(time + "");
				Log.e("SPF", "outpatient -->" + outpatient);
				holder.doctor_time_left.setText("没有号额");
				
				holder.doctor_time.setTag(Integer.valueOf(position));
				holder.doctor_time.setOnClickListener(appoint_listener);

				if (is_verify == 1) {
					holder.shi.setVisibility(View.VISIBLE);
				} else {
					holder.shi.setVisibility(View.INVISIBLE);
				}

				if (is_experts == 1) {
					holder.zhuan.setVisibility(View.VISIBLE);
				} else {
					holder.zhuan.setVisibility(View.INVISIBLE);
				}
				// A value of 1 shows the right bar and hides the left one; otherwise the reverse.
				// Each bar has its own cancel button, and both get the same listener below.
				if (is_full == 1) {
					holder.left_bar.setVisibility(View.INVISIBLE);
					holder.right_bar.setVisibility(View.VISIBLE);
				} else {
					holder.left_bar.setVisibility(View.VISIBLE);
					holder.right_bar.setVisibility(View.INVISIBLE);
				}

				// The options show the gray placeholder while loading, for an empty URI and on
				// failure.
				if (icon != null) {
					ImageLoader.getInstance().displayImage(icon,
							holder.doctot_icon, options);
				}
				holder.cancel_attention.setTag(Integer.valueOf(position));
				holder.cancel_attention_left.setTag(Integer.valueOf(position));
				holder.cancel_attention.setOnClickListener(listener);
				holder.cancel_attention_left.setOnClickListener(listener);

			}
			return convertView;
		}

		/**
		 * Opens DoctorDetailsActivity with the doctor_id as a string extra.
		 */
		View.OnClickListener doctorListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				String doctor_id = data.get(position).getDoctor_id() + "";
				Intent intent = new Intent(context,
						DoctorDetailsActivity.class);
				intent.putExtra("doctor_id", doctor_id);
				context.startActivity(intent);

			}
		};
		
		
		/**
		 * Asks for confirmation, putting the doctor's name into the cancel_attention string, and
		 * posts the cancel request only when OK is pressed; Cancel just closes the dialog.
		 */
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (data != null && data.size() != 0) {
					final PDoctorInfo item;
					String alertStr = null;
					int point_position = (Integer) v.getTag();
					item = data.get(point_position);
					alertStr = context.getResources().getString(R.string.cancel_attention);
					alertStr = String.format(alertStr,item.getDoctor_name());
					new CustomDialog(context)
							.setTitle(context
									.getString(R.string.person_attention_cancel))
							.setMessage(alertStr)
							.setPositiveButton(
									context.getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											httpInstance = HttpInteractive
													.getInstance();
											RequestParams param = httpInstance
													.getRequestParams();
											String session = httpInstance
													.getSession(context);
											param.put("__session", session);
											// Sends the item's own id, not doctor_id, as the
											// follow record to remove.
											param.put("id", item.getId());
											httpInstance.post(
													"/attention/cancel",
													param,
													cacelAttentionHandler);
											dialog.dismiss();

										}
									})
							.setNegativeButton(
									context.getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();

				}

			}
		};
		
		private HolderObject holder;

		public class HolderObject {
			public ImageView doctot_icon;
			public ImageView zhuan;
			public ImageView shi;
			public TextView doctor_name;
			public TextView doctor_level;
			public TextView doctor_time;
			public TextView doctor_content;
			public TextView cancel_attention;
			public TextView cancel_attention_left;
			LinearLayout left_bar;
			LinearLayout right_bar;
			public TextView doctor_time_left;
			public View parent;
		}

		PDoctorInfo item;
		
		/**
		 * Opens the same details screen as the row click, adding current_page 1 and
		 * external_reference true.
		 */
		View.OnClickListener appoint_listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int point_position = (Integer) v.getTag();
				PDoctorInfo item=data.get(point_position);
				Intent doc_intent= new Intent(context, DoctorDetailsActivity.class);
				doc_intent.putExtra("doctor_id", item.getDoctor_id()+"");
				doc_intent.putExtra("current_page", 1);
				doc_intent.putExtra("external_reference", true);
				context.startActivity(doc_intent);
			}
			
		};

		/**
		 * On code 0, resets PAGE to 1 and reloads, so mHander builds a fresh adapter; any other
		 * code, bad JSON or a failed request leaves the list as it is.
		 */
		AsyncHttpResponseHandler cacelAttentionHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] header,
					byte[] responceResults) {
				Object data = JsonParser.parse(statusCode, responceResults,
						(Activity) context);
				if (!(data instanceof Integer)) {
					if (data != null && data instanceof String) {
						JSONTokener token = new JSONTokener((String) data);
						try {
							int code = ((JSONObject) token.nextValue())
									.getInt("code");
							switch (code) {
							case 0: {
								PAGE = 1;
								initHttpRequest();
								break;
							}
							default:
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();

						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] header,
					byte[] responceResults, Throwable error) {
			}
		};
	}
	/**
	 * Lets mHander hand later pages to the adapter; initListView sets the only implementation.
	 */
	private interface DoctorLoadComplete{
		void loadComplete(List<PDoctorInfo> list);
	}
}
