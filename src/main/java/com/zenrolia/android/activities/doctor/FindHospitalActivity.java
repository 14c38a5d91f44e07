/*
 * Lists hospitals from the /hospital/search endpoint one page at a time, with filters for area,
 * hospital level and department plus a sort order, and opens a hospital's details when a row is
 * tapped. initViews reads the starting keyword and location from the Intent, then sends the level,
 * department and first list requests. handle_Level and handle_department fill levels and
 * Departments for the wheel dialogs, while handle builds or extends the list adapter. Each
 * confirmed filter or sort choice writes fields that getHospitalList sends, then calls dataRefresh
 * to restart at page 1. Scrolling to the footer asks for the next page, and isLoading with
 * needRefresh keep a refresh from mixing with a page already in flight.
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
import android.util.DisplayMetrics;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.activities.hospital.HospitalDetailsActivity;
import com.zenrolia.android.interfaces.LoadCompleteListener;
import com.zenrolia.android.model.Department;
import com.zenrolia.android.model.SubDepartment;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.utils.MethodsUtils;
import com.zenrolia.android.widgets.CustomeredProgressDialog;
import com.zenrolia.android.widgets.WheelView;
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

public class FindHospitalActivity extends BaseActivity {
	

	/**
	 * Sent as search_name; taken from the Intent extra "name" at start and replaced by the filter
	 * screen's result in onActivityResult.
	 */
	private String keyword;
	/**
	 * After setAreaValue at most one of province_id, city and district is non-null, the most
	 * specific level picked; all three null means the whole country.
	 */
	private String province_id;
	/**
	 * Null until the department dialog is first confirmed, then a code or "" for all departments;
	 * showOrderWindow offers the department sort only while this is non-null.
	 */
	private String department;
	private PopupWindow popupWindow;
	private ProgressDialog progressDialog;
	private Context context;
	/**
	 * Province tree: each element has a "list" of cities, and each city has a "list" of districts,
	 * as read by initWheelViewData and the area wheel listeners.
	 */
	private JsonArray data;
	/**
	 * Null until handle_department succeeds; after that each department's sub list starts with the
	 * shared "all" entry.
	 */
	private List<Department> Departments;
	private List<SubDepartment> subDepartments;
	private LinearLayout ll_area;
	private LinearLayout ll_department;
	private TextView title_back;
	private TextView title_desc;
	private TextView title_opera;
	private RelativeLayout rl_order;
	private TextView tv_count;
	private TextView tv_order;
	private TextView tv_area;
	private TextView tv_level;
	private TextView tv_department;
	private ListView lv;
	/**
	 * Used only for pages after the first, to append rows to the adapter the first page built.
	 */
	private LoadCompleteListener loadCompleteListener;
	/**
	 * Sent as order_type: 0 until set, 1 near me, 2 hospital level, 3 department level, as set in
	 * onClick.
	 */
	private int order;
	private HospitalListAdapter hospitalAdapter;
	/**
	 * One-based page number: raised by the scroll listener, reset to 1 by dataRefresh and lowered
	 * again when a request fails.
	 */
	private int PAGE = 1;
	/**
	 * A reply shorter than this is taken as the last page.
	 */
	private int PAGESIZE = 15;
	
	/**
	 * Stay null unless the location flag is set, then read from the "locationinfo" preferences
	 * with "" as default.
	 */
	private String longitude;
	private String latitude;
	/**
	 * Lists currently shown in the second and third area wheels; setAreaValue reads its picks from
	 * them, so they must match what the wheels show.
	 */
	private JsonArray citys;
	private JsonArray districts;
	private String city;
	private String district;
	/**
	 * Last confirmed wheel positions, used to restore the wheels when a dialog is opened again.
	 */
	private int provinceIndex;
	private int cityIndex;
	private int districtIndex;
	private int depIndex;
	private int subDepIndex;
	
	/**
	 * Set by onScroll once the last row, the footer included, is visible; cleared only when a
	 * later page is appended.
	 */
	boolean isLastRow = false;
	/**
	 * Set when a page comes back short; stops paging until dataRefresh clears it.
	 */
	boolean nodata = false;
	/**
	 * True while a list request is out. A refresh asked for meanwhile sets needRefresh and is sent
	 * when that request comes back.
	 */
	boolean isLoading = false;
	boolean needRefresh = false;
	private DisplayMetrics metric;
	private ProgressBar progressBar;
	private TextView tv_loading;
	/**
	 * Null until handle_Level succeeds; index 0 is always the "all levels" entry with code "-1".
	 */
	private List<Map<String,Object>> levels;
	private int levelIndex;
	private String level ="-1";//-1是全部等级
	private LinearLayout ll_level;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_hospital);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		// initViews also sends the first level, department and list requests, so the layout must
		// be set before it.
		initViews();
	}
	@SuppressLint("InflateParams")
	private void initViews() {
		context = this;
		metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Dismissed by handle when a list reply is used and shown again by dataRefresh.
		progressDialog = CustomeredProgressDialog.show(new Handler(),
				context, null, getString(R.string.isloading));// 初始化
		// Province tree read once here; createAreaDialog and setAreaValue both index into it.
		data = MethodsUtils.getProvinceCityDistrict(context);
		keyword = getIntent().getStringExtra("name");
		// Coordinates are only read when the caller sets locationState; the same flag selects the
		// near-me order below.
		if (getIntent().getBooleanExtra("locationState", false)) {
			SharedPreferences sp = getSharedPreferences("locationinfo",
					Context.MODE_PRIVATE);
			latitude = sp.getString("latitude", "");
			longitude = sp.getString("longitude", "");
		}
		title_back = (TextView) findViewById(R.id.title_back);
		// Taps on the title views are routed to onClick through the switch on view id.
		title_back.setOnClickListener(this);
		title_desc = (TextView) findViewById(R.id.title_desc);
		title_desc.setText(getString(R.string.hospital_list));
		title_opera = (TextView) findViewById(R.id.title_opera);
		title_opera.setBackgroundResource(R.drawable.title_search);
		title_opera.setVisibility(View.VISIBLE);
		title_opera.setOnClickListener(this);

		ll_area = (LinearLayout) findViewById(R.id.ll_area);
		ll_level= (LinearLayout) findViewById(R.id.ll_level);
		ll_department = (LinearLayout) findViewById(R.id.ll_department);
		
		ll_area.setOnClickListener(this);
		ll_level.setOnClickListener(this);
		ll_department.setOnClickListener(this);

		tv_area = (TextView) findViewById(R.id.tv_area);
		tv_level = (TextView) findViewById(R.id.tv_level);
		tv_department = (TextView) findViewById(R.id.tv_department);
		rl_order = (RelativeLayout) findViewById(R.id.rl_order);
		tv_count = (TextView) findViewById(R.id.tv_count);
		tv_order = (TextView) findViewById(R.id.tv_order);
		tv_order.setOnClickListener(this);
		lv = (ListView) findViewById(R.id.lv);

		// 列表底部的加载提示
		View footerView = LayoutInflater.from(context).inflate(
				R.layout.list_item_footer, null);
		footerView.setClickable(false);
		progressBar = (ProgressBar) footerView.findViewById(R.id.pb_loading);
		tv_loading = (TextView) footerView.findViewById(R.id.tv_loading);
		// The footer is added before any adapter is set, which ListView needs on older platform
		// versions; it counts as a row, so totalItemCount in onScroll includes it.
		lv.addFooterView(footerView);
		lv.setOnScrollListener(sl);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer view takes the position after the last hospital, so positions at or
				// past the list size are ignored, as is the footer before any list has come.
				if (hospitalAdapter != null && hospitalAdapter.getlist().size() > position) {
					Intent intent = new Intent(context,
							HospitalDetailsActivity.class);
					// The "id" key holds the hospital_id that JsonConvert copied from the reply.
					intent.putExtra("hospital_id", hospitalAdapter.getlist()
							.get(position).get("id").toString());
					startActivity(intent);
				}
			}
		});
		this.loadCompleteListener = new LoadCompleteListener() {

			@Override
			public void loadComplete(
					List<Map<String, Object>> more) {
				// hospitalAdapter is non-null here because a later page is only asked for after a
				// first page has set an adapter.
				hospitalAdapter.addList(more);
				hospitalAdapter.notifyDataSetChanged();
			}
		};
		
		// These replies come back on their own; if one fails, the matching dialog asks again when
		// tapped.
		getHospitalLevel();
		getDepartment();
		if (getIntent().getBooleanExtra("locationState", false)) {
			// Same value the near-me choice in onClick sets.
			order = 1;
		}
		getHospitalList();
	}

	/**
	 * Handles every list reply; any reply first goes through refreshAskedMeanwhile, which may drop
	 * it.
	 */
	private AsyncHttpResponseHandler handle = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			if (refreshAskedMeanwhile()) {
				return;
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// An Integer or null result leaves the list as it was; only other results are read as
			// JSON below.
			Object result = JsonParser.parse(statusCode, responseBody, FindHospitalActivity.this);
			 if (result instanceof Integer) {
	           
	       } else {
	           if (result != null) {
	        	   if (result instanceof Integer) {
					
	        	   }else{
	        		   try {
						JSONObject object = new JSONObject(result.toString());
						Log.i("result", result.toString() + "::");
						// Only a reply with code 0 changes the list; any other code, or a
						// JSONException, leaves the list and footer unchanged.
						if (object.getInt("code") == 0) {
							JSONArray items = new JSONArray(object.getString("list"));
							// The count text joins the "find" string, the server's total count and
							// the "hospitals" string.
							tv_count.setText(getString(R.string.find)+object.getString("count")+getString(R.string.hospitals));
							List<Map<String, Object>> hospitallist = JsonConvert(items);
			            
							// A first page builds a new adapter. An empty first page gets an empty
							// adapter, which leaves only the footer visible.
							if (PAGE == 1) {
								if (hospitallist.size() > 0) {
									hospitalAdapter = new HospitalListAdapter(context, hospitallist);
									lv.setAdapter(hospitalAdapter);
								} else {
									lv.setAdapter(hospitalAdapter = new HospitalListAdapter(context, hospitallist));
								}
							} else {
								// Cleared so the next page needs a fresh scroll to the footer
								// before it is asked for.
								isLastRow = false;
								loadCompleteListener.loadComplete(hospitallist);
							}
							
							// With PAGESIZE 15, a page of 9 rows sets nodata and shows the no-data
							// text; a page of exactly 15 keeps paging, and if it was the last, the
							// next request returns 0 rows and sets nodata then.
							if (hospitallist.size()<PAGESIZE) {
								nodata = true;
								progressBar.setVisibility(View.GONE);
								tv_loading.setText(getString(R.string.no_data));
							}else{
								nodata = false;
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
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			if (refreshAskedMeanwhile()) {
				return;
			}
			progressDialog.dismiss();
			Toast.makeText(FindHospitalActivity.this, "请求超时。", 5000).show();
			// The page that failed is asked for again on the next scroll to the bottom.
			PAGE--;
			// nodata is left as it was, so a later scroll to the footer can still retry.
			progressBar.setVisibility(View.GONE);
		}
	};

	/**
	 * Called when a list reply comes. A refresh asked for while the request was out drops the reply
	 * and asks for page 1 now, so an old page never lands on the refreshed list; returns true then.
	 */
	private boolean refreshAskedMeanwhile() {
		// Cleared on every reply, success or failure, so the scroll listener may ask for the next
		// page again.
		isLoading = false;
		if (!needRefresh) {
			return false;
		}
		needRefresh = false;
		// PAGE was already set to 1 by dataRefresh when it set needRefresh, so this asks for page
		// 1 with the new filters.
		getHospitalList();
		return true;
	}

	/**
	 * Drives paging: onScroll notes when the footer is in view, and onScrollStateChanged asks for
	 * the next page once scrolling stops.
	 */
	private AbsListView.OnScrollListener sl = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// All four must hold: the end has been reached, scrolling has stopped, the last page
			// has not come and no request is out. For example, stopping at the footer after page 1
			// returned 15 rows asks for page 2.
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& !nodata && !isLoading) {
				// PAGE is raised before the request; onFailure lowers it if the request fails.
				PAGE++;
				getHospitalList();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// totalItemCount includes the footer, so an empty adapter still counts one row and
			// reaching the footer sets the flag.
			if ((firstVisibleItem + visibleItemCount == totalItemCount)
					&& totalItemCount > 0) {
				isLastRow = true;
			}
		}
	};
	/**
	 * Sends the current page and every filter field in one request; the reply goes to handle.
	 */
	private void getHospitalList() {
		
		// httpInstance and getRequestParams come from BaseActivity.
		RequestParams param = httpInstance.getRequestParams();
		param.put("page", PAGE);
		param.put("pagesize", PAGESIZE);
		param.put("search_name", keyword);
		param.put("province_id", province_id);
		param.put("city_id", city);
		param.put("district_id", district);
		param.put("department_id", department);
		param.put("hospital_level", level);
		param.put("lng", longitude);
		param.put("lat", latitude);
		param.put("order_type", order);
		
		Log.i("param", "PAGE-->"+PAGE+";PAGESIZE-->"+PAGESIZE+";keyword-->"+keyword+";province-->"+province_id+";city-->"+city+";district-->"+district+";department-->"+department+";level-->"+level+";longitude-->"+longitude+";latitude-->"+latitude+";order-->"+order);
		
		// Set before posting so the scroll listener and dataRefresh see a request in flight until
		// refreshAskedMeanwhile clears it.
		isLoading = true;
		httpInstance.post("/hospital/search", param, handle);
	}

	/**
	 * Maps each hospital object's server keys onto the keys the adapter and the row click use; a
	 * missing key throws JSONException, which handle catches, and the whole page is skipped.
	 */
	private List<Map<String, Object>> JsonConvert(JSONArray jsonArray) throws JSONException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", jsonObject.get("hospital_id"));
			map.put("avatar", jsonObject.get("avatar"));
			map.put("name", jsonObject.get("hospital_name"));
			map.put("level", jsonObject.get("hospital_level"));
			map.put("safe", jsonObject.get("is_insurance"));
			map.put("distance", jsonObject.get("distance_format"));
			// Area text is the province and city joined by a hyphen.
			map.put("area", jsonObject.get("province") + "-"
					+ jsonObject.get("city"));
			list.add(map);
		}
		return list;
	}

	@Override
	public void onClick(View v) {
		// BaseActivity's onClick runs first for every view, then the switch handles this screen's
		// ids.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ll_area:
			createAreaDialog();
			break;
		case R.id.ll_level:
			createLevelDialog();
			break;
		case R.id.ll_department:
			createDepartmentDialog();
			break;
		case R.id.tv_order:
			// Tapping the order label again closes an open popup, so it works as a toggle.
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				popupWindow = null;
			} else {
				showOrderWindow();// 显示悬浮窗布局
			}
			break;
		case R.id.title_back:
			finish();
			break;
		case R.id.title_opera:
			// The filter screen's result comes back through onActivityResult.
			Intent intent = new Intent(context, HospitalFilterActivity.class);
			intent.putExtra("reqCode", 1);
			startActivityForResult(intent, 1);
			break;
		// These three ids belong to views in the order popup; showOrderWindow registers this
		// activity as their click listener.
		case R.id.tv_near_me:
			tv_order.setText(getString(R.string.near_me));
			order = 1;
			// The refresh is started before the popup closes; popupWindow is non-null here because
			// these views exist only inside it.
			dataRefresh();
			popupWindow.dismiss();
			break;
		case R.id.tv_hospital_level:
			tv_order.setText(getString(R.string.hospital_level));
			order = 2;
			dataRefresh();
			popupWindow.dismiss();
			break;
		case R.id.tv_dep_level:
			tv_order.setText(getString(R.string.department_level));
			order = 3;
			dataRefresh();
			popupWindow.dismiss();
			break;
		default:
			break;
		}
	}
	@SuppressLint("InflateParams")
	private void showOrderWindow() {
		View popupWindow_view = LayoutInflater.from(context).inflate(
				R.layout.popupwindow_hospital_order, null, false);
		TextView tv_near_me = (TextView)popupWindow_view.findViewById(R.id.tv_near_me);
		TextView tv_hospital_level = (TextView)popupWindow_view.findViewById(R.id.tv_hospital_level);
		TextView tv_dep_level = (TextView)popupWindow_view.findViewById(R.id.tv_dep_level);
		
		tv_near_me.setOnClickListener(this);
		tv_hospital_level.setOnClickListener(this);
		tv_dep_level.setOnClickListener(this);
		
		// The department sort is offered only once a department has been confirmed; "" for all
		// departments is non-null, so it still shows then.
		if (department != null) {
			tv_dep_level.setVisibility(View.VISIBLE);
		}else{
			tv_dep_level.setVisibility(View.GONE);
		}

		// 实例化popupWindow、
		popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set so outside touches can close the popup on older platform
		// versions.
		popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		 // 设置点击空白处可关闭popupwindow 
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		// 在控件下面显示
		popupWindow.showAsDropDown(rl_order);
	}
	/**
	 * 地区选择菜单
	 */
	@SuppressLint("InflateParams")
	private void createAreaDialog() {
		final Dialog AreaDialog = initSelectDialog(R.layout.dialog_area_menu);
		Button btn_ok = (Button) AreaDialog.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) AreaDialog.findViewById(R.id.btn_cancel);
		// Three wheels share the screen width less MethodsUtils.dip2px(context, 40); for example,
		// if that call gives 120 on a 1080-pixel screen, each wheel is 320 pixels wide.
		int wheelWidth = (MethodsUtils.getScreenMetrics(this).widthPixels - MethodsUtils
				.dip2px(context, 40)) / 3;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				wheelWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		final WheelView wv_one = (WheelView) AreaDialog
				.findViewById(R.id.wv_one);
		final WheelView wv_two = (WheelView) AreaDialog
				.findViewById(R.id.wv_two);
		final WheelView wv_three = (WheelView) AreaDialog
				.findViewById(R.id.wv_three);
		wv_one.setLayoutParams(lp);
		wv_two.setLayoutParams(lp);
		wv_three.setLayoutParams(lp);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picks are stored before dataRefresh, because getHospitalList reads the area
				// fields.
				setAreaValue(wv_one, wv_two, wv_three);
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
		// With offset 2, each index these listeners receive is two above the data index, which is
		// why they subtract 2 before looking up data or citys.
		wv_one.setOffset(2);
		wv_two.setOffset(2);
		wv_three.setOffset(2);
		// Wheels start at the last confirmed picks.
		initWheelViewData(wv_one, wv_two, wv_three);
		wv_one.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			public void onSelected(int selectedIndex, String code, String name) {// code是Id，name是省份的中文
				Log.i("selectedIndex", selectedIndex + "::" + code + "::" + name);
				// For example, selectedIndex 2 is data entry 0, the first province.
				JsonObject object = data.get(selectedIndex-2).getAsJsonObject();
	            // 当前id的省份直辖市列表
	            citys = object.get("list").getAsJsonArray();
	            if (citys.size() > 0) {
					wv_two.setItems(MethodsUtils.getCity(citys));
					// On a province change the districts shown are those of the province's first
					// city.
					JsonObject cityObj = citys.get(0).getAsJsonObject();
					// 获得城市的县区列表
					districts = cityObj.get("list").getAsJsonArray();
					if (districts.size() > 0) {
						wv_three.setItems(MethodsUtils.getDistrict(districts));
					} else {
						// Passing null clears the wheel for a city that has no districts.
						wv_three.setItems(null);
					}
	            }else{
	            	wv_two.setItems(null);
	            	wv_three.setItems(null);
	            }
			}
		});
		wv_two.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			public void onSelected(int selectedIndex, String code, String name) {// code是Id，name是城市的中文
				Log.i("selectedIndex", selectedIndex + "::" + code + "::" + name);
				// citys holds the cities of the province picked last, or of the one restored by
				// initWheelViewData.
				if (citys.size() > 0) {
					JsonObject cityObj = citys.get(selectedIndex-2).getAsJsonObject();
					// 获得城市的县区列表
					districts = cityObj.get("list").getAsJsonArray();
					Log.i("woqu", "~~~" + districts.size());
					if (districts.size() > 0) {
						wv_three.setItems(MethodsUtils.getDistrict(districts));
					} else {
						wv_three.setItems(null);
					}
				}
			}
		});
		wv_three.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			public void onSelected(int selectedIndex, String code, String name) {// code是Id，name是县区的中文
				Log.i("selectedIndex", selectedIndex + "::" + code + "::" + name);
			}
		});

	}

	/**
	 * Fills the three area wheels from the province tree at the saved indexes and sets citys and
	 * districts to the lists those wheels show.
	 */
	private void initWheelViewData(final WheelView wv_one,
			final WheelView wv_two, final WheelView wv_three) {
		wv_one.setItems(MethodsUtils.getProvince(data));
		wv_one.setSeletion(provinceIndex);
		
		// provinceIndex is used as a direct index into data here, with no offset taken off.
		citys = data.get(provinceIndex).getAsJsonObject().get("list").getAsJsonArray();
		if (citys.size() > 0) {
			wv_two.setItems(MethodsUtils.getCity(citys));
			wv_two.setSeletion(cityIndex);
			districts = citys.get(cityIndex).getAsJsonObject().get("list").getAsJsonArray();
			if (districts.size() > 0) {
				wv_three.setItems(MethodsUtils.getDistrict(districts));
				wv_three.setSeletion(districtIndex);
			} else {
				wv_three.setItems(null);
			}
		} else {
			wv_two.setItems(null);
			wv_three.setItems(null);
		}
	}
	
	/**
	 * 等级选择菜单
	 */
	private void createLevelDialog() {
		// Until handle_Level has filled levels, a tap asks for them again.
		if (levels == null) {
			getHospitalLevel();
			return;
		}
		final Dialog LevelDialog = initSelectDialog(R.layout.dialog_level_menu);
		Button btn_ok = (Button) LevelDialog.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) LevelDialog.findViewById(R.id.btn_cancel);
		final WheelView wv_one = (WheelView) LevelDialog
				.findViewById(R.id.wv_one);
		
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The level is stored before dataRefresh, which sends it.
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
		wv_one.setItems(levels);
		// Reopens at the last confirmed level.
		wv_one.setSeletion(levelIndex);
		wv_one.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			public void onSelected(int selectedIndex, String code, String name) {// code是Id，name是等级的中文
				Log.i("selectedIndex", selectedIndex + code);
			}
		});
	}
	
	/**
	 * 科室选择菜单
	 */
	@SuppressLint("InflateParams")
	private void createDepartmentDialog() {
		// Until handle_department has filled Departments, a tap asks for them again.
		if (Departments == null) {
			getDepartment();
			return;
		}
		final Dialog DepartmentDialog = initSelectDialog(R.layout.dialog_department_menu);
		Button btn_ok = (Button) DepartmentDialog.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) DepartmentDialog
				.findViewById(R.id.btn_cancel);
		// Two wheels share the screen width less MethodsUtils.dip2px(context, 40), half each.
		int wheelWidth = (MethodsUtils.getScreenMetrics(this).widthPixels - MethodsUtils
				.dip2px(context, 40)) / 2;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				wheelWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		final WheelView wv_one = (WheelView) DepartmentDialog
				.findViewById(R.id.wv_one);
		final WheelView wv_two = (WheelView) DepartmentDialog
				.findViewById(R.id.wv_two);
		wv_one.setLayoutParams(lp);
		wv_two.setLayoutParams(lp);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setDepartmentValue(wv_one, wv_two);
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
		Log.i("selection", depIndex+"::");
		wv_one.setSeletion(depIndex);// 设置选中项
		
			// subDepartments is set for the saved department; setDepartmentValue reads the second
			// wheel's pick from it.
			subDepartments = Departments.get(depIndex).getSub_department();
			// Every sub list starts with the "all" entry added by handle_department, so a
			// department with nothing else gets an empty second wheel.
			if (subDepartments.size()>1) {
				wv_two.setItems(MethodsUtils.getSubDepartment(subDepartments));
				wv_two.setSeletion(subDepIndex);
			}else{
				wv_two.setItems(null);
			}


		wv_one.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			public void onSelected(int selectedIndex, String code, String name) {// code是Id，name是科室的中文
				Log.i("selectedIndex", selectedIndex + "::" + code + "::" + name);
				// selectedIndex 2 is Departments entry 0, as in the area wheels.
				subDepartments = Departments.get(selectedIndex-2).getSub_department();
				if (subDepartments.size()>1) {
					wv_two.setItems(MethodsUtils.getSubDepartment(subDepartments));
				}else{
					wv_two.setItems(null);
				}
			}
		});
		wv_two.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			public void onSelected(int selectedIndex, String code, String name) {// code是Id，name是科室的中文
				Log.i("selectedIndex", selectedIndex + "::" + code + "::" + name);
			}
		});

	}

	/**
	 * 初始化dialog图层
	 * 
	 * @param layout
	 *            视图
	 */
	@SuppressLint("InflateParams")
	private Dialog initSelectDialog(int layout) {
		Dialog SelectDialog = new Dialog(context, R.style.SelectDialog);
		View inflate = LayoutInflater.from(context).inflate(layout, null);
		int width = MethodsUtils.getScreenMetrics(this).widthPixels;
		// The width and centring are written into the activity window's attribute object, which is
		// then passed as the dialog content's layout params.
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// Dialog width is the screen width less MethodsUtils.dip2px(context, 20).
		layoutParams.width = width - MethodsUtils.dip2px(context, 20);
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.gravity = Gravity.CENTER;
		SelectDialog.setContentView(inflate, layoutParams);
		SelectDialog.setCancelable(true);
		// The dialog is already showing when returned; callers attach listeners and fill wheels
		// afterwards.
		SelectDialog.show();
		return SelectDialog;
	}

	/**
	 * The deepest wheel with an index above 0 sets the filter. For example, district wheel 0 and
	 * city wheel 3 sets city to the code of entry 3 of getCity(citys), leaving province_id and
	 * district null. All three at 0 means the whole country.
	 */
	private void setAreaValue(WheelView wv_one, WheelView wv_two,
			WheelView wv_three) {
		String area = null;
		province_id = null;
		city = null;
		district = null;
		Log.i("selectedIndex",
				wv_one.getSeletedIndex() + "::"
						+ wv_two.getSeletedIndex() + "::"
						+ wv_three.getSeletedIndex());
		
		// Saved so the next area dialog reopens at these positions.
		provinceIndex=wv_one.getSeletedIndex();
		cityIndex=wv_two.getSeletedIndex();
		districtIndex=wv_three.getSeletedIndex();
		
		if (wv_three.getSeletedIndex() > 0) {
			// 县区名称
			district = MethodsUtils.getDistrict(districts).get(wv_three.getSeletedIndex()).get("code").toString();
			area = MethodsUtils.getDistrict(districts).get(wv_three.getSeletedIndex()).get("name").toString();
			Log.i("param", "district:" + district);
		} else if (wv_two.getSeletedIndex() > 0) {
			// 城市名称
			city = MethodsUtils.getCity(citys).get(wv_two.getSeletedIndex()).get("code").toString();
			area = MethodsUtils.getCity(citys).get(wv_two.getSeletedIndex()).get("name").toString();
			Log.i("param", "city:" + city);
		} else if (wv_one.getSeletedIndex() > 0) {
			// 省份名称
			province_id = MethodsUtils.getProvince(data).get(wv_one.getSeletedIndex()).get("code").toString();
			area = MethodsUtils.getProvince(data).get(wv_one.getSeletedIndex()).get("name").toString();
			Log.i("param", "province:" + province_id);

		} else {
			// 全国
			area = getString(R.string.country);
			Log.i("param", "全国");
		}

		tv_area.setText(area);
	}
	
	/**
	 * Index 0 is the "all levels" entry, so level goes back to "-1"; its label still comes from
	 * levels.
	 */
	private void setLevelValue(WheelView wv_one) {
		levelIndex = wv_one.getSeletedIndex();
		if (wv_one.getSeletedIndex() > 0) {
			level = levels.get(wv_one.getSeletedIndex()).get("code").toString();
			tv_level.setText(levels.get(wv_one.getSeletedIndex()).get("name").toString());
		}else{
			level = "-1";
			tv_level.setText(levels.get(wv_one.getSeletedIndex()).get("name").toString());
		}
	}

	/**
	 * A sub-department pick above 0 wins over the main department; with both at 0, department
	 * becomes "" and the label reads all departments.
	 */
	private void setDepartmentValue(WheelView wv_one, WheelView wv_two) {
		String department_name = null;
		
		depIndex = wv_one.getSeletedIndex();
		subDepIndex = wv_two.getSeletedIndex();
		
		if (wv_two.getSeletedIndex() > 0) {
			department = MethodsUtils.getSubDepartment(subDepartments).get(wv_two.getSeletedIndex()).get("code").toString();
			department_name = MethodsUtils.getSubDepartment(subDepartments).get(wv_two.getSeletedIndex()).get("name").toString();
			Log.i("param", wv_two.getSeletedIndex()+"department:" + department+"::"+department_name);
		} else if (wv_one.getSeletedIndex() > 0) {
			department = MethodsUtils.getDepartment(Departments).get(wv_one.getSeletedIndex()).get("code").toString();
			department_name = MethodsUtils.getDepartment(Departments).get(wv_one.getSeletedIndex()).get("name").toString();
			Log.i("param", wv_one.getSeletedIndex()+"department:" + department+"::"+department_name);
		} else {
			department = "";
			department_name = getString(R.string.all_department);
			Log.i("param", wv_one.getSeletedIndex()+"department:" + department+"::"+department_name);
		}
		tv_department.setText(department_name);
	}
	
	/**
	 * Fills Departments from the reply with Gson; until that succeeds Departments stays null and
	 * the department dialog asks again.
	 */
	private AsyncHttpResponseHandler handle_department = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			Object result = JsonParser.parse(statusCode, responseBody, (Activity)context);
			 if (result instanceof Integer) {
	           
	       } else {
	           if (result != null) {
	        	   if (result instanceof Integer) {
					
	        	   }else{
	        		   try {
						JSONObject object = new JSONObject(result.toString());
						Log.i("result", result.toString() + "::");
						if (object.getInt("code") == 0) {
							
							Gson gson = new Gson();
							String list_departments = object.getString("list");
							Departments = gson.fromJson(
									list_departments,
									new TypeToken<List<Department>>() {
									}.getType());
							// One shared "all" entry with id "-1" is put at index 0 of every
							// department's sub list, matching setDepartmentValue's test of index
							// above 0.
							SubDepartment all = new SubDepartment();
							all.setDepartment_name(getString(R.string.all_item));
							all.setId("-1");
							for (Department d : Departments)
								d.getSub_department().add(0, all);
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        	   }
	           }
	       }

		}

		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {

		}

	};
	/**
	 * Builds levels as code and name maps, with the "all" entry (code "-1") first and the server's
	 * id and value pairs after it.
	 */
	private AsyncHttpResponseHandler handle_Level = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			Object result = JsonParser.parse(statusCode, responseBody, (Activity)context);
			 if (result instanceof Integer) {
	           
	       } else {
	           if (result != null) {
	        	   if (result instanceof Integer) {
					
	        	   }else{
	        		   try {
						JSONObject object = new JSONObject(result.toString());
						Log.i("result", result.toString() + "::");
						if (object.getInt("code") == 0) {
							
							JSONArray array = new JSONArray(object.getString("list"));
							levels = new ArrayList<Map<String, Object>>();
							Map<String, Object> all = new HashMap<String, Object>();
							all.put("code", "-1");
							all.put("name", getString(R.string.all_level));
							levels.add(all);
							for (int i = 0; i < array.length(); i++) {
								JSONObject jsonObject = array.getJSONObject(i);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("code", jsonObject.get("id"));
								map.put("name", jsonObject.get("value"));
								levels.add(map);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        	   }
	           }
	       }

		}

		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {

		}

	};
	/**
	 * Posts with no fields of its own beyond what getRequestParams supplies; the reply goes to
	 * handle_department.
	 */
	private void getDepartment() {
		
		RequestParams param = httpInstance.getRequestParams();
		
		httpInstance.post("/department/getdictdepartmentlist", param, handle_department);
	}
	/**
	 * Posts with no fields of its own beyond what getRequestParams supplies; the reply goes to
	 * handle_Level.
	 */
	private void getHospitalLevel() {
		
		RequestParams param = httpInstance.getRequestParams();
		
		httpInstance.post("/hospital/gethospitallevel", param, handle_Level);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode==RESULT_OK) {
			keyword = data.getStringExtra("name");
			// Coordinates are read again only when the result sets the location flag; otherwise
			// the earlier values are kept.
			if (data.getBooleanExtra("locationState", false)) {
				SharedPreferences sp = getSharedPreferences("locationinfo",
						Context.MODE_PRIVATE);
				latitude = sp.getString("latitude", "");
				longitude = sp.getString("longitude", "");
			}
			dataRefresh();
		}
	}
	//刷新数据
	private void dataRefresh() {
		if (progressDialog != null) {
			progressDialog.show();
		}
		PAGE = 1;
		nodata = false;
		progressBar.setVisibility(View.VISIBLE);
		tv_loading.setText(getString(R.string.isloading));
		if (isLoading) {
			needRefresh = true;
		} else {
			getHospitalList();
		}
	}
}
