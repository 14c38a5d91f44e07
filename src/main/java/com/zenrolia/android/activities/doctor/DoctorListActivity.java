/*
 * Shows a paged doctor search list that the user narrows by area, hospital level, department,
 * keyword and sort order, posting each search to "/doctor/search". Filter dialogs and the order
 * popup write their choice into fields, then call dataRefresh, which resets paging and posts again
 * from those fields. Replies reach handle, which replaces the adapter for page 1 or appends later
 * pages through loadCompleteListener. The scroll listener asks for the next page when scrolling
 * stops at the bottom, and PAGE, loading, nodata and isLastRow are shared between it, handle and
 * pageFailed. Hospital levels and departments come from two separate requests whose replies fill
 * levels and Departments.
 */
package com.zenrolia.android.activities.doctor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.interfaces.LoadCompleteListener;
import com.zenrolia.android.model.Department;
import com.zenrolia.android.model.SubDepartment;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.utils.MethodsUtils;
import com.zenrolia.android.widgets.CustomeredProgressDialog;
import com.zenrolia.android.widgets.WheelView;
import com.zenrolia.android.widgets.slideexpandablelistview.ActionSlideExpandableListView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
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

/**
 * Click handling for the title bar, the three filter bars, the order label and the rows of the
 * order popup all goes through the single onClick below.
 */
@SuppressLint("InflateParams")
public class DoctorListActivity extends BaseActivity {
	
	/**
	 * Set to this in initViews; the HTTP handlers cast it back to Activity for JsonParser.
	 */
	private Context context;
	/**
	 * Shown when the screen opens and again by each dataRefresh; handle dismisses it when any
	 * search reply arrives.
	 */
	private ProgressDialog progressDialog;
	TextView titleBack;
	TextView titleDes;
	TextView titleOpre;
	/**
	 * Filled with the server's total "count", not with the number of rows loaded so far.
	 */
	TextView tvCount;
	TextView tvOrder;
	
	
	private LinearLayout ll_area;
	private LinearLayout ll_level;
	private LinearLayout ll_department;

	private TextView tv_area;
	private TextView tv_level;
	private TextView tv_department;
	
	/**
	 * Sent as search_name; it is null when the starting intent has no "name" extra, and
	 * onActivityResult replaces it.
	 */
	private String keyword;
	String specialGrade = "专病评分";
	
	//选择省放选择数据
	private JsonArray data;
	//市级选择数据
	private JsonArray citys;
	//区县级选择数据
	private JsonArray districts;
	
	
	/**
	 * The footer is added before any adapter is set, so the footer row always follows the doctor
	 * rows.
	 */
	private ActionSlideExpandableListView lv;
	
	/**
	 * One-based page number: the scroll listener raises it, dataRefresh sets it back to 1 and
	 * pageFailed lowers it again.
	 */
	private int PAGE = 1;
	/**
	 * A reply with fewer rows than this is taken as the last page.
	 */
	private int PAGESIZE = 7;
	
	/**
	 * Only onScroll sets this, and it is cleared only when a later page arrives, so scrolling back
	 * up does not reset it.
	 */
	boolean isLastRow = false;
	/**
	 * True once a reply held fewer than PAGESIZE rows; it blocks paging until dataRefresh clears
	 * it.
	 */
	boolean nodata = false;
	boolean loading = false; // a later page has been asked for and has not come yet
	
	/**
	 * Replaced by a new adapter on every page-1 reply, so it is null until the first search reply
	 * arrives.
	 */
	private DoctorListAdapter doctorAdapter;
	//加载完成接口
	private LoadCompleteListener loadCompleteListener;
	
	private ProgressBar progressBar;
	private TextView tv_loading;
	
	/**
	 * At most one of province, city and district holds a code after setAreaValue; the index fields
	 * keep the wheel positions so a reopened dialog shows the last choice.
	 */
	private String province;
	private int provinceIndex;
	private String city;
	private int cityIndex;
	private String district;
	private int districtIndex;
	/**
	 * Holds the chosen department or subdepartment code, or "" for all departments.
	 */
	private String department;
	private int depIndex;
	private int subDepIndex;
	/**
	 * "-1" means all levels and matches the code of the first entry that handle_Level puts in
	 * levels.
	 */
	private String level = "-1";
	private int levelIndex;
	/**
	 * Sort code sent as "orderby": 1, 2 or 3, set by the order popup rows.
	 */
	private int order;
	
	/**
	 * Non-null while the order popup is showing, which lets a second tap on tv_order close it.
	 */
	private PopupWindow popupWindow;
	private RelativeLayout rl_order;
	
	/**
	 * Null until handle_Level succeeds; entry 0 is the "all levels" item with code "-1".
	 */
	private List<Map<String, Object>> levels;
	/**
	 * Null until handle_department succeeds; each department's sub-list starts with a shared "all"
	 * item with id "-1".
	 */
	private List<Department> Departments;
	/**
	 * The sub-list of the department last highlighted in the department dialog; setDepartmentValue
	 * reads codes from it.
	 */
	private List<SubDepartment> subDepartments;
	
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		// initViews also starts the first search and the level and department requests, so they
		// begin as the screen is created.
		initViews();

	}

	private void initViews() {
		
		context = this;

        // The loading dialog shows at once and stays up until handle receives the first search
        // reply.
        progressDialog = CustomeredProgressDialog.show(new Handler(),context, null, getString(R.string.isloading));
		
		// Province tree used by the area dialog: each province has a "list" of cities, and each
		// city a "list" of districts.
		data = MethodsUtils.getProvinceCityDistrict(context);
		
		//接收传递过来的搜索关键字
		keyword = getIntent().getStringExtra("name");

		titleBack = (TextView) findViewById(R.id.title_back);
		titleDes = (TextView) findViewById(R.id.title_desc);
		titleOpre = (TextView) findViewById(R.id.title_opera);
		tvCount = (TextView) findViewById(R.id.tv_count);
		tvOrder = (TextView) findViewById(R.id.tv_order);
		tvOrder.setOnClickListener(this);
		rl_order = (RelativeLayout) findViewById(R.id.rl_order);
		
		titleDes.setText(getString(R.string.find_doctor));
		tvOrder.setText(getString(R.string.near_me));
		
		titleOpre.setBackgroundResource(R.drawable.title_search);
		titleOpre.setVisibility(View.VISIBLE);

		titleBack.setOnClickListener(this);
		titleOpre.setOnClickListener(this);

		ll_area = (LinearLayout) findViewById(R.id.ll_area);
		ll_level = (LinearLayout) findViewById(R.id.ll_level);
		ll_department = (LinearLayout) findViewById(R.id.ll_department);
        
		ll_area.setOnClickListener(this);
		ll_level.setOnClickListener(this);
		ll_department.setOnClickListener(this);
		
		tv_area = (TextView) findViewById(R.id.tv_area);
		tv_level = (TextView) findViewById(R.id.tv_level);
		tv_department = (TextView) findViewById(R.id.tv_department);

		lv = (ActionSlideExpandableListView) findViewById(R.id.doctor_list);

		// The footer holds the progress bar and the loading or no-data text that handle and the
		// scroll listener switch between.
		View footerView = LayoutInflater.from(this).inflate(R.layout.list_item_footer, null);
		footerView.setClickable(false);
		progressBar = (ProgressBar)footerView.findViewById(R.id.pb_loading);
		tv_loading = (TextView)footerView.findViewById(R.id.tv_loading);
		footerView.setEnabled(false);
		lv.addFooterView(footerView);

		lv.setOnScrollListener(sl);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// ListView positions include the footer, so a position equal to the list size is
				// the footer row; with 7 doctors, positions 0–6 open details and position 7 does
				// nothing.
				if(doctorAdapter.getlist().size()>position){
					Intent intent = new Intent(DoctorListActivity.this,DoctorDetailsActivity.class);
					intent.putExtra("doctor_id", doctorAdapter.getlist().get(position).get("id").toString());
					startActivity(intent);
				}
			}
		});
		
		// Used only for later pages: it appends rows to the adapter that the page-1 reply created.
		loadCompleteListener=new LoadCompleteListener() {
			
			@Override
			public void loadComplete(List<Map<String, Object>> data) {
				doctorAdapter.addList(data);
				doctorAdapter.notifyDataSetChanged();
			}
		};
		
		// order is set before getDoctorList because the first request reads it; the level and
		// department replies may arrive in any order relative to the search.
		getHospitalLevel();
		order = 1;
		getDoctorList();
		getDepartment();

	}
	
	/**
	 * Builds the request from the current filter fields each time, so every change must be stored
	 * in a field before this is called.
	 */
	private void getDoctorList(){
		RequestParams param = httpInstance.getRequestParams();
		param.put("page", PAGE);
		param.put("pagesize", PAGESIZE);
		param.put("search_name", keyword);
		param.put("province_id", province);
		param.put("city_id", city);
		param.put("district_id", district);
		param.put("department_id", department);
		param.put("hospital_level", level);
		param.put("orderby", order);
		// Coordinates come from the "locationinfo" preferences; each becomes "" when it was never
		// saved.
		SharedPreferences sp = getSharedPreferences("locationinfo", MODE_PRIVATE);
		param.put("lng", sp.getString("longitude", ""));
		param.put("lat", sp.getString("latitude", ""));
		Log.i("param", keyword+"::"+province+"::"+city+"::"+district+"::"+department+"::"+level);
		httpInstance.post("/doctor/search", param, handle);
	}
	
	/**
	 * Paging state is reset before posting, because handle decides from PAGE == 1 whether to
	 * replace the list or append to it.
	 */
	private void dataRefresh(){
		if(progressDialog!=null){
	        progressDialog.show();
		}
		nodata = false;
		progressBar.setVisibility(View.VISIBLE);
		tv_loading.setText(getString(R.string.isloading));
		PAGE = 1;
		loading = false;
		getDoctorList();
	}

	/**
	 * Maps server field names to the keys the adapter and the item click read, such as "id";
	 * JSONObject.get throws for a missing field, so one incomplete row fails the whole page and
	 * handle then calls pageFailed.
	 */
	private List<Map<String, Object>> JsonConvert(JSONArray jsonArray) throws JSONException {
		List<Map<String, Object>> doctors = new ArrayList<Map<String, Object>>();
		for(int i=0;i<jsonArray.length();i++){
			JSONObject jobject = jsonArray.getJSONObject(i);
			Map<String, Object> doctor = new HashMap<String, Object>();
			doctor.put("id", jobject.get("doctor_id"));
			doctor.put("avatar", jobject.get("avatar"));
			doctor.put("name", jobject.get("doctor_name"));
			doctor.put("hospital", jobject.get("hospital_name"));
			doctor.put("department", jobject.get("department_name"));
			doctor.put("goodat", jobject.get("doctor_goodat"));
			doctor.put("expert", jobject.get("is_experts"));
			doctor.put("verift", jobject.get("is_verify"));
			doctor.put("job", jobject.get("doctor_title"));
			doctor.put("op_date", jobject.get("outpatient_date"));
			doctor.put("visible_score", jobject.get("visible_score"));
			doctor.put("comment", jobject.get("speciality_disease"));
			doctors.add(doctor);
		}
		return doctors;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//地区选择
		case R.id.ll_area:
			createAreaDialog();
			break;
			
		//医院级别
		case R.id.ll_level:
			createLevelDialog();
			break;
			
		//科室选择	
		case R.id.ll_department:
			createDepartmentDialog();
			break;
		
		// A tap while the popup shows closes it; otherwise a new popup is built, since the field
		// is set to null after dismissal.
		case R.id.tv_order:
			if(popupWindow != null && popupWindow.isShowing()){
				popupWindow.dismiss();
				popupWindow = null;
			}else{
				showOrderWindow();
			}
			break;
			
		case R.id.title_back:
			finish();
			break;
			
		//筛选	
		case R.id.title_opera:
			// The filter screen's result arrives in onActivityResult, which does not check the
			// request code.
			Intent filterIntent = new Intent(context, DoctorFilterActivity.class);
			filterIntent.putExtra("reqCode", 1);
			startActivityForResult(filterIntent, 1);
			
			break;

		// The three popup rows each set a sort code, reload from page 1 and close the popup.
		case R.id.tv_near_me:
			tvOrder.setText(getString(R.string.near_me));
			order = 1;
			dataRefresh();
			popupWindow.dismiss();
			break;
			
		case R.id.tv_hospital_level:
			tvOrder.setText(getString(R.string.hospital_level));
			order = 2;
			dataRefresh();
			popupWindow.dismiss();
			break;	
			
		case R.id.tv_comment_score:
			tvOrder.setText(getString(R.string.disease_score));
			order = 3;
			dataRefresh();
			popupWindow.dismiss();
			break;	
			
		default:
			break;
		}
	}
	
	@SuppressLint("InflateParams")
	private void showOrderWindow(){
		// The popup rows get this activity as their click listener, so their ids are handled in
		// onClick.
		View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_doctor_order, null);
		TextView tv_near_me = (TextView)view.findViewById(R.id.tv_near_me);
		TextView tv_hospital_level = (TextView)view.findViewById(R.id.tv_hospital_level);
		TextView tv_comment_score = (TextView)view.findViewById(R.id.tv_comment_score);
		
		tv_near_me.setOnClickListener(this);
		tv_hospital_level.setOnClickListener(this);
		tv_comment_score.setOnClickListener(this);
		
        // The popup spans the width under rl_order.
        popupWindow = new PopupWindow(view,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable together with outside-touchable and focusable lets a touch outside
        // the popup close it.
        popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(rl_order);  
        
	}
	
	@SuppressLint("InflateParams")
	private void createAreaDialog(){
		// initSelectDialog has already shown the dialog, so the wheels are set up while it is on
		// screen.
		final Dialog AreaDialog = initSelectDialog(R.layout.dialog_area_menu);
		
		Button btn_ok = (Button) AreaDialog.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) AreaDialog.findViewById(R.id.btn_cancel);
		
		//一行三列
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((MethodsUtils.getScreenMetrics(DoctorListActivity.this).widthPixels - MethodsUtils.dip2px(context, 40))/3, LinearLayout.LayoutParams.WRAP_CONTENT);
		final WheelView wv_one = (WheelView) AreaDialog.findViewById(R.id.wv_one);
		final WheelView wv_two = (WheelView) AreaDialog.findViewById(R.id.wv_two);
		final WheelView wv_three = (WheelView) AreaDialog.findViewById(R.id.wv_three);
		
		wv_one.setLayoutParams(lp);
		wv_two.setLayoutParams(lp);
		wv_three.setLayoutParams(lp);
		
		btn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setAreaValue(wv_one,wv_two,wv_three);
				dataRefresh();
				AreaDialog.dismiss();
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AreaDialog.dismiss();
				
			}
		});
		
		//显示的条目数
		wv_one.setOffset(2);
		wv_two.setOffset(2);
		wv_three.setOffset(2);
		
		// Wheels are filled before the listeners are attached, with positions restored from the
		// saved indices.
		initWheelViewData(wv_one,wv_two,wv_three);
		
		// A new province rebuilds the city wheel from its "list" and the district wheel from that
		// province's first city.
		wv_one.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex,String code, String name) {
				Log.i("selectedIndex", selectedIndex + "::"+code+"::"+name);
				JsonObject p = data.get(selectedIndex - 2).getAsJsonObject();
				citys = p.get("list").getAsJsonArray();
				if(citys.size()>0){
					wv_two.setItems(MethodsUtils.getCity(citys));
					JsonObject c = citys.get(0).getAsJsonObject();
					districts = c.get("list").getAsJsonArray();
					if(districts.size()>0){
						wv_three.setItems(MethodsUtils.getDistrict(districts));
					}else{
						wv_three.setItems(null);
					}
				}else{
					wv_two.setItems(null);
					wv_three.setItems(null);
				}
			}
		});
		
		wv_two.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex,String code, String name) {
				Log.i("selectedIndex", selectedIndex + "::"+code+"::"+name);
				// Guards against a province with no cities, where citys is empty and selectedIndex
				// − 2 would have nothing to read.
				if(citys.size()>0){
					JsonObject c = citys.get(selectedIndex - 2).getAsJsonObject();
					districts = c.get("list").getAsJsonArray();
					Log.i("woqu", "~~~"+districts.size());
					if(districts.size()>0){
						wv_three.setItems(MethodsUtils.getDistrict(districts));
					}else{
						wv_three.setItems(null);
					}
				}
			}
		});
		
		// The district wheel only logs; its position is read with getSeletedIndex when OK is
		// pressed.
		wv_three.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex,String code, String name) {
				Log.i("selectedIndex", selectedIndex + "::"+code+"::"+name);
			}
		});
	}
	
	/**
	 * On the first call all three indices are 0, so the wheels start at the first entry of each
	 * level.
	 */
	private void initWheelViewData(WheelView wv_one, WheelView wv_two,
			WheelView wv_three) {

		
		wv_one.setItems(MethodsUtils.getProvince(data));
		wv_one.setSeletion(provinceIndex);
		
		// citys and districts are set here and by the wheel listeners, and setAreaValue later
		// reads codes from them, so they always match the wheels on screen.
		JsonObject p = data.get(provinceIndex).getAsJsonObject();
		citys = p.get("list").getAsJsonArray();
		if(citys.size()>0){
			wv_two.setItems(MethodsUtils.getCity(citys));
			wv_two.setSeletion(cityIndex);
			JsonObject c = citys.get(cityIndex).getAsJsonObject();
			districts = c.get("list").getAsJsonArray();
			if(districts.size()>0){
				wv_three.setItems(MethodsUtils.getDistrict(districts));
				wv_three.setSeletion(districtIndex);
			}else{
				wv_three.setItems(null);
			}
		}else{
			wv_two.setItems(null);
			wv_three.setItems(null);
		}
		
	}
	
	private void createLevelDialog(){
		// Until handle_Level has filled levels, a tap asks for them again.
		if(levels == null){
			getHospitalLevel();
			return;
		}
		final Dialog LevelDialog = initSelectDialog(R.layout.dialog_level_menu);
		Button btn_ok = (Button) LevelDialog.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) LevelDialog.findViewById(R.id.btn_cancel);
		final WheelView wv_one = (WheelView) LevelDialog.findViewById(R.id.wv_one);

		btn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setLevelValue(wv_one);
				dataRefresh();
				LevelDialog.dismiss();
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LevelDialog.dismiss();
				
			}
		});
		
		wv_one.setOffset(2);
		// The wheel reads the "code" and "name" entries of each map, the same keys handle_Level
		// fills.
		wv_one.setItems(levels);
		wv_one.setSeletion(levelIndex);

		wv_one.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex,String code, String name) {
				Log.i("selectedIndex", selectedIndex + code);
			}
		});
	}
	
	@SuppressLint("InflateParams")
	private void createDepartmentDialog(){
		// Until handle_department has filled Departments, a tap asks for them again.
		if(Departments == null){
			getDepartment();
			return;
		}
		final Dialog DepartmentDialog = initSelectDialog(R.layout.dialog_department_menu);
		
		
		Button btn_ok = (Button) DepartmentDialog.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) DepartmentDialog.findViewById(R.id.btn_cancel);
		// Two equal columns of (screen width − 40dp) / 2 each.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((MethodsUtils.getScreenMetrics(DoctorListActivity.this).widthPixels - MethodsUtils.dip2px(context, 40))/2, LinearLayout.LayoutParams.WRAP_CONTENT);
		final WheelView wv_one = (WheelView) DepartmentDialog.findViewById(R.id.wv_one);
		final WheelView wv_two = (WheelView) DepartmentDialog.findViewById(R.id.wv_two);
		
		wv_one.setLayoutParams(lp);
		wv_two.setLayoutParams(lp);

		btn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setDepartmentValue(wv_one,wv_two);
				dataRefresh();
				DepartmentDialog.dismiss();
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DepartmentDialog.dismiss();
			}
		});
		
		wv_one.setOffset(2);
		wv_two.setOffset(2);
	
		wv_one.setItems(MethodsUtils.getDepartment(Departments));
		Log.i("selection",depIndex + "::");
		wv_one.setSeletion(depIndex);
		
		// Departments is filled asynchronously by handle_department, and levels by handle_Level.
		// Both dialogs open only once their list has arrived.
		subDepartments = Departments.get(depIndex).getSub_department();
		// Index 0 is the inserted "all" item, so a department whose list holds only that item gets
		// an empty second wheel.
		if(subDepartments.size()>1){
			wv_two.setItems(MethodsUtils.getSubDepartment(subDepartments));
			wv_two.setSeletion(subDepIndex);
		}else{
			wv_two.setItems(null);
		}

		wv_one.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex,String code, String name) {
				Log.i("selectedIndex", selectedIndex + "::" + code +"::"+name);
				// Same offset rule as the area wheels: the reported index minus 2 picks the
				// department.
				subDepartments = Departments.get(selectedIndex - 2).getSub_department();
				if(subDepartments.size()>1){
					wv_two.setItems(MethodsUtils.getSubDepartment(subDepartments));
				}else{
					wv_two.setItems(null);
				}
				
			}
		});
		
		wv_two.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex,String code, String name) {
				Log.i("selectedIndex", selectedIndex + "::"+code +"::"+name);
			}
		});
	}
	
	@SuppressLint("InflateParams")
	private Dialog initSelectDialog(int LayoutID){
		
        // The dialog is already shown when it is returned, so callers attach listeners to a
        // visible dialog.
        Dialog dialog = new Dialog(context, R.style.SelectDialog);
		View view = LayoutInflater.from(context).inflate(LayoutID, null);
		
		int mScreenWidth = MethodsUtils.getScreenMetrics(DoctorListActivity.this).widthPixels;
		// The width and gravity are written into this activity's window attributes, which are then
		// passed as the content view's layout params.
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		
		lp.width = mScreenWidth-MethodsUtils.dip2px(context, 20);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		dialog.setContentView(view, lp);
		dialog.setCancelable(true);
		dialog.show();
		return dialog;
	}

	/**
	 * All three codes are cleared first so only the most specific level chosen is sent: a district
	 * wins over its city, a city over its province.
	 */
	private void setAreaValue(WheelView one,WheelView two,WheelView three) {
		province = null;
		city = null;
		district = null;
		String value;
		Log.i("selectedIndex", one.getSeletedIndex() +"::"+two.getSeletedIndex()+"::"+three.getSeletedIndex());
		provinceIndex = one.getSeletedIndex();
		cityIndex = two.getSeletedIndex();
		districtIndex = three.getSeletedIndex();
		
		// Example: province 3, city 0, district 0 skips the first two branches and sends only the
		// province code; 0 on all three wheels gives the nationwide label and no area code.
		if(three.getSeletedIndex()>0){
			district = MethodsUtils.getDistrict(districts).get(three.getSeletedIndex()).get("code").toString();
			value = MethodsUtils.getDistrict(districts).get(three.getSeletedIndex()).get("name").toString();
			Log.i("param", "district:"+district);
		}else if(two.getSeletedIndex()>0){
			city = MethodsUtils.getCity(citys).get(two.getSeletedIndex()).get("code").toString();
			value = MethodsUtils.getCity(citys).get(two.getSeletedIndex()).get("name").toString();
			Log.i("param", "city:"+city);
		}else if(one.getSeletedIndex()>0){
			province = MethodsUtils.getProvince(data).get(one.getSeletedIndex()).get("code").toString();
			value = MethodsUtils.getProvince(data).get(one.getSeletedIndex()).get("name").toString();
			Log.i("param", "province:"+province);
		}else{
			value = getString(R.string.country);
			Log.i("param", "全国");
		}
		tv_area.setText(value);
	}
	
	private void setLevelValue(WheelView one) {
		levelIndex = one.getSeletedIndex();
		
		// Both branches take the label from levels; only index 0 sets level to "-1" instead of the
		// entry's own code.
		if(one.getSeletedIndex()>0){
			level = levels.get(one.getSeletedIndex()).get("code").toString();
			tv_level.setText(levels.get(one.getSeletedIndex()).get("name").toString());
		}else{
			level = "-1";
			tv_level.setText(levels.get(one.getSeletedIndex()).get("name").toString());
		}
	}

	private void setDepartmentValue(WheelView one,WheelView two) {
		String value1;
		depIndex = one.getSeletedIndex();
		subDepIndex = two.getSeletedIndex();
		
		// A subdepartment index above 0 wins; otherwise the top-level department is used, and
		// index 0 on both wheels sends "" for all departments.
		if(two.getSeletedIndex()>0){
			department = MethodsUtils.getSubDepartment(subDepartments).get(two.getSeletedIndex()).get("code").toString();
			value1 = MethodsUtils.getSubDepartment(subDepartments).get(two.getSeletedIndex()).get("name").toString();
			Log.i("param", two.getSeletedIndex()+"department:"+department+"::"+value1);
		}else if(one.getSeletedIndex()>0){
			department = MethodsUtils.getDepartment(Departments).get(one.getSeletedIndex()).get("code").toString();
			value1 = MethodsUtils.getDepartment(Departments).get(one.getSeletedIndex()).get("name").toString();
			Log.i("param", one.getSeletedIndex()+"department:"+department+"::"+value1);
		}else{
			department = "";
			value1 = getString(R.string.all_department);
			Log.i("param", one.getSeletedIndex()+"department:"+department+"::"+value1);
		}
		tv_department.setText(value1);
	}

	/**
	 * Takes no filter parameters; its reply fills Departments through handle_department.
	 */
	private void getDepartment(){
		RequestParams param = httpInstance.getRequestParams();
		httpInstance.post("/department/getdictdepartmentlist", param, handle_department);
	}
	
	/**
	 * Its reply fills levels through handle_Level.
	 */
	private void getHospitalLevel(){
		RequestParams param = httpInstance.getRequestParams();
		httpInstance.post("/hospital/gethospitallevel", param, handle_Level);
	}
	
	private AsyncHttpResponseHandler handle = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int i, Header[] header, byte[] response) {
			// The loading dialog is closed before the reply is checked, so it goes away on error
			// replies too.
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			// Only a non-null, non-Integer result from JsonParser is treated as a response body.
			// Any other result only gives back the page number of a later page that was asked for.
			Object parsed = JsonParser.parse(i, response,(Activity) context);
			if(!(parsed instanceof Integer)&&parsed!=null){
				try {
					if(!(parsed instanceof Integer)){
						JSONObject result = new JSONObject(parsed.toString());
						Log.i("result", parsed.toString()+"::");
						int code = result.getInt("code");
						if(code == 0){
							loading = false;
							// This local data is the page of doctors and hides the province-tree
							// field of the same name inside this block.
							JSONArray data = new JSONArray(result.getString("list"));
							tvCount.setText(getString(R.string.find)+result.getString("count")+getString(R.string.doctors));
							List<Map<String, Object>> list = JsonConvert(data);
							// A page-1 reply always gets a new adapter, even when empty, so rows
							// from the previous filter are cleared.
							if(PAGE==1){
								if(list.size()>0){
									doctorAdapter = new DoctorListAdapter(DoctorListActivity.this,list);
									lv.setAdapter(doctorAdapter);
								}else{
									lv.setAdapter(doctorAdapter = new DoctorListAdapter(DoctorListActivity.this,new ArrayList<Map<String, Object>>()));
								}
							}else{
								// isLastRow is cleared once a later page has arrived, so the next
								// page needs a fresh scroll to the end.
								isLastRow = false;
								loadCompleteListener.loadComplete(list);
							}
							// With 23 matches and a page size of 7, pages 1–3 are full and page 4
							// holds 2 rows, which sets nodata; with exactly 21, page 4 comes back
							// empty and sets it too.
							if(list.size()< PAGESIZE)//设置无数据
							{
								nodata = true;
								progressBar.setVisibility(View.GONE);
								tv_loading.setText(getString(R.string.no_data));
							}else{
								nodata = false;
								progressBar.setVisibility(View.VISIBLE);
								tv_loading.setText(getString(R.string.isloading));
							}	
						}else{
							// A non-zero code leaves the current list unchanged.
							Toast.makeText(context, "网络繁忙", Toast.LENGTH_SHORT).show();
							pageFailed();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					pageFailed();
				}
			}else{
				pageFailed();
			}
		}
		
		@Override
		public void onFailure(int i, Header[] header, byte[] response, Throwable e) {
			// A failed request also rolls back a later page, so the same page is asked for again.
			progressDialog.dismiss();
			pageFailed();
		}
	

	};
	
	private AbsListView.OnScrollListener sl = new AbsListView.OnScrollListener(){

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// totalItemCount includes the footer, so this holds once the footer row is on screen.
			if ((firstVisibleItem + visibleItemCount == totalItemCount)&& totalItemCount > 0) {
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A new page is requested only after scrolling stops at the bottom, the last reply was
			// a full page and no page is still on its way.
			if(isLastRow&scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE&&!nodata&&!loading){
				// loading is set before posting, so further idle events cannot send a second
				// request for the same page.
				loading = true;
				PAGE = PAGE+1;
				progressBar.setVisibility(View.VISIBLE);
				getDoctorList();
			}
		}
	}; 
	
	/**
	 * A later page that did not come is asked for again at the next stop at the end of the list.
	 */
	private void pageFailed(){
		// Only a pending later page is rolled back; a failed page-1 request leaves PAGE at 1.
		// Example: PAGE 3 fails and goes back to 2, so the next stop at the end asks for 3 again.
		if(loading){
			loading = false;
			PAGE = PAGE-1;
			progressBar.setVisibility(View.GONE);
		}
	}
	
    private AsyncHttpResponseHandler handle_department = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int i, Header[] header, byte[] response) {
			Object parsed = JsonParser.parse(i, response,(Activity) context);
			if(!(parsed instanceof Integer)&&parsed!=null){
				try {
					if(!(parsed instanceof Integer)){
						JSONObject result = new JSONObject(parsed.toString());
						Log.i("result", parsed.toString()+"::");
						int code = result.getInt("code");
						if(code == 0){
							Gson gson = new Gson();
							// Gson maps the "list" string straight into Department objects.
							Departments = gson.fromJson(result.getString("list"), new TypeToken<List<Department>>(){}.getType());
							// One shared "all" item with id "-1" is put at index 0 of every
							// department's sub-list, which the size > 1 checks and
							// setDepartmentValue rely on.
							SubDepartment all = new SubDepartment();
							all.setDepartment_name(getString(R.string.all_item));
							all.setId("-1");
							for(Department d : Departments){
								d.getSub_department().add(0, all);
							}
						}
					}

				} catch (JSONException e) {
					// On a parse error or a non-zero code Departments keeps its old value, so a
					// null list makes the next department tap request it again.
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int i, Header[] header, byte[] response, Throwable e) {
		}
	
	};
	
	private AsyncHttpResponseHandler handle_Level = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int i, Header[] header, byte[] response) {
    		Object parsed = JsonParser.parse(i, response,(Activity) context);
			if(!(parsed instanceof Integer)&&parsed!=null){
				try {
					if(!(parsed instanceof Integer)){
						JSONObject result = new JSONObject(parsed.toString());
						Log.i("result", parsed.toString()+"::");
						int code = result.getInt("code");
						if(code == 0){
							JSONArray data = new JSONArray(result.getString("list"));
							JSONObject obj;
							// The list is rebuilt from scratch on each success, so a repeat
							// request does not duplicate entries.
							levels = new ArrayList<Map<String,Object>>();
							Map<String, Object> all = new HashMap<String, Object>();
							all.put("code", "-1");
							all.put("name", getString(R.string.all_level));
							levels.add(all);
							for(int t=0;t<data.length();t++){
								obj = data.getJSONObject(t);
								Map<String, Object> level = new HashMap<String, Object>();
								// Server "id" and "value" become "code" and "name", the keys the
								// level wheel and setLevelValue read.
								level.put("code", obj.get("id"));
								level.put("name", obj.get("value"));
								levels.add(level);
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int i, Header[] header, byte[] response, Throwable e) {
		}
	
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any OK result replaces the keyword from its "name" extra and reloads from page 1,
		// keeping the area, level, department and order filters.
		if (resultCode == Activity.RESULT_OK) {
			keyword = data.getStringExtra("name");
			dataRefresh();
		}
	}

}
