/*
 * First sign-up step: the user must tick the agreement box and enter a phone number before an SMS
 * code is requested. Tapping next checks the box, then the number, and only then posts the mobile
 * with type 1 to "/sms/code" while a progress dialog shows. authHandler dismisses that dialog and,
 * on code 0, opens SignUpAuthCodeActivity with the number; other codes show a dialog or only log.
 * The static INSTANCE points at the live activity from onCreate until finish clears it.
 */
package com.zenrolia.android.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.utils.MethodsUtils;
import com.zenrolia.android.widgets.CustomDialog;
import com.zenrolia.android.widgets.CustomeredProgressDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SignUpActivity extends BaseActivity {

	/**
	 * Static handle to the current sign-up screen; it is null before onCreate and after finish.
	 */
	public static SignUpActivity INSTANCE = null;
	
	HttpInteractive httpInstance;
	String phone;
	TextView mTitleBack;
	TextView mTitleDes;
	TextView mTitleNext;

	EditText inputEdit;
	
	ProgressDialog progressDialog;
	
	//同意用户协议与否
	CheckBox agreeCheck;
	
	TextView protocol;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		initViews();
		// Set after initViews, so any code reading INSTANCE gets an activity whose views are
		// already bound.
		INSTANCE = this;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.protocol:
			startActivity(new Intent(this, UserAgreementActivity.class));
			break;
		case R.id.title_back:
			finish();
			break;
		case R.id.title_opera:
			// The agreement is checked before the phone number, and each failed check leaves the
			// switch by break, so no request is sent.
			if(!agreeCheck.isChecked()){
				new CustomDialog(INSTANCE)
				.setTitle(getString(R.string.pls_agree_protocol))
				.setPositiveButton(getString(R.string.ok), comfirmLis).show();
				break;
			}
			// Trimmed so spaces around the number do not fail validation; the field keeps this
			// value for the Intent extra and the code-5 message.
			phone = inputEdit.getText().toString().trim();
			if(!MethodsUtils.isMobileNO(phone)){
				new CustomDialog(INSTANCE)
				.setTitle(getString(R.string.wrong_phone_number))
				.setPositiveButton(getString(R.string.ok), comfirmLis).show();
				break;
			}
			HttpInteractive instance = HttpInteractive.getInstance();
			RequestParams authCodeparams = instance.getRequestParams();
			
			authCodeparams.put("mobile", phone);
			authCodeparams.put("type", 1);
			// Stored in a field so both the success and failure callbacks can dismiss it.
			progressDialog = CustomeredProgressDialog
					.show(new Handler(), this, null, getString(R.string.isloading));
			instance.post("/sms/code", authCodeparams, authHandler);
			break;
		default:
			break;
		}
	}

	private void initViews() {
		mTitleBack = (TextView) findViewById(R.id.title_back);
		mTitleDes = (TextView) findViewById(R.id.title_desc);
		mTitleNext = (TextView) findViewById(R.id.title_opera);
		inputEdit = (EditText) findViewById(R.id.phone_input_box);
		agreeCheck = (CheckBox) findViewById(R.id.agree_protocol);
		protocol = (TextView) findViewById(R.id.protocol);
		protocol.setOnClickListener(this);
		mTitleNext.setVisibility(View.VISIBLE);
		mTitleNext.setBackgroundResource(R.drawable.title_next);

		mTitleDes.setText(R.string.new_sing_up);
		mTitleNext.setOnClickListener(this);

		mTitleBack.setOnClickListener(this);

	}

	private final String TAG = "SignUpAuthCodeActivity";

	public void finish() {
		// INSTANCE is cleared only when this finish runs.
		INSTANCE = null;
		super.finish();
	};

	private AsyncHttpResponseHandler authHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] head, byte[] result) {
			// Dismissed before parsing, so the dialog closes even when the early return below is
			// taken.
			progressDialog.dismiss();
			Object data = JsonParser.parse(statusCode, result, SignUpActivity.this);

			// Null and Integer results end handling; only a String reply is read for its "code".
			if (data == null || data instanceof Integer)
				return;

			if (data instanceof String) {
				JSONTokener token = new JSONTokener((String) data);
				try {
					JSONObject obj = (JSONObject) token.nextValue();

					int code = obj.getInt("code");
					switch (code) {
					case 0:
						Intent intent = new Intent(SignUpActivity.this,
								SignUpAuthCodeActivity.class);
						intent.putExtra("mobile", phone);
						startActivity(intent);
						break;
					case 1:
						new CustomDialog(SignUpActivity.this)
						.setTitle(getString(R.string.wrong_phone_number))
						.setPositiveButton(getString(R.string.ok), comfirmLis).show();
						break;
					case 2:
						// Codes 2 to 4 are only logged with no message to the user, and codes
						// outside 0 to 5 do nothing.
						Log.e(TAG, "Didn't set the type of auth code.");
						break;
					case 3:
						Log.e(TAG, "Invalid type of auth code.");
						break;
					case 4:
						Log.e(TAG,
								"An error occurs while server sending message.");
						break;
					case 5:
						String alertStr = getResources().getString(R.string.phone_re_register_des2);
						// String.format puts the entered number into the placeholder of the
						// re-register text.
						alertStr = String.format(alertStr, phone);
						new CustomDialog(SignUpActivity.this)
						.setTitle(getString(R.string.phone_re_register))
						.setMessage(alertStr)
						.setPositiveButton(getString(R.string.ok), comfirmLis).show();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] header, byte[] data,
				Throwable e) {
			// Any failure only closes the progress dialog and leaves the user on this screen with
			// no message.
			progressDialog.dismiss();
		}
	};
	
	/**
	 * Shared by every dialog in this activity; OK only closes the dialog so the user can correct
	 * the input.
	 */
	private DialogInterface.OnClickListener comfirmLis = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
}
