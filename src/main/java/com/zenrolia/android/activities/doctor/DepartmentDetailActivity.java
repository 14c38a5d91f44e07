/*
 * Shows one department's detail on two swipeable pages: an introduction page filled by the detail
 * request and a timetable page filled by the outpatient request. The department id comes from the
 * "ID" intent extra. Building the second page starts the timetable request, and the detail request
 * follows if the id is non-empty. The detail reply also stores the disease list that the disease
 * picker needs. The outpatient-type and disease pickers write op_type or disease_id and re-request
 * the timetable, so those two fields are state shared between the pickers and every timetable
 * request.
 */
package com.zenrolia.android.activities.doctor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.utils.MethodsUtils;
import com.zenrolia.android.widgets.WheelView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class DepartmentDetailActivity extends BaseActivity {
	private Context context;
	private ProgressDialog progressDialog;
	private JSONArray diseaseArray;
	private Dialog outpatientDialog, diseaseDialog;
	private String op_name;
	/**
	 * Null until a disease is picked. The picker's first "all diseases" entry sets it to an empty
	 * string.
	 */
	private String disease_id;
	private String disease_name;
	private DisplayMetrics metric;
	private int screenW;
	/**
	 * Page selected before the current one, used as the indicator animation's start position.
	 */
	private int index;
	/**
	 * Sent with the first timetable request, before any outpatient type is picked.
	 */
	private String op_type = "1";

	private TextView title_back, title_desc;
	private TextView tv_department_name, tv_hospital_name, tv_level_name;
	private TextView tv_introduction, tv_time_table;
	private TextView tv_doctor_name, tv_department_introduce;
	private ImageView indicator;
	private LinearLayout ll_outpatient_type, ll_disease;
	private TextView tv_op, tv_disease;
	private ListView lv_time_table;
	private ViewPager viewPager;

	private ImageView iv_floor_first, iv_floor_second;
	private ImageView iv_department_first, iv_department_second;

	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	List<View> viewList = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_department_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		initViews();
	}

	/**
	 * The pages are built after context is assigned, because building the timetable page already
	 * sends a request whose reply builds its adapter with context.
	 */
	private void initViews() {
		// Both response handlers dismiss this dialog when their reply comes.
		progressDialog = ProgressDialog.show(this, null,
				getString(R.string.isloading));
		context = this;
		metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);

		// A gray placeholder is shown while loading, for an empty URI and on failure, and loaded
		// images are kept in memory.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.color.gray_list_bg)
				.showImageForEmptyUri(R.color.gray_list_bg)
				.showImageOnFail(R.color.gray_list_bg).cacheInMemory(true)
				.build();
		
		title_back = (TextView) findViewById(R.id.title_back);
		title_back.setOnClickListener(this);
		title_desc = (TextView) findViewById(R.id.title_desc);
		title_desc.setText(getString(R.string.department_detail));
		tv_department_name = (TextView) findViewById(R.id.tv_department_name);
		tv_hospital_name = (TextView) findViewById(R.id.tv_hospital_name);
		tv_level_name = (TextView) findViewById(R.id.tv_level_name);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		tv_introduction = (TextView) findViewById(R.id.tv_introduction);
		tv_introduction.setOnClickListener(this);
		tv_time_table = (TextView) findViewById(R.id.tv_time_table);
		tv_time_table.setOnClickListener(this);
		indicator = (ImageView) findViewById(R.id.indicator);

		// List order is page index: 0 is the introduction and 1 is the timetable, matching
		// onClick's setCurrentItem calls and the indicator offsets.
		viewList.add(addFirstView());
		viewList.add(addSecondView());

		viewPager.setAdapter(new MyPagerAdapter(viewList));
		viewPager.setOnPageChangeListener(new MyPageListener());

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels;

		// The indicator is half the screen wide, one tab's width, so moving it by screenW / 2
		// shifts it between the two tabs.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				screenW / 2, MethodsUtils.dip2px(this, 45));
		indicator.setLayoutParams(lp);
		// Only the detail request depends on a non-empty id. The timetable request was already
		// sent while building the second page.
		if (!getIntent().getStringExtra("ID").equals("")) {
			getDepartmentDetail(getIntent().getStringExtra("ID"));
		}
	}

	private View addFirstView() {
		View firstView = LayoutInflater.from(DepartmentDetailActivity.this)
				.inflate(R.layout.viewpager_department_introduce, null);
		tv_doctor_name = (TextView) firstView.findViewById(R.id.tv_doctor_name);
		tv_department_introduce = (TextView) firstView
				.findViewById(R.id.tv_department_introduce);
		iv_floor_first = (ImageView) firstView.findViewById(R.id.iv_floor_first);
		iv_floor_second = (ImageView) firstView.findViewById(R.id.iv_floor_second);
		iv_department_first = (ImageView) firstView.findViewById(R.id.iv_deparment_first);
		iv_department_second = (ImageView) firstView.findViewById(R.id.iv_department_second);

		return firstView;
	}

	private View addSecondView() {
		View secondView = LayoutInflater.from(DepartmentDetailActivity.this)
				.inflate(R.layout.viewpager_department_time, null);
		ll_outpatient_type = (LinearLayout) secondView
				.findViewById(R.id.ll_outpatient_type);
		ll_disease = (LinearLayout) secondView
				.findViewById(R.id.ll_disease);
		ll_outpatient_type.setOnClickListener(this);
		ll_disease.setOnClickListener(this);
		tv_op = (TextView) secondView.findViewById(R.id.tv_op);
		tv_disease = (TextView) secondView.findViewById(R.id.tv_disease);
		lv_time_table = (ListView) secondView.findViewById(R.id.lv);
		lv_time_table.setSelector(android.R.color.transparent);
		// The first timetable request goes out here, with op_type "1" and a null disease_id.
		getOutpatientTable();
		
		return secondView;
	}
	
	private void getDepartmentDetail(String ID) {
		RequestParams param = httpInstance.getRequestParams();
		param.put("department_id", ID);
		httpInstance.post("/department/getdepartmentdetail", param, handle);
	}
	
	/**
	 * Reads op_type and disease_id at call time, so the pickers assign those fields before calling
	 * this.
	 */
	private void getOutpatientTable() {
		RequestParams param = httpInstance.getRequestParams();
		param.put("department_id", getIntent().getStringExtra("ID"));
		param.put("outpatient_type", op_type);
		param.put("disease_id", disease_id);
		httpInstance.post("/department/outpatient", param, handle_outpaint);
	}
	
	/**
	 * Handles the detail reply. JsonParser.parse returns null or an Integer when there is no
	 * usable body, and then nothing is shown. For code 0, "list" holds a JSON object string with
	 * the department fields.
	 */
	private AsyncHttpResponseHandler handle = new AsyncHttpResponseHandler() {

		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {
			if (progressDialog != null)
				progressDialog.dismiss();
			// Both outcomes dismiss the loading dialog, so it never stays up after a reply or
			// failure.
			Toast.makeText(DepartmentDetailActivity.this, "请求超时。", 5000).show();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] data) {
			if (progressDialog != null)
				progressDialog.dismiss();
			Object object = JsonParser.parse(statusCode, data, DepartmentDetailActivity.this);
			if (object instanceof Integer ||(object == null)||(object instanceof Integer))
				return;

			try {
				JSONObject result = new JSONObject(object.toString());
				Log.i("result", object.toString() + "::");
				if (result.getInt("code") == 0) {// 获取正确
					JSONObject department = new JSONObject(result.getString("list"));		
					setContent(department);
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	};

	/**
	 * Handles the timetable reply. For code 0, "list" holds an array of day rows; any other code
	 * clears the table.
	 */
	private AsyncHttpResponseHandler handle_outpaint = new AsyncHttpResponseHandler() {

		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {
			if (progressDialog != null)
				progressDialog.dismiss();
			Toast.makeText(DepartmentDetailActivity.this, "请求超时。", 5000).show();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] data) {
			if (progressDialog != null)
				progressDialog.dismiss();
			Object object = JsonParser.parse(statusCode, data, DepartmentDetailActivity.this);
			if (object instanceof Integer ||(object == null)||(object instanceof Integer))
				return;

			try {
				JSONObject result = new JSONObject(object.toString());
				Log.i("resulta", object.toString() + "::");
				if (result.getInt("code") == 0) {// 获取正确
					JSONArray jsonArray = new JSONArray(result.getString("list"));	
					List<Map<String, Object>> list = JsonConvert(jsonArray);
					// Outpatient type "3" (普通门诊) shows the table as TYPE_NORMAL, any other type
					// as TYPE_SPECIAL. op_type is read when the response arrives.
					if(op_type.equals("3")){
						lv_time_table.setAdapter(new NormalTimeAdapter(
								context, list, NormalTimeAdapter.TYPE_NORMAL));
					}else{
						lv_time_table.setAdapter(new NormalTimeAdapter(
								context, list, NormalTimeAdapter.TYPE_SPECIAL));
					}
					
				} else {
					// A non-zero code removes the adapter, so a previous filter's rows are not
					// left on screen.
					lv_time_table.setAdapter(null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};
	
	/**
	 * Fills the introduction page. A missing key throws JSONException, which the detail handler
	 * catches, leaving later fields unset. When an image array is non-empty, its first two URLs go
	 * to the two image views.
	 */
	private void setContent(JSONObject department) throws JSONException {
		tv_department_name.setText(department.getString("department_name"));
		tv_hospital_name.setText(getString(R.string.relation_hospital)+department.getString("hospital_name"));
		tv_level_name.setText(getString(R.string.department_level_)+department.getString("department_level"));
		tv_doctor_name.setText(department.getString("department_chairman"));
		tv_department_introduce.setText(department.getString("department_intr"));
		JSONArray floor = new JSONArray(department.getString("l_img"));
		if(floor.length()>0){
			imageLoader.displayImage(floor.get(0).toString(), iv_floor_first,
					options);
			imageLoader.displayImage(floor.get(1).toString(), iv_floor_second,
					options);
		}
		JSONArray dep_img = new JSONArray(department.getString("d_img"));
		if(dep_img.length()>0){
			imageLoader.displayImage(dep_img.get(0).toString(), iv_department_first,
					options);
			imageLoader.displayImage(dep_img.get(1).toString(), iv_department_second,
					options);
		}
		
		// Until this is set by a successful detail reply, tapping the disease selector does
		// nothing.
		diseaseArray = new JSONArray(department.getString("disease"));

	}
	/**
	 * Keeps only the "date", "am" and "pm" values of each row. JSONObject.get throws on a missing
	 * key, which aborts the whole list in the handler's catch.
	 */
	private List<Map<String, Object>> JsonConvert(JSONArray jsonArray)
			throws JSONException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("date", jsonObject.get("date"));
			map.put("am", jsonObject.get("am"));
			map.put("pm", jsonObject.get("pm"));
			list.add(map);
		}
		return list;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_introduction:
			viewPager.setCurrentItem(0);
			break;
		case R.id.tv_time_table:
			viewPager.setCurrentItem(1);
			break;
		case R.id.ll_outpatient_type:
			// The first tap builds the dialog, and initSelectDialog shows it. Later taps reuse it
			// with its wheel position kept, unless cancel set it back to null.
			if (outpatientDialog == null) {
				createOutpatientDialog();
			} else {
				outpatientDialog.show();
			}
			break;
		case R.id.ll_disease:
			if (diseaseArray == null || diseaseArray.length() <= 0) {
				return;
			}
			if (diseaseDialog == null) {
				createDiseaseDialog();
			} else {
				diseaseDialog.show();
			}
			break;
		case R.id.title_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Codes are the 1-based positions in the outpatient_type array. For example, the third entry
	 * gets code 3, and that value becomes op_type.
	 */
	private void createOutpatientDialog() {
		outpatientDialog = initSelectDialog(R.layout.dialog_level_menu);
		Button btn_ok = (Button) outpatientDialog.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) outpatientDialog
				.findViewById(R.id.btn_cancel);
		final WheelView wv_one = (WheelView) outpatientDialog
				.findViewById(R.id.wv_one);
		final List<Map<String, Object>> outpatientType = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < getResources().getStringArray(R.array.outpatient_type).length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", getResources().getStringArray(R.array.outpatient_type)[i]);
			map.put("code", i+1);
			outpatientType.add(map);
		}

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				op_type = outpatientType.get(wv_one.getSeletedIndex()).get("code").toString();
				op_name = outpatientType.get(wv_one.getSeletedIndex()).get("name").toString();
				tv_op.setText(op_name);
				// Shown again before the request because the timetable handler dismisses it on
				// every reply.
				progressDialog.show();
				getOutpatientTable();
				outpatientDialog.dismiss();

			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				outpatientDialog.dismiss();
				// Clearing the field makes the next tap rebuild the dialog. OK only dismisses it,
				// so it keeps the selection.
				outpatientDialog = null;
			}

		});
		wv_one.setOffset(2);
		wv_one.setItems(outpatientType);
	}

	/**
	 * The first wheel entry is an "all diseases" header with code "". Choosing it sends an empty
	 * disease_id.
	 */
	private void createDiseaseDialog() {
		diseaseDialog = initSelectDialog(R.layout.dialog_level_menu);
		Button btn_ok = (Button) diseaseDialog.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) diseaseDialog
				.findViewById(R.id.btn_cancel);
		final WheelView wv_one = (WheelView) diseaseDialog
				.findViewById(R.id.wv_one);
		final List<Map<String, Object>> disease = new ArrayList<Map<String, Object>>();
		Map<String, Object> header = new HashMap<String, Object>();
		header.put("name", getString(R.string.all_disease));
		header.put("code", "");
		disease.add(header);

		for (int i = 0; i < diseaseArray.length(); i++) {
			try {
				JSONObject object = (JSONObject) diseaseArray.get(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", object.get("disease_name").toString());
				map.put("code", object.get("disease_id").toString());
				disease.add(map);
			} catch (JSONException e) {
				// A malformed entry is skipped, and the remaining diseases are still listed.
				e.printStackTrace();
			}
		}
		wv_one.setOffset(2);
		wv_one.setItems(disease);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				disease_id = disease.get(wv_one.getSeletedIndex()).get("code").toString();
				disease_name = disease.get(wv_one.getSeletedIndex()).get("name").toString();
				tv_disease.setText(disease_name);
				progressDialog.show();
				getOutpatientTable();
				diseaseDialog.dismiss();

			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				diseaseDialog.dismiss();
				diseaseDialog = null;
			}

		});
	}

	/**
	 * Sizes the dialog to the screen width minus 20dp, converted by MethodsUtils.dip2px, centered
	 * and wrapping its height. It uses the activity window's attribute object as the layout
	 * params. The dialog is shown before it is returned, so callers only call show() on later
	 * taps.
	 */
	@SuppressLint("InflateParams")
	private Dialog initSelectDialog(int layout) {
		Dialog dialog = new Dialog(context, R.style.SelectDialog);
		View view = LayoutInflater.from(context).inflate(layout, null);
		int width = metric.widthPixels;
		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = width - MethodsUtils.dip2px(context, 20);
		wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wl.gravity = Gravity.CENTER;
		dialog.setContentView(view, wl);
		dialog.setCancelable(true);
		dialog.show();
		return dialog;
	}

	/**
	 * Serves the fixed, prebuilt page views. Each view is its own key object, so isViewFromObject
	 * is an identity check, and destroyItem only detaches the view so it can be added back later.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		List<View> viewList;

		public MyPagerAdapter(List<View> viewList) {
			this.viewList = viewList;
		}

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(viewList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewList.get(position));
			return viewList.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	class MyPageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int position, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// For example, with screenW 1080 the step is 540, and moving from page 0 to page 1
			// slides the indicator from x 0 to x 540. setFillAfter keeps it there after the 300 ms
			// animation.
			int move = screenW / 2;
			Animation animation = new TranslateAnimation(index * move,
					position * move, 0, 0);
			index = position;
			animation.setFillAfter(true);
			animation.setDuration(300);
			indicator.startAnimation(animation);
		}
	}

}
