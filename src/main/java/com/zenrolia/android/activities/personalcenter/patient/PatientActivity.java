/*
 * Lists the signed-in user's patients from the server and, depending on enterType, either opens a
 * patient for editing or lets the user pick one to return. onCreate posts the list request behind
 * a progress dialog, and patientInfoHander parses the "list" array with Gson into maps for
 * PatientAdapter. In manage mode (1), tapping a row opens AddPatientActivity in edit mode with
 * that row's fields. In choose mode (2), a tap toggles a single selection, and the title button
 * either adds a patient or returns the selected patient's id, member_uid and name. Every return
 * from AddPatientActivity reloads the list.
 */
package com.zenrolia.android.activities.personalcenter.patient;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 就诊人列表页面
 * 
 */
public class PatientActivity extends BaseActivity {
	/** 标题栏 */
	private TextView title_opera, title_back, title_desc;
	private Gson gson;
	/** 就诊人列表 */
	private PatientAdapter patientAdapter = new PatientAdapter();
	private ListView lv;
	/** 进入本页面的方式，1管理就诊人，2选择就诊人 */
	private int enterType = -1;
	private Context context;
	/**
	 * Shown only for the first load, but dismissed by both handler callbacks, including reloads
	 * where it is already gone.
	 */
	ProgressDialog dialog;
	private HttpInteractive httpInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		httpInstance=HttpInteractive.getInstance();
		gson = new Gson();
		enterType = this.getIntent().getExtras().getInt("enterType");

		setContentView(R.layout.activity_patient);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		// Kept for the listener and the adapter, which need the activity as their context.
		context = this;
		initViews();

		RequestParams profileParam = httpInstance.getRequestParams();
		profileParam.put("__session", httpInstance.getSession(this));
		// The dialog must exist before the post, because either callback dismisses it.
		dialog = CustomeredProgressDialog.show(new Handler(), this, null, getString(R.string.isloading));
		httpInstance.post("/home/patient", profileParam, patientInfoHander);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 初始化控件
	 */
	void initViews() {
		title_back = (TextView) findViewById(R.id.title_back);
		title_back.setOnClickListener(this);
		title_desc = (TextView) findViewById(R.id.title_desc);
		title_desc.setText(R.string.patient);
		title_opera = (TextView) findViewById(R.id.title_opera);
		title_opera.setVisibility(View.VISIBLE);
		title_opera.setText("+");
		title_opera.setOnClickListener(this);

		lv = (ListView) findViewById(R.id.lv);
		lv.setAdapter(patientAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (enterType == 1) {
					Intent intent = new Intent(context, AddPatientActivity.class);
					intent.putExtra("controlType", 2);
					// Each row is the Gson-parsed map for one patient, taken by list position.
					Map<String, Object> map = (Map<String, Object>) patientAdapter.getItem(position);

					intent.putExtra("id", Integer.parseInt(map.get("id").toString()));
					intent.putExtra("name", map.get("name").toString());
					intent.putExtra("gender", map.get("gender").toString());
					intent.putExtra("identity_num", map.get("identity_num") + "");
					intent.putExtra("security_num", map.get("security_num") + "");
					intent.putExtra("mobile", map.get("mobile").toString());
					// onActivityResult ignores the request code, so 200 only marks the launch.
					startActivityForResult(intent, 200);
				} else if (enterType == 2) {
					// For example, tapping row 2 selects it and the button reads OK; tapping row 2
					// again clears the selection to -1 and restores "+"; tapping row 3 moves the
					// selection there.
					title_opera.setText(getString(R.string.ok));
					if (patientAdapter.getSelectedPosition() == position) {
						title_opera.setText("+");
						patientAdapter.setSelectedPosition(-1);
					} else {
						patientAdapter.setSelectedPosition(position);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// 返回按钮事件
		case R.id.title_back:
			this.finish();
			break;
		// 标题栏右按钮事件
		case R.id.title_opera:
			// In manage mode "+" always opens an empty add form (controlType 1).
			if (enterType == 1) {
				Intent intent = new Intent(context, AddPatientActivity.class);
				intent.putExtra("controlType", 1);
				startActivityForResult(intent, 200);
			} else {
				int position = patientAdapter.getSelectedPosition();
				// With nothing selected the button still reads "+", so it adds a patient instead
				// of returning one.
				if (position == -1) {
					Intent intent = new Intent(context, AddPatientActivity.class);
					intent.putExtra("controlType", 1);
					startActivityForResult(intent, 200);
				} else {
					Map<String, Object> data = (Map<String, Object>) patientAdapter.getItem(position);
					if (data != null && !data.isEmpty()) {
						Intent backData = new Intent();
						backData.putExtra("id", Integer.parseInt(data.get("id").toString()));
						backData.putExtra("member_uid", Integer.parseInt(data.get("member_uid").toString()));
						backData.putExtra("name", data.get("name").toString());
						// The caller gets id, member_uid and name; no other field is returned.
						setResult(RESULT_OK, backData);
						PatientActivity.this.finish();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For result code -3 the list closes itself 100 ms later; the reload below is still sent
		// in every case.
		if (resultCode == -3) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					PatientActivity.this.finish();
				}
			}, 100);
		}
		// Reloads after any return, even a cancel, without showing the progress dialog again.
		RequestParams profileParam = httpInstance.getRequestParams();
		profileParam.put("__session", httpInstance.getSession(this));
		Log.e("SPF", "------------->post");
		httpInstance.post("/home/patient", profileParam, patientInfoHander);
	}

	/**
	 * 就诊人信息Adapter
	 */
	class PatientAdapter extends BaseAdapter {
		/**
		 * Scratch fields that getView overwrites for each row; they hold no state between calls.
		 */
		Map<String, Object> map;
		String name, identity_num, mobile, security_num_str;
		Object security_num;
		List<Map<String, Object>> list;
		/**
		 * -1 means no row is selected; any other value is a list position.
		 */
		private int selectedPos = -1;

		public PatientAdapter() {
		}

		public PatientAdapter(List<Map<String, Object>> list) {
			this.list = list;
		}

		public void setData(List<Map<String, Object>> list) {
			this.list = list;
		}

		public void setSelectedPosition(int pos) {
			selectedPos = pos;
			// Redraws the rows so the check icons follow the new selection.
			notifyDataSetChanged();
		}

		public int getSelectedPosition() {
			return selectedPos;
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Requires setData to have run; it is reached only from taps on rows, which exist only
			// then.
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView tv_name, tv_sex, tv_id, tv_socialid, tv_phone;
			ImageView iv_patient_choosse, iv_patient_arrow;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates and looks up the row views once, then reuses them through the tag when the
			// list recycles a row.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.patient_list_item, null);
				viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.tv_sex = (TextView) convertView.findViewById(R.id.tv_sex);
				viewHolder.tv_id = (TextView) convertView.findViewById(R.id.tv_id);
				viewHolder.tv_socialid = (TextView) convertView.findViewById(R.id.tv_socialid);
				viewHolder.tv_phone = (TextView) convertView.findViewById(R.id.tv_phone);
				viewHolder.iv_patient_choosse = (ImageView) convertView.findViewById(R.id.iv_patient_choosse);
				viewHolder.iv_patient_arrow = (ImageView) convertView.findViewById(R.id.iv_patient_arrow);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			map = null;
			map = list.get(position);
			name = map.get("name").toString();
			name = name == null ? "" : name;
			identity_num = map.get("identity_num").toString();
			identity_num = identity_num == null ? "" : identity_num;
			security_num = map.get("security_num");
			// A missing social security number prints as an empty value.
			security_num_str = security_num == null ? "" : security_num.toString();
			mobile = map.get("mobile").toString();
			mobile = mobile == null ? "" : mobile;
			viewHolder.tv_name.setText(getText(R.string.patient_) + " " + name);
			viewHolder.tv_sex.setText(getText(R.string.sex_) + " "
					+ (map.get("gender").toString().equals("1") ? getText(R.string.male) : getText(R.string.female)));
			viewHolder.tv_id.setText(getText(R.string.id_) + " " + identity_num);
			viewHolder.tv_socialid.setText(getText(R.string.socialid_) + " " + security_num_str);
			viewHolder.tv_phone.setText(getText(R.string.phone_) + " " + mobile);

			// Only choose mode swaps the arrow for a check icon. Since enterType never changes
			// after onCreate, recycled rows never carry icons from the other mode.
			if (enterType == 2) {
				viewHolder.iv_patient_choosse.setVisibility(View.VISIBLE);
				viewHolder.iv_patient_arrow.setVisibility(View.GONE);
				if (selectedPos == position) {
					viewHolder.iv_patient_choosse.setBackgroundResource(R.drawable.check_chosen);
				} else {
					viewHolder.iv_patient_choosse.setBackgroundResource(R.drawable.check_unchosen);
				}
			}
			return convertView;
		}
	}

	/**
	 * 获取就诊人列表请求后的回调
	 */
	private AsyncHttpResponseHandler patientInfoHander = new AsyncHttpResponseHandler() {
		// Code 0 replaces the whole list; any other code keeps the rows already shown.
		public void onSuccess(int statusCode, org.apache.http.Header[] header, byte[] responceResults) {
			dialog.dismiss();
			Object data = JsonParser.parse(statusCode, responceResults, PatientActivity.this);
			if (data != null && data instanceof String) {
				JSONTokener token = new JSONTokener((String) data);
				Log.e("wp", "PatientActivity data-->" + data);
				try {
					JSONObject object = (JSONObject) token.nextValue();
					int code = object.getInt("code");

					switch (code) {
					case 0:
						String patientInfoStr = object.getString("list");
						// TypeToken keeps the generic element type so Gson builds a list of maps
						// instead of raw objects.
						List<Map<String, Object>> list = gson.fromJson(patientInfoStr, new TypeToken<List<Map<String, Object>>>() {
						}.getType());

						patientAdapter.setData(list);
						// setData does not redraw the list by itself, so this call is needed for
						// the new rows to appear.
						patientAdapter.notifyDataSetChanged();

						break;
					default:
						break;
					}
				} catch (JSONException e) {
					// 解析出错
					Log.e("PatientActivity", e.getMessage());
				}
			}
		}

		@Override
		public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable e) {
			// A failed load keeps the previous rows and tells the user nothing beyond closing the
			// dialog.
			dialog.dismiss();
			// 请求失败，仅记录日志
			Log.e("HttpInteractive", "Http request failed, code " + statusCode + ", head " + headers + " ,error message:" + e.getMessage());
		}
	};
}
