/*
 * Shows a paged list of hospital departments that match a keyword and optional region, hospital
 * level and department filters, fetched by POST through httpInstance. At startup it asks for the
 * level and department dictionaries and page 1 of the list. Scrolling to the footer and stopping
 * asks for the next page of PAGESIZE rows; the reply either replaces the adapter (page 1) or
 * appends through loadCompleteListener. Each filter dialog is built from WheelView pickers, where
 * index 0 means no filter for that wheel; OK stores the picked indexes and codes in fields and
 * calls dataRefresh, which starts again at page 1. The isLoading and needRefresh flags make a
 * refresh asked for while a list request is out wait for that reply and then ask for page 1.
 */
package com.zenrolia.android.activities.doctor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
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

public class DepartmentListActivity extends BaseActivity {

	private Context context;
	private DisplayMetrics metric;
	private ProgressDialog progressDialog;

	private TextView title_back;// 返回按钮
	private TextView title_desc;// 头部标题
	private TextView title_opera;// 头部搜索按钮

	private LinearLayout ll_area;// 地域选择按钮
	private LinearLayout ll_level;// 医院等级选择按钮
	private LinearLayout ll_department;// 科室选择按钮
	private TextView tv_area;// 地域显示文本
	private TextView tv_level;// 医院等级显示文本
	private TextView tv_department;// 科室显示文本
	private RelativeLayout rl_order;// 排序
	private TextView tv_count;// 计数文本
	private TextView tv_order;// 排序按钮
	private ListView lv;// 科室列表
	private ProgressBar progressBar;// 进度条
	private TextView tv_loading;// 加载数据显示
	/**
	 * Used only for pages after the first, to append rows to departmentAdapter, which the page-1
	 * reply created.
	 */
	private LoadCompleteListener loadCompleteListener;
	private DepartmentAdapter departmentAdapter;

	private String keyword;
	private String department;
	private String province;
	private String city;
	private String district;
	private String level;

	/**
	 * data is the region tree loaded in initViews: each entry's "list" holds its cities, and each
	 * city's "list" holds its districts. citys and districts are the sublists for the current
	 * wheel positions; setAreaValue reads them when OK is tapped.
	 */
	private JsonArray data, citys, districts;
	private PopupWindow popupWindow;// 排序选择框

	/**
	 * PAGE is raised by the scroll listener and set back to 1 by dataRefresh; getDepartmentList
	 * always sends its current value.
	 */
	private int PAGE = 1;
	private int PAGESIZE = 15;
	boolean isLastRow = false;// 是否最后一行
	boolean nodata = false;// 是否没有更多数据
	boolean isLoading = false;// 是否有列表请求未返回
	boolean needRefresh = false;// 请求未返回时是否又要刷新

	/**
	 * These indexes change only when a dialog's OK is tapped, and are used to restore the wheels
	 * the next time that dialog opens.
	 */
	private int provinceIndex;// 省份下标
	private int cityIndex;// 城市下标
	private int districtIndex;// 区域下标
	private int levelIndex;// 级别下标
	private int depIndex;// 一级科室下标
	private int subDepIndex;// 科室下标

	private List<Map<String, Object>> levels;// 医院级别信息集合
	private List<Department> Departments;// 科室信息集合
	/**
	 * The sub-department list for the department now shown in the first wheel of the department
	 * dialog; setDepartmentValue reads it.
	 */
	private List<SubDepartment> subDepartments;// 子科室信息集合

	/**
	 * Handles every list reply, for both first pages and later pages.
	 */
	private AsyncHttpResponseHandler handle = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// This check runs before the dialog is dismissed, so the spinner stays up while the
			// reissued page-1 request is out.
			if (refreshAskedMeanwhile())
				return;
			if (progressDialog != null)
				progressDialog.dismiss();
			Object result = JsonParser.parse(statusCode, responseBody, DepartmentListActivity.this);
			// An Integer result is ignored. Any other non-null result is read as JSON text, and
			// only code 0 is processed.
			if (result instanceof Integer) {
			} else if (result != null && !(result instanceof Integer)) {
				try {
					JSONObject json = new JSONObject(result.toString());
					Log.i("result", result.toString() + "::");
					if (json.getInt("code") == 0) {
						JSONArray array = new JSONArray(json.getString("list"));
						// The count shown is the server's total for the query, not the number of
						// rows on this page.
						tv_count.setText(getString(R.string.find) + json.getString("count") + getString(R.string.hospitals));

						List<Map<String, Object>> list = JsonConvert(array);
						// Page 1 builds a new adapter, which drops the rows of any earlier query;
						// later pages are added to the existing one.
						if (PAGE == 1) {
							departmentAdapter = new DepartmentAdapter(context, list);
							lv.setAdapter(departmentAdapter);
						} else {
							// Cleared so that the next page is fetched only after another scroll
							// to the bottom.
							isLastRow = false;
							loadCompleteListener.loadComplete(list);
						}
						// A short page ends paging. With 40 matches, page 3 returns 10 rows, 10 <
						// 15, so nodata stops further requests. With exactly 45 matches, page 4
						// comes back empty before paging stops.
						if (list.size() < PAGESIZE) {
							nodata = true;
							progressBar.setVisibility(View.GONE);
							tv_loading.setText(getString(R.string.no_data));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// The early return comes before PAGE--, so the page reset to 1 by dataRefresh is not
			// lowered when the stale request fails.
			if (refreshAskedMeanwhile())
				return;
			if (progressDialog != null)
				progressDialog.dismiss();
			Toast.makeText(DepartmentListActivity.this, "请求超时。", 5000).show();
			// The page that failed is asked for again on the next scroll to the bottom.
			PAGE--;
			progressBar.setVisibility(View.GONE);
		}
	};

	/**
	 * Called when a list reply comes. A refresh asked for while the request was out drops the reply
	 * and asks for page 1 now, so an old page never lands on the refreshed list; returns true then.
	 */
	private boolean refreshAskedMeanwhile() {
		// Cleared on every reply, success or failure, so the next scroll or refresh may send a
		// request.
		isLoading = false;
		if (!needRefresh)
			return false;
		// PAGE is already 1 here because dataRefresh reset it when it set needRefresh.
		needRefresh = false;
		getDepartmentList();
		return true;
	}

	private AbsListView.OnScrollListener sl = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int first, int visibleitems, int total) {
			// total counts the footer view as well. With 15 rows and the footer, first 10 plus 6
			// visible equals 16, so the footer is in view and the flag is set.
			if (first + visibleitems == total && total > 0) {
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int state) {
			if (isLastRow && state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// isLoading stops a second page request while one is out; nodata stops requests
				// after a short page.
				if (!nodata && !isLoading) {
					PAGE++;
					getDepartmentList();
				}
			}
		}

	};

	/**
	 * Fills Departments for the department dialog. No request is repeated here on failure;
	 * createDepartmentDialog asks again when Departments is still null.
	 */
	private AsyncHttpResponseHandler handle_department = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// context is set in initViews before any request is sent, so the cast sees this
			// activity.
			Object result = JsonParser.parse(statusCode, responseBody, (Activity) context);
			if (result instanceof Integer) {
			} else if (result != null && !(result instanceof Integer)) {
				try {
					JSONObject json = new JSONObject(result.toString());
					Log.i("result", result.toString() + "::");
					if (json.getInt("code") == 0) {
						Gson gson = new Gson();
						// Gson parses the "list" string into Department objects, replacing any
						// list from an earlier reply.
						Departments = gson.fromJson(json.getString("list"), new TypeToken<List<Department>>() {
						}.getType());
						// A single "all" entry with id "-1" is put at index 0 of every
						// department's sub list, and the same object is shared. For this reason
						// the dialog checks size() > 1 to find real sub-departments.
						SubDepartment subDepartment = new SubDepartment();
						subDepartment.setDepartment_name(getString(R.string.all_item));
						subDepartment.setId("-1");
						// The loop leaves subDepartments on the last department's list;
						// createDepartmentDialog reassigns it before use.
						for (int i = 0; i < Departments.size(); i++) {
							subDepartments = Departments.get(i).getSub_department();
							subDepartments.add(0, subDepartment);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		}
	};

	private AsyncHttpResponseHandler handle_Level = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			Object result = JsonParser.parse(statusCode, responseBody, (Activity) context);
			if (result instanceof Integer) {
			} else if (result != null && !(result instanceof Integer)) {
				try {
					JSONObject json = new JSONObject(result.toString());
					Log.i("result", result.toString() + "::");
					if (json.getInt("code") == 0) {
						JSONArray array = new JSONArray(json.getString("list"));
						// Rebuilt on each reply. Index 0 is always the "all levels" entry with
						// code "-1"; the server's levels follow it in order.
						levels = new ArrayList<Map<String, Object>>();
						Map<String, Object> all = new HashMap<String, Object>();
						all.put("code", "-1");
						all.put("name", getString(R.string.all_level));
						levels.add(all);
						for (int i = 0; i < array.length(); i++) {
							JSONObject o = array.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							// The server's id and value are stored under "code" and "name", the
							// keys that setLevelValue reads back.
							map.put("code", o.get("id"));
							map.put("name", o.get("value"));
							levels.add(map);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_department);
		// Puts the custom_title layout in the window's custom title area, where initViews finds
		// title_back, title_desc and title_opera.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		initViews();
	}

	@SuppressLint("InflateParams")
	private void initViews() {
		// Must be set before the three requests at the end of this method, because their handlers
		// use context.
		context = this;
		metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// This dialog is dismissed when the list response comes, and dataRefresh shows it again for
		// each new query.
		progressDialog = ProgressDialog.show(DepartmentListActivity.this, null, getString(R.string.isloading));
		title_back = (TextView) findViewById(R.id.title_back);
		title_back.setOnClickListener(this);
		title_desc = (TextView) findViewById(R.id.title_desc);
		title_desc.setText(getString(R.string.department_list));
		title_opera = (TextView) findViewById(R.id.title_opera);
		title_opera.setBackgroundResource(R.drawable.title_search);
		title_opera.setVisibility(View.VISIBLE);
		title_opera.setOnClickListener(this);

		ll_area = (LinearLayout) findViewById(R.id.ll_area);
		ll_level = (LinearLayout) findViewById(R.id.ll_level);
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
		// The footer holds the paging spinner and status text, which the list handler and
		// dataRefresh update. It is added before any adapter is set.
		View footerView = LayoutInflater.from(context).inflate(R.layout.list_item_footer, null);
		footerView.setClickable(false);
		progressBar = (ProgressBar) footerView.findViewById(R.id.pb_loading);
		tv_loading = (TextView) footerView.findViewById(R.id.tv_loading);
		lv.addFooterView(footerView);
		lv.setOnScrollListener(sl);
		loadCompleteListener = new LoadCompleteListener() {

			@Override
			public void loadComplete(List<Map<String, Object>> list) {
				departmentAdapter.addList(list);
				departmentAdapter.notifyDataSetChanged();
			}
		};

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer occupies the position equal to the adapter list's size, so this check
				// keeps a tap on the footer from opening the detail screen, also before any list has
				// come.
				if (departmentAdapter != null && position < departmentAdapter.getlist().size()) {
					Intent intent = new Intent(context, DepartmentDetailActivity.class);
					intent.putExtra("ID", departmentAdapter.getlist().get(position).get("id").toString());
					startActivity(intent);
				}
			}
		});
		// Region tree used by the area dialog and by setAreaValue.
		data = MethodsUtils.getProvinceCityDistrict(context);
		// This keyword is the name extra passed in by the caller; onActivityResult can replace it
		// later.
		keyword = getIntent().getStringExtra("name");

		// These three requests are independent, and their replies may arrive in any order. The
		// level and department dialogs check for missing data and ask again.
		getHospitalLevel();
		getDepartment();
		getDepartmentList();
	}

	/**
	 * Sends the current filters and PAGE. Callers set PAGE first: the scroll listener raises it,
	 * and dataRefresh resets it to 1. Unset filters are still null.
	 */
	private void getDepartmentList() {
		RequestParams param = httpInstance.getRequestParams();
		param.put("page", PAGE);
		param.put("pagesize", PAGESIZE);
		param.put("search_name", keyword);
		param.put("province_id", province);
		param.put("city_id", city);
		param.put("district_id", district);
		param.put("department_id", department);
		param.put("hospital_level", level);
		// Set before the post so that scrolling or a refresh during the request sees it;
		// refreshAskedMeanwhile clears it on the reply.
		isLoading = true;
		httpInstance.post("/department/search", param, handle);
	}

	/**
	 * Maps each server row to the keys the adapter and the item click use; "id" is what is passed
	 * to the detail screen. org.json's get throws JSONException for a missing field, which the
	 * caller catches, and the page is then dropped.
	 */
	private List<Map<String, Object>> JsonConvert(JSONArray array) throws JSONException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", o.get("department_id"));
			map.put("hospital", o.get("hospital_name"));
			map.put("department", o.get("department_name"));
			map.put("level", o.get("department_level"));
			map.put("safe", o.get("is_insureance"));
			// area joins the two fields with a dash: province "A" and city "B" give "A-B".
			map.put("area", o.get("province") + "-" + o.get("city"));
			list.add(map);
		}
		return list;
	}

	@Override
	public void onClick(View v) {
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
			// The field is cleared after a tap dismisses the popup. If an outside touch closes it
			// instead, isShowing is false, and the next tap builds a new popup.
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				popupWindow = null;
			} else {
				showOrderWindow();
			}
			break;
		case R.id.title_back:
			finish();
			break;
		case R.id.title_opera:
			// DepartmentFilterActivity is started for result with code 1. Its "name" extra becomes
			// the new keyword in onActivityResult.
			Intent intent = new Intent(context, DepartmentFilterActivity.class);
			intent.putExtra("reqCode", 1);
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}
	/**
	 * 排序选择弹出框
	 */
	@SuppressLint("InflateParams")
	private void showOrderWindow() {
		View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_hospital_order, null);
		// The popup is as wide as the screen, drops down below the order bar, and closes on a
		// touch outside it because it is outside-touchable and has a background.
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(rl_order);
	}
	/**
	 * 创建地域选择弹出框
	 */
	@SuppressLint("InflateParams")
	private void createAreaDialog() {
		final Dialog AreaDialog = initSelectDialog(R.layout.dialog_area_menu);
		Button btn_ok = (Button) AreaDialog.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) AreaDialog.findViewById(R.id.btn_cancel);

		// Three wheels share the screen width less dip2px(40). If the screen is 1080 px and dip2px
		// returns 120, each wheel is 320 px wide.
		LayoutParams lp = new LayoutParams((MethodsUtils.getScreenMetrics(this).widthPixels - MethodsUtils.dip2px(context, 40)) / 3, LayoutParams.WRAP_CONTENT);
		final WheelView wv_one = (WheelView) AreaDialog.findViewById(R.id.wv_one);
		final WheelView wv_two = (WheelView) AreaDialog.findViewById(R.id.wv_two);
		final WheelView wv_three = (WheelView) AreaDialog.findViewById(R.id.wv_three);
		wv_one.setLayoutParams(lp);
		wv_two.setLayoutParams(lp);
		wv_three.setLayoutParams(lp);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// setAreaValue runs before dataRefresh so that the new region fields are in the
				// request.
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
		// An offset of 2 makes every onSelected index 2 higher than its item's position, which is
		// why the listeners subtract 2.
		wv_one.setOffset(2);
		wv_two.setOffset(2);
		wv_three.setOffset(2);

		// Restores the last confirmed province, city and district from provinceIndex, cityIndex
		// and districtIndex.
		initWheelViewData(wv_one, wv_two, wv_three);
		wv_one.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

			@Override
			public void onSelected(int selectedIndex, String text, String id) {
				Log.i("selectedIndex", selectedIndex + "::" + text + "::" + id);
				// A new province resets the city wheel to that province's cities, and the district
				// wheel to the first city's districts. citys and districts follow, so that
				// setAreaValue reads the lists on screen.
				JsonObject obj = data.get(selectedIndex - 2).getAsJsonObject();
				citys = obj.get("list").getAsJsonArray();
				if (citys.size() > 0) {
					wv_two.setItems(MethodsUtils.getCity(citys));
					JsonObject cityObj = citys.get(0).getAsJsonObject();
					districts = cityObj.get("list").getAsJsonArray();
					if (districts.size() > 0) {
						wv_three.setItems(MethodsUtils.getDistrict(districts));
					} else {
						wv_three.setItems(null);
					}
				} else {
					wv_two.setItems(null);
					wv_three.setItems(null);
				}
			}

		});
		wv_two.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

			@Override
			public void onSelected(int selectedIndex, String text, String id) {
				Log.i("selectedIndex", selectedIndex + "::" + text + "::" + id);
				if (citys.size() > 0) {
					// The offset of 2 is removed to index the current province's cities. districts
					// is updated for setAreaValue.
					JsonObject obj = citys.get(selectedIndex - 2).getAsJsonObject();
					districts = obj.get("list").getAsJsonArray();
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

			@Override
			public void onSelected(int selectedIndex, String text, String id) {
				Log.i("selectedIndex", selectedIndex + "::" + text + "::" + id);
			}

		});
	}
	/**
	 * 初始化地域选择弹出框
	 */
	private void initWheelViewData(final WheelView wv_one, final WheelView wv_two, final WheelView wv_three) {

		wv_one.setItems(MethodsUtils.getProvince(data));
		wv_one.setSeletion(provinceIndex);
		// citys and districts are set from the saved indexes here, so OK without moving a wheel
		// reads lists that match the restored positions.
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
	 * 选择医院级别弹出框
	 */
	private void createLevelDialog() {
		// Until handle_Level has filled levels, a tap asks for them again.
		if (levels == null) {
			// Returns without opening a dialog, so the user must tap again after the reply
			// arrives.
			getHospitalLevel();
			return;
		}
		final Dialog LevelDialog = initSelectDialog(R.layout.dialog_level_menu);
		Button btn_ok = (Button) LevelDialog.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) LevelDialog.findViewById(R.id.btn_cancel);
		final WheelView wv_one = (WheelView) LevelDialog.findViewById(R.id.wv_one);

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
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
		// levels holds maps with "code" and "name" keys, starting with the "all" entry; the wheel
		// is reopened at the last confirmed level.
		wv_one.setItems(levels);
		wv_one.setSeletion(levelIndex);
		wv_one.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

			@Override
			public void onSelected(int selectedIndex, String text, String id) {
				Log.i("selectedIndex", selectedIndex + text);
			}

		});
	}
	/**
	 * 创建科室选择弹出框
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
		Button btn_cancel = (Button) DepartmentDialog.findViewById(R.id.btn_cancel);

		// Two wheels share the screen width less dip2px(40), so each is half of it.
		LayoutParams lp = new LayoutParams((MethodsUtils.getScreenMetrics(this).widthPixels - MethodsUtils.dip2px(context, 40)) / 2, LayoutParams.WRAP_CONTENT);
		final WheelView wv_one = (WheelView) DepartmentDialog.findViewById(R.id.wv_one);
		final WheelView wv_two = (WheelView) DepartmentDialog.findViewById(R.id.wv_two);
		wv_one.setLayoutParams(lp);
		wv_two.setLayoutParams(lp);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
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
		Log.i("selection", depIndex + "::");
		wv_one.setSeletion(depIndex);
		// Restores the sub list for the last confirmed department. A list holding only the shared
		// "all" entry leaves the second wheel empty.
		subDepartments = Departments.get(depIndex).getSub_department();
		if (subDepartments.size() > 1) {
			wv_two.setItems(MethodsUtils.getSubDepartment(subDepartments));
			wv_two.setSeletion(subDepIndex);
		} else {
			wv_two.setItems(null);
		}
		wv_one.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

			@Override
			public void onSelected(int selectedIndex, String code, String name) {
				Log.i("selectedIndex", selectedIndex + "::" + code + "::" + name);
				// The offset of 2 is removed to index Departments. subDepartments is updated so
				// that setDepartmentValue reads the list on screen.
				subDepartments = Departments.get(selectedIndex - 2).getSub_department();
				if (subDepartments.size() > 1) {
					wv_two.setItems(MethodsUtils.getSubDepartment(subDepartments));
				} else {
					wv_two.setItems(null);
				}
			}
		});
		wv_two.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

			@Override
			public void onSelected(int selectedIndex, String code, String name) {
				Log.i("selectedIndex", selectedIndex + "::" + code + "::" + name);
			}
		});
	}
	/**
	 * 弹出框初始化
	 * 
	 * @param layout
	 *            弹出框布局id
	 */
	@SuppressLint("InflateParams")
	private Dialog initSelectDialog(int layout) {
		// Creates, shows and returns a cancelable dialog styled with SelectDialog; callers then
		// look up their buttons and wheels in it.
		Dialog dialog = new Dialog(context, R.style.SelectDialog);
		View contentView = LayoutInflater.from(context).inflate(layout, null);

		int screenWidth = MethodsUtils.getScreenMetrics(this).widthPixels;

		WindowManager.LayoutParams layoutParams;
		Window window = this.getWindow();
		// The layout params object comes from this activity's window attributes and is passed with
		// the content view.
		layoutParams = window.getAttributes();

		// The dialog is the screen width less dip2px(20), with content height, centered.
		layoutParams.width = screenWidth - MethodsUtils.dip2px(context, 20);
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		layoutParams.gravity = Gravity.CENTER;
		dialog.setContentView(contentView, layoutParams);
		dialog.setCancelable(true);
		dialog.show();
		return dialog;
	}
	/**
	 * 设置地域选择结果
	 */
	private void setAreaValue(WheelView wv_one, WheelView wv_two, WheelView wv_three) {
		// Saves the three wheel indexes for reopening. Then exactly one of province, city or
		// district is set, or none, so the request filters only at the finest level picked.
		Log.i("selectedIndex", wv_one.getSeletedIndex() + "::" + wv_two.getSeletedIndex() + "::" + wv_three.getSeletedIndex());
		provinceIndex = wv_one.getSeletedIndex();
		cityIndex = wv_two.getSeletedIndex();
		districtIndex = wv_three.getSeletedIndex();
		// 清除上一次的地域条件
		province = null;
		city = null;
		district = null;

		String area = "";
		// The most specific wheel that is above 0 wins. With wheels at 3, 1 and 0, the district
		// wheel is skipped, and city takes the code at index 1 of the current city list.
		if (wv_three.getSeletedIndex() > 0) {
			district = MethodsUtils.getDistrict(districts).get(wv_three.getSeletedIndex()).get("code").toString();
			area = MethodsUtils.getDistrict(districts).get(wv_three.getSeletedIndex()).get("name").toString();
			Log.i("param", "district:" + district);
		} else if (wv_two.getSeletedIndex() > 0) {
			city = MethodsUtils.getCity(citys).get(wv_two.getSeletedIndex()).get("code").toString();
			area = MethodsUtils.getCity(citys).get(wv_two.getSeletedIndex()).get("name").toString();
			Log.i("param", "city:" + city);
		} else if (wv_one.getSeletedIndex() > 0) {
			province = MethodsUtils.getProvince(data).get(wv_one.getSeletedIndex()).get("code").toString();
			area = MethodsUtils.getProvince(data).get(wv_one.getSeletedIndex()).get("name").toString();
			Log.i("param", "province:" + province);
		} else {
			area = getString(R.string.country);
			Log.i("param", "全国");
		}
		tv_area.setText(area);
	}
	/**
	 * 设置级别选择结果
	 */
	private void setLevelValue(WheelView wv) {
		// Saved so that createLevelDialog reopens the wheel on this level.
		levelIndex = wv.getSeletedIndex();
		// Index 0 is the "all levels" entry from handle_Level. Choosing it sends an empty level
		// and shows that entry's name.
		if (wv.getSeletedIndex() > 0) {
			level = levels.get(wv.getSeletedIndex()).get("code").toString();
			tv_level.setText(levels.get(wv.getSeletedIndex()).get("name").toString());
		} else {
			level = "";
			tv_level.setText(levels.get(wv.getSeletedIndex()).get("name").toString());
		}
	}
	/**
	 * 设置科室选择结果
	 */
	private void setDepartmentValue(WheelView wv_one, WheelView wv_two) {
		// Both indexes are saved to restore the wheels. A picked sub-department takes priority
		// over its parent; index 0 of the sub list is the shared "all" entry, so the parent
		// department's code is used then.
		depIndex = wv_one.getSeletedIndex();
		subDepIndex = wv_two.getSeletedIndex();
		String dep = "";
		if (wv_two.getSeletedIndex() > 0) {
			department = MethodsUtils.getSubDepartment(subDepartments).get(wv_two.getSeletedIndex()).get("code").toString();
			dep = MethodsUtils.getSubDepartment(subDepartments).get(wv_two.getSeletedIndex()).get("name").toString();
			Log.i("param", wv_two.getSeletedIndex() + "department:" + department + "::" + dep);
		} else if (wv_one.getSeletedIndex() > 0) {
			department = MethodsUtils.getDepartment(Departments).get(wv_one.getSeletedIndex()).get("code").toString();
			dep = MethodsUtils.getDepartment(Departments).get(wv_one.getSeletedIndex()).get("name").toString();
			Log.i("param", wv_one.getSeletedIndex() + "department:" + department + "::" + dep);
		} else {
			department = "";
			dep = getString(R.string.all_department);
			Log.i("param", wv_one.getSeletedIndex() + "department:" + department + "::" + dep);
		}
		tv_department.setText(dep);
	}
	/**
	 * 请求科室信息
	 */
	private void getDepartment() {
		// Sends only the common request parameters; handle_department stores the reply in
		// Departments.
		RequestParams param = httpInstance.getRequestParams();
		httpInstance.post("/department/getdictdepartmentlist", param, handle_department);
	}
	/**
	 * 请求医院级别
	 */
	private void getHospitalLevel() {
		RequestParams param = httpInstance.getRequestParams();
		httpInstance.post("/hospital/gethospitallevel", param, handle_Level);
	}
	
	/**
	 * Takes a new search keyword from DepartmentFilterActivity and reloads the list; a cancelled
	 * result leaves the keyword unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Here data is the Intent parameter, which hides the region JsonArray field of the
			// same name.
			keyword = data.getStringExtra("name");
			dataRefresh();
		}
	}
	/**
	 * 请求数据，刷新列表
	 */
	private void dataRefresh() {
		// Shows the dialog again, and resets the footer and paging state for a new query starting
		// at page 1.
		if (progressDialog != null)
			progressDialog.show();
		nodata = false;
		progressBar.setVisibility(View.VISIBLE);
		tv_loading.setText(getString(R.string.isloading));
		PAGE = 1;
		// While a request is out, only needRefresh is set. The pending reply is then dropped, and
		// refreshAskedMeanwhile asks for page 1, so two list requests are never out at once.
		if (isLoading)
			needRefresh = true;
		else
			getDepartmentList();
	}
}
