/*
 * First step of changing the phone number: the user re-enters the password, which is posted with
 * the stored account and an IMEI token to "/user/login". On code 0 the new session is stored and
 * CheckPhoneActivity is opened on top of this screen. isRequsting and the progress dialog are set
 * when a request starts and reset by either callback. INSTANCE exposes the live screen so
 * CheckPhoneActivity can close it; it is set in onCreate and cleared in finish.
 */
package com.zenrolia.android.activities.personalcenter.phone;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import com.zenrolia.android.widgets.CustomeredProgressDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * @ClassName: UpdatePhoneActivity
 * @Description: 修改手机号界面
 */
public class UpdatePhoneActivity extends BaseActivity {

    private TextView title_back;
    private TextView title_desc;
    private TextView title_opera;
    private EditText pwd_edit;

    /**
     * Read by CheckPhoneActivity's success listener to close this screen.
     */
    public static UpdatePhoneActivity INSTANCE; 
    /**
     * Stays true from the post until a callback runs, so a second login cannot start while one is
     * pending.
     */
    boolean isRequsting = false;
    private HttpInteractive httpInstance;
    /**
     * Created only in onClick right after the post; the callbacks run later on the main thread, so
     * it is set by the time they dismiss it.
     */
    ProgressDialog dialog;

    AsyncHttpResponseHandler loginHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                byte[] resultAry) {
            
            // Reset before the body is parsed, so every reply permits another attempt.
            isRequsting = false;
            dialog.dismiss();//请求结束，关闭等待框

            Object object = JsonParser.parse(statusCode, resultAry,
                    UpdatePhoneActivity.this);

            // An Integer result from JsonParser.parse carries no body to read, so handling stops.
            if (object instanceof Integer)
                return;

            if (object instanceof String) {
                JSONTokener token = new JSONTokener((String) object);
                try {
                    JSONObject json = (JSONObject) token.nextValue();
                    int code = json.getInt("code");
                    switch (code) {
                    case 0:
                        // Replaces the stored session with the one in the reply and keeps the
                        // account unchanged.
                        httpInstance.storeSession(UpdatePhoneActivity.this, 
                        		json.getString("session"), 
                        		httpInstance.getAccount(UpdatePhoneActivity.this));
                        // This screen is not finished; it stays below CheckPhoneActivity until
                        // that screen closes it through INSTANCE.
                        Intent intent = new Intent(UpdatePhoneActivity.this,CheckPhoneActivity.class);
						startActivity(intent);
                                break;
                    // Every non-zero code is shown as a wrong password.
                    default:
                        new CustomDialog(UpdatePhoneActivity.this)
                                .setTitle(
                                        getString(R.string.wrong_passwd))
                                .setPositiveButton(
                                        getString(R.string.ok), new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).show();
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                byte[] resultAry, Throwable error) {
            // A failed request resets the flag and closes the dialog, with no message.
            isRequsting = false;
            dialog.dismiss();//登录失败，关闭等待框
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_phone);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.custom_title);

        initViews();

        httpInstance = HttpInteractive.getInstance();
        // Published only after the views and httpInstance are set up.
        INSTANCE = this;
    }

    private void initViews() {
        title_back = (TextView) findViewById(R.id.title_back);
        title_back.setOnClickListener(this);

        title_desc = (TextView) findViewById(R.id.title_desc);
        title_desc.setText(R.string.update_phone);

        title_opera = (TextView) findViewById(R.id.title_opera);
        title_opera.setOnClickListener(this);

        // Its text is sent as "passwd".
        pwd_edit = (EditText) findViewById(R.id.pwd_edit);

        title_opera.setVisibility(View.VISIBLE);
        title_opera.setText(R.string.next);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_back:
            finish();
            break;
        case R.id.title_opera:
            // Trimmed first, so a password of only spaces counts as empty and checkPwd rejects it.
            String passwd = pwd_edit.getText().toString().trim();
            if (checkPwd(passwd)) {
                // Taps made while a login is pending are ignored.
                if (!isRequsting) {
                    RequestParams param = httpInstance.getRequestParams();
                    param.put("mobile", httpInstance.getAccount(this));
                    param.put("passwd", passwd);
                    // The "token" value comes from MethodsUtils.getIMEI.
                    param.put("token", MethodsUtils.getIMEI(this));
                    isRequsting = true;
                    httpInstance.post("/user/login", param, loginHandler);
                    // The wait dialog appears right after the request is sent and stays until one
                    // of the callbacks dismisses it.
                    dialog = CustomeredProgressDialog.show(new Handler(), this, null,getString(R.string.isloading));//提交动作，显示等待框
                    dialog.show();
                }
            }
            break;
        }
    }

    private boolean checkPwd(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            new CustomDialog(this)
                    .setTitle(getString(R.string.pwd_null))
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            }).show();
            return false;
        } else
            return true;
    }

    @Override
    public void finish() {
        super.finish();
        INSTANCE = null;
    }
}
