/*
 * Lets the user set a new mobile number, confirmed by an SMS code, for an account that is already
 * signed in. Tapping the verify label checks the number, disables the label for a 60-second
 * countdown and posts to "/sms/code"; tapping the done label checks the number and the code and
 * posts them with the current session to "/user/phone". The field phoneNum links these steps:
 * checkPhone refreshes it from the input, and both requests and the reply dialogs read it. On
 * reply code 0 the number is stored with the session, and confirming the dialog replaces the
 * earlier screens with a fresh PersonalCenterActivity.
 */
package com.zenrolia.android.activities.personalcenter.phone;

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
import com.zenrolia.android.activities.personalcenter.PersonalCenterActivity;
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
 * @ClassName: CheckPhoneActivity
 * @Description: 验证新手机号码界面
 */
public class CheckPhoneActivity extends BaseActivity {

    /**
     * Used only by the log calls in authHandler.
     */
    private static final String TAG = "CheckPhoneActivity";

    /**
     * Set in onCreate; both handlers and every request go through it, so clicks depend on onCreate
     * having run.
     */
    HttpInteractive httpInstance;

    private TextView title_back;
    private TextView title_desc;
    private TextView title_opera;

    private TextView tv_verify;
    private EditText et_input_phoneno;
    private EditText et_input_authcode;

    /**
     * Holds the trimmed input from the latest checkPhone call, even when that input was rejected;
     * handlers read it when a reply arrives, so they see the number as of the last tap.
     */
    String phoneNum;

    /**
     * Handles the "/user/phone" reply by mapping its "code" to a dialog; unlisted codes and
     * network failures (empty onFailure) show nothing.
     */
    private AsyncHttpResponseHandler phoneHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                byte[] resultAry) {
            Object object = JsonParser.parse(statusCode, resultAry,
                    CheckPhoneActivity.this);
            // Only a String result from JsonParser.parse is read as JSON; any other result is
            // dropped here.
            if (object != null && object instanceof String) {
                JSONTokener token = new JSONTokener((String) object);
                try {
                    JSONObject json = (JSONObject) token.nextValue();
                    int code = json.getInt("code");
                    switch (code) {
                    case 0:
                        // Passes the current session back unchanged with phoneNum in the slot that
                        // UpdatePhoneActivity fills from getAccount, so the stored pair now names
                        // the new number.
                        httpInstance.storeSession(CheckPhoneActivity.this,
                                httpInstance.getSession(CheckPhoneActivity.this),
                                phoneNum);
                        // Navigation waits for the user: succedLis runs only when OK is pressed.
                        new CustomDialog(CheckPhoneActivity.this)
                                .setTitle(
                                        getString(R.string.update_succed))
                                .setMessage(
                                        getString(R.string.update_phone_succed))
                                .setPositiveButton(
                                        getString(R.string.ok),
                                        succedLis).show();
                        break;
                    case 2:
                        new CustomDialog(CheckPhoneActivity.this)
                                .setTitle(
                                        getString(R.string.wrong_phone_number))
                                .setPositiveButton(
                                        getString(R.string.ok),
                                        wrongPhoneLis).show();
                        break;
                    // Codes 4 and 6 share one dialog: "re-input" clears only the code field, and
                    // "reget" asks for a new SMS code for phoneNum.
                    case 4:
                    case 6:
                        new CustomDialog(CheckPhoneActivity.this)
                                .setTitle(getString(R.string.wrong_auth_code))
                                .setMessage(
                                        getString(R.string.wrong_auth_code_des))
                                .setNegativeButton(
                                        getString(R.string.re_input),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                CheckPhoneActivity.this.et_input_authcode
                                                        .setText("");
                                                dialog.dismiss();
                                            }
                                        })
                                .setPositiveButton(
                                        getString(R.string.reget),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // tv_verify stays disabled from getAuthCode until
                                                // the countdown's onFinish, so a new code can be
                                                // requested from this dialog only once 60 seconds
                                                // have passed.
                                                if (tv_verify.isEnabled()) {
                                                    getAuthCode(phoneNum);
                                                } else {
                                                    Toast.makeText(
                                                            CheckPhoneActivity.this,
                                                    		"获取验证码暂不可用，请稍等。",
                                                            5000).show();
                                                }
                                                dialog.dismiss();
                                            }
                                        }).show();
                        break;
                    case 7:
                        String alertStr = CheckPhoneActivity.this
                                .getResources().getString(
                                        R.string.phone_re_register_des2);
                        // Inserts phoneNum into the placeholder of the phone_re_register_des2
                        // string before it is shown.
                        alertStr = String.format(alertStr, phoneNum);
                        new CustomDialog(CheckPhoneActivity.this)
                                .setTitle(
                                        getString(R.string.phone_re_register))
                                .setMessage(alertStr)
                                .setPositiveButton(
                                        getString(R.string.ok),
                                        wrongPhoneLis).show();
                        break;

                    // Any other code is ignored without feedback.
                    default:
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        // Network or HTTP failures are ignored, so the user sees no message.
        @Override
        public void onFailure(int statusCode, Header[] headers,
                byte[] responseBody, Throwable error) {

        }
    };

    /**
     * Handles the "/sms/code" reply: only code 1 reaches the user, codes 2 to 4 are logged, and
     * the rest are ignored. The countdown started in getAuthCode keeps running whatever the reply
     * is.
     */
    private AsyncHttpResponseHandler authHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                byte[] resultAry) {
            Object object = JsonParser.parse(statusCode, resultAry,
                    CheckPhoneActivity.this);
            if (object != null && object instanceof String) {
                JSONTokener token = new JSONTokener((String) object);
                try {
                    JSONObject json = (JSONObject) token.nextValue();
                    int code = json.getInt("code");
                    switch (code) {
                    case 1:
                        new CustomDialog(CheckPhoneActivity.this)
                                .setTitle(
                                        getString(R.string.wrong_phone_number))
                                .setPositiveButton(
                                        getString(R.string.ok),
                                        wrongPhoneLis).show();
                        break;
                    case 2:
                        Log.e(TAG, "Didn't set the type of auth code.");
                        break;
                    case 3:
                        Log.e(TAG, "Invalid type of auth code.");
                        break;
                    case 4:
                        Log.e(TAG,
                                "An error occurs while server sending message.");
                        break;

                    default:
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                byte[] responseBody, Throwable error) {

        }
    };

    /**
     * Only dismisses the dialog; it is shared by the wrong-number and re-registered-number
     * dialogs.
     */
    private DialogInterface.OnClickListener wrongPhoneLis = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Closes both earlier screens through their static INSTANCE fields, then opens a new
     * PersonalCenterActivity. A field is null when its screen is gone (UpdatePhoneActivity sets its
     * own to null in finish()) or was not re-created after the process was killed.
     */
    private DialogInterface.OnClickListener succedLis = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (UpdatePhoneActivity.INSTANCE != null)
                UpdatePhoneActivity.INSTANCE.finish();
            if (PersonalCenterActivity.INSTANCE != null)
                PersonalCenterActivity.INSTANCE.finish();
            // The old screens are finished first, so the PersonalCenterActivity started below is
            // the only one left; startActivity still works after finish because this activity is
            // still a valid context.
            dialog.dismiss();
            CheckPhoneActivity.this.finish();
            CheckPhoneActivity.this.startActivity(new Intent(
                    CheckPhoneActivity.this, PersonalCenterActivity.class));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_phone);

        // Obtained before any view is wired, so no click can reach a null httpInstance.
        httpInstance = HttpInteractive.getInstance();

        // Applies the custom title layout before initViews looks up the title_* views.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.custom_title);

        initViews();
    }

    /**
     * Routes taps on back, done and verify to this activity's onClick; the two EditTexts are only
     * read.
     */
    private void initViews() {
        title_back = (TextView) findViewById(R.id.title_back);
        title_back.setOnClickListener(this);

        title_desc = (TextView) findViewById(R.id.title_desc);
        title_desc.setText(R.string.check_phone);

        title_opera = (TextView) findViewById(R.id.title_opera);
        title_opera.setOnClickListener(this);
        title_opera.setVisibility(View.VISIBLE);
        title_opera.setText(R.string.done);

        tv_verify = (TextView) findViewById(R.id.tv_verify);
        tv_verify.setOnClickListener(this);

        et_input_phoneno = (EditText) findViewById(R.id.et_input_phoneno);
        et_input_authcode = (EditText) findViewById(R.id.et_input_authcode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 获取验证码
        case R.id.tv_verify:
            // checkPhone refreshes phoneNum and shows its own dialog when the number is rejected.
            if (checkPhone()) {
                getAuthCode(phoneNum);
            }
            break;
        case R.id.title_back:
            finish();
            break;
        case R.id.title_opera:
            if (checkPhone()) {
                // The code is trimmed and checked locally by MethodsUtils.authCodeVerify before
                // anything is sent.
                String code = et_input_authcode.getText().toString().trim();
                // 判断验证码是否可用
                if (MethodsUtils.authCodeVerify(code)) {
                    RequestParams newPhoneParams = httpInstance
                            .getRequestParams();
                    newPhoneParams.put("new_mobile", phoneNum);
                    newPhoneParams.put("new_code", code);
                    // The session stored by the previous password step is sent as "__session".
                    newPhoneParams.put("__session",
                            httpInstance.getSession(this));

                    Log.e("SPF", "new phone:" + phoneNum);

                    httpInstance.post("/user/phone", newPhoneParams,
                            phoneHandler);
                } else {
                    new CustomDialog(this)
                            .setTitle(getString(R.string.wrong_auth_code))
                            .setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Always overwrites phoneNum first, then returns true only if MethodsUtils.isMobileNO accepts
     * it. On false it has already shown the wrong-number dialog.
     */
    private boolean checkPhone() {
        phoneNum = et_input_phoneno.getText().toString().trim();
        // 判断手机号是否有误
        if (!MethodsUtils.isMobileNO(phoneNum)) {
            new CustomDialog(this)
                    .setTitle(getString(R.string.wrong_phone_number))
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            }).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Disables the label and starts the countdown before sending, so further taps are blocked for
     * 60 seconds whether the request succeeds or not. "type" is always sent as 3.
     */
    public void getAuthCode(String phone) {

        tv_verify.setBackgroundColor(getResources().getColor(
                R.color.get_verify_pressed));
        tv_verify.setEnabled(false);

        sendMsgGetVerifyCode();

        RequestParams authCodeparams = httpInstance.getRequestParams();

        authCodeparams.put("mobile", phone);
        authCodeparams.put("type", 3);
        httpInstance.post("/sms/code", authCodeparams, authHandler);
    }

    /**
     * 获取验证码按钮的重发倒计时
     */
    private void sendMsgGetVerifyCode() {
        // 启动倒计时
        new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The label counts down in whole seconds through integer division; for example,
                // 45300 ms left gives 45 followed by the send_again text.
                tv_verify.setText((millisUntilFinished / 1000) + getString(R.string.send_again));
            }

            @Override
            public void onFinish() {
                // Restores the label's background, text and enabled state so the user can request
                // another code.
                tv_verify.setBackgroundResource(R.drawable.send_verifycode_btn_shape);
                tv_verify.setText(R.string.re_send_code);
                tv_verify.setEnabled(true);
            }
        }.start();
    }
}
