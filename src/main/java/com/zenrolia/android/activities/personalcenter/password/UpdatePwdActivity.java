/*
 * Changes the login or payment password for the current session. The user types the old password
 * and the new one twice, and onClick checks that all three are filled and that the new entries
 * match. It then posts them with the session value to /user/passwd behind a progress dialog.
 * setPwdHanlder dismisses that dialog and reads the numeric "code" of the reply. On success it
 * closes this page and PwdManageActivity; other known codes show a dialog and keep the page open.
 * The static INSTANCE lets other pages reach the open instance.
 */
package com.zenrolia.android.activities.personalcenter.password;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.widgets.CustomDialog;
import com.zenrolia.android.widgets.CustomeredProgressDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 修改登录密码、支付密码页面
 */
public class UpdatePwdActivity extends BaseActivity {

	private TextView title_back;
	private TextView title_desc;

	private EditText et_old_pwd;
	private EditText et_new_pwd;
	private EditText et_input_again;
	String confirmPwd;
	String oldPwd;
	String newPwd;

	private Button modifyBtn;
	/**
	 * Null when the intent has no "reqType" extra; initViews then leaves the title and hints as
	 * the layout defines them.
	 */
	private String reqType;

	/**
	 * Assigned just before each post so that both handler callbacks can dismiss it.
	 */
	ProgressDialog progressDialog;

	/**
	 * Set at the end of onCreate and cleared in the finish override below.
	 */
	public static UpdatePwdActivity INSTANCE;

	private android.content.DialogInterface.OnClickListener wrongPhoneLis = new android.content.DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updatepwd);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		if (getIntent().getStringExtra("reqType") != null) {
			reqType = getIntent().getStringExtra("reqType");
		}

		initViews();
		INSTANCE = this;
	}

	@Override
	public void finish() {
		// Cleared before super.finish, so code that checks INSTANCE afterwards sees null instead
		// of this closing page.
		INSTANCE = null;
		super.finish();
	}

	private void initViews() {
		title_back = (TextView) findViewById(R.id.title_back);
		title_back.setOnClickListener(this);

		title_desc = (TextView) findViewById(R.id.title_desc);

		et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		et_input_again = (EditText) findViewById(R.id.et_input_again);

		modifyBtn = (Button) findViewById(R.id.modify_btn);
		modifyBtn.setOnClickListener(this);

		// Any value other than "updateloginpwd" selects the payment-password title and hints.
		if (reqType != null) {
			if (reqType.equals("updateloginpwd")) {
				title_desc.setText(R.string.update_login_pwd);
				et_old_pwd.setHint(R.string.old_login_pwd);
				et_new_pwd.setHint(R.string.new_login_pwd);
				et_input_again.setHint(R.string.new_login_pwd_again);

			} else {
				title_desc.setText(R.string.update_pay_pwd);
				et_old_pwd.setHint(R.string.old_pay_pwd);
				et_new_pwd.setHint(R.string.new_pay_pwd);
				et_input_again.setHint(R.string.new_pay_pwd_again);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.modify_btn:

				oldPwd = et_old_pwd.getText().toString().trim();
				newPwd = et_new_pwd.getText().toString().trim();
				confirmPwd = et_input_again.getText().toString().trim();

				// Emptiness is checked before matching, unlike ResetPwdActivity. Because of trim,
				// an entry of only spaces counts as empty.
				if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirmPwd)) {
					new CustomDialog(this).setTitle(getString(R.string.pwd_null)).setPositiveButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
					return;
				}

				// Only the new password and its confirmation are compared here; reply code 1
				// handles a new password that equals the old one.
				if (!TextUtils.equals(newPwd, confirmPwd)) {
					new CustomDialog(this).setTitle(getString(R.string.pwd_not_match)).setPositiveButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();

					return;
				}

				httpInstance = HttpInteractive.getInstance();
				RequestParams pwdParams = httpInstance.getRequestParams();
				pwdParams.put("old_passwd", oldPwd);
				pwdParams.put("new_passwd", newPwd);
				pwdParams.put("__session", HttpInteractive.getInstance().getSession(this));
				// Shown before the request starts; onSuccess and onFailure both dismiss it.
				progressDialog = CustomeredProgressDialog.show(new Handler(), this, null, getString(R.string.isloading));
				httpInstance.post("/user/passwd", pwdParams, setPwdHanlder);

				break;

			case R.id.title_back:
				finish();
				break;
		}
	}

	private AsyncHttpResponseHandler setPwdHanlder = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] head, byte[] result) {
			// Dismissed first, so it goes away whatever the body holds or whether parsing fails.
			progressDialog.dismiss();
			Object data = JsonParser.parse(statusCode, result, UpdatePwdActivity.this);
			if (data == null || !(data instanceof String))
				return;
			JSONTokener token = new JSONTokener((String) data);
			try {
				JSONObject object = (JSONObject) token.nextValue();
				int code = object.getInt("code");
				switch (code) {
					// Success shows no message. It closes this page and PwdManageActivity through
					// that class's static INSTANCE.
					case 0:
						finish();
						PwdManageActivity.INSTANCE.finish();
						break;
					// Codes 1 to 4 each show a message whose only button dismisses it, leaving the
					// fields open for another try.
					case 1:
						new CustomDialog(UpdatePwdActivity.this).setTitle(getString(R.string.pwd_same))
								.setPositiveButton(getString(R.string.ok), wrongPhoneLis).show();
						break;
					case 2:
						new CustomDialog(UpdatePwdActivity.this).setTitle(getString(R.string.old_not_format))
								.setPositiveButton(getString(R.string.ok), wrongPhoneLis).show();
						break;
					case 3:
						new CustomDialog(UpdatePwdActivity.this).setTitle(getString(R.string.wrong_pwd_number))
								.setPositiveButton(getString(R.string.ok), wrongPhoneLis).show();
						break;
					case 4:
						new CustomDialog(UpdatePwdActivity.this).setTitle(getString(R.string.old_not_right))
								.setPositiveButton(getString(R.string.ok), wrongPhoneLis).show();
						break;
					// Unknown codes leave the page as it is with no message.
					default:
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// A failed request only removes the progress dialog; no error is shown.
		@Override
		public void onFailure(int statusCode, Header[] header, byte[] data, Throwable e) {
			progressDialog.dismiss();
		}
	};
}
