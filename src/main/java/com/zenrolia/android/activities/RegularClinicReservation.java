/*
 * Runs the form for booking a regular clinic visit. On start it asks the server for the hospital's
 * departments and fills the department spinner. Choosing a department fetches that department's
 * diseases and schedule, and a dialog of week pages built from that schedule offers the dates. The
 * patient is picked in PatientActivity and comes back through onActivityResult. Submitting checks
 * department, date and patient in that order, then posts the booking to /order/register, whose
 * reply code decides the dialog shown. Several fields are public static, so their values outlive
 * one instance of the screen.
 */
package com.zenrolia.android.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.personalcenter.patient.PatientActivity;
import com.zenrolia.android.beans.ClinicDepartmentBean;
import com.zenrolia.android.beans.DepartDate;
import com.zenrolia.android.beans.DepartDisease;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.utils.MethodsUtils;
import com.zenrolia.android.widgets.CustomDialog;
import com.zenrolia.android.widgets.CustomeredProgressDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * setOnClickListener(this) compiles only if BaseActivity is a View.OnClickListener, and onClick
 * below overrides that. The class itself is the item-selected listener for both spinners, which it
 * tells apart by view id.
 */
public class RegularClinicReservation extends BaseActivity implements AdapterView.OnItemSelectedListener{
	
	/**
	 * dealSchedule sets both to the year and one-based month of the first schedule entry, joined
	 * with the Chinese year and month characters; nextMonthDay is given the same value.
	 */
	public static String currentMonthDay = "";
	public static String nextMonthDay = "";
	/**
	 * Built as year/month/day with Calendar's zero-based month, the same numbering
	 * formatLongDateNum stores in each DepartDate.
	 */
	public static String todayDateNum;
	public static TextView officeTimeText;
	TextView titleBack,titleDes;
	TextView titleOpre;
	HttpInteractive httpInstance;
	Intent intent;
	TextView patientName;
	RadioButton firstClinicRadio;
	RadioButton reClinicRadio;
	Spinner chooseDepartment;
	Spinner chooseDisease;
	ProgressDialog progressDialog;
	RelativeLayout departTime,choosePatient;
	/**
	 * A new Dialog is made on each showTimePicker call and stored here, replacing the last one.
	 */
	public static Dialog timeDialog;
	/**
	 * Filled from the schedule reply, then reformatted in place by dealSchedule before
	 * showTimePicker splits it into week pages.
	 */
	private List<DepartDate> departDateList;
	private List<ClinicDepartmentBean> departList;
	private List<DepartDisease> departDiseaseList;
	/**
	 * Sent as outpatient_date_id when the booking is submitted.
	 */
	public static int outPatientId;
	/**
	 * Holds member_uid from PatientActivity's result, or -1 if the result has no such extra.
	 */
	int patientId;
	public static TextView currentYearMonth;
	/**
	 * Number of week pages for the time dialog; dealSchedule sets it, and it is 0 when there is no
	 * schedule.
	 */
	int weekNum;
	/**
	 * One header string per week page, indexed like the pager's pages and shown when a page is
	 * selected.
	 */
	String[] yearAndMonth;
	/**
	 * onClick reads a "/" in chosenDate as the sign that a date was chosen; onCreate clears it and
	 * outPatientId for each new form.
	 */
	public static String chosenDate = "";
	String hospitalId;//医院ID
	ArrayAdapter<String> departAdapter;
	ArrayAdapter<String> diseaseAdapter;
	/**
	 * Index 0 of each list is always the placeholder prompt, so spinner position p maps to
	 * departList or departDiseaseList index p - 1.
	 */
	ArrayList<String> departMents = new ArrayList<String>();
	ArrayList<String> diseases = new ArrayList<String>();
	String choseDepartment = "请选择科室";
	String choseDisease = "请选择专病";
	String[] departAry;
	String[] diseaseAry;
	ClinicDepartmentBean selectedDepartment;
	int diseaseIdChosen;
	/**
	 * Sent as first_visit: 0 when the first-visit radio is checked, otherwise 1.
	 */
	int firstVisit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regular_clinic_reservation);
		chosenDate = "";
		outPatientId = 0;
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		// The placeholders go in before initViews so that the first adapters hold just the prompt
		// until the server replies.
		departMents.add(choseDepartment);
		diseases.add(choseDisease);
		initViews();
		intent = getIntent();
		hospitalId = intent.getStringExtra("hospital_id");
		httpInstance = HttpInteractive.getInstance();
		RequestParams params = httpInstance.getRequestParams();
		params.put("__session", httpInstance.getSession(this));
		params.put("hospital_id", hospitalId);
		// The reply goes to departHandler, which dismisses progressDialog in both its success and
		// failure callbacks.
		httpInstance.post("/order/department", params, departHandler);
		progressDialog = CustomeredProgressDialog.show(new Handler(), RegularClinicReservation.this, null,getString(R.string.isloading));
	}
	private void initViews(){
		titleBack = (TextView) findViewById(R.id.title_back);
		titleDes = (TextView) findViewById(R.id.title_desc);
		titleOpre = (TextView) findViewById(R.id.title_opera);
		patientName = (TextView) findViewById(R.id.patient_name);
		officeTimeText = (TextView) findViewById(R.id.office_time_text);
		departTime = (RelativeLayout) findViewById(R.id.office_time_layout);
		choosePatient = (RelativeLayout) findViewById(R.id.input_patient_layout);
		
		firstClinicRadio = (RadioButton) findViewById(R.id.firstclinic_radio);
		reClinicRadio = (RadioButton) findViewById(R.id.reclinic_radio);
		
		// The spinners are fed arrays copied from the lists, so any later change to a list needs a
		// new array and adapter, as notifyDepart and notifyDisease do.
		departAry = new String[departMents.size()];
		diseaseAry = new String[diseases.size()];
		departMents.toArray(departAry);
		diseases.toArray(diseaseAry);
		chooseDepartment = (Spinner) findViewById(R.id.choose_office);
		chooseDisease = (Spinner) findViewById(R.id.choose_disease);
		//第一步：绑定适配器
	    departAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, departAry);
	    diseaseAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, diseaseAry);
	    chooseDepartment.setAdapter(departAdapter);
	    chooseDepartment.setSelection(0);
	    chooseDisease.setAdapter(diseaseAdapter);
	    chooseDisease.setSelection(0);
	    //第二步，绑定事件
	    chooseDepartment.setOnItemSelectedListener(this);
	    chooseDisease.setOnItemSelectedListener(this);
		titleOpre.setVisibility(View.VISIBLE);
		titleDes.setText(R.string.ordinary_clinic_reservation);
		titleOpre.setText(R.string.submit_application);
		
		titleBack.setOnClickListener(this);
		titleOpre.setOnClickListener(this);
		departTime.setOnClickListener(this);
		choosePatient.setOnClickListener(this);
	}
	/**
	 * Handles the department list reply. Only code 0 with a list replaces departList; other codes
	 * and JSON errors leave the spinner as it was.
	 */
	private AsyncHttpResponseHandler departHandler = new AsyncHttpResponseHandler(){
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] result) {
			// Only a String result from JsonParser.parse is read; any other result is ignored,
			// apart from closing the progress dialog.
			Object json = JsonParser.parse(statusCode, result, RegularClinicReservation.this);
			progressDialog.dismiss();
			if(null != json && json instanceof String){
				JSONTokener token = new JSONTokener((String)json);
				try {
					JSONObject resultObject = (JSONObject) token.nextValue();
					int code = resultObject.getInt("code");
					switch (code) {
					case 0:
						Gson gson = new Gson(); 
						String list = resultObject.getString("list");
						// The TypeToken carries the generic List<ClinicDepartmentBean> type so
						// that Gson can build typed beans.
						departList = gson.fromJson(list, new TypeToken<List<ClinicDepartmentBean>>() { }.getType());
						notifyDepart();
						break;
						

					default:
						break;
					}
				} catch (JSONException e) {
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
			progressDialog.dismiss();
			Toast.makeText(RegularClinicReservation.this, "请求超时。", 5000).show();
		}
	};
	
	/**
	 * A null or empty list keeps the current spinner. Otherwise the names are rebuilt behind the
	 * placeholder in server order, which keeps position p lined up with departList.get(p - 1).
	 */
	private void notifyDepart(){
		if(null != departList && 0 != departList.size()){
			departMents.clear();
			departMents.add(choseDepartment);
			for(ClinicDepartmentBean bean : departList){
				departMents.add(bean.getName());
			}
			departAry = new String[departMents.size()];
			departMents.toArray(departAry);
			departAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, departAry);
		    chooseDepartment.setAdapter(departAdapter);
		    chooseDepartment.setSelection(0);
		}
	}
	/**
	 * One schedule reply carries both the department's diseases and its open dates. No progress
	 * dialog is shown for this request.
	 */
	private AsyncHttpResponseHandler diseaseHandler = new AsyncHttpResponseHandler(){
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] result) {
			Object json = JsonParser.parse(statusCode, result, RegularClinicReservation.this);
			if(null != json && json instanceof String){
				JSONTokener token = new JSONTokener((String)json);
				try {
					JSONObject resultObject = (JSONObject) token.nextValue();
					int code = resultObject.getInt("code");
					switch (code) {
					case 0:
						Gson gson = new Gson(); 
						String list = resultObject.getString("disease");
						departDiseaseList = gson.fromJson(list, new TypeToken<List<DepartDisease>>() { }.getType());
						String schedule = resultObject.getString("schedule");
						// Replaces the dates the time dialog will use; a failed or non-zero reply
						// leaves the previous department's dates in place.
						departDateList = gson.fromJson(schedule, new TypeToken<List<DepartDate>>() { }.getType());
						notifyDisease();
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					Log.e("SPF", e.getMessage());
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
			Toast.makeText(RegularClinicReservation.this, "请求超时。", 5000).show();
		}
	};
	/**
	 * Set by notifyDisease once it has reset the disease spinner to its placeholder. While it is
	 * true, choosing the department placeholder leaves the disease spinner as it is.
	 */
	boolean alreadySetNull = false;
	/**
	 * Rebuilds the disease spinner only when diseases came back and a department is still
	 * selected. Otherwise it leaves just the placeholder, so a reply that arrives after the user
	 * went back to the placeholder is dropped.
	 */
	private void notifyDisease(){
		if(null != departDiseaseList && 0 != departDiseaseList.size() && null != selectedDepartment){
			diseases.clear();
			diseases.add(choseDisease);
			for(DepartDisease bean : departDiseaseList){
				diseases.add(bean.getDisease_name_zh());
			}
			diseaseAry = new String[diseases.size()];
			diseases.toArray(diseaseAry);
			diseaseAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, diseaseAry);
		    chooseDisease.setAdapter(diseaseAdapter);
		    chooseDisease.setSelection(0);
		    return ;
		}else{
			diseases.clear();
			diseases.add(choseDisease);
			diseaseAry = new String[diseases.size()];
			diseases.toArray(diseaseAry);
			diseaseAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, diseaseAry);
		    chooseDisease.setAdapter(diseaseAdapter);
		    alreadySetNull = true;
		}
	}
	/**
	 * Handles the booking reply. Code 0 shows a success dialog whose OK closes this screen; codes
	 * 8 to 15 each show their own message and keep the form open.
	 */
	private AsyncHttpResponseHandler registerHandler = new AsyncHttpResponseHandler(){
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] result) {
			Object json = JsonParser.parse(statusCode, result, RegularClinicReservation.this);
			if(null != json && json instanceof String){
				JSONTokener token = new JSONTokener((String)json);
				try {
					JSONObject resultObject = (JSONObject) token.nextValue();
					int code = resultObject.getInt("code");
					switch (code) {
					case 0:
						new CustomDialog(RegularClinicReservation.this).setTitle("挂号成功。")
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// The screen closes only after the user confirms a successful
									// booking.
									RegularClinicReservation.this.finish();
								}
						}).show();
						break;
					case 8:
						new CustomDialog(RegularClinicReservation.this)
							.setTitle("门诊信息不存在")
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
							break ;
					case 9:
						new CustomDialog(RegularClinicReservation.this)
							.setTitle("门诊已停诊")
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
							break ;
					case 10:
						new CustomDialog(RegularClinicReservation.this)
							.setTitle("预约的时间没有号额")
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
							break ;
					case 11:
						new CustomDialog(RegularClinicReservation.this)
							.setTitle("号额已用完")
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
							break ;
					case 12:
						new CustomDialog(RegularClinicReservation.this)
							.setTitle("预约挂号失败")
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
							break ;
					case 13:
						new CustomDialog(RegularClinicReservation.this)
							.setTitle("不能重复挂号")
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
							break ;
					case 14:
						new CustomDialog(RegularClinicReservation.this)
							.setTitle("请选择门诊时间")
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
							break ;
					case 15:
						new CustomDialog(RegularClinicReservation.this)
							.setTitle("预约时间格式错误")
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
							break ;
					// Any other non-zero code shows the same message as code 11.
					default:
						new CustomDialog(RegularClinicReservation.this)
							.setTitle("号额已用完")
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
							break ;
					}
				} catch (JSONException e) {
					Log.e("SPF", e.getMessage());
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
			Toast.makeText(RegularClinicReservation.this, "请求超时。", 5000).show();
		}
	};
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.input_patient_layout:
			Intent intent = new Intent(RegularClinicReservation.this, PatientActivity.class);
			intent.putExtra("enterType", 2);
			// Request code 200 is passed on, but onActivityResult acts on the result code alone.
			startActivityForResult(intent, 200);
			break;
		case R.id.office_time_layout:
			// Position 0 is the placeholder, so the time dialog opens only once a real department
			// is chosen.
			if(chooseDepartment.getSelectedItemPosition() == 0){
				Toast.makeText(this, "请选择科室", 5000).show();
			}else{
				showTimePicker();
			}
			
			break ;
		case R.id.title_opera:
			if(chooseDepartment.getSelectedItemPosition() == 0){
				Toast.makeText(this, "请选择科室", 5000).show();
			}else{
				// A chosen date is recognised only by a "/" in chosenDate; onItemSelected clears
				// it whenever the department changes.
				if(!chosenDate.contains("/")){
					Toast.makeText(this, "请选择预约时间", 5000).show();
				}else{
					if(TextUtils.isEmpty(patientNameStr)){
						Toast.makeText(this, "请选择就诊人", 5000).show();
					}else{
						// The two radio buttons map to first_visit 0 (first visit) and 1 (the
						// other button).
						if(firstClinicRadio.isChecked()){
							firstVisit = 0;
						}else{
							firstVisit = 1;
						}
						RequestParams params = httpInstance.getRequestParams();
						params.put("outpatient_date_id", outPatientId);
						// diseaseIdChosen is 0 unless a disease of this department was picked.
						params.put("disease_id", diseaseIdChosen);
						params.put("patient_id", patientId);
						params.put("order_time", chosenDate);
						params.put("first_visit", firstVisit);
						params.put("__session", httpInstance.getSession(RegularClinicReservation.this));
						Log.e("SPF", "chosenDate--->"+chosenDate+"<<<");
						 httpInstance.post("/order/register",  params, registerHandler);
					}
				}
			}
			break ;
		case R.id.title_back:
			finish();
			break ;
		}
	}
	
	/**
	 * Unicode Convert to String
	 * @param unicode
	 * @return String
	 */
	public static String unicode2String(String unicode){     
		StringBuffer string = new StringBuffer();     
		String[] hex = unicode.split("\\\\u"); 
		for (int i = 1; i < hex.length; i++) { 
			int data = Integer.parseInt(hex[i], 16); 
			string.append((char) data); 
		}         
		return string.toString();     
	} 
	/**
	 * Stays null until PatientActivity returns a name; submitting checks it for emptiness.
	 */
	String patientNameStr = null;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes are checked without looking at requestCode, so any child screen returning
		// these codes triggers the same handling.
		if(resultCode == RESULT_OK){
			patientId = data.getIntExtra("member_uid", -1);
			patientNameStr = data.getStringExtra("name");
			
			patientName.setText(patientNameStr);
		}
		// Result -3 closes this screen too, after a 100 ms delay posted on a new Handler.
		if(resultCode == -3){
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					finish();
				}
			}, 100);
		}
		// Result 3 reloads the departments. No new progress dialog is shown; departHandler only
		// dismisses the one made in onCreate again.
		if(resultCode == 3){
			RequestParams params = httpInstance.getRequestParams();
			params.put("hospital_id", hospitalId);
			params.put("__session", httpInstance.getSession(RegularClinicReservation.this));
			httpInstance.post("/order/department", params, departHandler);
		}
	}
	/**
	 * Builds the date dialog from departDateList: one GridView page per Monday-to-Sunday week,
	 * with a header for the page's year and month and buttons that step one page back or forward.
	 */
	private void showTimePicker() {
		List<View> pageViews = new ArrayList<View>();
		timeDialog = new Dialog(RegularClinicReservation.this, R.style.CustomDialog);
		View contentView = LayoutInflater.from(RegularClinicReservation.this).inflate( R.layout.time_picker_pop, null);
		TextView lastWeek = (TextView) contentView.findViewById(R.id.last_week);
		currentYearMonth = (TextView) contentView.findViewById(R.id.current_date);
		TextView nextWeek = (TextView) contentView.findViewById(R.id.next_week);
		// Must run after currentYearMonth is found, because dealSchedule writes the first month
		// into it. With no schedule, weekNum becomes 0 and the pager gets no pages.
		dealSchedule();
		final ViewPager pager = (ViewPager) contentView.findViewById(R.id.time_viewpager);
		pager.setOffscreenPageLimit(-1);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				Log.e("SPF1", "SET YEAR MONTH:"+currentMonthDay);
				Log.e("SPF1", "position:"+index);
				currentYearMonth.setText(yearAndMonth[index]);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		lastWeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ViewPager keeps setCurrentItem within the page count, so pressing either button
				// at the first or last page stays put.
				pager.setCurrentItem(pager.getCurrentItem()-1);
			}
		});
		nextWeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(pager.getCurrentItem()+1);
			}
		});
		// key is the index of the first entry not yet placed on a page.
		int key = 0;
		yearAndMonth = new String[weekNum];
		for(int i = 0; i < weekNum;i++){
			int currentDays;
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so 9 - weekday is the number of
			// days up to and including Sunday: 7 from Monday, 2 from Saturday, and 1 for Sunday
			// itself.
			int firstWeekDayHere = departDateList.get(key).getWeekDay();
			if(firstWeekDayHere == Calendar.SUNDAY){
				currentDays = 1 ;
			}else{
				currentDays = 7-firstWeekDayHere+2;
				// On the last page, the count is cut back to the entries left. For example, 10
				// daily entries from a Saturday give pages of 2, 7 and 1.
				if(departDateList.size() - 1 - key < currentDays){
					currentDays = departDateList.size() - key;
				}
			}
			int otherKey = key+currentDays;
			GridView gView = new GridView(RegularClinicReservation.this);
			gView.setNumColumns(8);// 设置每行列数
			gView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			// subList is a view into departDateList, from key up to but not including otherKey.
			List<DepartDate> subList = departDateList.subList(key, otherKey);
			// Calendar months are zero-based, hence the +1 in the header.
			yearAndMonth[i] = subList.get(0).getYear()+"年"+(subList.get(0).getMonth()+1)+"月";
			key = otherKey;
			gView.setAdapter(new GridAdapter(RegularClinicReservation.this , currentDays , subList));
			pageViews.add(gView);
		}
		pager.setAdapter(new TimePagerAdapter(pageViews));
		timeDialog.setContentView(contentView);
		timeDialog.show();
		// The size is set after show: full screen width and 255 dp converted through
		// MethodsUtils.dip2px.
		WindowManager.LayoutParams param = timeDialog.getWindow().getAttributes();
		param.width = getWindowManager().getDefaultDisplay().getWidth();
		param.height = MethodsUtils.dip2px(RegularClinicReservation.this, 255);
		timeDialog.getWindow().setAttributes(param);
	}
	/**
	 * Fills in the date fields of every schedule entry, counts the week pages, records today and
	 * sets the first month header. It needs currentYearMonth to be already assigned.
	 */
	private void dealSchedule(){
		if(null != departDateList && 0 != departDateList.size()){
			int size = departDateList.size();
			// weekNum counts the pages: the empty columns before the first date (Monday first) plus
			// the dates, in sevens rounded up. For example, 5 dates from a Thursday give 2.
			int before = (formatLongDateNum(departDateList.get(0)).getWeekDay()+5)%7;
			weekNum = (before+size+6)/7;
			// first is the same object that is reformatted below, so first.getYear() further down
			// reads the values filled in by the loop.
			DepartDate first = departDateList.get(0);
			// formatLongDateNum changes each bean and returns that same bean, so set() puts the
			// same object back in its place.
			for(int i = 0 ; i < departDateList.size();i++){
				departDateList.set(i, formatLongDateNum(departDateList.get(i)));
			}
			Calendar todayCalendar = Calendar.getInstance();
			Date now = new Date(System.currentTimeMillis());
			todayCalendar.setTime(now);
			// The month here is zero-based, matching the month stored in each DepartDate.
			todayDateNum = todayCalendar.get(Calendar.YEAR)+"/"+todayCalendar.get(Calendar.MONTH)+"/"+todayCalendar.get(Calendar.DAY_OF_MONTH);
			currentMonthDay = first.getYear()+"年"+(first.getMonth()+1)+"月";
			nextMonthDay = currentMonthDay;
			currentYearMonth.setText(currentMonthDay);
		}else{
			// An empty or missing schedule leaves weekNum at 0, and the other static date strings
			// keep their earlier values.
			weekNum = 0 ;
		}
	}
	/**
	 * Format DepartDate
	 * @param bean
	 * @return the same bean with year, month, day and week day filled in
	 */
	private DepartDate formatLongDateNum(DepartDate bean){
		// getTime() is treated as seconds and scaled to milliseconds. The fields below use the
		// device's default time zone from Calendar.getInstance().
		Date dateTime = new Date(bean.getTime().longValue()*1000);
		Calendar c=Calendar.getInstance();
		c.setTime(dateTime);
		bean.setYear(c.get(Calendar.YEAR));
		bean.setMonth(c.get(Calendar.MONTH));
		bean.setDay(c.get(Calendar.DAY_OF_MONTH));
		// The weekday keeps Calendar's numbering, with Sunday as 1, which the page formulas in
		// dealSchedule and showTimePicker depend on.
		bean.setWeekDay(c.get(Calendar.DAY_OF_WEEK));
		return bean;
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the placeholder in both spinners, hence the position - 1 lookups.
		if(position > 0){
			if(parent.getId() == R.id.choose_office){
				// A new department clears the chosen disease, date and time label before its
				// schedule is requested, so nothing from the previous department can be submitted.
				selectedDepartment = departList.get(position-1);
				// A disease or time picked under another department is not this one's.
				diseaseIdChosen = 0;
				chosenDate = "";
				officeTimeText.setText("");
				RequestParams params = httpInstance.getRequestParams();
				params.put("__session", httpInstance.getSession(RegularClinicReservation.this));
				params.put("outpatient_type", 3);//普通门诊
				params.put("hospital_id", hospitalId);
				params.put("department_id", selectedDepartment.getDepartment_id());
				params.put("name_id", selectedDepartment.getName_id());
				// The reply goes to diseaseHandler, which refills the disease spinner and
				// departDateList.
				httpInstance.post("/order/schedule", params, diseaseHandler);
			}else if(parent.getId() == R.id.choose_disease){
				// Picking the disease placeholder does not reach this line, so diseaseIdChosen
				// keeps its last value.
				diseaseIdChosen = departDiseaseList.get(position-1).getId();
			}
		}else if(parent.getId() == R.id.choose_office){
			selectedDepartment = null;
			if(!alreadySetNull){
				notifyDisease();
			}
		}
	}
	/**
	 * No selection leaves every earlier choice unchanged.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
