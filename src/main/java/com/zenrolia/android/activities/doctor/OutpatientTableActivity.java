/*
 * Shows an outpatient timetable in a ListView and lets the user filter it by outpatient type,
 * department and disease through wheel-picker dialogs. initViews takes the first entry of the
 * "dep_list" extra and posts one "/department/outpatient" request. Each confirmed pick stores its
 * value in op_type, department or disease, shows the progress dialog and posts that request again.
 * A department pick also posts "/disease/list", whose result feeds the disease picker. Both
 * handlers increment the shared completeCount, and the dialog closes when isLoadComplete sees it
 * equal 2, so each caller starts the counter at 2 minus the number of requests it sends.
 */
package com.zenrolia.android.activities.doctor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.beans.DepartmentInfo;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.utils.MethodsUtils;
import com.zenrolia.android.widgets.CustomeredProgressDialog;
import com.zenrolia.android.widgets.WheelView;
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

public class OutpatientTableActivity extends BaseActivity {
	private TextView title_back, title_desc, tv_op;
	private TextView tv_disease, tv_department;
	private LinearLayout ll_outpatient_type;
	private LinearLayout ll_department, ll_disease;
	private ListView lv_time_table;
	private ProgressDialog progressDialog;
	
	private List<DepartmentInfo> deps;
	/**
	 * This is the wheel index of the current type. Codes are the index plus one, so index 1
	 * matches the starting op_type "2".
	 */
	private int opIndex = 1;
	/**
	 * These wheel positions are restored when the department and disease pickers reopen. Both
	 * start at 0.
	 */
	private int disIndex, depIndex;
	/**
	 * These values are sent with every timetable request. disease starts as null, becomes "" after
	 * a department pick, and becomes the chosen id, or "0" for all diseases, after a disease pick.
	 */
	private String department, disease;
	private String op_type = "2";
	// number of finished requests plus one; loading is done at 2
	private int completeCount = 1;
	
	/**
	 * Holds the last list from "/disease/list". It stays null until a department is picked and is
	 * set back to null on an error code or a failure, which keeps the disease picker closed.
	 */
	private JSONArray diseaseArray;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_outpatient_table);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		initViews();
	}

	private void initViews() {
		progressDialog = CustomeredProgressDialog.show(new Handler(), this, null, getString(R.string.isloading));
		title_back = (TextView) findViewById(R.id.title_back);
		title_back.setOnClickListener(this);
		title_desc = (TextView) findViewById(R.id.title_desc);
		title_desc.setText(getString(R.string.department_time_table));
		
		ll_outpatient_type = (LinearLayout) findViewById(R.id.ll_outpatient_type);
		ll_department = (LinearLayout) findViewById(R.id.ll_department);
		ll_department.setOnClickListener(this);
		ll_disease = (LinearLayout) findViewById(R.id.ll_disease);
		ll_outpatient_type.setOnClickListener(this);
		ll_disease.setOnClickListener(this);
		
		tv_op = (TextView) findViewById(R.id.tv_op);
		tv_disease = (TextView) findViewById(R.id.tv_disease);
		tv_department = (TextView) findViewById(R.id.tv_department);

		lv_time_table = (ListView) findViewById(R.id.lv);
		lv_time_table.setSelector(android.R.color.transparent);
		
		// The "dep_list" extra must not be empty, because entry 0 supplies the starting department
		// name and id.
		deps = getIntent().getExtras().getParcelableArrayList("dep_list");
		tv_department.setText(deps.get(0).getDepartment_name());
		department = deps.get(0).getId();
		
		// Only this one request runs at start, so completeCount goes from 1 to 2 and the progress
		// dialog closes. The disease list is not fetched until a department is picked.
		getOutpatientTable();
	}

	/**
	 * Reads department, op_type and disease at call time, so every caller assigns the new
	 * selection before calling.
	 */
	private void getOutpatientTable() {
		RequestParams param = httpInstance.getRequestParams();
		param.put("department_id", department);
		param.put("outpatient_type", op_type);
		param.put("disease_id", disease);
		httpInstance.post("/department/outpatient", param, handle_outpaint);
	}

	private AsyncHttpResponseHandler handle_outpaint = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The request is counted before the body is parsed, so the progress dialog still
			// closes when the response is rejected or malformed.
			completeCount++;
			if(progressDialog != null && isLoadComplete()) progressDialog.dismiss();

			Object data = JsonParser.parse(statusCode, responseBody, OutpatientTableActivity.this);
			// When JsonParser.parse returns null or an Integer, the handler stops and the current
			// adapter stays in place.
			if ((data instanceof Integer) || data == null || (data instanceof Integer)) {
				return;
			}
			
			Log.i("fuck", op_type + "~~~");
			String result = null;
			try {
				
				JSONObject jsonObject = new JSONObject(data.toString());
				result = data.toString();
				Log.i("resulta", result + "::");
				
				int code = jsonObject.getInt("code");
				if(code == 0){
					String list = jsonObject.getString("list");
					JSONArray jsonArray = new JSONArray(list);
					List<Map<String, Object>> days = JsonConvert(jsonArray);
					
					// Only type "3" uses the one-slot layout (TYPE_NORMAL). Every other type
					// lists all doctors per half-day (TYPE_SPECIAL).
					if (op_type.equals("3")) {
						lv_time_table
							.setAdapter(new NormalTimeAdapter(
								OutpatientTableActivity.this, days, NormalTimeAdapter.TYPE_NORMAL));
					} else {
						lv_time_table
							.setAdapter(new NormalTimeAdapter(
								OutpatientTableActivity.this, days, NormalTimeAdapter.TYPE_SPECIAL));
					}
				}else{
					// A nonzero code empties the list. A JSONException, by contrast, leaves the
					// previous timetable on screen.
					lv_time_table
					.setAdapter(null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
			// A failure also counts as a finished request, otherwise the dialog would stay up
			// after the call fails.
			completeCount++;
			if(progressDialog != null && isLoadComplete()) progressDialog.dismiss();
			Toast.makeText(OutpatientTableActivity.this, "请求超时。", 5000).show();
		}
	};

	/**
	 * Copies each element's "date", "am" and "pm" into a map of the shape NormalTimeAdapter reads.
	 * A missing key throws JSONException, which drops the whole list, and the caller then leaves
	 * its adapter unchanged.
	 */
	private List<Map<String, Object>> JsonConvert(JSONArray jsonArray) throws JSONException {
		List<Map<String, Object>> list = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);

			Map<String, Object> map = new HashMap<>();
			map.put("date", jsonObject.get("date"));
			map.put("am", jsonObject.get("am"));
			map.put("pm", jsonObject.get("pm"));
			list.add(map);
		}
		return list;
	}

	private void getDiseaseByDepartment() {
		RequestParams param = httpInstance.getRequestParams();
		param.put("department_id", department);
		httpInstance.post("/disease/list", param, handle_disease);
	}
	
	private AsyncHttpResponseHandler handle_disease = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			completeCount++;
			if(progressDialog != null && isLoadComplete()) progressDialog.dismiss();

			Object data = JsonParser.parse(statusCode, responseBody, OutpatientTableActivity.this);
			if ((data instanceof Integer) || data == null || (data instanceof Integer)) {
				return;
			}
			
			String result = null;
			try {
				JSONObject jsonObject = new JSONObject(data.toString());
				result = data.toString();
				Log.i("result", result + "::disease");
				
				int code = jsonObject.getInt("code");
				if(code == 0){
					String list = jsonObject.getString("list");
					// The array is only stored here. The picker builds its entries from it each
					// time it opens.
					diseaseArray = new JSONArray(list);
				}else{
					diseaseArray = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
			completeCount++;
			if(progressDialog != null && isLoadComplete()) progressDialog.dismiss();
			diseaseArray = null;
			Toast.makeText(OutpatientTableActivity.this, "请求超时。", 5000).show();
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_department:
			createDepartmentDialog();
			break;

		case R.id.ll_outpatient_type:
			createOutpatientDialog();
			break;
		case R.id.ll_disease:
			// The disease picker opens only after a department pick has loaded a non-empty list.
			// Until then the click does nothing.
			if(diseaseArray != null && diseaseArray.length() > 0){
				createDiseaseDialog();
			}
			break;
		case R.id.title_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	private void createOutpatientDialog() {
		final Dialog outpatientDialog = initSelectDialog(R.layout.dialog_level_menu);
		Button btn_ok = (Button) outpatientDialog.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) outpatientDialog.findViewById(R.id.btn_cancel);
		final WheelView wv_one = (WheelView) outpatientDialog.findViewById(R.id.wv_one);

		final List<Map<String, Object>> outpatientType = new ArrayList<>();

		// Each entry pairs a name from R.array.outpatient_type with its position plus one. Picking
		// the third entry, index 2, sets op_type to "3", so the next table uses TYPE_NORMAL.
		for (int i = 0; i < getResources().getStringArray(R.array.outpatient_type).length; i++) {
			Map<String, Object> map = new HashMap<>();
			map.put("name", getResources().getStringArray(R.array.outpatient_type)[i]);
			map.put("code", i+1);
			outpatientType.add(map);
		}

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The wheel index is read when OK is pressed, not when the dialog opened.
				op_type = outpatientType.get(wv_one.getSeletedIndex()).get("code").toString();
				tv_op.setText(outpatientType.get(wv_one.getSeletedIndex()).get("name").toString());
				opIndex = wv_one.getSeletedIndex();
				// Only one request follows, so the counter starts at 1 and the single response
				// brings it to 2.
				progressDialog.show(); completeCount = 1;
				getOutpatientTable();
				outpatientDialog.dismiss();
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				outpatientDialog.dismiss();
			}
		});
		
		wv_one.setOffset(2);
		wv_one.setItems(outpatientType);
		wv_one.setSeletion(opIndex);
	}
	
	private void createDepartmentDialog() {
		final Dialog departmentDialog = initSelectDialog(R.layout.dialog_level_menu);
		Button btn_ok = (Button) departmentDialog.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) departmentDialog.findViewById(R.id.btn_cancel);
		final WheelView wv_one = (WheelView) departmentDialog.findViewById(R.id.wv_one);
		
		final List<Map<String, Object>> departments = new ArrayList<>();
		// Each entry carries its DepartmentInfo id as the code, so wheel positions line up with
		// positions in deps.
		for (int i = 0; i < deps.size(); i++) {
			Map<String, Object> map = new HashMap<>();
			map.put("name", deps.get(i).getDepartment_name());
			map.put("code", deps.get(i).getId());
			departments.add(map);
		}
		
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				department = departments.get(wv_one.getSeletedIndex()).get("code").toString();
				tv_department.setText(departments.get(wv_one.getSeletedIndex()).get("name").toString());
				// The disease filter resets to all diseases because the old id came from the
				// previous department's list. disIndex 0 points at the "all" entry that the
				// disease picker always puts first.
				disease = "";
				tv_disease.setText(getString(R.string.all_disease));
				disIndex = 0;
				depIndex = wv_one.getSeletedIndex();
				// Starts at 0 because two requests follow, and the dialog closes only after both
				// have come back.
				progressDialog.show(); completeCount = 0;
				
				getOutpatientTable();
				getDiseaseByDepartment();
				departmentDialog.dismiss();
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				departmentDialog.dismiss();
			}
		});
		
		wv_one.setOffset(2);
		wv_one.setItems(departments);
		wv_one.setSeletion(depIndex);
	}

	private void createDiseaseDialog() {
		final Dialog diseaseDialog = initSelectDialog(R.layout.dialog_level_menu);
		Button btn_ok = (Button) diseaseDialog.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) diseaseDialog.findViewById(R.id.btn_cancel);
		final WheelView wv_one = (WheelView) diseaseDialog.findViewById(R.id.wv_one);

		final List<Map<String, Object>> diseases = new ArrayList<>();
		// Entry 0 is a fixed "all diseases" choice with code "0", placed ahead of the server list.
		Map<String, Object> map = new HashMap<>();
		map.put("name", getString(R.string.all_disease));
		map.put("code", "0");
		diseases.add(map);
		for (int i = 0; i < diseaseArray.length(); i++) {
			// An element that fails to parse is skipped. Because each entry carries its own id,
			// later entries still send the right code even though their wheel positions shift.
			try {
				JSONObject object = (JSONObject) diseaseArray.get(i);
				Map<String, Object> m = new HashMap<>();
				m.put("name", object.get("disease_name").toString());
				m.put("code", object.get("id").toString());
				diseases.add(m);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		wv_one.setOffset(2);
		wv_one.setItems(diseases);
		wv_one.setSeletion(disIndex);
		
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				disease = diseases.get(wv_one.getSeletedIndex()).get("code").toString();
				tv_disease.setText(diseases.get(wv_one.getSeletedIndex()).get("name").toString());
				disIndex = wv_one.getSeletedIndex();
				// Only the timetable is reloaded, so a single response completes the count.
				completeCount = 1; progressDialog.show();
				getOutpatientTable();
				diseaseDialog.dismiss();
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				diseaseDialog.dismiss();
			}
		});
	}

	@SuppressLint("InflateParams")
	private Dialog initSelectDialog(int layout) {
		Dialog dialog = new Dialog(OutpatientTableActivity.this, R.style.SelectDialog);
		View view = LayoutInflater.from(OutpatientTableActivity.this).inflate(
				layout, null);
		int width = MethodsUtils.getScreenMetrics(OutpatientTableActivity.this).widthPixels;
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// The width is the screen width minus MethodsUtils.dip2px for 20, with height wrapping
		// content and centered. These params are taken from the activity's own window attributes
		// and passed to setContentView.
		params.width = width - MethodsUtils.dip2px(OutpatientTableActivity.this, 20);
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		dialog.setContentView(view, params);
		dialog.setCancelable(true);
		dialog.show();

		return dialog;
	}
	
	/**
	 * Loading counts as done only when the counter equals exactly 2, which matches the start
	 * values of 1 or 0 set by the callers.
	 */
	private boolean isLoadComplete(){
		return completeCount == 2;
	}
}
