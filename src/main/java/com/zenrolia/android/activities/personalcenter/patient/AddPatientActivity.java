/*
 * Shows a form for adding or editing one patient and sends it to the server, with the mode taken
 * from the launching intent's controlType. In edit mode (2), initViews fills the fields from the
 * intent extras, locks name, identity number and gender, and shows the delete button. Save checks
 * the fields locally and stops at the first failure with a toast; if all pass it posts to one
 * endpoint. Delete posts to another endpoint after a confirmation dialog. Both requests share
 * controlPatientInfoHander, which chooses its message from the response code and from controlType,
 * so controlType must be set before each post.
 */
package com.zenrolia.android.activities.personalcenter.patient;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.widgets.CustomDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 添加就诊人页面
 * 
 */
public class AddPatientActivity extends BaseActivity {
	/** 标题栏 */
	private TextView title_opera, title_back, title_desc;
	/** 手机号码 */
	private EditText et_patient_mobile;
	/** 身份证号 */
	private EditText et_patient_identity_num;
	/** 社保卡号码 */
	private EditText et_patient_security_num;
	/** 就诊人姓名 */
	private EditText et_patient_name;
	/** 性别 */
	private RadioButton radio_patient_male, radio_patient_female;
	/** 删除按钮 */
	private Button btn_patient_delete;
	/** 就诊人主键 */
	private int keyId;
	/** 控制类型(1添加，2编辑，3删除) */
	private int controlType;
	/**
	 * Shared client from HttpInteractive.getInstance(); it supplies the request parameters, the
	 * session value and the post call for both requests.
	 */
	private HttpInteractive httpInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		httpInstance=HttpInteractive.getInstance();
		Bundle bundle = this.getIntent().getExtras();
		// A missing key reads as 0: the page then shows the add title, but a save sends "id" with
		// keyId 0 because 0 is not 1.
		controlType = bundle.getInt("controlType");

		setContentView(R.layout.activity_add_patient);
		// The title bar views looked up in initViews come from custom_title, so this must run
		// before initViews.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		initViews(bundle);
	}
	
	/**
	 * 初始化控件
	 */
	void initViews(Bundle bundle) {
		title_back = (TextView) findViewById(R.id.title_back);
		// Both title buttons and the delete button send their clicks to onClick below.
		title_back.setOnClickListener(this);
		title_desc = (TextView) findViewById(R.id.title_desc);
		title_opera = (TextView) findViewById(R.id.title_opera);
		title_opera.setVisibility(View.VISIBLE);
		title_opera.setText(getString(R.string.save));
		title_opera.setOnClickListener(this);

		// 手机号码
		et_patient_mobile = (EditText) findViewById(R.id.et_patient_mobile);
		// 社保卡号码
		et_patient_security_num = (EditText) findViewById(R.id.et_patient_security_num);
		// 身份证号
		et_patient_identity_num = (EditText) findViewById(R.id.et_patient_identity_num);
		// 就诊人姓名
		et_patient_name = (EditText) findViewById(R.id.et_patient_name);
		// 性别
		radio_patient_male = (RadioButton) findViewById(R.id.radio_patient_male);
		radio_patient_female = (RadioButton) findViewById(R.id.radio_patient_female);
		// 删除按钮
		btn_patient_delete = (Button) findViewById(R.id.btn_patient_delete);
		btn_patient_delete.setOnClickListener(this);
		if (controlType == 2) {
			title_desc.setText(R.string.update_patient);

			// Only the social security number and the mobile stay editable in edit mode; the
			// mobile field is simply never disabled.
			et_patient_name.setEnabled(false);
			et_patient_security_num.setEnabled(true);
			et_patient_identity_num.setEnabled(false);
			radio_patient_male.setEnabled(false);
			radio_patient_female.setEnabled(false);
			btn_patient_delete.setVisibility(View.VISIBLE);
			// keyId is set only here; in add mode it stays 0 and save never sends it.
			keyId = bundle.getInt("id");
			et_patient_name.setText(bundle.getString("name"));
			// A missing social security number shows as an empty field instead of the text "null".
			et_patient_security_num.setText(bundle.getString("security_num") == null ? "" : bundle.getString("security_num"));
			et_patient_identity_num.setText(bundle.getString("identity_num"));
			et_patient_mobile.setText(bundle.getString("mobile"));
			// "1" means male, and any other value means female, matching the "1"/"2" that save
			// sends; a missing gender extra would throw here.
			if (bundle.getString("gender").equals("1")) {
				radio_patient_male.setChecked(true);
			} else {
				radio_patient_female.setChecked(true);
			}
		} else {
			title_desc.setText(R.string.add_patient);

		}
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
			// 保存
			String name = et_patient_name.getText().toString().trim();
			String mobile = et_patient_mobile.getText().toString().trim();
			String identity_num = et_patient_identity_num.getText().toString().trim();
			String security_num = et_patient_security_num.getText().toString().trim();
			/** 就诊人姓名验证标识 */
			boolean nameIsRight = true;
			/** 社保卡号验证标识 */
			boolean socialIsRight = true;
			/** 身份证号验证标识 */
			boolean identityIsRight = true;
			/** 手机号验证标识 */
			boolean phoneIsRight = true;
			
			// The checks run in this order: name, identity empty, identity format, mobile. The
			// first failure shows its toast, and break leaves the switch without sending anything.
			if(name.equals("")){
				Toast.makeText(getBaseContext(), getText(R.string.add_patient_name), Toast.LENGTH_SHORT).show();
				break;
			}
			if(identity_num.equals("")){
				Toast.makeText(getBaseContext(), getText(R.string.add_patient_id), Toast.LENGTH_SHORT).show();
				break;
			}
			if(!personIdValidation(identity_num)){
				Toast.makeText(getBaseContext(), getText(R.string.add_patient_id_error), Toast.LENGTH_SHORT).show();
				break;
			}
			if(mobile.equals("")){
				Toast.makeText(getBaseContext(), getText(R.string.add_patient_phone), Toast.LENGTH_SHORT).show();
				break;
			}else{
				
				// The whole number must match: 11 digits starting 13, 15 or 18 with a restricted
				// third digit. For example, 13812345678 is "13", then "8", then eight digits, so
				// it matches; a 10-digit number never does.
				Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
				Matcher mobileMatcher = p.matcher(mobile);

				if(!mobileMatcher.matches()){
					Toast.makeText(getBaseContext(), getText(R.string.add_patient_phone_error), Toast.LENGTH_SHORT).show();
					break;
				}
			}
						
			if(nameIsRight&&socialIsRight&&identityIsRight&&phoneIsRight){
				RequestParams profileParam = httpInstance.getRequestParams();
				profileParam.put("__session", httpInstance.getSession(this));
				profileParam.put("name", name);
				// If neither radio is checked, as in a fresh add form, gender is sent as "2".
				profileParam.put("gender", radio_patient_male.isChecked() ? "1" : "2");
				profileParam.put("mobile", mobile);
				profileParam.put("identity_num", identity_num);
				// The social security number is never validated and is sent even when empty.
				profileParam.put("security_num", security_num);

				// Add and update share one endpoint. Sending id makes the request an update of
				// that patient. A delete that did not succeed leaves 3; saving is an update again.
				if (controlType != 1) {
					controlType = 2;
					profileParam.put("id", keyId);
				}

				httpInstance.post("/home/uapatient", profileParam, controlPatientInfoHander);
			}
			
			break;
		case R.id.btn_patient_delete:
			// Nothing is sent until the user confirms, so cancelling only closes the dialog.
			CustomDialog alertDialog = new CustomDialog(this);
			alertDialog.setTitle(getString(R.string.delete_patient_warning)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Set before posting so the shared handler shows the delete messages for this
					// response.
					controlType = 3;
					RequestParams profileParam = httpInstance.getRequestParams();
					profileParam.put("__session", httpInstance.getSession(AddPatientActivity.this));
					profileParam.put("id", keyId);
					
					httpInstance.post("/home/removepatient", profileParam, controlPatientInfoHander);
				}
			}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			break;
		}

	}

	/**
	 * 身份证号验证
	 * 
	 * @param text
	 * @return
	 */
	private boolean personIdValidation(String text) {
		// The whole text must match one of three forms: 15 digits, 18 digits, or 17 digits and an
		// x or X.
		String digits17AndX = "[0-9]{17}[xX]";
		String digits15 = "[0-9]{15}";
		String digits18 = "[0-9]{18}";
		// For example, "123456789012345" (15 digits) matches digits15 and "12345678901234567X"
		// matches the first form, while a 16-digit string matches none and is rejected.
		return text.matches(digits17AndX) || text.matches(digits15) || text.matches(digits18);
	}
	
	/**
	 * 发送控制就诊人信息请求后的回调
	 */
	private AsyncHttpResponseHandler controlPatientInfoHander = new AsyncHttpResponseHandler() {
		// JsonParser.parse hands back the body as a String when it is usable; any other result,
		// including null, is ignored without a message.
		public void onSuccess(int statusCode, org.apache.http.Header[] header, byte[] responceResults) {
			Object data = JsonParser.parse(statusCode, responceResults, AddPatientActivity.this);
			if (data != null && data instanceof String) {
				JSONTokener token = new JSONTokener((String) data);
				Log.e("wp", "AddPatientActivity data-->" + data);
				try {
					JSONObject object = (JSONObject) token.nextValue();
					// A body without "code" throws JSONException, which is only logged below, so
					// the page stays open.
					int code = object.getInt("code");

					switch (code) {
					/** 修改成功 */
					case 0:
						// Code 0 is success for all three actions; only the toast text depends on
						// controlType.
						if (controlType == 1) {
							Toast.makeText(getBaseContext(), getText(R.string.add_patient_success), Toast.LENGTH_SHORT).show();
						} else if (controlType == 2) {
							/** 更改成功 */
							Toast.makeText(getBaseContext(), getText(R.string.update_patient_success), Toast.LENGTH_SHORT).show();
						} else {
							/** 删除成功 */
							Toast.makeText(getBaseContext(), getText(R.string.delete_patient_success), Toast.LENGTH_SHORT).show();
						}

						/** 添加就诊人成功后 */
						AddPatientActivity.this.setResult(RESULT_OK);
						// RESULT_OK and closing hand control back to the caller, which reloads its
						// list.
						AddPatientActivity.this.finish();

						break;
					/** 修改未改变任何值 */
					case 1:
						if (controlType == 1) {
							// 参数无效
						} else if (controlType == 2) {
							Toast.makeText(getBaseContext(), getText(R.string.update_patient_nochange), Toast.LENGTH_SHORT).show();
						} else {
							// After a delete is rejected, controlType goes back to 2 so that the
							// next save and its response are treated as an update.
							controlType = 2;
							Toast.makeText(getBaseContext(), getText(R.string.delete_patient_param_error), Toast.LENGTH_SHORT).show();
							// 参数无效
						}
						break;
					/** 服务器修改失败 */
					case 2:
						if (controlType == 1) {
						} else if (controlType == 2) {
							Toast.makeText(getBaseContext(), getText(R.string.update_patient_failure), Toast.LENGTH_SHORT).show();
						} else {
							controlType = 2;
							Toast.makeText(getBaseContext(), getText(R.string.delete_patient_failure), Toast.LENGTH_SHORT).show();
							// 服务器删除失败
						}
						break;
					/** 就诊人手机号码有误，请输入正确的手机号 */
					case 6:
					// Codes 3 to 8 show a message only in add mode; in edit or delete mode nothing
					// is shown and the page stays open.
					case 3:
						if (controlType == 1) {
							Toast.makeText(getBaseContext(), getText(R.string.wrong_phone_number), Toast.LENGTH_SHORT).show();
						}
						break;
					/** 身份证号码有误 */
					case 4:
					case 7:
						if (controlType == 1) {
							Toast.makeText(getBaseContext(), getText(R.string.add_patient_id_error), Toast.LENGTH_SHORT).show();
						}
						break;
					/** 保存失败 */
					case 5:
						if (controlType == 1) {
							Toast.makeText(getBaseContext(), getText(R.string.add_patient_failure), Toast.LENGTH_SHORT).show();
						}
						break;
					/** 就诊人已存在 */
					case 8:
						if (controlType == 1) {
							Toast.makeText(getBaseContext(), getText(R.string.patient_exsit), Toast.LENGTH_SHORT).show();
						}
						break;
					}
				} catch (JSONException e) {
					// 解析出错
					Log.e("AddPatientActivity", e.getMessage());
				}
			}
		}

		// A network failure says so and leaves controlType unchanged, including 3 after a failed
		// delete.
		@Override
		public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable e) {
			Log.e("HttpInteractive", "Http request failed, code " + statusCode + ", head " + headers + " ,error message:" + e.getMessage());
			// The same fixed text is shown for every failure, whatever the status code.
			Toast.makeText(getBaseContext(), "请求超时。", Toast.LENGTH_SHORT).show();
		}
	};
}
