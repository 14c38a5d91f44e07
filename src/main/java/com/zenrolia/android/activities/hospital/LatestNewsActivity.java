/*
 * Lists a hospital's notices of one of two kinds and opens a detail screen for a tapped item.
 * onCreate must run initVariable first, because the hospital id and enterType it reads from the
 * intent extras drive the title text, whether rows can be tapped, and the request body. initDatas
 * posts the id and type to /hospital/getnotice. latestNewsHander parses the reply into a list of
 * maps, which LatestNewsAdapter renders. A progress dialog is shown while the views are built and
 * is dismissed by either handler callback.
 */
package com.zenrolia.android.activities.hospital;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.widgets.CustomeredProgressDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LatestNewsActivity extends BaseActivity implements View.OnClickListener {
	private ListView listView;
	private LatestNewsAdapter adapter;
	private TextView tv_latestnews_time;
	private TextView tv_latestnews_nodata;
	private Context context;
	private HttpInteractive httpInstance;
	private Gson gson;
	private String hID;
	/**
	 * Notice kind chosen by the caller: 1 selects latest news and any other value selects the
	 * stop-treatment notice. The adapter and the detail screen also read it.
	 */
	public int enterType;
	private TextView titleBack;
	private TextView titleDes;
	ProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initVariable();
		initViews();
		initListener();
		initDatas();
	}

	
	private void initVariable() {
		httpInstance = HttpInteractive.getInstance();
		context = this;
		
		gson = new Gson();
		Bundle bundle = getIntent().getExtras();
		// Kept as a string and parsed to an int only when the request is built.
		hID =  bundle.getString("hospital_id");
		enterType = bundle.getInt("enterType");//1:LatestNews 2:stop_treatment_notice
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化显示组件
	 */
	private void initViews() {
		// 设置默认显示的View
		setContentView(R.layout.hospital_latestnews);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		dialog = new CustomeredProgressDialog(this);
		dialog.show();
		titleDes = (TextView) findViewById(R.id.title_desc);
		titleBack = (TextView) findViewById(R.id.title_back);
		titleBack.setOnClickListener(this);
		tv_latestnews_nodata = (TextView) findViewById(R.id.tv_latestnews_nodata);
		tv_latestnews_time = (TextView) findViewById(R.id.tv_latestnews_time);
		listView = (ListView) findViewById(R.id.lv_hospital_latestnews);
		adapter = new LatestNewsAdapter(context);
		
		if(enterType == 1) {
			titleDes.setText(R.string.latest_news);
		}else {
			titleDes.setText(R.string.stop_treatment_notice);
		}
		
		listView.setAdapter(adapter);
	}

	/**
	 * 注册监听器
	 */
	private void initListener() {
		// Only latest-news items open a detail page, so stop-treatment rows get no click listener;
		// this matches the arrow that getView hides.
		if(enterType == 1) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					Intent intent =   new Intent(LatestNewsActivity.this,LatestNewsDetailsActivity.class);
					// Each item is a map built by Gson, so the id value is passed on as its
					// toString form under the key the detail screen reads.
					intent.putExtra("id", ((Map<String, Object>)adapter.getItem(pos)).get("id").toString());
					intent.putExtra("enterType", enterType);
					startActivity(intent);
				}
				
			});
		}
		
	}

	/**
	 * 初始化数据
	 */
	private void initDatas() {
		
		if (hID != null) {
			RequestParams noticeParam = httpInstance.getRequestParams();
			noticeParam.put("__session",
					httpInstance.getSession(this));
			// A non-numeric hospital_id throws NumberFormatException here, before any request is
			// sent.
			noticeParam.put("h_id", Integer.parseInt(hID));
			noticeParam.put("type", enterType);
			httpInstance.post("/hospital/getnotice", noticeParam,
					latestNewsHander);
			
		}
	}
	
	private AsyncHttpResponseHandler latestNewsHander = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] header,
				byte[] responceResults) {

			dialog.dismiss();
			
			// JsonParser.parse turns the status and body into an object. Only a String result is
			// handled, read as a JSON object whose code 0 means success.
			Object data = JsonParser.parse(statusCode, responceResults,
					LatestNewsActivity.this);
			List<Map<String, Object>> list;
			if (data != null && data instanceof String) {
				JSONTokener token = new JSONTokener((String) data);
				try {
					JSONObject latestnewsListJson = (JSONObject) token
							.nextValue();
					int code = latestnewsListJson.getInt("code");
					switch (code) {
					case 0:		
						// count arrives as a string. For example, "0" hides the list and shows the
						// no-data text, while "3" deserialises the list array into the adapter.
						if (Integer.parseInt(latestnewsListJson.getString("count")) < 1) {    
							listView.setVisibility(View.GONE);
							tv_latestnews_nodata.setVisibility(View.VISIBLE);
						}else {			
							String infoStr = latestnewsListJson.getString("list");
							Log.e("SPF", "infoStr-->" + infoStr);
							// Gson turns each JSON object into a map and every JSON number into a
							// Double, which is why getView casts is_read to Double.
							list = gson.fromJson(infoStr,new TypeToken<List<Map<String, Object>>>() {}.getType());
							adapter.setData(list);
							// notifyDataSetChanged makes the ListView call getCount and getView
							// again against the new list.
							adapter.notifyDataSetChanged();
						}
						// Code values other than 0 fall through the switch and leave the screen as
						// it was.
						break;
					}
				} catch (JSONException e) {
					Log.e("LatestNewsActivity", e.getMessage());

				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable e) {
			dialog.dismiss();
			Log.e("HttpInteractive", "Http request failed, code " + statusCode
					+ ", head " + headers + " ,error message:" + e.getMessage());
		}
	};
	

	
	
	/**
	 * 最新消息列表Adapter
	 * 
	 */
	class LatestNewsAdapter extends BaseAdapter {

		Context mContext;
		List<Map<String, Object>> list;
		Map<String, Object> map;
		/**
		 * Reassigned on every getView call, so it only refers to the holder of the row currently
		 * being bound.
		 */
		private ViewHolder viewHolder;

		public LatestNewsAdapter(Context context) {
			mContext = context;
		}

		public void setData(List<Map<String, Object>> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			// Zero until setData supplies a list, so the ListView draws no rows before the reply
			// arrives.
			return list != null ? list.size() : 0;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				// Inflates with the activity's context field rather than mContext; both refer to
				// this activity.
				convertView = LayoutInflater.from(context).inflate(
						R.layout.hospital_latestnews_item, null);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.tv_latestnews_title);
				viewHolder.detail = (TextView) convertView
						.findViewById(R.id.tv_latestnews_detail);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.tv_latestnews_time);
				viewHolder.point = (ImageView) convertView.findViewById(R.id.iv_point);
				viewHolder.next_img = (ImageView) convertView.findViewById(R.id.next_img);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			map = null;
			map = list.get(position);
			// Concatenating with an empty string makes a missing key show as the text "null"
			// rather than throwing.
			viewHolder.title.setText("" + map.get("title"));
			viewHolder.detail.setText("" + map.get("abstract"));
			viewHolder.time.setText("" + map.get("time"));

			// is_read comes back as a Double. For example, 1.0 casts to 1 and hides the unread
			// dot, while 0.0 or any other value shows it.
			if((int)((Double)map.get("is_read")).doubleValue()==1){
				viewHolder.point.setVisibility(View.INVISIBLE);
			}else{
				viewHolder.point.setVisibility(View.VISIBLE);
			}

			// Stop-treatment rows cannot be tapped, so their arrow image is hidden.
			if (enterType==2) {
				viewHolder.next_img.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		public class ViewHolder {
			TextView title;
			TextView detail;
			TextView time;
			ImageView point;
			ImageView next_img;
		}
	}
	

}
