/*
 * Sets a new login or payment password after a verification-code step. onCreate reads reqType,
 * mobile and code from the launching intent, and initViews wires the title bar and the two
 * password fields. Tapping the title's done action checks the entries, then posts mobile, code and
 * the new password to /user/setpwd. setPwdHanlder reads the numeric "code" of the reply and picks
 * a dialog. That dialog's button listener keeps the page open, closes it, or closes it together
 * with GetVerifyCodeActivity. reqType only changes the field hints; the request is the same for
 * both password kinds.
 */
package com.zenrolia.android.activities.personalcenter.password;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.utils.MethodsUtils;
import com.zenrolia.android.widgets.CustomDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 重置登录密码 和 支付密码
 */
public class ResetPwdActivity extends BaseActivity {

	private static final String TAG = "ResetPwdActivity";

	private TextView title_back;
	private TextView title_desc;
	private TextView title_opera;

	private EditText et_standard;
	private EditText et_input_again;

	/**
	 * Stays null when the intent has no "reqType" extra; the login-password hints set in initViews
	 * then remain.
	 */
	private String reqType;
	private String mobile;
	/**
	 * Verification code from the intent's "code" extra, sent along with the new password; reply
	 * codes 3 and 4 report it as wrong.
	 */
	private String authCode;

	private HttpInteractive httpInstance;
	/**
	 * Trimmed entries from the two fields, refreshed on each done tap; only pwdString goes into
	 * the request.
	 */
	String pwdString;
	String pwdAgaginStr;

	// just closes the dialog
	private DialogInterface.OnClickListener wrongPhoneLis = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	// closes the dialog and this page
	private DialogInterface.OnClickListener goBackLis = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			finish();
		}
	};

	// closes the dialog, this page and the code page before it
	private DialogInterface.OnClickListener succssedLis = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			finish();
			// Also closes GetVerifyCodeActivity through its static INSTANCE, so both pages of the
			// reset flow close together; INSTANCE is null when that page was not re-created.
			if (GetVerifyCodeActivity.INSTANCE != null)
				GetVerifyCodeActivity.INSTANCE.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pwd);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		Intent fromIntent = getIntent();
		httpInstance = HttpInteractive.getInstance();

		if (fromIntent.getStringExtra("reqType") != null) {
			reqType = fromIntent.getStringExtra("reqType");
		}
		mobile = fromIntent.getStringExtra("mobile");
		authCode = fromIntent.getStringExtra("code");
		// Runs after reqType is read, because initViews picks the hints from it.
		initViews();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_back:
				finish();
				break;
			case R.id.title_opera:
				pwdString = et_standard.getText().toString().trim();
				pwdAgaginStr = et_input_again.getText().toString().trim();

				// The match check comes first, so "abc" against "" shows the not-match dialog; two
				// empty entries are equal and fall through to the next check.
				if (!TextUtils.equals(pwdString, pwdAgaginStr)) {
					new CustomDialog(this).setTitle(getString(R.string.pwd_not_match))
							.setPositiveButton(getString(R.string.ok), wrongPhoneLis).show();
					return;
				}

				// Only reached when both entries are equal, so one being empty means both are. The
				// format rule is whatever MethodsUtils.pwdVerify accepts.
				if (TextUtils.isEmpty(pwdString) || TextUtils.isEmpty(pwdAgaginStr) || !MethodsUtils.pwdVerify(pwdString)) {
					new CustomDialog(this).setTitle(getString(R.string.wrong_pwd_number))
							.setPositiveButton(getString(R.string.ok), wrongPhoneLis).show();
					return;
				}

				// The post is asynchronous and this page stays open; setPwdHanlder decides later,
				// through a dialog button, whether it closes.
				RequestParams authCodeparams = httpInstance.getRequestParams();
				authCodeparams.put("mobile", mobile);
				authCodeparams.put("code", authCode);
				authCodeparams.put("passwd", pwdString);
				httpInstance.post("/user/setpwd", authCodeparams, setPwdHanlder);
				Log.e("SPF", "mobile:" + mobile);

				break;
		}
	}

	private void initViews() {
		title_back = (TextView) findViewById(R.id.title_back);
		title_back.setOnClickListener(this);

		title_desc = (TextView) findViewById(R.id.title_desc);
		title_desc.setText(getString(R.string.reset_pwd));

		title_opera = (TextView) findViewById(R.id.title_opera);
		title_opera.setVisibility(View.VISIBLE);
		title_opera.setText(getString(R.string.done));
		title_opera.setOnClickListener(this);

		et_standard = (EditText) findViewById(R.id.et_standard);
		et_standard.setHint(getString(R.string.login_pwd_standard));
		et_input_again = (EditText) findViewById(R.id.et_input_again);
		et_input_again.setHint(getString(R.string.new_login_pwd_again));

		// Any reqType other than "updateloginpwd" switches to the payment-password hints; the
		// login branch re-applies the hints already set above.
		if (reqType != null) {
			if (reqType.equals("updateloginpwd")) {
				et_standard.setHint(getString(R.string.login_pwd_standard));
				et_input_again.setHint(getString(R.string.new_login_pwd_again));

			} else {
				et_standard.setHint(getString(R.string.pay_pwd_standard));
				et_input_again.setHint(getString(R.string.new_pay_pwd_again));
			}
		}

	}

	/**
	 * JsonParser.parse turns the status and body into an object, and only a String result is read
	 * further, as a JSON object with an integer "code".
	 */
	private AsyncHttpResponseHandler setPwdHanlder = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] head, byte[] result) {
			Object data = JsonParser.parse(statusCode, result, ResetPwdActivity.this);
			// A null or non-String result ends handling with no dialog.
			if (data == null || !(data instanceof String))
				return;
			JSONTokener token = new JSONTokener((String) data);
			try {
				// Malformed JSON or a missing "code" key throws JSONException, which is only
				// printed.
				JSONObject object = (JSONObject) token.nextValue();
				int code = object.getInt("code");
				switch (code) {
					// On success the OK button runs succssedLis, which closes both pages of the
					// reset flow.
					case 0:
						new CustomDialog(ResetPwdActivity.this).setTitle(getString(R.string.reset_pwd_successed))
								.setPositiveButton(getString(R.string.ok), succssedLis).show();
						break;
					// Codes 1 and 2 use wrongPhoneLis, so the page stays open for a retry. Codes
					// 3, 4 and 5 use goBackLis, which closes this page.
					case 1:
						new CustomDialog(ResetPwdActivity.this).setTitle(getString(R.string.wrong_phone_number))
								.setPositiveButton(getString(R.string.ok), wrongPhoneLis).show();
						break;
					case 2:
						new CustomDialog(ResetPwdActivity.this).setTitle(getString(R.string.wrong_pwd_number))
								.setPositiveButton(getString(R.string.ok), wrongPhoneLis).show();
						break;
					case 3:
					case 4:
						new CustomDialog(ResetPwdActivity.this).setTitle(getString(R.string.wrong_auth_code))
								.setMessage(getString(R.string.wrong_auth_code_des))
								.setPositiveButton(getString(R.string.ok), goBackLis).show();
						break;
					case 5:
						new CustomDialog(ResetPwdActivity.this).setTitle(getString(R.string.phone_not_exsit))
								.setPositiveButton(getString(R.string.ok), goBackLis).show();
						break;
					// Any other code shows nothing.
					default:
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// A failed request shows nothing to the user.
		@Override
		public void onFailure(int statusCode, Header[] header, byte[] data, Throwable e) {

		}
	};
}
