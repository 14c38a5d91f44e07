/*
 * Asks the user for a phone number, requests an SMS code for it, and forwards the number and the
 * typed code to ResetPwdActivity. Tapping tv_verify checks the number's format, posts it to
 * /sms/code with type 2, disables the button and starts a 60-second countdown whose end re-enables
 * it. authHander reacts to the server's reply code with dialogs or log lines. The next button
 * needs a captured phone and a well-formed code; otherwise a dialog offers to clear the code or
 * request a new one. INSTANCE points to the open screen from onCreate until finish.
 */
package com.zenrolia.android.activities.personalcenter.password;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

/*
 * 获取验证码
 */
public class GetVerifyCodeActivity extends BaseActivity {
	private static final String TAG = "GetVerifyCodeActivity";
	/**
	 * Holds the running screen between onCreate and finish; finish resets it to null.
	 */
	public static GetVerifyCodeActivity INSTANCE = null;

	private EditText et_input_phoneno, et_input_code;
	private TextView tv_verify, title_desc, title_opera, title_back;
	/**
	 * reqType comes from the launching intent and is only passed on to ResetPwdActivity; phone is
	 * captured when the send-code button is tapped.
	 */
	private String reqType, phone;
	private HttpInteractive httpInstance;
	String uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_phone);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		// Without a reqType extra the field stays null, and null is forwarded to the next screen.
		if (getIntent().getStringExtra("reqType") != null) {
			reqType = getIntent().getStringExtra("reqType");
		}

		initViews();
		INSTANCE = this;
	}

	private void initViews() {
		title_back = (TextView) findViewById(R.id.title_back);
		title_back.setOnClickListener(this);
		title_desc = (TextView) findViewById(R.id.title_desc);
		title_desc.setText(getString(R.string.check_phone));

		title_opera = (TextView) findViewById(R.id.title_opera);
		title_opera.setVisibility(View.VISIBLE);
		title_opera.setText(getString(R.string.next));
		title_opera.setOnClickListener(this);
		et_input_phoneno = (EditText) findViewById(R.id.et_input_phoneno);
		et_input_code = (EditText) findViewById(R.id.et_input_authcode);

		tv_verify = (TextView) findViewById(R.id.tv_verify);
		tv_verify.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.tv_verify:
			// The phone is stored before the format check, and getAuthCode sends this stored
			// value.
			phone = et_input_phoneno.getText().toString().trim();
			if(!MethodsUtils.isMobileNO(phone)){
				new CustomDialog(GetVerifyCodeActivity.this).setTitle(getString(R.string.wrong_phone_number))
				.setPositiveButton(getString(R.string.ok), comfirmLis).show();
				return;
			}
			getAuthCode();
			break;
		case R.id.title_opera:
			String authCodeString = et_input_code.getText().toString().trim();
			// Only the code's form is checked here; the server checks the code itself at /user/setpwd.
			if (phone == null || !MethodsUtils.authCodeVerify(authCodeString)) {
				// A null phone means the send-code button was never tapped, so this dialog also
				// appears when the code itself looks valid.
				new CustomDialog(GetVerifyCodeActivity.this).setTitle(getString(R.string.wrong_auth_code))
						.setMessage(getString(R.string.wrong_auth_code_des))
						.setNegativeButton(getString(R.string.re_input), reInputLis)
						.setPositiveButton(getString(R.string.reget), regetLis).show();
			} else {
				// Passes the mobile and code on together with reqType; this screen does not send
				// the code to the server.
				Intent mIntent = new Intent(GetVerifyCodeActivity.this, ResetPwdActivity.class);
				mIntent.putExtra("reqType", reqType);
				mIntent.putExtra("mobile", phone);
				mIntent.putExtra("code", authCodeString);
				startActivity(mIntent);
			}

			break;
		}
	}

	/** input_code不符合要求的点击事件 **/
	private DialogInterface.OnClickListener reInputLis = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Clears the typed code so the user can enter it again; the phone field is kept.
			et_input_code.setText("");
			dialog.dismiss();
		}
	};

	/** 重新获取验证码 **/
	private DialogInterface.OnClickListener regetLis = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			et_input_code.setText("");
			// tv_verify stays disabled while the countdown runs, so a new SMS is requested only
			// after the countdown has finished; otherwise a toast asks the user to wait.
			if (tv_verify.isEnabled()) {
				getAuthCode();
			} else {
				Toast.makeText(GetVerifyCodeActivity.this, "获取验证码暂不可用，请稍等。", 5000).show();
			}

			dialog.dismiss();
		}
	};

	/** 错误号码点击事件 **/
	private DialogInterface.OnClickListener comfirmLis = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			dialog.dismiss();
		}
	};

	/**
	 * 获取用户uid的Handler
	 */
	@SuppressWarnings("unused")
	private AsyncHttpResponseHandler phoneHander = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] header, byte[] responceResults) {

			Object data = JsonParser.parse(statusCode, responceResults, GetVerifyCodeActivity.this);
			if (data instanceof Integer) {

			} else if (null != data && data instanceof String) {
				JSONTokener token = new JSONTokener((String) data);
				JSONObject object;
				try {
					object = (JSONObject) token.nextValue();
					object.getInt("code");
					uid = object.getString("uid");
				} catch (JSONException e) {
					Log.e("GetVerifyCodeActivity", e.getMessage());
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] arg1, byte[] arg2, Throwable e) {
			Log.e("HttpInteractive", "Http request failed, code " + statusCode + ", head " + arg1 + " ,error message:" + e.getMessage());
		}
	};

	/**
	 * 错误号码点击事件
	 */
	private DialogInterface.OnClickListener wrongPhoneLis = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	/**
	 * 发送短信
	 */

	private AsyncHttpResponseHandler authHander = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] header, byte[] responceResults) {
			Object data = JsonParser.parse(statusCode, responceResults, GetVerifyCodeActivity.this);
			if (null != data && data instanceof String) {
				JSONTokener token = new JSONTokener((String) data);
				JSONObject object;
				try {
					object = (JSONObject) token.nextValue();
					int code = object.getInt("code");
					// Code 0 needs no action because the countdown has already started. Codes 1
					// and 6 show a dialog about the number, codes 2, 3 and 4 only log, and other
					// codes are ignored.
					switch (code) {
					case 0:
						break;
					case 1:
						new CustomDialog(GetVerifyCodeActivity.this).setTitle(getString(R.string.wrong_phone_number))
								.setPositiveButton(getString(R.string.ok), wrongPhoneLis).show();
						break;
					case 2:
						Log.e("GetVerifyCodeActivity", "Didn't set the type of auth code.");
						break;
					case 3:
						Log.e("GetVerifyCodeActivity", "Invalid type of auth code.");
						break;
					case 4:
						Log.e("GetVerifyCodeActivity", "An error occurs while server sending message.");
						break;
					case 6:
						new CustomDialog(GetVerifyCodeActivity.this)
								.setTitle(getString(R.string.not_registered_yet))
								.setPositiveButton(getString(R.string.ok),
										wrongPhoneLis).show();
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					Log.e("SignUpActivity", e.getMessage());
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] arg1, byte[] arg2, Throwable e) {
			Log.e("HttpInteractive", "Http request failed, code " + statusCode + ", head " + arg1 + " ,error message:" + e.getMessage());
		}
	};

	/**
	 * 发送短信
	 */
	private void getAuthCode() {
		// The HTTP instance is fetched here on each send, before the request is built.
		httpInstance = HttpInteractive.getInstance();
		RequestParams codeparams = httpInstance.getRequestParams();
		codeparams.put("mobile", phone);
		codeparams.put("type", 2);
		httpInstance.post("/sms/code", codeparams, authHander);
		// The button is disabled and the countdown started right after posting, without waiting
		// for the reply, so whatever the reply, the button stays locked for the 60 seconds.
		tv_verify.setBackgroundColor(getResources().getColor(R.color.get_verify_pressed));
		tv_verify.setEnabled(false);
		sendMsgGetVerifyCode();
	}

	private void sendMsgGetVerifyCode() {
		// Counts 60000 ms down in 1000 ms steps, giving roughly one tick per second.
		MyCountDownTimer myCountDownTimer = new MyCountDownTimer(60 * 1000, 1000);
		myCountDownTimer.start();
	}

	class MyCountDownTimer extends CountDownTimer {
		MyCountDownTimer(long millisInFuture, long countDownInterval) {
			// 参数依次为总时长,和计时的时间间隔
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division turns the remaining milliseconds into whole seconds; for example,
			// 59400 becomes 59, shown before the send_again text.
			tv_verify.setText(millisUntilFinished / 1000 + getString(R.string.send_again));
		}

		@Override
		public void onFinish() {
			// Restores the enabled look and label, which lets both the reget dialog and tv_verify
			// send another code.
			tv_verify.setBackgroundResource(R.drawable.send_verifycode_btn_shape);
			tv_verify.setText(R.string.get_verify_code);
			tv_verify.setEnabled(true);
		}
	}

	@Override
	public void finish() {
		// Cleared before the activity closes, so INSTANCE no longer points at this screen once it
		// is finished.
		INSTANCE = null;
		super.finish();
	}
}
