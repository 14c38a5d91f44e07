/*
 * Shows the user's messages as a paged list. onCreateView takes its context from the host
 * activity, installs the footer, the scroll listener and the append callback through initListView,
 * then resets PAGE to 1 and requests the first page. mHander parses each reply into MessageBeans:
 * page 1 builds a new adapter, later pages are appended, and a short page sets nodata. The
 * response handlers ignore replies once the fragment is detached. onActivityResult reloads the
 * list for result code 3 and sets MedicalApplication.REJECT_LOGIN for -3.
 */
package com.zenrolia.android.activities.person;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.beans.MessageBeans;
import com.zenrolia.android.beans.MessageItem;
import com.zenrolia.android.framework.MedicalApplication;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

/**
 * @Description [消息]
 * @ClassName MessageFragment
 */
public class MessageFragment extends Fragment {
	/**
	 * 消息列表
	 */
	ListView messageListView;
	/**
	 * 消息内容
	 */
	List<MessageItem> messageList;
	Context context;
	/**
	 * HTTP请求连接实例
	 */
	private HttpInteractive httpInstance;
	/**
	 * JSON解析
	 */
	Gson gson;
	/**
	 * 消息列表适配器
	 */
	private MessageAdapter mAdapter;
	/**
	 * 消息列表下拉加载后接口
	 */
	private MessageLoadComplete loadCompleteListener;

	private ProgressBar progressBar; // 底部进度条
	private TextView tv_loading; // 底部加载文字
	/**
	 * When PAGE is 1, the reply replaces the adapter instead of being appended to it.
	 */
	private int PAGE = 1;
	/**
	 * A page with fewer than 10 messages is taken as the last one.
	 */
	private int PAGESIZE = 10;
	boolean isLastRow = false;
	boolean nodata = false;
	boolean loading = false; // 一页正在加载
	public MessageFragment() {
		
	}

	/**
	 * onCreateView takes context from the host and makes gson again, so a fragment that the system
	 * re-creates through the no-argument constructor works the same.
	 */
	public MessageFragment(Context context) {
		super();
		this.context = context;
		gson = new Gson();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.person_message_list, null);
		// The host activity replaces any context that was given to the constructor.
		context = getActivity();
		gson = new Gson();
		// 定义该Fragment的内容列表与相关处理
		messageListView = (ListView) rootView
				.findViewById(R.id.person_message_list);
		
		// Runs before the first request, so the footer views already exist when the reply updates
		// them.
		initListView();
		
		//初始化当前请求页数
		PAGE = 1;
		
		//处理消息请求，获取首页的消息分类
		initHttpRequest();
		return rootView;
	}
	
	/**
	 * 初始化列表控件
	 */
	public void initListView() {
		//实例化列表底部布局控件
		if(context == null)
			return ;
		// The footer and scroll listener are installed only when a context exists.
		View footerView = LayoutInflater.from(context).inflate(R.layout.list_item_footer, null);
		//底布局主视图
		footerView.setClickable(false);
		
		//初始化底部布局上的控件
		progressBar = (ProgressBar) footerView.findViewById(R.id.pb_loading);
		tv_loading = (TextView) footerView.findViewById(R.id.tv_loading);

		footerView.setEnabled(false);
		//添加底部布局到列表
		messageListView.addFooterView(footerView);
		messageListView.setOnScrollListener(sl);
		
		// Used only for pages after the first; the page 1 reply has already created mAdapter.
		loadCompleteListener = new MessageLoadComplete() {

			@Override
			public void loadComplete(List<MessageItem> list) {
				mAdapter.addList(list);
				mAdapter.notifyDataSetChanged();
			}
		};
	}
	
	/**
	 * 初始化HTTP请求
	 */
	private void initHttpRequest() {
		// Blocks the scroll listener from sending another request until a reply clears this flag.
		loading = true;
		httpInstance = HttpInteractive.getInstance();
		RequestParams param = httpInstance.getRequestParams();
		String session = httpInstance.getSession(context);
		param.put("__session", session);
		Log.e("SPF", "request page-->"+PAGE);
		param.put("page", PAGE);
		param.put("pagesize", PAGESIZE);
		Log.e("SPF", "MessageFrag post message");
		// The reply is handled in mHander.
		httpInstance.post("/home/message", param, mHander);
	}

	/**
	 * 处理消息列表请求的HTTP返回
	 */
	private AsyncHttpResponseHandler mHander = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] header,
				byte[] responceResults) {
			// The reply may come after the fragment has left its activity.
			if (!isAdded())
				return;
			loading = false;
			Object data = JsonParser.parse(statusCode, responceResults,
					(Activity) context);
			if (!(data instanceof Integer)) {
				if (data != null) {
					if (data instanceof String) {
						// The whole reply string is read as one MessageBeans, and its list holds
						// this page's items.
						MessageBeans msgBeans = gson.fromJson((String) data,
								MessageBeans.class);
						messageList = msgBeans.getList();
						// Page 1 replaces the whole adapter, which is what a reload from
						// onActivityResult relies on.
						if ( PAGE == 1) {
							mAdapter = new MessageAdapter(context, messageList);
							messageListView.setAdapter(mAdapter);
						} else  {
							// Cleared so the next page needs another stop at the bottom.
							isLastRow = false;
							loadCompleteListener.loadComplete(messageList);
						}
						// With PAGESIZE 10, a reply of 6 messages sets nodata and stops paging; a
						// reply of 10 keeps paging.
						if (messageList.size() < PAGESIZE) {
							nodata = true;
							progressBar.setVisibility(View.GONE);
							tv_loading.setText(getString(R.string.no_data));
						} else {
							nodata = false;
							progressBar.setVisibility(View.VISIBLE);
							tv_loading.setText(getString(R.string.isloading));
						}
					}
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] arg1, byte[] arg2,
				Throwable e) {
			if (!isAdded())
				return;
			loading = false;
			// The page was not loaded, so the next stop at the bottom asks for it again.
			PAGE--;
			progressBar.setVisibility(View.GONE);
			tv_loading.setText(getString(R.string.load_failed));
		}
	};

	/**
	 * Binds message rows from dataList, which is the page 1 list that later pages are appended to.
	 */
	public class MessageAdapter extends BaseAdapter {
		private HolderObject holder;
		Context context;
		List<MessageItem> dataList;
		/**
		 * The format is shared by all rows and turns the message time into "yyyy-MM-dd HH:mm".
		 */
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date date;

		public MessageAdapter(Context context, List<MessageItem> dataList) {
			this.context = context;
			this.dataList = dataList;
		}

		/**
		 * 添加列表，用于加载更多
		 * @param data
		 */
		public void addList(List<MessageItem> data){
			// Appends to the list held since page 1. If a ConcurrentModificationException occurs,
			// the method returns and keeps the items already added.
			try{
			for(MessageItem m : data)
				dataList.add(m);
			}catch(ConcurrentModificationException e){
				return;
			}
		}
		@Override
		public int getCount() {
			return dataList != null ? dataList.size() : -1;
		}

		@Override
		public Object getItem(int position) {

			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row stores its holder in the tag; a recycled row reads the stored holder back.
			if (convertView == null) {
				holder = new HolderObject();
				RelativeLayout mylayout = (RelativeLayout) LayoutInflater
						.from(context).inflate(R.layout.person_message_item,
								null);
				holder.timeView = (TextView) mylayout
						.findViewById(R.id.message_time);
				holder.contentView = (TextView) mylayout
						.findViewById(R.id.message_content);
				holder.titleView = (TextView) mylayout
						.findViewById(R.id.message_title);
				holder.messageIcon = (ImageView) mylayout
						.findViewById(R.id.message_icon);

				convertView = mylayout;
				convertView.setTag(holder);

			} else {
				holder = (HolderObject) convertView.getTag();
			}
			
			if (dataList == null)
				return null;
			
			MessageItem item = dataList.get(position);
			holder.titleView.setText(item.getTitle());
			holder.contentView.setText(item.getContent());
			// The time is a string of whole seconds, which is multiplied by 1000 for Date; for
			// example "60" becomes 60000 ms. A null time clears the text, and a non-numeric string
			// makes parseLong throw.
			if (item.getTime() == null) {
				holder.timeView.setText("");
			} else if (!item.getTime().equals("")) {
				// 时间为秒级时间戳
				date = new Date(Long.parseLong(item.getTime()) * 1000);
				String sd = format.format(date.getTime());
				holder.timeView.setText(sd);
			}

			// Only an is_read of "1" hides the unread icon; any other value, including null, shows
			// it.
			if (TextUtils.equals("1", item.getIs_read())) {
				holder.messageIcon.setVisibility(View.INVISIBLE);
			} else {
				holder.messageIcon.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		public class HolderObject {
			public TextView titleView;
			public TextView contentView;
			public ImageView messageIcon;
			public TextView timeView;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on resultCode, not requestCode.
		switch (resultCode) {
		// Setting PAGE to 1 makes the reply replace the adapter, so the list is rebuilt from the
		// first page.
		case 3:
			PAGE=1;
			initHttpRequest();
			break;
		case -3:
			// The flag is set on the application class; this code does nothing else for this
			// result.
			MedicalApplication.REJECT_LOGIN=true;
			break;
		}
	}

	private interface MessageLoadComplete {
		public void loadComplete(List<MessageItem> list);
	}
	/**
	 * totalItemCount includes the footer, so the flag is set when the footer becomes visible. For
	 * example, first 5 + visible 5 == total 10.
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
			// The next page is requested only when scrolling stops at the bottom, the last page
			// was full and no page is in flight.
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (!nodata && !loading) {
					// Raised before sending; onFailure lowers it again when the request fails.
					PAGE += 1;
					initHttpRequest();
				}
			}

		}

	};
}
