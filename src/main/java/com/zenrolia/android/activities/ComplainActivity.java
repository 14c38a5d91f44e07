/*
 * Lets the user send feedback or a complaint to /comment/feedback. The radio group picks the kind:
 * a complaint shows the phone field prefilled with the account and needs both a session (otherwise
 * LoginActivity opens) and a valid mobile number, while feedback hides the phone field. Both kinds
 * need non-empty content. The reply goes through JsonParser into mHandler, which shows a dialog
 * that closes the screen for code 0 and a dialog that keeps it open for code 1.
 */
package com.zenrolia.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenrolia.android.R;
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

public class ComplainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener{


	TextView titleBack,titleCommit,titleDes;
	EditText mobileInput,contentInput;
	RadioButton feedRadio,complainRadio;
	RadioGroup radio_layout;
	/**
	 * Declared again in this class, so code here reads this field, set at the end of onCreate, not
	 * the one BaseActivity set.
	 */
	HttpInteractive httpInstance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complain);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		// Pans the window instead of resizing it, so the focused input stays in view when the
		// keyboard opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		initViews();
		httpInstance = HttpInteractive.getInstance();
	}
	
	private void initViews() {
		titleBack =  (TextView) findViewById(R.id.title_back);
		titleDes = (TextView) findViewById(R.id.title_desc);
		titleCommit = (TextView) findViewById(R.id.title_opera);
		mobileInput = (EditText) findViewById(R.id.complain_input_phone);
		contentInput = (EditText) findViewById(R.id.complain_input);
		// The title bar's operation label serves as the submit button; its clicks reach onClick as
		// title_opera.
		titleCommit.setVisibility(View.VISIBLE);
		titleCommit.setText(getString(R.string.submit));
		feedRadio = (RadioButton)findViewById(R.id.feedBackBtn);
		complainRadio = (RadioButton)findViewById(R.id.complainBtn);
		radio_layout = (RadioGroup)findViewById(R.id.radio_layout);
		titleDes.setText(R.string.complain_and_feed_back);
		radio_layout.setOnCheckedChangeListener(this);
		titleBack.setOnClickListener(this);
		titleCommit.setOnClickListener(this);
	}
	
	/**
	 * Handles the submit reply; only a String from JsonParser.parse is read, as a JSON object
	 * whose int "code" selects the dialog.
	 */
	private AsyncHttpResponseHandler mHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] head, byte[] result) {
			Object data = JsonParser.parse(statusCode, result, ComplainActivity.this);
			if (data != null && data instanceof String) {
				JSONTokener token = new JSONTokener((String)data);
				JSONObject obj;
				try {
					obj = (JSONObject) token.nextValue();
					int code = obj.getInt("code"); 
					switch (code) {
					case 0:
						new CustomDialog(ComplainActivity.this).
						setTitle("提交成功。").setPositiveButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								ComplainActivity.this.finish();
							}
						}).show();
						break;
					case 1:
						new CustomDialog(ComplainActivity.this).
						setTitle("提交数据为空。").setPositiveButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
						break;
					// Other codes show nothing and leave the form as it is.
					default:
						break;
					}
				} catch (JSONException e) {
					// A reply without an int "code" ends here with only a stack trace.
					e.printStackTrace();
				}
			}
		}
		// A failed request gives the user no message.
		@Override
		public void onFailure(int statusCode, Header[] header, byte[] data,
				Throwable e) {
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.title_opera:
			// When no session exists, the submit stops and the login screen opens instead. The
			// user has to tap submit again after coming back.
			if (complainRadio.isChecked()) {//如果是投诉，未登陆状态下先登录
				if (httpInstance.getSession(this) == null) {
					Intent intent = new Intent(this,LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(intent, 1);
					return;
				}
			}
			// The phone check applies only to complaints; for feedback the field is hidden and not
			// checked.
			if (!MethodsUtils.isMobileNO(mobileInput.getText().toString().trim())
					&& complainRadio.isChecked()) {
				new CustomDialog(ComplainActivity.this).
				setTitle(getString(R.string.add_patient_phone_error)).setPositiveButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
					}
				}).show();
			} else {
				// Content is trimmed first, so whitespace-only text counts as empty.
				if (TextUtils.isEmpty(contentInput.getText().toString().trim())) {
					new CustomDialog(ComplainActivity.this).
					setTitle("输入内容不能为空").setPositiveButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
						}
					}).show();
				} else {
					RequestParams params = httpInstance.getRequestParams();
					params.put("content", contentInput.getText().toString().trim());
					// Feedback is sent as type 1 without a session; anything else goes as type 2
					// with the session, which the check above required to exist when the complaint
					// button is checked.
					if (feedRadio.isChecked()) {
						params.put("type", 1);
					} else {
						params.put("type", 2);
						params.put("__session", httpInstance.getSession(this));//补充session
					}
					httpInstance.post("/comment/feedback", params, mHandler);
				}
			}
			
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Log.e("SPF", "checkedId-->" + checkedId);
		switch (checkedId) {
		case R.id.feedBackBtn:
			Log.e("SPF", "adsfadsfadf1");
			mobileInput.setVisibility(View.GONE);
			break;
		case R.id.complainBtn:
			Log.e("SPF", "adsfadsfadf2");
			mobileInput.setVisibility(View.VISIBLE);
			mobileInput.setText(httpInstance.getAccount(this));
			break;
		default:
			break;
		}
	}

}
