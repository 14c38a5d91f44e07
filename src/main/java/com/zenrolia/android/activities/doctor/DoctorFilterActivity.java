/*
 * Search screen for doctors by name, with past searches read from the local database and
 * suggestions fetched from the server as the user types. Submitting with the keyboard search
 * action or the search icon saves the term to history if it is new, then passes it as "name" to
 * DoctorListActivity. Picking a history item or a suggestion passes the name without saving it.
 * When the intent's reqCode extra is 0 or absent, the list activity is started; otherwise the
 * intent is returned as the result with RESULT_OK. Every one of these paths then finishes this
 * activity.
 */
package com.zenrolia.android.activities.doctor;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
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

public class DoctorFilterActivity extends BaseActivity {
	private EditText et_search;
	private ImageView iv_search;
	private Button btn_clear;
	private LinearLayout ll_root;// 自动补全列表的布局容器
	private ListView lv_auto;// 自动补全列表
	private ListView lv;// 历史记录

	private TextView title_back;
	private TextView title_desc;

	private DBHelper dbHelper;

	private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchForResult();
			}
			// Returning false leaves the editor action unconsumed, even after a search was
			// started.
			return false;
		}
	};

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each edit that leaves text in the field sends a suggestion request; clearing the
			// field hides the suggestion panel.
			if (!et_search.getText().toString().equals("")) {
				getSearchResult();
			} else {
				ll_root.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_doctor_filter);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		initViews();
	}

	private void initViews() {
		dbHelper = DBHelper.init(this);

		title_back = (TextView) findViewById(R.id.title_back);
		title_back.setOnClickListener(this);
		title_desc = (TextView) findViewById(R.id.title_desc);
		title_desc.setText(getString(R.string.find_ph_doc));

		ll_root = (LinearLayout) findViewById(R.id.ll_root);
		// Touching the suggestion container hides it; returning false leaves the touch unconsumed.
		ll_root.setOnTouchListener(onTouchListener);

		lv_auto = (ListView) findViewById(R.id.lv_auto);

		et_search = (EditText) findViewById(R.id.et_search);
		et_search.setOnEditorActionListener(actionListener);
		et_search.addTextChangedListener(watcher);
		et_search.setOnClickListener(this);

		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_search.setOnClickListener(this);

		btn_clear = (Button) findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(this);

		lv = (ListView) findViewById(R.id.lv);
		// Binds each history map's "record" value to the row's title view.
		lv.setAdapter(new SimpleAdapter(this, getData(), R.layout.hospital_search_list_item, new String[] { "record" }, new int[] { R.id.tv_title }));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(DoctorFilterActivity.this, DoctorListActivity.class);
				// The history is read again at click time, and the clicked position indexes into
				// that fresh list.
				intent.putExtra("name", getData().get(position).get("record").toString());
				if (getIntent().getIntExtra("reqCode", 0) == 0) {
					startActivity(new Intent(intent));
				} else {
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
	}

	private List<Map<String, Object>> getData() {
		return dbHelper.selectSearchRecord("doctor_search");
	}

	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ll_root.setVisibility(View.GONE);
			return false;
		}
	};

	/**
	 * 进行搜索
	 */
	private void searchForResult() {
		if (!et_search.getText().toString().equals("")) {
			// The existence check keeps the same term from being stored twice in the history.
			if (!dbHelper.recordisExist("doctor_search", et_search.getText().toString())) {
				dbHelper.insertSearchRecord("doctor_search", et_search.getText().toString());
			}
			Intent intent = new Intent(DoctorFilterActivity.this, DoctorListActivity.class);
			intent.putExtra("name", et_search.getText().toString());
			if (getIntent().getIntExtra("reqCode", 0) == 0) {
				startActivity(new Intent(intent));
			} else {
				setResult(RESULT_OK, intent);
			}
			finish();
		}
	}

	/**
	 * 根据输入获得搜索结果
	 */
	private void getSearchResult() {
		RequestParams params = httpInstance.getRequestParams();
		params.put("search", et_search.getText().toString());
		// Every request shares one handler, and each reply replaces the suggestion adapter with
		// its own list.
		httpInstance.post("/doctor/auto", params, handle);
	}

	private AsyncHttpResponseHandler handle = new AsyncHttpResponseHandler() {

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable t) {
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			Object object = JsonParser.parse(statusCode, responseBody, DoctorFilterActivity.this);
			if (!(object instanceof Integer) && object != null) {
				if (!(object instanceof Integer)) {
					try {
						JSONObject json = new JSONObject(object.toString());
						Log.i("result", object.toString() + "::");
						// A reply that comes after the field was cleared is not shown.
						if (json.getInt("code") == 0 && !et_search.getText().toString().equals("")) {
							// The "list" value is read as a string and parsed again into an array.
							JSONArray array = new JSONArray(json.getString("list"));
							final List<Map<String, Object>> list = JsonConvert(array);

							lv_auto.setAdapter(new AutoCompleteAdapter(DoctorFilterActivity.this, list, et_search.getText().toString()));
							lv_auto.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									ll_root.setVisibility(View.GONE);
									Intent intent = new Intent(DoctorFilterActivity.this, DoctorListActivity.class);
									intent.putExtra("name", "" + list.get(position).get("name"));
									if (getIntent().getIntExtra("reqCode", 0) == 0) {
										startActivity(new Intent(intent));
									} else {
										setResult(RESULT_OK, intent);
									}
									finish();
								}
							});

							ll_root.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}
	};

	/**
	 * Maps each server entry's doctor_id and doctor_name to the keys "id" and "name"; for example
	 * [{"doctor_id":5,"doctor_name":"A"}] becomes [{id=5, name=A}]. A missing key throws
	 * JSONException, which the reply handler catches.
	 */
	private List<Map<String, Object>> JsonConvert(JSONArray jsonArray) throws JSONException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", jsonObject.get("doctor_id"));
			map.put("name", jsonObject.get("doctor_name"));
			list.add(map);
		}
		return list;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_search:
			searchForResult();
			break;
		case R.id.btn_clear:
			dbHelper.clearSearchRecord("doctor_search");
			// Removing the adapter empties the history list on screen; it is not read from the
			// database again while this screen stays open.
			lv.setAdapter(null);
			break;
        case R.id.title_back:
        	finish();
            break;
		}
	}
}
