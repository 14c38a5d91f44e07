/*
 * Runs the last sign-up step: the user enters the SMS code and the password twice, and the code
 * and passwords are sent to register the mobile number taken from the "mobile" intent extra.
 * onCreate only starts a 60-second countdown with the resend button locked; a request to /sms/code
 * is sent only when getAuthCode runs, either from that button or from the wrong-code dialog. The
 * Done title action checks the three fields and posts them to /user/regist. Both requests share
 * the instance and progressDialog fields, and each response handler dismisses the dialog. The
 * server's integer "code" is mapped to a dialog whose listener either closes screens or lets the
 * user retry.
 */
package com.zenrolia.android.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.personalcenter.password.GetVerifyCodeActivity;
import com.zenrolia.android.framework.MedicalApplication;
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

/**
 * 注册界面：填写短信验证码和密码完成注册
 *
 */
public class SignUpAuthCodeActivity extends BaseActivity {

    private final String TAG = SignUpAuthCodeActivity.class.getSimpleName();

    TextView mTitleDes, mTitleOper, mTitleBack, getCode;
    EditText authCode, pwdBox, pwdBox2;
    /**
     * Mobile number from the launching intent; sent with both requests, stored with the session on
     * success and put into the code-5 message.
     */
    private String phone;

    /**
     * Reassigned from HttpInteractive.getInstance() before each post; regHandler reads it again to
     * store the session, so a registration response always finds it set.
     */
    HttpInteractive instance;
    /**
     * Holds only the most recently shown loading dialog; both handlers dismiss whatever this field
     * points to when a response or failure arrives.
     */
    ProgressDialog progressDialog;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_auth_code);
		// Puts custom_title into the title area; this must run before initViews, which looks up
		// the title_desc, title_back and title_opera views.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		initViews();
		phone = getIntent().getStringExtra("mobile");
		// The resend button starts locked in its pressed colour, and only the countdown's onFinish
		// unlocks it, so the first manual request can come after about 60 seconds.
		getCode.setBackgroundColor(getResources().getColor(R.color.get_verify_pressed));
		getCode.setEnabled(false);
		sendMsgGetVerifyCode();
	}

	/**
	 * Binds the form and title views, makes the title action a visible Done button, and routes
	 * send-code, Done and back clicks to onClick.
	 */
	private void initViews() {
		mTitleDes = (TextView) findViewById(R.id.title_desc);
        getCode = (TextView) findViewById(R.id.send_code);
		mTitleBack = (TextView) findViewById(R.id.title_back);
		mTitleOper = (TextView) findViewById(R.id.title_opera);
        authCode = (EditText) findViewById(R.id.auth_code);
        pwdBox = (EditText) findViewById(R.id.pwd_input_box);
        pwdBox2 = (EditText) findViewById(R.id.pwd_input_box_2);
		mTitleDes.setText(R.string.new_sing_up);
        getCode.setOnClickListener(this);
        mTitleOper.setOnClickListener(this);
        mTitleOper.setVisibility(View.VISIBLE);
        mTitleOper.setText(R.string.done);
		mTitleBack.setOnClickListener(this);
	}

    /**
     * 获取验证码
     */
    public void getAuthCode() {
        // Locks the button and starts a fresh 60-second countdown before posting, so another tap
        // cannot send a second request until onFinish unlocks it again.
        getCode.setBackgroundColor(getResources().getColor(R.color.get_verify_pressed));
        getCode.setEnabled(false);
        sendMsgGetVerifyCode();
        instance = HttpInteractive.getInstance();
        RequestParams authCodeparams = instance.getRequestParams();
        authCodeparams.put("mobile", phone);
        // The type is always 1 here; authHandler only logs server codes 2 and 3, which report a
        // missing or invalid type.
        authCodeparams.put("type", 1);
        // The new loading dialog replaces the field's reference and is closed by authHandler on
        // success or failure.
        progressDialog = CustomeredProgressDialog.show(new Handler(), this, null, getString(R.string.isloading));
        instance.post("/sms/code", authCodeparams, authHandler);
    }

    /** 点击监听事件 */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 获取 验证码
            case R.id.send_code:
                getAuthCode();
            break;

            case R.id.title_back:
                finish();
                break;

            case R.id.title_opera:
                // All three values are trimmed, so a field holding only spaces counts as empty.
                String authCodeString = authCode.getText().toString().trim(),
                       pwdString = pwdBox.getText().toString().trim(),
                       pwdString2 = pwdBox2.getText().toString().trim();
                // If any field is blank, one OK dialog appears and no request is sent.
                if (TextUtils.isEmpty(authCodeString) || TextUtils.isEmpty(pwdString) || TextUtils.isEmpty(pwdString2)) {
                    new CustomDialog(SignUpAuthCodeActivity.this).setTitle(getString(R.string.code_pwd_null))
                        .setPositiveButton(getString(R.string.ok),  new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                    .show();
                } else {
                    // Passwords are compared after trimming, so " abc" and "abc " count as equal;
                    // the trimmed values are what the request sends.
                    if (TextUtils.equals(pwdString, pwdString2)) {
                        instance = HttpInteractive.getInstance();
                        RequestParams completeParams = instance.getRequestParams();
                        completeParams.put("mobile", phone);
                        completeParams.put("code", authCodeString);
                        completeParams.put("passwd", pwdString);
                        completeParams.put("check_passwd", pwdString2);
                        // The token sent is the device IMEI as returned by MethodsUtils.getIMEI.
                        completeParams.put("token", MethodsUtils.getIMEI(this));
                        Log.e(TAG, "post reg request:\n" + phone);
                        // The loading dialog stays up until regHandler's onSuccess or onFailure
                        // dismisses it.
                        progressDialog = CustomeredProgressDialog.show(new Handler(), this, null, getString(R.string.isloading));
                        instance.post("/user/regist", completeParams, regHandler);
                    } else {
                        new CustomDialog(this).setTitle(getString(R.string.pwd_not_match))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    }
                }
            break;
        }
    }

    /**
     * 倒计时timer
     */
    private void sendMsgGetVerifyCode() {
        // 60000 ms in 1000 ms steps; the label uses millisUntilFinished / 1000 with integer
        // division, so 59500 ms left shows 59 followed by the send_again text.
        CountDownTimer timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getCode.setText((int)(millisUntilFinished / 1000) + getString(R.string.send_again));
            }

            @Override
            public void onFinish() {
                // Restoring the normal shape drawable and re-enabling the button is the only way
                // the resend button is unlocked.
                getCode.setBackgroundResource(R.drawable.send_verifycode_btn_shape);
                getCode.setText(R.string.re_send_code);
                getCode.setEnabled(true);
            }
        };
        timer.start();
    }

    /**
     * Used for server code 5: clears the code field, then finishes this activity.
     */
    private android.content.DialogInterface.OnClickListener reInputPhoneLis = new android.content.DialogInterface.OnClickListener() {
        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            authCode.setText("");
            dialog.dismiss();
            SignUpAuthCodeActivity.this.finish();
        }

    };

    /**
     * Runs after a successful registration and closes this screen plus SignUpActivity and
     * LoginActivity, which answers 3 as a log-in does. Both static INSTANCE fields must be set when
     * it runs.
     */
    private android.content.DialogInterface.OnClickListener comfirmLis = new android.content.DialogInterface.OnClickListener() {
        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();
            SignUpAuthCodeActivity.this.finish();
            SignUpActivity.INSTANCE.finish();
            LoginActivity.INSTANCE.setResult(3, null);
            LoginActivity.INSTANCE.finish();
        }

    };
    /**
     * Dismiss-only listener shared by the wrong-number dialog of both handlers and by the
     * wrong-password and creation-failed dialogs of regHandler.
     */
    private android.content.DialogInterface.OnClickListener wrongPhoneLis = new android.content.DialogInterface.OnClickListener() {
        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();
        }

    };

    /**
     * Used for code 7: closes this screen and SignUpActivity but, unlike comfirmLis, sets no
     * result on LoginActivity and leaves it open; SignUpActivity.INSTANCE must be set.
     */
    private android.content.DialogInterface.OnClickListener forceLoginLis = new android.content.DialogInterface.OnClickListener() {
        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();
            SignUpAuthCodeActivity.this.finish();
            SignUpActivity.INSTANCE.finish();
        }

    };

    /**
     * Handles /sms/code replies. Code 0 needs no action because getAuthCode has already started
     * the countdown; code 1 shows the wrong-number dialog; codes 2 to 4 are only logged.
     */
    private AsyncHttpResponseHandler authHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] head, byte[] result) {
            // Dismissed first so that the loading dialog closes even when the body cannot be
            // parsed.
            progressDialog.dismiss();
            // JsonParser.parse receives the status and raw bytes; only a String result is read
            // further, and null or any other type ends the handler silently.
            Object data = JsonParser.parse(statusCode, result, SignUpAuthCodeActivity.this);
            if (data != null && data instanceof String) {

                JSONTokener token = new JSONTokener((String)data);
                try {
                    JSONObject object = (JSONObject)token.nextValue();
                    // A reply without an integer "code" throws JSONException, which is printed and
                    // otherwise ignored.
                    int code = object.getInt("code");
                    // Codes outside 0 to 4 match no case and change nothing.
                    switch (code) {
                        case 0:
                            break;
                        case 1: {
                            new CustomDialog(SignUpAuthCodeActivity.this).setTitle(getString(R.string.wrong_phone_number))
                            .setPositiveButton(getString(R.string.ok),  wrongPhoneLis).show();
                            } break;
                      //error_type = 2: didn't set the type of auth code.
                        case 2:
                            Log.e(TAG, "Didn't set the type of auth code.");
                            break;
                        //error_type = 3: invalid type of auth code.
                        case 3:
                            Log.e(TAG, "Invalid type of auth code.");
                            break;
                        //error_type = 4 : An error occurs while server sending message.
                        case 4 :
                            Log.e(TAG, "An error occurs while server sending message.");
                            break;
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] header, byte[] data, Throwable e) {
            // A failed request only closes the loading dialog; the resend button stays locked
            // until the running countdown finishes.
            progressDialog.dismiss();
        }
    };

    /**
     * Handles /user/regist replies by mapping the server's integer code to a dialog; codes outside
     * 0 to 7 match no case and show nothing.
     */
    private AsyncHttpResponseHandler regHandler = new AsyncHttpResponseHandler()  {

        @Override
        public void onSuccess(int statusCode, Header[] head, byte[] result) {
            progressDialog.dismiss();

            Object data = JsonParser.parse(statusCode, result, SignUpAuthCodeActivity.this);
            if (data != null && data instanceof String) {

                JSONTokener token = new JSONTokener((String) data);
                try {
                    JSONObject object = (JSONObject)token.nextValue();
                    int code = object.getInt("code");
                    switch (code) {
                        case 0: {
                                // Code 0 reads "session", stores it with the phone through the
                                // shared instance and sets MedicalApplication.FIRST_LOGIN before
                                // offering comfirmLis; a missing "session" throws JSONException,
                                // which is logged below.
                                String session = object.getString("session");
                                instance.storeSession(SignUpAuthCodeActivity.this, session, phone);
                                MedicalApplication.FIRST_LOGIN = true;
                                new CustomDialog(SignUpAuthCodeActivity.this).setTitle(getString(R.string.finish_register))
                                        .setMessage(getString(R.string.finish_register_des))
                                        .setPositiveButton(getString(R.string.ok),  comfirmLis).show();
                            } break;
                        case 1: {
                            new CustomDialog(SignUpAuthCodeActivity.this).setTitle(getString(R.string.wrong_phone_number))
                            .setPositiveButton(getString(R.string.ok),  wrongPhoneLis).show();
                            } break;
                        case 2 : {
                            new CustomDialog(SignUpAuthCodeActivity.this).setTitle(getString(R.string.wrong_pwd_number))
                            .setPositiveButton(getString(R.string.ok),  wrongPhoneLis).show();

                            } break;
                        // Codes 3 and 4 share one wrong-code dialog: re-input clears the code
                        // field, and reget asks for a new code.
                        case 3 :
                        case 4 :
                                new CustomDialog(SignUpAuthCodeActivity.this).setTitle(getString(R.string.wrong_auth_code))
                                .setMessage(getString(R.string.wrong_auth_code_des))
                                .setNegativeButton(getString(R.string.re_input), new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(android.content.DialogInterface dialog, int which) {
                                        authCode.setText("");
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(getString(R.string.reget), new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(android.content.DialogInterface dialog, int which) {
                                        // The enabled state of the resend button shows whether the
                                        // countdown has ended; while it runs, the user gets a wait
                                        // toast and no request is sent.
                                        if (getCode.isEnabled()) {
                                            authCode.setText("");
                                            getAuthCode();
                                        } else {
                                            Toast.makeText(SignUpAuthCodeActivity.this, "获取验证码暂不可用，请稍等。", 5000).show();
                                        }
                                        dialog.dismiss();
                                    }
                                }).show();
                              break;

                        case 5 : {
                                String alertStr = getResources().getString(R.string.phone_re_register_des);
                                // The phone_re_register_des template gets the number through
                                // String.format, so it needs exactly one placeholder for it.
                                alertStr = String.format(alertStr, phone);
                                // Code 5 offers two choices: retrieving the password through
                                // retrievePwdLis, or entering the number again through
                                // reInputPhoneLis, which finishes this screen.
                                new CustomDialog(SignUpAuthCodeActivity.this).setTitle(getString(R.string.phone_re_register)).setMessage(alertStr)
                                        .setPositiveButton(getString(R.string.retrieve_pwd), retrievePwdLis)
                                        .setNegativeButton(getString(R.string.re_input), reInputPhoneLis)
                                        .show();
                            } break;
                        case 6 : {
                            new CustomDialog(SignUpAuthCodeActivity.this).setTitle(getString(R.string.creat_user_failed))
                            .setPositiveButton(getString(R.string.ok), wrongPhoneLis)
                            .show();
                            } break;
                        case 7 : {
                                // Code 7 sends the user to log in; forceLoginLis closes the
                                // sign-up screens.
                                new CustomDialog(SignUpAuthCodeActivity.this).setTitle(getString(R.string.created_need_login))
                                .setPositiveButton(getString(R.string.ok), forceLoginLis)
                                .show();
                            } break;
                    }
                } catch (JSONException e) {
                    // Besides a missing "code", a code-0 reply without "session" also ends up here
                    // and shows no dialog.
                    Log.e(TAG, e.getMessage());
                }

            }
        }

        @Override
        public void onFailure(int statusCode, Header[] header, byte[] data, Throwable e) {
            // A failed request only closes the loading dialog and shows nothing to the user.
            progressDialog.dismiss();
        }
    };

    /**
     * Opens GetVerifyCodeActivity with reqType "updateloginpwd" and keeps this screen open. It is
     * declared after regHandler, but regHandler reads it only when a click happens, after all
     * fields are set.
     */
    private android.content.DialogInterface.OnClickListener retrievePwdLis = new android.content.DialogInterface.OnClickListener() {
        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            startActivity(new Intent(SignUpAuthCodeActivity.this, GetVerifyCodeActivity.class).putExtra("reqType", "updateloginpwd"));
            dialog.dismiss();

        }

    };

}
