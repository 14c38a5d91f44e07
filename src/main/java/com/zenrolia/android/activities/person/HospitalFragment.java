/*
 * Shows a paged list of the hospitals the user follows. getListItem inflates the layout and calls
 * initListView, which adds the footer, the scroll listener and the append callback, then posts the
 * first page request. mHander parses each reply: page 1 builds a new adapter, and later pages are
 * appended through loadCompleteListener. The scroll listener and the handler share PAGE, loading,
 * nodata and isLastRow, and together they decide when the next page is requested. The adapter's
 * cancel button posts a cancel request; when it succeeds, PAGE is reset to 1 and the list reloads
 * from the first page.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.hospital.HospitalDetailsActivity;
import com.zenrolia.android.beans.PHospitalInfo;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.widgets.CustomDialog;
import com.google.gson.Gson;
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

/**
 * @Description [关注的医院列表]
 * @ClassName HospitalFragment
 */
@SuppressLint("InflateParams")
public class HospitalFragment {

	ListView hospitalListView;
	Context context;
	HttpInteractive httpInstance;
	Gson gson;
	private HospitalAdapter mAdapter;
	private HospitalLoadComplete loadCompleteListener;

	private ProgressBar progressBar; // 底部进度条
	private TextView tv_loading; // 底部加载文字
	/**
	 * The 1-based page number sent with each request. When it is 1, the reply replaces the adapter
	 * instead of being appended to it.
	 */
	private int PAGE = 1;
	/**
	 * A reply with fewer than 7 items is taken as the last page.
	 */
	private int PAGESIZE = 7;
	/**
	 * The scroll listener sets isLastRow and the response handler sets nodata. A next page is
	 * requested only when isLastRow is true, nodata is false and no page is loading.
	 */
	boolean isLastRow = false;
	boolean nodata = false;
	boolean loading = false; // 一页正在加载
	// 定义图片加载参数
	DisplayImageOptions options;

	/**
	 * Leaves context and options unset, although the list-building methods below read context.
	 */
	public HospitalFragment() {

	}

	/**
	 * Builds the image options that the adapter's getView passes to ImageLoader.
	 */
	public HospitalFragment(Context context) {
		this.context = context;
		initImageLoader();

	}

	/**
	 * Inflates with a null parent. Calling this also sends the first page request, through
	 * initListView.
	 */
	public View getListItem(LayoutInflater inflater) {
		View rootView = inflater.inflate(
				R.layout.person_attention_hospital_list, null);
		hospitalListView = (ListView) rootView
				.findViewById(R.id.person_attention_hospital_list);
		gson = new Gson();
		// 加载关注医院数据
		initListView();
		return rootView;
	}

	/**
	 * The footer is added here, before the first reply sets the adapter, which older Android
	 * versions require. The scroll listener and the append callback are installed before the
	 * request goes out, so they are ready when the reply arrives.
	 */
	public void initListView() {
		//实例化列表底部布局
		View footerView = LayoutInflater.from(context).inflate(R.layout.list_item_footer, null);
		//底布局主视图
		footerView.setClickable(false);
		
		//初始化底部布局上的控件
		progressBar = (ProgressBar) footerView.findViewById(R.id.pb_loading);
		tv_loading = (TextView) footerView.findViewById(R.id.tv_loading);

		// Disabled and not clickable, so the footer does not react like a data row.
		footerView.setEnabled(false);
		//添加底部布局到列表
		hospitalListView.addFooterView(footerView);
		hospitalListView.setOnScrollListener(sl);
		// Only used for pages after the first, by which time the page 1 reply has created
		// mAdapter.
		loadCompleteListener = new HospitalLoadComplete() {

			@Override
			public void loadComplete(List<PHospitalInfo> list) {
				mAdapter.addList(list);
				mAdapter.notifyDataSetChanged();
			}
		};
		initHttpRequest();
	}

	public void initHttpRequest() {
			// Set before sending, so the scroll listener sends nothing more while this page is in
			// flight.
			loading = true;
			httpInstance = HttpInteractive.getInstance();
			RequestParams param = httpInstance.getRequestParams();
			String session = httpInstance.getSession(context);
			param.put("__session", session);
			param.put("page", PAGE);
			param.put("pagesize", PAGESIZE);
			// PAGE is read when the request is built; the reply arrives in mHander.
			httpInstance.post("/attention/hospital", param, mHander);
	}

	private AsyncHttpResponseHandler mHander = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] header,
				byte[] responceResults) {
			loading = false;
			// Only a String result is handled; Integer and null results leave the list unchanged.
			// The cast needs context to be an Activity.
			Object data = JsonParser.parse(statusCode, responceResults,
					(Activity) context);
			if (!(data instanceof Integer)) {
				if (data != null) {
					if (data instanceof String) {
						JSONTokener token = new JSONTokener((String) data);
						try {
							JSONObject object = (JSONObject) token.nextValue();
							// Only code 0 is acted on; any other code leaves the list and footer
							// as they were.
							int code = object.getInt("code");
							switch (code) {
							case 0:
								Gson gson = new Gson();
								List<PHospitalInfo> templist = gson.fromJson(
										object.getString("list"),
										new TypeToken<List<PHospitalInfo>>() {
										}.getType());
								// Page 1 replaces the whole adapter, so a reload after a cancel
								// drops the old rows.
								if (PAGE == 1) {//请求第一页
									mAdapter = new HospitalAdapter(context,
											templist);
									hospitalListView.setAdapter(mAdapter);
								} else
									{
									// Cleared so that another stop at the bottom is needed before
									// the next page is requested.
									isLastRow = false;
									loadCompleteListener.loadComplete(templist);
									}
								// With PAGESIZE 7, a reply of 5 items sets nodata and shows the
								// no-data text, which stops further requests. A reply of 7 keeps
								// the loading text and allows another page.
								if (templist.size() < PAGESIZE) {
									nodata = true;
									progressBar.setVisibility(View.GONE);
									tv_loading.setText(context
											.getString(R.string.no_data));
								} else {
									nodata = false;
									progressBar.setVisibility(View.VISIBLE);
									tv_loading.setText(context
											.getString(R.string.isloading));
								}
								break;
							default:
								break;
							}

						} catch (JSONException e) {
							// The JSON error is only logged; loading was already cleared above, so
							// scrolling can retry.
							Log.e("SPF", e.getMessage());
						}
					}
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] arg1, byte[] arg2,
				Throwable e) {
			loading = false;
			// The page was not loaded, so the next stop at the bottom asks for it again.
			PAGE--;
			progressBar.setVisibility(View.GONE);
			tv_loading.setText(context.getString(R.string.load_failed));
		}
	};

	/**
	 * No placeholder image is shown while loading, for an empty URI or on failure, and loaded
	 * images are cached in memory.
	 */
	public void initImageLoader() {
		// 定义图片加载参数
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(null).showImageForEmptyUri(null)
				.showImageOnFail(null).cacheInMemory(true).build();
	}

	/**
	 * Binds hospital rows by position. Each row's position is stored as a view tag, and the cancel
	 * listener and the detail listener read it back to find the item.
	 */
	public class HospitalAdapter extends BaseAdapter {
		/**
		 * Holds the item last bound in getView; it is overwritten on every call.
		 */
		PHospitalInfo infos;
		private HolderObject holder;
		Context context;
		List<PHospitalInfo> data;
		/**
		 * 取消关注
		 */
		AsyncHttpResponseHandler cacelAttentionHandler = new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] arg1,
					byte[] responceResults) {
				// A successful cancel with code 0 triggers a full reload of the first page.
				Object data = JsonParser.parse(statusCode, responceResults,
						(Activity) context);
				if (!(data instanceof Integer)) {
					if (data != null) {
						if (data instanceof String) {
							JSONTokener token = new JSONTokener((String) data);
							try {
								JSONObject object = (JSONObject) token
										.nextValue();
								int code = object.getInt("code");
								switch (code) {
								case 0:
									// 如果成功取消关注则刷新页面
									PAGE = 1;
									// Because PAGE was set to 1 first, mHander builds a fresh
									// adapter instead of appending the reply.
									initHttpRequest();
									break;
								default:
									break;
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			// When the cancel request fails, the list stays as it is and no message is shown.
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {

			}

		};
		/**
		 * 取消关注点击事件响应
		 */
		final View.OnClickListener listener = new View.OnClickListener() {

			public void onClick(View v) {
				if (data == null || data.size() == 0)
					return;
				// The tag is the Integer position set in getView.
				final PHospitalInfo info = data.get((Integer) v
						.getTag());
				// 取消关注操作
				String str = context.getResources().getString(R.string.cancel_attention);
				// The hospital name fills the placeholder in the cancel_attention text.
				String alertStr = String.format(str, info.getHospital_name());
				new CustomDialog(context)
				.setTitle(
						context.getString(R.string.person_attention_cancel))
				.setMessage(alertStr)
				.setPositiveButton(context.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// 发送取消关注请求
								httpInstance = HttpInteractive.getInstance();
								RequestParams param = httpInstance
										.getRequestParams();
								String session = httpInstance
										.getSession(context);
								param.put("__session", session);
								// Sends the item's id, while the detail click uses getHospital_id.
								param.put("id", info.getId());
								httpInstance.post("/attention/cancel", param,
										cacelAttentionHandler);
								dialog.dismiss();
							}
						})
				.setNegativeButton(context.getString(R.string.cancel),new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
		};

		public HospitalAdapter(Context context, List<PHospitalInfo> data) {
			this.context = context;
			this.data = data;
		}

		/**
		 * Appends to the same list that was given to the constructor, which is the page 1 list. If
		 * a ConcurrentModificationException occurs, the method returns, keeping the items already
		 * added.
		 */
		public void addList(List<PHospitalInfo> addList) {
			
			try{
				for (PHospitalInfo h : addList)
					data.add(h);
			}catch(ConcurrentModificationException e){
				return ;
			}
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return data != null ? data.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply the positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row creates its holder and stores it in the view's tag; a recycled row reuses
			// the stored holder.
			if (convertView == null) {
				holder = new HolderObject();
				convertView = LayoutInflater.from(context).inflate(R.layout.person_attention_hospital_item, null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.hospital_icon);
				// The icon's parent view is the click target that opens the hospital details.
				holder.parent = (View) holder.icon.getParent();
				holder.attention_shi = (ImageView) convertView
						.findViewById(R.id.attention_shi);
				holder.hospital_name = (TextView) convertView
						.findViewById(R.id.hospital_name);
				holder.hospital_content = (TextView) convertView
						.findViewById(R.id.hospital_content);
				holder.hospital_level = (TextView) convertView
						.findViewById(R.id.hospital_level);
				holder.attention_cancel = (TextView) convertView
						.findViewById(R.id.attention_cancel);
				convertView.setTag(holder);
			} else {
				holder = (HolderObject) convertView.getTag();
			}
			infos = data.get(position);
			if (infos != null) {
				String icon = infos.getHospital_avatar(), name = infos
						.getHospital_name(), level = infos.getHospital_level(), content = infos
						.getHospital_introduce();
				// An is_verify of 1 shows the badge. INVISIBLE keeps the badge's space, so the row
				// layout does not shift.
				if (infos.getIs_verify() == 1) {
					holder.attention_shi.setVisibility(View.VISIBLE);
				} else {
					holder.attention_shi.setVisibility(View.INVISIBLE);
				}
				holder.hospital_content.setText(content);
				holder.hospital_level.setText(level);
				holder.hospital_name.setText(name);
				// 设置关注 取消关注
				// 点击事件
				holder.parent.setTag(position);
				// The position tag is set before the listener, so onClick always finds the current
				// position.
				holder.parent.setOnClickListener(hospitalListener);
				// ImageLoader loads the icon asynchronously using the options from
				// initImageLoader.
				if (icon != null)
					ImageLoader.getInstance().displayImage(icon, holder.icon,
							options);
				holder.attention_cancel.setOnClickListener(listener);
				holder.attention_cancel.setTag(position);
			}

			return convertView;
		}

		/**
		 * Reads the row position from the tag, turns that item's hospital_id into a String, and
		 * starts HospitalDetailsActivity with it under the "hospital_id" extra.
		 */
		View.OnClickListener hospitalListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (Integer) (v.getTag());
				String hospital_id = "" + data.get(position).getHospital_id();
				Intent intent = new Intent(context,
						HospitalDetailsActivity.class);
				// 将hospital_id传递到医院详情页面
				intent.putExtra("hospital_id", hospital_id);
				context.startActivity(intent);
			}
		};

		/**
		 * One holder per row view, kept in the view's tag so it can be reused when the row is
		 * recycled.
		 */
		public class HolderObject {
			public ImageView icon;

			public View parent;

			public ImageView attention_shi;

			public TextView hospital_name;

			public TextView hospital_content;

			public TextView hospital_level;

			public TextView attention_cancel;

		}

	}

	/**
	 * Implemented only by loadCompleteListener, to append later pages.
	 */
	private interface HospitalLoadComplete {
		public void loadComplete(List<PHospitalInfo> list);
	}

	/**
	 * totalItemCount includes the footer. For example, first 3 + visible 5 == total 8 sets
	 * isLastRow. onScroll never clears the flag; only the arrival of a later page does.
	 */
	private AbsListView.OnScrollListener sl = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0) {
				isLastRow = true;
			}

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page only when scrolling has stopped at the bottom, the last page
			// was full and no page is in flight.
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (!nodata && !loading) {
					// Raised before the request is sent; onFailure lowers it again.
					PAGE += 1;
					initHttpRequest();
				}
			}
		}

	};

}
