/*
 * Lets the user book an expert-clinic visit with a doctor whose details, price, date labels and
 * outpatient id arrive in the launching Intent. onCreate reads those extras, posts an
 * /order/schedule request and builds the views. diseaseHandler turns the reply into disease and
 * schedule lists and refills the disease spinner. The user picks a patient through
 * PatientActivity, whose result onActivityResult stores. The submit button then posts
 * /order/register, and registerHandler turns the reply code into a dialog. Several fields are
 * public static, so every instance of this activity shares one copy of them.
 */
package com.zenrolia.android.activities.doctor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.activities.personalcenter.patient.PatientActivity;
import com.zenrolia.android.beans.ClinicDepartmentBean;
import com.zenrolia.android.beans.DepartDate;
import com.zenrolia.android.beans.DepartDisease;
import com.zenrolia.android.beans.DoctorAppointmnetInfo;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.widgets.CustomDialog;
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

public class ExpertClinicReservation extends BaseActivity implements
		AdapterView.OnItemSelectedListener {

	/**
	 * Assigned in initViews to this screen's clinic-time label; being static, it holds the view of
	 * whichever instance ran initViews last.
	 */
	public static TextView officeTimeText;
	TextView doctorNameText, departNameText, priceText;

	private List<DepartDisease> departDiseaseList;
	private List<DepartDate> departDateList;
	ClinicDepartmentBean selectedDepartment;
	public static String currentMonthDay = "";
	public static String nextMonthDay = "";
	ProgressDialog progressDialog;
	TextView titleBack;
	TextView titleDes;
	TextView titleOpre;
	RelativeLayout departTime;
	RelativeLayout choosePatient;

	RadioButton firstClinicRadio;
	RadioButton reClinicRadio;
	Spinner chooseDisease;
	/**
	 * Spinner labels; index 0 is always the prompt choseDisease, so a label at position p > 0
	 * matches departDiseaseList entry p - 1.
	 */
	ArrayList<String> diseases = new ArrayList<String>();
	String[] diseaseAry;
	ArrayAdapter<String> diseaseAdapter;
	String choseDisease = "请选择专病";
	/**
	 * Disease id sent as disease_id; it stays 0 until the user picks a real disease in the
	 * spinner.
	 */
	int diseaseIdChosen;
	/**
	 * Set only at submit: 0 when the first-clinic radio is checked, otherwise 1.
	 */
	int firstVisit;
	/**
	 * Member id returned by PatientActivity; 0 before any patient is chosen.
	 */
	int patientId;
	TextView patientName;
	Intent intent;

	public static Dialog timeDialog;

	String doctor_id;
	String department_id;
	String hospitalId;
	String hospital_name;
	String doctorName;
	String departName;
	String price;

	HttpInteractive httpInstance;
	/**
	 * Taken from the out_patient_id extra and sent unchanged as outpatient_date_id.
	 */
	public static String outPatientId;
	public static String todayDateNum ;
	
	public static TextView currentYearMonth;
	String displaydate;
	int weekNum;
	
	/**
	 * Taken from the pushdate extra and sent unchanged as order_time.
	 */
	String pushdate ;
	/**
	 * Handles the /order/schedule replies posted from onCreate and from onActivityResult when the
	 * result code is 3.
	 */
	private AsyncHttpResponseHandler diseaseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] head, byte[] result) {
			Object data = JsonParser.parse(statusCode, result, ExpertClinicReservation.this);
			// Only a String result is parsed; null or any other type leaves both lists as they
			// were.
			if (data != null && data instanceof String) {
				JSONTokener token = new JSONTokener((String) data);
				try {
					JSONObject object = (JSONObject) token.nextValue();
					int code = object.getInt("code");
					// Only code 0 changes state; every other code is ignored without telling the
					// user.
					switch (code) {
					case 0: {
						Gson gson = new Gson();
						// "disease" and "schedule" hold JSON arrays as strings; the TypeToken
						// supplies the element type that Java's erased List type cannot carry.
						departDiseaseList = gson.fromJson(
								object.getString("disease"),
								new TypeToken<List<DepartDisease>>() {
								}.getType());
						departDateList = gson.fromJson(object.getString("schedule"),
								new TypeToken<List<DepartDate>>() {
								}.getType());
						// Both lists have just been replaced wholesale, so the spinner is rebuilt
						// from the new disease list.
						notifyDisease();
					}
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					// A malformed reply is only logged; the screen keeps its previous lists.
					Log.e("SPF", e.getMessage());
				}
			}
		}

		// Network failures are dropped with no feedback, so the spinner keeps whatever it last
		// showed.
		@Override
		public void onFailure(int statusCode, Header[] header, byte[] data,
				Throwable e) {

		}
	};

	/**
	 * Set to true by notifyDisease when a reply brings no diseases and the spinner falls back to
	 * the prompt alone.
	 */
	boolean alreadySetNull = false;

	/**
	 * Maps the code of the /order/register reply to a dialog; only code 0 closes this activity,
	 * after the user presses OK.
	 */
	private AsyncHttpResponseHandler registerHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] head, byte[] result) {
			Object data = JsonParser.parse(statusCode, result, ExpertClinicReservation.this);
			if (data != null && data instanceof String) {
				JSONTokener token = new JSONTokener((String) data);
				try {
					JSONObject object = (JSONObject) token.nextValue();
					int code = object.getInt("code");
					switch (code) {
					case 0: {// 挂号成功

						// Pressing OK dismisses the dialog and then finishes the activity, which
						// returns the user to the caller.
						new CustomDialog(ExpertClinicReservation.this)
								.setTitle("挂号成功。")
								.setPositiveButton(
										getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												finish();
											}
										}).show();

					}
						break;
					// Codes 8 through 15 each show a fixed message and keep the screen open, so
					// the user can change the choices and submit again.
					case 8: {// 门诊信息不存在
						new CustomDialog(ExpertClinicReservation.this)
								.setTitle("门诊信息不存在")
								.setPositiveButton(
										getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					}
						break;
					case 9: {// 门诊已停诊
						new CustomDialog(ExpertClinicReservation.this)
								.setTitle("门诊已停诊")
								.setPositiveButton(
										getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					}
						break;
					case 10: {// 预约的时间没有号额
						new CustomDialog(ExpertClinicReservation.this)
								.setTitle("预约的时间没有号额")
								.setPositiveButton(
										getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					}
						break;
					case 11: {// 号额已用完
						new CustomDialog(ExpertClinicReservation.this)
								.setTitle("号额已用完")
								.setPositiveButton(
										getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					}
						break;
					case 12: {// 预约挂号失败
						new CustomDialog(ExpertClinicReservation.this)
								.setTitle("预约挂号失败")
								.setPositiveButton(
										getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					}
						break;
					case 13: {// 不能重复挂号
						new CustomDialog(ExpertClinicReservation.this)
								.setTitle("不能重复挂号")
								.setPositiveButton(
										getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					}
						break;

					case 14: {// 请选择门诊时间
						Log.e("SPF", "adfasdfasdfasdfasdf");
						new CustomDialog(ExpertClinicReservation.this)
								.setTitle("请选择门诊时间")
								.setPositiveButton(
										getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					}
						break;
					case 15: {// 预约时间格式错误
						new CustomDialog(ExpertClinicReservation.this)
								.setTitle("预约时间格式错误")
								.setPositiveButton(
										getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					}
						break;
					// Any code not listed above also shows a dialog and leaves the screen open.
					default:
						new CustomDialog(ExpertClinicReservation.this)
								.setTitle("号额已用完")
								.setPositiveButton(
										getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
						break;
					}
				} catch (JSONException e) {
					Log.e("SPF", e.getMessage());
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] header, byte[] data,
				Throwable e) {
		}
	};

	/**
	 * notifyDisease uses chooseDisease, which initViews assigns after the request is posted; this
	 * order works only because the reply is delivered after onCreate returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expert_clinic_reservation);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		intent = getIntent();
		// If the DOCTOR_DETAIL extra is missing, doctordetail is null and the getter calls below
		// throw a NullPointerException.
		DoctorAppointmnetInfo.DetailInfo doctordetail = (DoctorAppointmnetInfo.DetailInfo) intent
				.getSerializableExtra("DOCTOR_DETAIL");
		price = intent.getStringExtra("price");
		displaydate = intent.getStringExtra("displaydate");
		pushdate = intent.getStringExtra("pushdate");
		outPatientId = intent.getStringExtra("out_patient_id");

		doctorName = doctordetail.getDoctor_name();
		departName = doctordetail.getDepartment_name();
		doctor_id = doctordetail.getDoctor_id();
		department_id = doctordetail.getDepartment_id();
		hospitalId = doctordetail.getHospital_id();
		hospital_name = doctordetail.getHospital_name();
		// 专家门诊默认专病总是request
		diseases.add(choseDisease);

		// Same schedule request that onActivityResult sends again when it gets result code 3; the
		// session token comes from HttpInteractive.
		httpInstance = HttpInteractive.getInstance();
		RequestParams diseaseParam = httpInstance.getRequestParams();
		diseaseParam.put("__session", httpInstance.getSession(this));
		diseaseParam.put("outpatient_type", 2);
		diseaseParam.put("department_id", department_id);
		diseaseParam.put("doctor_id", doctor_id);
		httpInstance.post("/order/schedule", diseaseParam, diseaseHandler);

		// At this point diseases holds only the prompt, so the spinner starts with that one entry.
		initViews();

	}
	
	/**
	 * Binds views, fills the static labels and fixed text from the Intent data, and routes clicks
	 * on the back button, submit button and patient row to onClick.
	 */
	private void initViews() {
		titleBack = (TextView) findViewById(R.id.title_back);
		titleDes = (TextView) findViewById(R.id.title_desc);
		titleOpre = (TextView) findViewById(R.id.title_opera);
		patientName = (TextView) findViewById(R.id.patient_name);
		officeTimeText = (TextView) findViewById(R.id.office_time_text);
		departTime = (RelativeLayout) findViewById(R.id.clinic_time_layout);
		choosePatient = (RelativeLayout) findViewById(R.id.input_patient_layout);
		firstClinicRadio = (RadioButton) findViewById(R.id.firstclinic_radio);
		reClinicRadio = (RadioButton) findViewById(R.id.reclinic_radio);
		// ArrayAdapter over an array has a fixed size; this is why notifyDisease builds a new
		// array and adapter instead of adding items.
		diseaseAry = new String[diseases.size()];
		diseases.toArray(diseaseAry);
		chooseDisease = (Spinner) findViewById(R.id.choose_disease);
		diseaseAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, diseaseAry);
		chooseDisease.setAdapter(diseaseAdapter);
		chooseDisease.setSelection(0);
		chooseDisease.setOnItemSelectedListener(this);
		// 头部
		// ----------------
		titleOpre.setVisibility(View.VISIBLE);
		titleDes.setText(R.string.expert_clinic_reservation);
		titleOpre.setText(R.string.submit_application);
		// ----------------
		// 头部--
		titleBack.setOnClickListener(this);
		titleOpre.setOnClickListener(this);
		choosePatient.setOnClickListener(this);

		doctorNameText = (TextView) findViewById(R.id.doctor_name_txt);
		doctorNameText.setText(doctorName);
		departNameText = (TextView) findViewById(R.id.depart_name_txt);
		departNameText.setText(departName);
		priceText = (TextView) findViewById(R.id.price_text);
		priceText.setText(getString(R.string.yuan) + price);
		officeTimeText.setText(displaydate);
	}

	/**
	 * Rebuilds the spinner adapter from scratch each time. Disease names are listed only when
	 * departDiseaseList is non-empty. Otherwise the spinner is reduced to the prompt alone.
	 */
	private void notifyDisease() {
		if (null == departDiseaseList || departDiseaseList.size() == 0) {
			diseases.clear();
			diseases.add(choseDisease);
			diseaseAry = new String[diseases.size()];
			diseases.toArray(diseaseAry);
			diseaseAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, diseaseAry);
			chooseDisease.setAdapter(diseaseAdapter);
			// The empty-list branch skips setSelection; a new adapter starts at position 0 anyway,
			// which is the prompt.
			alreadySetNull = true;
			return;
		}
		diseases.clear();
		diseases.add(choseDisease);
		// Labels follow list order: diseases [A, B] give spinner [prompt, A, B], and position 2
		// maps back to index 1, which is B.
		for (DepartDisease bean : departDiseaseList) {
			diseases.add(bean.getDisease_name_zh());
		}

		diseaseAry = new String[diseases.size()];
		diseases.toArray(diseaseAry);
		diseaseAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, diseaseAry);
		chooseDisease.setAdapter(diseaseAdapter);
		// Resets to the prompt, so diseaseIdChosen keeps its old value until the user chooses
		// again.
		chooseDisease.setSelection(0);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.input_patient_layout:
			Intent intent = new Intent(this, PatientActivity.class);
			intent.putExtra("enterType", 2);
			// Request code 200 is passed, but onActivityResult branches on resultCode alone.
			startActivityForResult(intent, 200);
			break;
		case R.id.title_back:
			finish();
			break;
		case R.id.title_opera:// 提交
			// patientNameStr stays null until PatientActivity returns RESULT_OK, so submit is
			// blocked until then.
			if (TextUtils.isEmpty(patientNameStr)) {
				Toast.makeText(this, "请选择就诊人", 5000).show();
				break;
			}

			if (firstClinicRadio.isChecked()) {// 0是初诊
				firstVisit = 0;
			} else {
				firstVisit = 1;
			}

			RequestParams params = httpInstance.getRequestParams();
			params.put("outpatient_date_id", outPatientId);
			Log.e("SPF", "outPatientId-->" + outPatientId);
			// 0 when no disease was ever chosen.
			params.put("disease_id", diseaseIdChosen);
			params.put("patient_id", patientId);
			Log.e("SPF", "pushdate-->"+pushdate +"<<<");
			params.put("order_time",pushdate );
			params.put("first_visit", firstVisit);
			params.put("__session", httpInstance.getSession(this));
			httpInstance.post("/order/register", params, registerHandler);

			break;
		default:
			break;
		}
	}

	String patientNameStr = null;

	/**
	 * Branches only on resultCode: RESULT_OK stores the chosen patient, -3 closes this screen, and
	 * 3 reloads the schedule and disease list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			Log.e("SPF", "RESULT_OK");
			// Falls back to -1 if the result has no member_uid extra.
			patientId = data.getIntExtra("member_uid", -1);
			patientNameStr = data.getStringExtra("name");
			patientName.setText(patientNameStr);
		}
		if (resultCode == -3) {
			// finish is deferred by 100 ms through a Handler on the current thread's looper
			// instead of running at once.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 100);

		}
		if (resultCode == 3) {
			RequestParams diseaseParam = httpInstance.getRequestParams();
			diseaseParam.put("__session", httpInstance.getSession(this));
			diseaseParam.put("outpatient_type", 2);
			diseaseParam.put("department_id", department_id);
			diseaseParam.put("doctor_id", doctor_id);
			httpInstance.post("/order/schedule", diseaseParam, diseaseHandler);

		}
	}


	/**
	 * Works out weekNum and the month labels from departDateList; an empty or null list sets
	 * weekNum to 0 and leaves the labels unchanged.
	 */
	private void dealSchedule() {
		if (null == departDateList || departDateList.size() == 0) {
			weekNum = 0;
			return;
		}
		// Rounds the count up to whole weeks: 10 entries give 1 + 1 = 2, 14 give 2 + 0 = 2, and 7
		// give 1.
		int fullWeeks = departDateList.size() / 7;
		int partWeek = departDateList.size() % 7 > 0 ? 1 : 0;
		weekNum = (fullWeeks + partWeek);

		// first and last point at the same objects the loop below edits in place, so first has its
		// year and month filled in by the time they are read.
		DepartDate first = departDateList.get(0);
		DepartDate last = departDateList.get(departDateList.size() - 1);

		
		for (int i = 0; i < departDateList.size(); i++) {
			departDateList.set(i, formatLongDateNum(departDateList.get(i)));
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		
		// Built as year/month/day with unpadded numbers; Calendar.MONTH counts from 0.
		todayDateNum = calendar.get(Calendar.YEAR) + "/"
				+ calendar.get(Calendar.MONTH) + "/"
				+ calendar.get(Calendar.DAY_OF_MONTH);
		
		
		// Adding 1 turns the 0-based month from formatLongDateNum into a calendar month number for
		// display.
		currentMonthDay =  first.getYear() + "年"
				+ (first.getMonth() + 1) + "月";
	
		nextMonthDay = first.getYear() + "年"
				+ (first.getMonth() + 1) + "月";

		// currentYearMonth is static and not assigned here; it must point at a view before this
		// runs, or a NullPointerException follows.
		currentYearMonth.setText(currentMonthDay);	
	}

	/**
	 * Treats getTime as seconds since the epoch; the 1000L literal keeps the millisecond product
	 * in long arithmetic. Year, 0-based month, day of month and DAY_OF_WEEK (Sunday = 1 through
	 * Saturday = 7) are taken in the device's default time zone, and the same bean is edited and
	 * returned.
	 */
	private DepartDate formatLongDateNum(DepartDate bean) {
		Date date = new Date(bean.getTime() * 1000L);
		Calendar verifyTimeCalendar = Calendar.getInstance();
		verifyTimeCalendar.setTime(date);
		bean.setYear(verifyTimeCalendar.get(Calendar.YEAR));
		bean.setMonth(verifyTimeCalendar.get(Calendar.MONTH));
		bean.setDay(verifyTimeCalendar.get(Calendar.DAY_OF_MONTH));
		bean.setWeekDay(verifyTimeCalendar.get(Calendar.DAY_OF_WEEK));

		return bean;
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the prompt and leaves diseaseIdChosen unchanged; position p uses
		// departDiseaseList entry p - 1, the offset set up in notifyDisease.
		if(position>0){
			diseaseIdChosen = departDiseaseList.get(position - 1).getId();
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

}
