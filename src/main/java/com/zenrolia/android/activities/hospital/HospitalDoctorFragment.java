/*
 * Shows a paged list of the doctors of one hospital, fetched by POST requests and drawn by the
 * inner DoctorAdapter. onCreateView reads the hospital id from the arguments, adds a footer to the
 * list and asks for page 1. The scroll listener notes when the bottom row is visible, and once
 * scrolling stops it raises PAGE and asks for the next page. The response handler parses each
 * reply: page 1 builds a new adapter, and later pages are appended through loadCompleteListener.
 * The flags isLastRow, nodata and loading, shared by the listener and the handler, decide whether
 * another page may be requested.
 */
package com.zenrolia.android.activities.hospital;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.zenrolia.android.beans.HDoctorInfo;
import com.zenrolia.android.beans.HospitalInfo;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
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

@SuppressLint("InflateParams")
public class HospitalDoctorFragment extends Fragment implements
		OnInputHospitalInfoListener {
	
	ListView doctorListView;
	String hospital_id;
	TextView all_countView;
	/**
	 * Page number sent with the next request; it starts at 1 and is raised by one before each page
	 * that scrolling asks for.
	 */
	private int PAGE=1;
	/**
	 * Rows asked for per page; a reply with fewer rows than this ends paging.
	 */
	private int PAGESIZE=7;
	
	DisplayImageOptions options;
	private DoctorAdapter mAdapter;
	private TextView tv_loading;
	private ProgressBar progressBar;
	/**
	 * Appends pages after the first to the adapter that page 1 created.
	 */
	private DoctorLoadComplete loadCompleteListener;
	/**
	 * Set once the bottom row (the footer included) is on screen, and cleared only when a later
	 * page has been appended.
	 */
	boolean isLastRow = false;
	/**
	 * Set when a reply is shorter than PAGESIZE, which stops any further page requests.
	 */
	boolean nodata = false;
	/** True while a page request is in flight, so no further page is asked for until it returns. */
	boolean loading = false;
	
	Gson gson;
	
	public HospitalDoctorFragment() { }
	
	/**
	 * hospital_id goes into the arguments, which the framework keeps when it re-creates the
	 * fragment through the no-argument constructor.
	 */
	public HospitalDoctorFragment(String _id) {
		Bundle args = new Bundle();
		args.putString("hospital_id", _id);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.hospital_doctor_list, null);
		if (getArguments() != null) {
			hospital_id = getArguments().getString("hospital_id");
		}
		all_countView = (TextView) rootView.findViewById(R.id.all_count);
		doctorListView = (ListView) rootView
				.findViewById(R.id.hospital_doctor_list);
		// Created before the first request because the response handler needs it to read the
		// reply.
		gson = new Gson();
		// initListView must run before the first request, since the handler writes to the footer's
		// progressBar and tv_loading and calls loadCompleteListener; the image options are read
		// only when rows are drawn, which happens after the reply sets the adapter.
		initListView();
		initHttpRequest();
		initImageLoader();
		return rootView;
	}
	
	/***********
	 * OnCreateView 之后 初始化必备数据
	 ***********/
	public void initListView() {
		// The footer holds the loading spinner and the status text; it is disabled so it does not
		// act as a clickable row.
		View footerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_item_footer, null);
		footerView.setClickable(false);
		progressBar = (ProgressBar) footerView.findViewById(R.id.pb_loading);
		tv_loading = (TextView) footerView.findViewById(R.id.tv_loading);

		footerView.setEnabled(false);
		doctorListView.addFooterView(footerView);
		doctorListView.setOnScrollListener(sl);

		// Called only for pages after the first, and only on replies whose code is 0.
		loadCompleteListener = new DoctorLoadComplete() {

			@Override
			public void loadComplete(List<HDoctorInfo> list) {
				mAdapter.addList(list);
				mAdapter.notifyDataSetChanged();
			}

		};

	}

	private AbsListView.OnScrollListener sl = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// totalItemCount counts the footer too, so this is true when the footer row shows:
			// first 3, visible 5, total 8 gives 3 + 5 = 8.
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0) {
				isLastRow = true;
			}

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A page is requested only when scrolling settles while the last row is visible.
			// nodata blocks any page after the last one, loading any page while one is in flight.
			if (isLastRow && scrollState == SCROLL_STATE_IDLE) {
				if (!nodata && !loading) {
					// Raised before the request so that initHttpRequest sends the new page number.
					PAGE += 1;
					initHttpRequest();

				}
			}

		}
	};
	
	private AsyncHttpResponseHandler mHander = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] header,
				byte[] responceResults) {
			// The reply may come after the fragment has left its activity.
			if (!isAdded()) {
				return;
			}
			loading = false;
			// Only a String result is read; an Integer or null result leaves the list as it is.
			Object obj = JsonParser.parse(statusCode, responceResults,
					getActivity());
			if (obj instanceof Integer) {
				// 操作状态码，有错误提示
			} else if (obj == null) {
				// 请求失败
			} else if (obj instanceof String) {
				try {
					JSONObject object = new JSONObject(obj.toString());
					// Only a reply with code 0 is applied; its count field fills the total label.
					if (object.getInt("code") == 0) {
						all_countView.setText(object.getInt("count")+"");
						// The list array is turned into HDoctorInfo objects through a TypeToken
						// for the generic list type.
						JsonArray array = JsonParser.getJsonObject(
								(String) obj).getAsJsonArray("list");
						List<HDoctorInfo> templist = gson.fromJson(
								array,
								new TypeToken<List<HDoctorInfo>>() {
								}.getType());
						// Page 1 replaces the adapter; a later page is appended and isLastRow is
						// cleared, so the next page needs another scroll to the bottom.
						if (PAGE == 1) {
							mAdapter = new DoctorAdapter(getActivity(),
									templist);
							doctorListView.setAdapter(mAdapter);

						} else {
							isLastRow = false;
							loadCompleteListener.loadComplete(templist);
						}
						// With PAGESIZE 7, a reply of 5 rows sets nodata and shows the no-data
						// text. A full last page of 7 rows leaves paging open, so one more request
						// follows, and its empty reply then sets nodata.
						if (templist.size() < PAGESIZE) {
							nodata = true;
							progressBar.setVisibility(View.GONE);
							tv_loading.setText(getString(R.string.no_data));

						} else {
							nodata = false;
							progressBar.setVisibility(View.VISIBLE);
							tv_loading
									.setText(getString(R.string.isloading));
						}
					}
				} catch (JSONException e) {
					// A malformed reply is only logged; loading was already cleared above.
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {
			if (!isAdded()) {
				return;
			}
			loading = false;
			// The page was not loaded, so the next scroll to the bottom asks for it again.
			PAGE -= 1;
			progressBar.setVisibility(View.GONE);
			tv_loading.setText(getString(R.string.load_failed));
		}
	};
	
	
	/***
	 * 初始化查询
	 */
	public void initHttpRequest(){
		// Set before the post and cleared by both handler callbacks.
		loading = true;
		RequestParams param = HttpInteractive.getInstance().getRequestParams();
		param.put("hospital_id", hospital_id);
		param.put("page", PAGE);
		param.put("pagesize", PAGESIZE);
		HttpInteractive.getInstance().post("/doctor/getdiseasedoctor", param, mHander);
		
	}

	/** * 初始化图片加载 */
	public void initImageLoader() {
		// No placeholder images are set for loading, empty or failed URLs, and loaded images are
		// kept in the memory cache.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(null). showImageForEmptyUri(null)
				.showImageOnFail(null).cacheInMemory(true).build();
	}
	

	/**
	 * Left empty; this page takes its hospital id from its arguments instead.
	 */
	@Override
	public void OnInputHospitalInfo(HospitalInfo hinfo) {
	}
	
	private interface DoctorLoadComplete {
		void loadComplete(List<HDoctorInfo> list);
	}

	/**
	 * Draws one row per HDoctorInfo in data, which is the list parsed from page 1 and is grown in
	 * place by addList.
	 */
	public class DoctorAdapter extends BaseAdapter {

		Context context;
		private List<HDoctorInfo> data;
		private HolderObject holder;

		public DoctorAdapter(Context context, List<HDoctorInfo> data) {
			super();
			this.context = context;
			this.data = data;
		}

		/**
		 * Adds the rows in reply order; the caller then calls notifyDataSetChanged.
		 */
		public void addList(List<HDoctorInfo> addList) {
			try {
				for (HDoctorInfo h : addList) {
					data.add(h);
				}
			} catch (ConcurrentModificationException e) {
				return;
			}
		}

		@Override
		public int getCount() {
			return data != null ? data.size() : -1;
		}

		@Override
		public Object getItem(int position) {
			return data == null ? null : data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * One listener serves every row; each clicked view carries its row position as a tag set
		 * in getView. Both cases open DoctorDetailsActivity, and the booking area also passes
		 * current_page 1 and external_reference true.
		 */
		android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.hospital_doctor_top:
					int position = (Integer) v.getTag();
					String doctor_id = data.get(position).getDoctor_id();
					Intent intent = new Intent(getActivity(), DoctorDetailsActivity.class);
					intent.putExtra("doctor_id", doctor_id);
					
					startActivity(intent);
					break;
				case R.id.right_buttomLayout:
					int point_position = (Integer) v.getTag();
					String point_doctor_id = data.get(point_position).getDoctor_id();
					Intent doc_intent = new Intent(getActivity(), DoctorDetailsActivity.class);
					doc_intent.putExtra("doctor_id", point_doctor_id);
					doc_intent.putExtra("current_page", 1);
					doc_intent.putExtra("external_reference", true);
					startActivity(doc_intent);
					break;
				default:
					break;
				}
				
			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view gets its holder of child views stored as its tag; a recycled row
			// reuses the holder stored there.
			if (convertView == null) {
				holder = new HolderObject();
				convertView = LayoutInflater.from(context)
						.inflate(R.layout.hospital_doctor_item, null);
				
				holder.doctor_icon    = (ImageView) convertView.findViewById(R.id.doctor_icon);
				// The icon's parent view is the tap target that opens the doctor's details.
				holder.doctor_item_parent = (View) holder.doctor_icon.getParent();
				holder.doctor_item_parent.setTag(position);
				holder.doctor_recommend=(ImageView) convertView.findViewById(R.id.hos_doctor_recommend);
				holder.zhuan  = (ImageView) convertView.findViewById(R.id.zhuan);
				holder.shi    = (ImageView) convertView.findViewById(R.id.shi);
				holder.doctor_name = (TextView) convertView.findViewById(R.id.doctor_name);
				
				holder.doctor_level=(TextView) convertView.findViewById(R.id.doctor_level);
				holder.doctor_content=(TextView) convertView.findViewById(R.id.doctor_content);
				holder.doctor_time=(TextView) convertView.findViewById(R.id.doctor_time);
				holder.doctor_full=(TextView) convertView.findViewById(R.id.doctor_full);
				
				
				
				holder.rightButtomLayout = (LinearLayout) convertView.findViewById(R.id.right_buttomLayout);
				holder.leftButtomLayout = (LinearLayout) convertView.findViewById(R.id.left_buttomLayout);
				
				
				convertView.setTag(holder);
			} else {
				holder = (HolderObject) convertView.getTag();
			}
			
			HDoctorInfo item = data.get(position);
			//装载数据
			holder.doctor_name.setText(item.getDoctor_name()+" "+item.getDoctor_title());
			holder.doctor_level.setText(item.getDoctor_link().getHospital_name()+"-"+item.getDoctor_link().getDepartment_name());

			int is_experts = item.getIs_experts();
			int is_verify = item.getIs_verify();
			int is_outpatient = item.getIs_outpatient();
			int is_recommend = item.getIs_commend();
			
			//显示医生擅长
			holder.doctor_content.setText(getResources().getString(R.string.doctor_goodat)+item.getDoctor_goodat());

			//记录点击位置
			holder.doctor_item_parent.setTag(position);
			// The position tag is set again on every bind because a recycled view may belong to
			// another row.
			holder.doctor_item_parent.setOnClickListener(listener);
			
			/***
			 * 推荐
			 */
			if (is_recommend != 1) {
				// The recommend badge is removed from the layout, while the two badges below use
				// INVISIBLE and keep their space.
				holder.doctor_recommend.setVisibility(View.GONE);
			} else {
				holder.doctor_recommend.setVisibility(View.VISIBLE);
			}
			/***
			 * 专
			 */
			if (is_experts != 1) {
				holder.zhuan.setVisibility(View.INVISIBLE);
			} else {
				holder.zhuan.setVisibility(View.VISIBLE);
			}
			/***
			 * 认证
			 */
			if (is_verify != 1) {
				holder.shi.setVisibility(View.INVISIBLE);
			} else {
				holder.shi.setVisibility(View.VISIBLE);
			}

			/***
			 * 是否有预约状态
			 *  0:不可预约
			  *	1:可预约
			  * 2:不可预约
			 */
			if (is_outpatient == 1) {
				// A value of 1 shows the booking area with the outpatient date and makes it
				// clickable; 0 and 2 show the left area with the no-place text.
				holder.leftButtomLayout.setVisibility(View.GONE);
				holder.rightButtomLayout.setVisibility(View.VISIBLE);
				// The tag is refreshed on every bind for the same recycling reason as the row tag.
				holder.rightButtomLayout.setTag(position);
				holder.rightButtomLayout.setOnClickListener(listener);
				holder.doctor_time.setText(getString(R.string.appointment)+" "+item.getOutpatient_date());
			} else {
				holder.leftButtomLayout.setVisibility(View.VISIBLE);
				holder.rightButtomLayout.setVisibility(View.GONE);
				if(is_outpatient==0||is_outpatient==2){
					holder.doctor_full.setText(getString(R.string.no_place));
				}
			}

			/**
			 * 加载网络图片
			 */
			String urlString = item.getAvatar();
			// A row whose avatar is null starts no image load.
			if(urlString!=null){
				ImageLoader.getInstance().displayImage(
						urlString,
						holder.doctor_icon, options);
			}
			
			
			return convertView;
		}

		public class HolderObject {
			//包含头像的view
			public View doctor_item_parent;
			//头像
			public ImageView doctor_icon;
			//推荐
			public ImageView doctor_recommend;
			public ImageView zhuan;
			public ImageView shi;
			
			public TextView  doctor_name;
			public TextView  doctor_level;
			public TextView  doctor_content;
			
			public TextView  doctor_time;
			public TextView  doctor_full;
			//预约
			public LinearLayout rightButtomLayout;
			public LinearLayout leftButtomLayout;
			
		}
	}

	}
