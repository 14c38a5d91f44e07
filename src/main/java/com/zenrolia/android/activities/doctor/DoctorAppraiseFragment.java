package com.zenrolia.android.activities.doctor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.beans.DoctorAppraiseBeans;
import com.zenrolia.android.beans.DoctorAppraiseInfo;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.widgets.circularimage.CircularImage;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment listing the appraisals of a doctor, loaded page by page.
 */
@SuppressLint("InflateParams")
public class DoctorAppraiseFragment extends Fragment implements View.OnClickListener {
	ListView appraiseListView;
	TextView paint_count;
	TextView paint_average;
	List<DoctorAppraiseBeans.SortItem> dSortItems;
	Gson gson;
	private int PAGE = 1;
	private int PAGESIZE = 7;
	List<DoctorAppraiseInfo> list;
	AppraiseAdapter adapter;
	private CommentLoadComplete loadCompleteListener;
	private ProgressBar progressBar;
	private TextView tv_loading; // 底部加载的文字
	boolean isLastRow = false;
	boolean nodata = false;
	boolean loading = false; // a later page has been asked for and has not come yet
	String doctor_id;

	/**
	 * The Scroll listener.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
			// totalItemCount includes the footer, so isLastRow is set once the footer becomes
			// visible. It stays true until a later page loads successfully.
			if (totalItemCount > 0) {
				if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
					isLastRow = true;
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A new page is requested only when the list has stopped at the bottom, the last
			// response was a full page and no page is still on its way. PAGE is advanced before
			// the request, so the response handler sees the page number it asked for.
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (!nodata && !loading) {
					loading = true;
					PAGE++;
					progressBar.setVisibility(View.VISIBLE);
					initHttpRequest();
				}
			}
		}
	};

	/**
	 * The system re-creates the fragment through this constructor; the id comes back from its
	 * arguments in onCreate.
	 */
	public DoctorAppraiseFragment() {
	}

	/**
	 * The id is sent as object_id with every page request.
	 */
	public DoctorAppraiseFragment(String id) {
		doctor_id = id;
		Bundle args = new Bundle();
		args.putString("doctor_id", id);
		setArguments(args);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doctor_id = getArguments().getString("doctor_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View doctor_appraise_list_view = inflater.inflate(
				R.layout.doctor_appraise_list, null);
		initView(doctor_appraise_list_view);
		return doctor_appraise_list_view;

	}

	private View initView(View v) {
		gson = new Gson();
		appraiseListView = (ListView) v.findViewById(R.id.doctor_appraise_list);
		View footer = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_item_footer, null);
		// The footer is neither clickable nor enabled, so it only shows loading state and does not
		// act as a list item.
		footer.setClickable(false);
		progressBar = (ProgressBar) footer.findViewById(R.id.pb_loading);
		tv_loading = (TextView) footer.findViewById(R.id.tv_loading);
		footer.setEnabled(false);
		appraiseListView.addFooterView(footer);
		appraiseListView.setOnScrollListener(scrollListener);
		loadCompleteListener = new CommentLoadComplete() {

			@Override
			public void loadComplete(List<DoctorAppraiseInfo> list) {
				// This appends to the adapter's list and then redraws the rows.
				adapter.addList(list);
				adapter.notifyDataSetChanged();
			}
		};
		paint_count = (TextView) v.findViewById(R.id.paint_count);
		paint_average = (TextView) v.findViewById(R.id.paint_average);
		// A new view starts again from page 1, whatever pages the fragment's earlier view showed.
		PAGE = 1;
		loading = false;
		initHttpRequest();
		return v;
	}
	
	public void initHttpRequest() {
		RequestParams param = HttpInteractive.getInstance().getRequestParams();
		param.put("object_id", doctor_id);
		param.put("type", 1); // type 1医生评论
		// Pages are counted from 1. The first call, from initView, always asks for page 1.
		param.put("page", PAGE);
		param.put("pagesize", PAGESIZE);
		HttpInteractive.getInstance().post("/comment/commentlist", param, mHander);
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * A later page that did not come is asked for again at the next stop at the end of the list.
	 */
	private void pageFailed() {
		if (loading) {
			loading = false;
			PAGE--;
			progressBar.setVisibility(View.GONE);
		}
	}

	private AsyncHttpResponseHandler mHander = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] header, byte[] responseBody) {
			// A reply that comes after the fragment left its activity is dropped.
			if (!isAdded())
				return;
			// Only a String result is handled. An Integer or null result leaves the list
			// unchanged.
			Object result = JsonParser.parse(statusCode, responseBody, getActivity());
			if (result instanceof Integer || result == null) {
				pageFailed();
				return;
			}
			if (result instanceof String) {
				Log.i("result", result + "comment");
				JSONObject jsonObject;
				int responseCode = -100;
				try {
					jsonObject = new JSONObject(result.toString());
					Log.i("result", result.toString() + "::");
					responseCode = jsonObject.getInt("code");
					if (responseCode == 0) {
						loading = false;
						DoctorAppraiseBeans dBeans = gson.fromJson(
								(String) result, DoctorAppraiseBeans.class);
						paint_count.setText(dBeans.getCount() + "");
						paint_average.setText(dBeans.getAverage() + "");
						list = dBeans.getList();
						// Page 1 gives the adapter the parsed list itself. Later pages are
						// appended into that same list, even though the list field now points at
						// the newest page.
						if (PAGE == 1) {
							adapter = new AppraiseAdapter(getActivity(), list);
							appraiseListView.setAdapter(adapter);
						} else {
							// This clears the bottom flag so the next page needs a fresh scroll to
							// the end.
							isLastRow = false;
							loadCompleteListener.loadComplete(list);
						}
						// A short page marks the end. For example, 5 items with PAGESIZE 7 sets
						// nodata and the footer shows the no-data text. If the final page holds
						// exactly 7 items, one more request is made, and its shorter answer ends
						// paging.
						if (list.size() < PAGESIZE) {
							nodata = true;
							progressBar.setVisibility(View.GONE);
							tv_loading.setText(getString(R.string.no_data));
						} else {
							nodata = false;
							progressBar.setVisibility(View.VISIBLE);
							tv_loading.setText(getString(R.string.isloading));
						}
					} else {
						// A non-zero code on page 1 swaps in an empty adapter; on a later page the
						// rows already shown stay. Either way further paging stops.
						if (PAGE == 1)
							appraiseListView.setAdapter(new DoctorListAdapter(getActivity(), 
									new ArrayList<>()));
						pageFailed();
						nodata = true;
						progressBar.setVisibility(View.GONE);
						tv_loading.setText(getString(R.string.no_data));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					pageFailed();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							  Throwable error) {
			pageFailed();
		}
	};

	/**
	 * The interface  comment load complete.
	 */
	public interface CommentLoadComplete {
		/**
		 * Load complete.
		 *
		 * @param list the list
		 */
		void loadComplete(List<DoctorAppraiseInfo> list);
	}

	/**
	 * The type Appraise adapter.
	 */
	public class AppraiseAdapter extends BaseAdapter {
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.gray_list_bg)
				.showImageForEmptyUri(R.color.gray_list_bg)
				.showImageOnFail(R.color.gray_list_bg).cacheInMemory(true)
				.build();

		Context context;
		List<DoctorAppraiseInfo> list;

		/**
		 * Instantiates a new Appraise adapter.
		 *
		 * @param context the context
		 * @param list    the list
		 */
		public AppraiseAdapter(Context context, List<DoctorAppraiseInfo> list) {
			this.context = context;
			this.list = list;
		}

		/**
		 * Add list.
		 *
		 * @param addList the add list
		 */
		public void addList(List<DoctorAppraiseInfo> addList) {
			try {
				for (final DoctorAppraiseInfo d : addList) {
					list.add(d);
				}
			} catch (ConcurrentModificationException e) {

			}
		}

		/**
		 * Getlist list.
		 *
		 * @return the list
		 */
		public List<DoctorAppraiseInfo> getlist() {
			return this.list;
		}

		@Override
		public int getCount() {
			Log.i("list.size", list.size() + "::");
			return list != null ? list.size() : -1;
		}

		@Override
		public long getItemId(int position) {
			// The row id is the position itself.
			return position;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.doctor_appraise_item, null);
				viewHolder.usr_icon = (CircularImage) convertView
						.findViewById(R.id.user_icon);
				viewHolder.user_name = (TextView) convertView
						.findViewById(R.id.user_name);
				viewHolder.appraise_type = (TextView) convertView
						.findViewById(R.id.appraise_type);
				viewHolder.doctor_score = (RatingBar) convertView
						.findViewById(R.id.doctor_score);
				viewHolder.appraise_content = (TextView) convertView
						.findViewById(R.id.appraise_content);
				viewHolder.appraise_date = (TextView) convertView
						.findViewById(R.id.appraise_date);
				convertView.setTag(viewHolder);
			} else {
				// A recycled row reuses the child views stored in its tag, so no lookups are
				// repeated.
				viewHolder = (ViewHolder) convertView.getTag();
			}
			DoctorAppraiseInfo info = list.get(position);
			if (info != null) {
				String usr_icon_url = info.getUser_avatar();
				imageLoader.displayImage(usr_icon_url, viewHolder.usr_icon,
						options);
				String str_date = info.getStr_create_time();
				String str_day = info.getStr_day();
				// The creation time is shown, followed by the day count from getStr_day.
				viewHolder.appraise_date
						.setText(str_date + " " + "就诊后" + str_day + "天");
				viewHolder.user_name.setText(info.getUser_name());
				viewHolder.appraise_type.setText(info.getDisease_name_zh());
				// A score equal to the text "null" is not parsed, and the rating bar keeps
				// whatever value it already had.
				if (!info.getScore().equals("null")) {
					float score = Float.parseFloat(info.getScore());
					viewHolder.doctor_score.setRating(score);
				}
				viewHolder.appraise_content.setText(info.getComment_content());
			}
			return convertView;
		}

		/**
		 * The type View holder.
		 */
		public class ViewHolder {
			CircularImage usr_icon;
			TextView user_name;
			TextView appraise_type;
			TextView appraise_content;
			TextView appraise_date;
			RatingBar doctor_score;
		}

	}

}
