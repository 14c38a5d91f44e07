/*
 * Drives a hospital search screen. Typing non-empty text posts it to /hospital/auto and shows the
 * suggestions that come back in lv_auto inside ll_root, while lv lists saved queries read from the
 * "hospital_search" table through DBHelper. A query is submitted by the keyboard search action or
 * the search icon; it is stored unless already saved and handed to FindHospitalActivity. When the
 * launching intent carries a non-zero "reqCode", the same intent is returned as a RESULT_OK result
 * instead, and either way the activity finishes. Tapping a suggestion opens
 * HospitalDetailsActivity, and touching ll_root hides the suggestion panel.
 */
package com.zenrolia.android.activities.doctor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.activities.hospital.HospitalDetailsActivity;
import com.zenrolia.android.database.DBHelper;
import com.zenrolia.android.utils.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospitalFilterActivity extends BaseActivity {
	private TextView title_back;
	private TextView title_desc;
	private Button btn_clear;
	private RelativeLayout rl_location;
	private EditText et_search;
	private ImageView iv_search;
	private ListView lv;
	private SimpleAdapter adapter;
	private DBHelper dbHelper;
	private LinearLayout ll_root;
	private ListView lv_auto;
	private List<Map<String,Object>> list;
	/**
	 * Returning false lets the editor keep its default handling of the action after the search has
	 * been submitted.
	 */
	private TextView.OnEditorActionListener actionListener=new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId== EditorInfo.IME_ACTION_SEARCH){
				searchForResult();
			}
			return false;
		}
	};
	private TextWatcher watcher=new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count){}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after){}

		@Override
		public void afterTextChanged(Editable s) {
			// Every edit that leaves text in the field fires a new request, while an emptied field
			// only hides the panel and leaves the old suggestions in lv_auto.
			if (!et_search.getText().toString().equals("")){
				getSearchResult();
			}else{
				ll_root.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * Any touch on ll_root hides the suggestion panel, and returning false passes the event on so
	 * the touch still reaches other handlers.
	 */
	private View.OnTouchListener onTouchListener=new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ll_root.setVisibility(View.GONE);
			return false;
		}
	};
	private AsyncHttpResponseHandler handle=new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The parsed result is used only when it is neither null nor an Integer. Only a body
			// whose "code" is 0 replaces list and shows the panel; other codes and JSON errors
			// leave the panel as it was.
			Object object=JsonParser.parse(statusCode, responseBody, HospitalFilterActivity.this);
			if (object instanceof Integer){
				return;
			}else if (object==null){
				return;
			}else if (object instanceof Integer){
				return;
			}
			try {
				JSONObject jsonObject=new JSONObject(object.toString());
				Log.i("result", object.toString()+"::");
				if (jsonObject.getInt("code")==0){
					// The "list" value is read as a string and parsed again, so it is accepted
					// whether it is stored as an array or as a string holding one.
					JSONArray jsonArray=new JSONArray(jsonObject.getString("list"));
					list=JsonConvert(jsonArray);
					// A new adapter is built for each response and is given the field's text at
					// the moment the response arrives.
					lv_auto.setAdapter(new AutoCompleteAdapter(HospitalFilterActivity.this, list, et_search.getText().toString()));
					lv_auto.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
							ll_root.setVisibility(View.GONE);
							Intent intent=new Intent(HospitalFilterActivity.this,HospitalDetailsActivity.class);
							// The click reads the field list, so position indexes whichever
							// response last assigned it.
							intent.putExtra("hospital_id", list.get(position).get("id").toString());
							startActivity(intent);
						}
					});
					ll_root.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hospital_filter);
		// Installs the custom title layout whose title_back and title_desc views initViews looks
		// up.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		initViews();
	}
	private void initViews() {
		// dbHelper must be set first because getData, called while building the history adapter
		// below, reads through it.
		dbHelper=DBHelper.init(this);
		title_back=(TextView) findViewById(R.id.title_back);
		title_back.setOnClickListener(this);
		title_desc=(TextView) findViewById(R.id.title_desc);
		title_desc.setText(getString(R.string.search_hospital));
		rl_location=(RelativeLayout) findViewById(R.id.rl_location);
		rl_location.setOnClickListener(this);
		et_search=(EditText) findViewById(R.id.et_search);
		et_search.setOnEditorActionListener(actionListener);
		et_search.addTextChangedListener(watcher);
		et_search.setOnClickListener(this);
		iv_search=(ImageView) findViewById(R.id.iv_search);
		iv_search.setOnClickListener(this);
		ll_root=(LinearLayout) findViewById(R.id.ll_root);
		ll_root.setOnTouchListener(onTouchListener);
		lv_auto=(ListView) findViewById(R.id.lv_auto);
		btn_clear=(Button) findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(this);
		lv=(ListView) findViewById(R.id.lv);
		// Each saved record map supplies its "record" value to tv_title in
		// hospital_search_list_item.
		adapter = new SimpleAdapter(this,getData(),R.layout.hospital_search_list_item,new String[] { "record" },new int[] { R.id.tv_title });
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(HospitalFilterActivity.this, FindHospitalActivity.class);
				// getData() queries the table again here, so position indexes a fresh read of the
				// history rather than the adapter's own list.
				intent.putExtra("name", getData().get(position).get("record").toString());
				intent.putExtra("locationState", false);
				// An absent reqCode reads as 0, which starts FindHospitalActivity as a new screen.
				// Any other value returns the intent with name and locationState to the caller.
				if (getIntent().getIntExtra("reqCode", 0) == 0) {
					startActivity(new Intent(intent));
				} else {
					setResult(Activity.RESULT_OK, intent);
				}
				finish();
			}
		});
	}
	/**
	 * Reads saved queries stored under "hospital_search"; it is called at setup and again on each
	 * history click.
	 */
	private List<Map<String, Object>> getData() {
		return dbHelper.selectSearchRecord("hospital_search");
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_search:
			searchForResult();
			break;
		case R.id.btn_clear:
			// Deletes the stored history and detaches the adapter so the list shows nothing; only
			// initViews sets an adapter on lv again.
			dbHelper.clearSearchRecord("hospital_search");
			lv.setAdapter(null);
			break;
		case R.id.rl_location:
			// Starts a location-based search: the name is empty and locationState is true, routed
			// by reqCode like a typed query.
			Intent intent = new Intent(HospitalFilterActivity.this, FindHospitalActivity.class);
			intent.putExtra("name", "");
			intent.putExtra("locationState", true);
			if (getIntent().getIntExtra("reqCode", 0) == 0) {
				startActivity(new Intent(intent));
			} else {
				setResult(Activity.RESULT_OK, intent);
			}
			finish();
			break;
		case R.id.title_back:
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Does nothing for empty text. Otherwise recordisExist keeps the history free of duplicates,
	 * so submitting "city" twice stores one record, and the query goes out with locationState
	 * false.
	 */
	private void searchForResult() {
		if (!et_search.getText().toString().equals("")) {
			if (!dbHelper.recordisExist(
					"hospital_search", et_search
					.getText().toString())) {
				dbHelper.insertSearchRecord("hospital_search",
						et_search.getText().toString());
			}
			Intent intent = new Intent(HospitalFilterActivity.this, FindHospitalActivity.class);
			intent.putExtra("name", et_search.getText().toString());
			intent.putExtra("locationState", false);
			if (getIntent().getIntExtra("reqCode", 0) == 0) {
				startActivity(new Intent(intent));
			} else {
				setResult(Activity.RESULT_OK, intent);
			}
			finish();
		}
	}
	private void getSearchResult(){
		// Sends the current text as "search"; the reply is handled by handle.
		RequestParams param=httpInstance.getRequestParams();
		param.put("search", et_search.getText().toString());
		httpInstance.post("/hospital/auto", param, handle);
	}
	/**
	 * Maps each element's hospital_id and hospital_name to "id" and "name". A missing key makes
	 * jo.get throw JSONException, which onSuccess catches before list is reassigned.
	 */
	private List<Map<String, Object>> JsonConvert(JSONArray jsonArray) throws JSONException{
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jo = jsonArray.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", jo.get("hospital_id"));
			map.put("name", jo.get("hospital_name"));
			list.add(map);
		}
		return list;
	}
}
