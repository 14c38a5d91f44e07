/*
 * Collects the patient's age group and gender as the first step of the guided diagnosis. onCreate
 * clears the stored symptoms, shows a progress dialog and posts /guide/getagegroup. On code 0 the
 * handler parses the age groups with Gson, fills the spinner with their names and selects the
 * first, and onItemSelected maps each chosen position back to that group's id. The next button
 * opens UncomfortablePlaceActivity with that id and a gender code, but only once an id is set. A
 * static reference to the live screen lets AskMoreActivity close it when the guide is quit.
 */
package com.zenrolia.android.activities.hospital;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.beans.AgeBean;
import com.zenrolia.android.framework.MedicalApplication;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.widgets.CustomDialog;
import com.zenrolia.android.widgets.CustomeredProgressDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 智能导诊基本信息界面。
 * 
 */
public class GuideCounterBasicInfoActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener,AdapterView.OnItemSelectedListener{
	/**
	 * Set in onCreate and cleared in finish; AskMoreActivity checks it before finishing this
	 * screen.
	 */
	public static GuideCounterBasicInfoActivity INSTANCE = null;

	TextView titleBack, titleDes, titleOper;
	RadioButton maleBtn, femaleBtn;
	Spinner ageText;
	Button chooseUncomfortBtn;
	ProgressDialog progressDialog;
	HttpInteractive httpInstance;
	/**
	 * ageList and ageArray share indexes, so spinner position i names ageList entry i.
	 */
	List<AgeBean> ageList;//数据
	String[] ageArray;//年龄段名字
	ArrayAdapter<String> ageAdapter;
	/**
	 * -1 marks that no age group has been chosen; it stays -1 when the age request fails or
	 * returns a non-zero code.
	 */
	int chosenAgeId=-1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_basic_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  
                R.layout.custom_title);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		initViews();
		INSTANCE = this;

		// Emptying the shared symptom store here starts each guide run with no stored symptoms.
		MedicalApplication.storedSymptom.clear();
		// initViews has already posted the age request, but the reply is delivered on the main
		// thread, so its handler runs only after onCreate returns and progressDialog is assigned.
		progressDialog = CustomeredProgressDialog.show(new Handler(), this,
				null, this.getString(R.string.isloading));
		progressDialog.show();

	}

	private void initViews() {
		titleBack = (TextView) findViewById(R.id.title_back);
		titleDes = (TextView) findViewById(R.id.title_desc);
		titleOper = (TextView) findViewById(R.id.title_opera);
		maleBtn = (RadioButton) findViewById(R.id.male_radio);
		femaleBtn = (RadioButton) findViewById(R.id.female_radio);
		chooseUncomfortBtn = (Button) findViewById(R.id.choose_uncomfortable);
		
		httpInstance = HttpInteractive.getInstance();
		
		ageText = (Spinner) findViewById(R.id.age);
		ageText.setOnItemSelectedListener(this);
		
		titleOper.setVisibility(View.VISIBLE);

		titleDes.setText(R.string.guide_counter);
		titleOper.setText(R.string.quit);

		titleBack.setOnClickListener(this);
		titleOper.setOnClickListener(this);
		chooseUncomfortBtn.setOnClickListener(this);

		RequestParams param = httpInstance.getRequestParams();
		httpInstance.post("/guide/getagegroup", param, initHandler);
	}

	AsyncHttpResponseHandler initHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] resultAry) {
			Object obj = JsonParser.parse(statusCode, resultAry,
					GuideCounterBasicInfoActivity.this);
			// The dialog is dismissed before the result is checked, so it closes on every reply
			// that reaches onSuccess, error codes included.
			progressDialog.dismiss();
			if (obj instanceof Integer) {
			} else if (obj instanceof String) {
				// {"list":[{"id":1,"age":"1个月内"},{"id":2,"age":"1-3个月内"},{"id":3,"age":"3-6个月内"},
				// {"id":4,"age":"6-12个月内"},{"id":5,"age":"1-2岁"},{"id":6,"age":"2-4岁"},{"id":7,"age":"4-7岁"},
				// {"id":8,"age":"7-14岁"},{"id":9,"age":"14-18岁"},{"id":10,"age":"18-25岁"},{"id":11,"age":"25-40岁"},
				// {"id":12,"age":"40-60岁"},{"id":13,"age":"60岁以上"}],"code":0}
				JSONTokener jsonParser = new JSONTokener((String) obj);
				JSONObject jsonobj;
				int code;
				try {
					jsonobj = (JSONObject) jsonParser.nextValue();
					code = jsonobj.getInt("code");
					switch (code) {
					case 0:
						Gson gson = new Gson();
						ageList = gson.fromJson(jsonobj.getString("list"),
								new TypeToken<List<AgeBean>>() {
								}.getType());
						ageArray=new String[ageList.size()];
						for(int i=0;i<ageList.size();i++)
							ageArray[i]=ageList.get(i).getAge();
						
						ageAdapter = new ArrayAdapter<String>(
								GuideCounterBasicInfoActivity.this,
								android.R.layout.simple_spinner_item,
								ageArray);
						ageText.setAdapter(ageAdapter);
						// Selecting position 0 makes the spinner report it through onItemSelected,
						// so chosenAgeId takes the first group's id without a tap: id 1 with the
						// sample list.
						ageText.setSelection(0);
						break;
					default:
						new CustomDialog(GuideCounterBasicInfoActivity.this)
								.setTitle("获取年龄信息失败。")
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
				} catch (JSONException e) {
					// A malformed reply only prints the stack trace, and chosenAgeId stays -1.
					e.printStackTrace();
				}

			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] resultAry, Throwable error) {
			Toast.makeText(GuideCounterBasicInfoActivity.this, "请求超时。", 5000)
					.show();
			progressDialog.dismiss();
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_uncomfortable:
			// Gender is read from the radio button at tap time: 1 when male is checked, and 2
			// otherwise, including when neither is checked.
			int gender = 1;
			if (maleBtn.isChecked()) {// 男性
				gender = 1;
			} else {
				gender = 2;
			}

			// Without a chosen age group the tap does nothing.
			if (chosenAgeId != -1) {
				Intent nextIntent = new Intent(this,
						UncomfortablePlaceActivity.class);
				nextIntent.putExtra("age", chosenAgeId);
				nextIntent.putExtra("gender", gender);
				startActivity(nextIntent);
			}
			break;

		case R.id.title_back:
			this.finish();
			break;

		case R.id.title_opera:
			this.finishGuide();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	}

	@Override
	public void finish() {
		INSTANCE = null;
		super.finish();
	}

	private void finishGuide() {
		this.finish();// 直接返回到上一个页面
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Maps the spinner position to the group id; for example, position 2 in the sample list
		// gives id 3.
		chosenAgeId=this.ageList.get(position).getId();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
