/*
 * Shows the title, time and content of the one notice whose id LatestNewsActivity passes in.
 * onCreate first reads the id and enterType, then builds the views and titles them by enterType,
 * and then posts the id to /hospital/getnoticedetails. The response handler fills the text views
 * when the reply's code is 0. onActivityResult repeats the request when a screen started from here
 * returns result code 3.
 */
package com.zenrolia.android.activities.hospital;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LatestNewsDetailsActivity extends BaseActivity {
	private TextView titleDes;
	private HttpInteractive httpInstance;
	private String id;
	private TextView titleBack;
	private TextView tv_latestnews_detail_title;
	private TextView tv_latestnews_detail_time;
	private TextView tv_latestnews_detail_from;
	private TextView tv_latestnews_detail_content;
	/**
	 * Here it only picks the title string.
	 */
	private int enterType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initVariable();
		initViews();
		initDatas();
	}

	private void initVariable() {
		httpInstance = HttpInteractive.getInstance();
		Bundle bundle = getIntent().getExtras();
		// The notice id as passed in the extra; it is sent unchanged as a string.
		id = bundle.getString("id");
		enterType = bundle.getInt("enterType");
		if (id == null) {
			
		} else {

		}
	}

	/**
	 * 初始化显示组件
	 */
	private void initViews() {
		// 设置默认显示的View
		setContentView(R.layout.hospital_latestnews_details);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		titleDes = (TextView)findViewById(R.id.title_desc);
		tv_latestnews_detail_title = (TextView) findViewById(R.id.tv_latestnews_detail_title);
		tv_latestnews_detail_time = (TextView) findViewById(R.id.tv_latestnews_detail_time);
		tv_latestnews_detail_from = (TextView) findViewById(R.id.tv_latestnews_detail_from);
		tv_latestnews_detail_content = (TextView) findViewById(R.id.tv_latestnews_detail_content);
		titleBack = (TextView) findViewById(R.id.title_back);
		titleBack.setOnClickListener(this);
		// 1 selects the latest-news title and any other value selects the stop-treatment title,
		// the same rule the list screen uses.
		if(enterType == 1) {
			titleDes.setText(R.string.latest_news);
		}else {
			titleDes.setText(R.string.stop_treatment_notice);
		}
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
	
	private void initDatas() {
		RequestParams noticeParam = httpInstance.getRequestParams();
		noticeParam.put("__session",
				httpInstance.getSession(this));
		noticeParam.put("id", id);
		// The detail request always sends type 1, whatever enterType is.
		noticeParam.put("type", 1);
		httpInstance.post("/hospital/getnoticedetails", noticeParam,
				latestNewsDetailesHander);
	}
	
	private AsyncHttpResponseHandler latestNewsDetailesHander = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] header,
				byte[] responceResults) {

			Object data = JsonParser.parse(statusCode, responceResults,
					LatestNewsDetailsActivity.this);

			// Only a String result from JsonParser.parse is read; any other result leaves the
			// views as they were.
			if (data != null && data instanceof String) {
				JSONTokener token = new JSONTokener((String) data);
				Log.e("wp", "LatestNewsDetailsActivity data-->" + data);
				try {
					JSONObject latestnewsListJson = (JSONObject) token.nextValue();
					int code = latestnewsListJson.getInt("code");
					// Code values other than 0 are ignored.
					switch (code) {
					case 0:
						// Unlike the list reply, "list" here holds a single object, so its title,
						// time and content go straight into the text views.
						JSONObject latestnewsDetailsJson = new JSONObject((String)data).getJSONObject("list");
						tv_latestnews_detail_title.setText(latestnewsDetailsJson.getString("title"));
						tv_latestnews_detail_time.setText(latestnewsDetailsJson.getString("time"));
						tv_latestnews_detail_content.setText(latestnewsDetailsJson.getString("content"));
						break;
					}
				} catch (JSONException e1) {
					Log.e("LatestNewsActivity", e1.getMessage());

				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable e) {
			// Failures are only logged, and the text views keep whatever they already showed.
			Log.e("HttpInteractive", "Http request failed, code " + statusCode
					+ ", head " + headers + " ,error message:" + e.getMessage());
		}
	};
	
	/*
	 * 重写返回方法,用于获取返回的结果，刷新当前页面
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("wp", "LatestNewsActivity onResume()!");
		// Result code 3 from a screen started by this activity triggers a fresh detail request;
		// any other code changes nothing.
		if(resultCode==3){  
			initDatas();
		} 
	}

}
