/*
 * Lists the comments on one hospital, fetched page by page from "/comment/commentlist" with type
 * 2. onCreateView reads hospital_id from the arguments, builds the list with a status footer and
 * requests page 1. The scroll listener notes when the last row is visible, and when scrolling then
 * stops it raises PAGE and requests the next page, unless a request is in flight or the end was
 * reached. The reply handler creates the adapter for page 1 and appends later pages through
 * CommentLoadComplete. A page shorter than PAGESIZE marks the end, and a failure rolls PAGE back
 * so the same page is asked for again.
 */
package com.zenrolia.android.activities.hospital;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.beans.AppraiseBeans;
import com.zenrolia.android.beans.AppraiseInfo;
import com.zenrolia.android.beans.HospitalInfo;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.google.gson.Gson;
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
public class HospitalAppraiseFragment extends Fragment implements OnInputHospitalInfoListener {
	DisplayImageOptions options;//头像加载选项
	TextView appraise_count;//评论总数
	TextView appraise_average;//平均漫意度
	ListView appraiseListView;//评论
	Gson gson;//gson解析
	List<AppraiseInfo> infoList;//评论
	List<AppraiseInfo> templist;//页评论
	private AppraiseAdapter mAdapter;//评论适配器
	/**
	 * One-based page number sent with each request; raised before a further page is fetched and
	 * lowered again if that fetch fails.
	 */
	private int PAGE = 1;//页码
	/**
	 * A reply with fewer than this many items is taken as the last page.
	 */
	private int PAGESIZE = 7;//每页个数
	private ProgressBar progressBar;
	private TextView tv_loading;
	private CommentLoadComplete loadCompleteListener;
	/**
	 * Set once the final row has been scrolled into view; cleared only when a later page is
	 * appended.
	 */
	boolean isLastRow =false;//是否为最后一条
	/**
	 * True from sending a request until its reply or failure arrives, so a second scroll stop
	 * cannot request the same page twice.
	 */
	boolean loading = false;//一页正在加载
	/**
	 * Used when the framework re-creates the fragment; hospital_id then comes from the arguments.
	 */
	public HospitalAppraiseFragment(){
		
	}
	String hospital_id;//医院id
	/**
	 * Puts the id in the arguments bundle so it is restored when the framework re-creates the
	 * fragment through the empty constructor.
	 */
	public HospitalAppraiseFragment(String id) {
		Bundle args = new Bundle();
		args.putString("hospital_id", id);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.hospital_appraise_list, null);
		if (getArguments() != null) {
			hospital_id = getArguments().getString("hospital_id");
		}
		appraise_average = (TextView) rootView.findViewById(R.id.appraise_average);
		appraise_count = (TextView) rootView.findViewById(R.id.appraise_count);
		appraiseListView = (ListView) rootView.findViewById(R.id.hospital_appraise_list);
		gson = new Gson();
		initListView();
		// The first request must come after initListView, since its reply updates the footer views
		// created there.
		initHttpRequest();
		return rootView;
	}
	/*
	 * 初始化评论加载
	 */
	public void initListView(){
		View footerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_item_footer, null);
		// The footer is disabled and not clickable; it only shows loading progress, the
		// end-of-list text or the failure text.
		footerView.setClickable(false);
		progressBar = (ProgressBar) footerView
				.findViewById(R.id.pb_loading);
		tv_loading = (TextView) footerView
				.findViewById(R.id.tv_loading);
		footerView.setEnabled(false);
		appraiseListView.addFooterView(footerView);
		appraiseListView.setOnScrollListener(sl); 
		// Appends a later page to the page-1 adapter's list and refreshes the view, so later pages
		// rely on mAdapter having been created by the page-1 reply.
		loadCompleteListener = new CommentLoadComplete() {
			
			@Override
			public void loadComplete(List<AppraiseInfo> list) {
				mAdapter.addList(list);
				mAdapter.notifyDataSetChanged();
			}
		};
	}
	/*
	 * 滑动监听
	 */
	private AbsListView.OnScrollListener sl = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads more only at the bottom, once scrolling has stopped, while the last page
			// was full and no page is in flight.
			if(isLastRow&&scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE&&!nodata&&!loading){//滑到最后一条
				PAGE++;
				initHttpRequest();
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The last row is visible when the first visible index plus the visible count reaches
			// the total, which includes the footer; rows 3 to 9 of 10 give 3+7=10.
			if((firstVisibleItem+visibleItemCount==totalItemCount)&&totalItemCount>0){
				isLastRow =true;
			}
		}
	};
	/*
	 * 是否加载完成
	 */
	boolean nodata=false;
	/**
	 * 进行评论加载
	 *	
	 */
	public void initHttpRequest() {
		// Sends the current PAGE as it stands; callers change PAGE before calling, so this method
		// never advances it.
		loading = true;
		RequestParams param = HttpInteractive.getInstance().getRequestParams();
		param.put("object_id", hospital_id);
		param.put("page", PAGE);
		param.put("pagesize", PAGESIZE);
		param.put("type", 2);// 2:医院
		HttpInteractive.getInstance().post("/comment/commentlist", param, mHander);
	}
	/*
	 * 数据处理
	 */
	private AsyncHttpResponseHandler mHander = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int responceStatus, Header[] header, byte[] rawJsonData) {
			// The reply may come after the fragment has left its activity.
			if (!isAdded()) {
				return;
			}
			loading = false;
			// Only a String result is parsed; a null or Integer result leaves the list and footer
			// unchanged, although loading has already been cleared.
			Object object = JsonParser.parse(responceStatus, rawJsonData, getActivity());
			if (object instanceof Integer) {

			} else if (object == null) {

			} else {
				if (object instanceof String) {
					try {
						JSONObject obj = new JSONObject(object.toString());
						if (obj.getInt("code") == 0) {
							// Once code is 0, Gson maps the same JSON text onto AppraiseBeans for
							// the totals and this page's items.
							AppraiseBeans info = gson.fromJson((String) object, AppraiseBeans.class);
							appraise_count.setText(info.getCount()+"");
							appraise_average.setText(info.getAverage()+"");
							templist = info.getList();
							// Page 1 creates the adapter around its own list; later pages are
							// appended to that list after isLastRow is cleared, so reaching the
							// bottom must be detected again.
							if(PAGE==1){
								mAdapter = new AppraiseAdapter(getActivity(), templist);
								appraiseListView.setAdapter(mAdapter);
							}else{
								isLastRow =false;
								loadCompleteListener.loadComplete(templist);
							}
							// With PAGESIZE 7, a reply of 7 items keeps paging on and shows the
							// loading text, while 3 items marks the end and shows the no-data
							// text.
							if (templist.size() < PAGESIZE) {
								nodata = true;
								progressBar.setVisibility(View.GONE);
								tv_loading.setText(getString(R.string.no_data));
							} else {
								nodata= false;
								progressBar.setVisibility(View.VISIBLE);
								tv_loading.setText(getString(R.string.isloading));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		@Override
		public void onFailure(int responceStatus, Header[] header, byte[] rawJsonData, Throwable arg3) {
			if (!isAdded()) {
				return;
			}
			loading = false;
			// The page was not loaded, so the next scroll to the bottom asks for it again.
			PAGE--;
			// A later scroll stop at the bottom retries, since loading is false and isLastRow is
			// still set; a failed page 3 sets PAGE back to 2, and the retry raises it to 3 again.
			progressBar.setVisibility(View.GONE);
			tv_loading.setText(getString(R.string.load_failed));
		}
	};
	
	/**
	 * 评论
	 */
	@Override
	public void OnInputHospitalInfo(HospitalInfo hinfo) {	
	}
	
	public interface CommentLoadComplete{
		public void loadComplete(List<AppraiseInfo> addList);
	} 
	
	public void initImageLoader(){
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(null)
		.showImageForEmptyUri(null)
		.showImageOnFail(null)
		.cacheInMemory(true)
		.build();
	}

	/**
	 * Adapter over one list that later pages are appended to in place; each row view keeps its
	 * holder in its tag.
	 */
	public class AppraiseAdapter extends BaseAdapter {//评价适配器
		Context context;
		List<AppraiseInfo> data;
		private HolderObject holder;

		public AppraiseAdapter(Context context, List<AppraiseInfo> data) {
			this.context = context;
			this.data = data;
		}
		/**
		 * Adds each item to the existing list, so the list given to the constructor must accept
		 * additions.
		 */
		public void addList(List<AppraiseInfo> addList){
			try {
				for (AppraiseInfo appraiseInfo : addList) {
					data.add(appraiseInfo);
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
			return data == null ? null : data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup view) {
			
			// A new row inflates the item layout and caches its child views in a holder; a
			// recycled row reads that holder back from its tag.
			if (convertView == null) {
				RelativeLayout mylayout;
				holder = new HolderObject();
				mylayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.hospital_appraise_item,null);
				holder.usr_icon = (ImageView) mylayout.findViewById(R.id.user_icon);
				holder.usr_name = (TextView) mylayout.findViewById(R.id.user_name);
				holder.appraise_type = (TextView) mylayout.findViewById(R.id.appraise_type);
				holder.appraise_content = (TextView) mylayout.findViewById(R.id.appraise_content);
				holder.appraise_date = (TextView) mylayout.findViewById(R.id.appraise_date);
				holder.appraise_star = (RatingBar) mylayout.findViewById(R.id.appraise_star);
				convertView = mylayout;//将convertView指向mylayout
				convertView.setTag(holder);
			} else {
				holder = (HolderObject) convertView.getTag();
			}
			AppraiseInfo item = data.get(position);
			if (item != null) {
				String iconUrl = item.getUser_avatar();
				String name = item.getUser_name() + "";
				String diseaseName  = item.getDisease_name();
				// The date line joins the creation time, two spaces, a label, the day count and a
				// unit string.
				String date = item.getStr_create_time() +"  " + getString(R.string.after_seen_doctor)+ item.getStr_day() + getString(R.string.days);
				String content = item.getComment_content();
				String starcount = item.getScore();
				holder.usr_name.setText(name);
				holder.appraise_type.setText(diseaseName);
				holder.appraise_content.setText(content);
				holder.appraise_date.setText(date);
				holder.appraise_star.setPressed(false);
				// The score arrives as text and is parsed to a float rating, so "4.5" gives four
				// and a half stars.
				holder.appraise_star.setRating(Float.parseFloat(starcount));
				// ImageLoader loads the avatar URL into this row's icon view.
				ImageLoader.getInstance().displayImage(iconUrl, holder.usr_icon);
			}
			return convertView;
		}
		
		public class HolderObject {//声明holder要储存的对象
			public ImageView usr_icon;
			public TextView usr_name;
			public TextView appraise_type;
			public TextView appraise_content;
			public TextView appraise_date;
			public RatingBar appraise_star;
		}
	}


	
}
