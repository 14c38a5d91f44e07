/*
 * Signs a user in with a mobile number and password and reports the outcome to whatever started
 * it. The login button and the keyboard's done action both call checkAccountPwd, which fills
 * usernameStr and pwdStr, and then post them to /user/login with loginHandler. On code 0 the
 * session is stored, the main screen opens only when the from_normal extra was true, and the
 * activity finishes with result 3; other codes show a dialog and keep it open. Backing out sets
 * MedicalApplication.REJECT_LOGIN and result -3, and INSTANCE refers to the activity from onCreate
 * until finish.
 */
package com.zenrolia.android.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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

public class LoginActivity extends BaseActivity
{
	TextView mTitleBack,mTitleDes,mSingUpBtn,mForgotBtn;
	Button mLoginBtn;
	ImageView mQQLoginBtn,mWechatLoginBtn,mBlogLoginBtn;
	/**
	 * Set in onCreate and cleared in finish, so it is non-null only while this screen has not been
	 * finished.
	 */
	public static LoginActivity INSTANCE=null;
	String usernameStr,pwdStr;
	EditText username,pwd;
	HttpInteractive httpInstance;
	ProgressDialog progressDialog;
	boolean fromeNormalLogin=false;//是从登录页面第一次正常显示,还是从别的页面触发的登录,只有前者跳转到主页面.
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		initViews();
		INSTANCE=this;
		httpInstance = HttpInteractive.getInstance();
		
		
		// A missing extra counts as false, so a caller must pass true for a successful login to
		// open the main screen.
		fromeNormalLogin = this.getIntent().getBooleanExtra("from_normal", false);
		
	}
	private void initViews()
	{
		mTitleBack = (TextView) findViewById(R.id.title_back);
		mTitleDes = (TextView) findViewById(R.id.title_desc);
		mLoginBtn = (Button) findViewById(R.id.login_btn);
		mSingUpBtn = (TextView) findViewById(R.id.sing_up_btn);
		mForgotBtn = (TextView) findViewById(R.id.forgot_pwd);
		mQQLoginBtn = (ImageView) findViewById(R.id.qq_login);
		mBlogLoginBtn = (ImageView) findViewById(R.id.weibo_login);
		mBlogLoginBtn = (ImageView) findViewById(R.id.weibo_login);
		username = (EditText) findViewById(R.id.username);
		pwd = (EditText) findViewById(R.id.pwd);
		
		mTitleDes.setText(R.string.login);
		
		mTitleBack.setOnClickListener(this);
		mLoginBtn.setOnClickListener(this);
		mSingUpBtn.setOnClickListener(this);
		mForgotBtn.setOnClickListener(this);
		mQQLoginBtn.setOnClickListener(this);
		mBlogLoginBtn.setOnClickListener(this);
		
		pwd.setOnEditorActionListener(actionListener);
		
	}
	
	private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener()
	{
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// The done action from the password field runs the same check and request as the login
			// button. Returning false lets the default handling continue.
			if(actionId == EditorInfo.IME_ACTION_DONE)
			{
				if(checkAccountPwd())
				{
					// Relies on checkAccountPwd having just refreshed usernameStr and pwdStr.
					RequestParams params = httpInstance.getRequestParams();
					params.put("mobile", usernameStr);
					params.put("passwd", pwdStr);
					// The device identifier from MethodsUtils.getIMEI is sent as the token.
					params.put("token", MethodsUtils.getIMEI(LoginActivity.this));
					progressDialog = CustomeredProgressDialog.show(new Handler(), LoginActivity.this, null, 
							getString(R.string.isloading));
					httpInstance.post("/user/login", params, loginHandler);
				}
				
			}
			return false;
		}
	};
	
	
	
	
	@Override
	public void onClick(View v)
	{
		
		switch (v.getId())
		{
		
			case R.id.login_btn:
				// Same request as the done action in actionListener, so a change to one should go
				// to both.
				if(checkAccountPwd())
				{
					RequestParams params = httpInstance.getRequestParams();
					params.put("mobile", usernameStr);
					params.put("passwd", pwdStr);
					params.put("token", MethodsUtils.getIMEI(LoginActivity.this));
					progressDialog = CustomeredProgressDialog.show(new Handler(), LoginActivity.this, null, 
							getString(R.string.isloading));
					httpInstance.post("/user/login", params, loginHandler);
				}
				break;
			case R.id.forgot_pwd:
				startActivity(new Intent(LoginActivity.this,GetVerifyCodeActivity.class).putExtra("reqType", "updateloginpwd"));
				break;
			case R.id.sing_up_btn:
				startActivity(new Intent(LoginActivity.this,SignUpActivity.class));
				break;
			case R.id.title_back:
				// onBackPressed sets this flag again and also sets result -3.
				MedicalApplication.REJECT_LOGIN = true;
				onBackPressed();
				break;
			case R.id.qq_login:
				
				break;
			case R.id.weibo_login:
				
				break;
		
			default:
				break;
		}
		
	}
	AsyncHttpResponseHandler loginHandler = new AsyncHttpResponseHandler()
	{
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] resultAry)
		{
			// Dismissed before parsing, so every outcome below, including a JSON error, clears the
			// dialog.
			progressDialog.dismiss();
			Object obj  = JsonParser.parse(statusCode, resultAry, LoginActivity.this);
			
			// Only a String result is parsed; an Integer result is skipped.
			if(!(obj instanceof Integer))
			{
				if(obj instanceof String)
				{
					JSONTokener jsonParser = new JSONTokener((String) obj);
					try
					{
						JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
						int code = jsonObj.getInt("code");
						switch (code)
						{
							case 0:
								String session = jsonObj.getString("session");
								
								// The session is stored with the trimmed number that was sent,
								// read from the field checkAccountPwd filled.
								httpInstance.storeSession(LoginActivity.this, session,usernameStr);
								if(fromeNormalLogin)//如果登录成功,打开主页面,其他页面等待登录返回的结果
								{
									startActivity(new Intent(LoginActivity.this, MainContentActivity.class));
									MedicalApplication.FIRST_LOGIN = true;
								}
								
								// Result 3 is set whether or not the main screen was opened, so a
								// caller such as GuideAdvisoryActivity can reload its data.
								LoginActivity.this.setResult(3,null);
								LoginActivity.this.finish();
								break;
							// Number not registered: when the dialog closes, focus returns to the
							// number field with the cursor at its end.
							case 3:
								new CustomDialog(LoginActivity.this).setTitle(getString(R.string.not_registered))
								.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
								{
									
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										username.requestFocus();
										username.setSelection(username.getText().length());
										dialog.dismiss();
									}
								}).show();
								break;
							case 2:
							case 4:
								new CustomDialog(LoginActivity.this).setTitle(getString(R.string.wrong_passwd))
								.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
								{
									
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								}).show();
								break;
							case 1://手机号码格式错误
								new CustomDialog(LoginActivity.this).setTitle(getString(R.string.wrong_phone_number))
								.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
								{
									
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								}).show();
								break;
							// Any other code, including unknown ones, shows the generic failure
							// dialog and the screen stays open.
							default:
								new CustomDialog(LoginActivity.this).setTitle(getString(R.string.login_failed))
								.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
								{
									
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								}).show();
								break;
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
			
		}
		
		@Override
		public void onFailure(int statusCode, Header[] header, byte[] responceStr,
				Throwable error)
		{
			// A network failure only closes the dialog, and no message is shown.
			progressDialog.dismiss();
		}
	};
	/**
	 * Returns true only when both trimmed fields are non-empty and the number passes
	 * MethodsUtils.isMobileNO; otherwise it shows one dialog and returns false. It also overwrites
	 * usernameStr and pwdStr, which the request and loginHandler read, so it must run before the
	 * request is built.
	 */
	private boolean checkAccountPwd()
	{
		boolean pass = false;
		usernameStr = username.getText().toString().trim();
		// The password is trimmed too, so leading and trailing spaces are never sent.
		pwdStr = pwd.getText().toString().trim();
		if(!TextUtils.isEmpty(usernameStr) && !TextUtils.isEmpty(pwdStr))
		{
			if(MethodsUtils.isMobileNO(usernameStr))
			{
				pass = true;
			}else
			{
				new CustomDialog(LoginActivity.this).setTitle(getString(R.string.wrong_phone_number))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).show();
				
			}
		}
		else
		{
			new CustomDialog(LoginActivity.this).setTitle(getString(R.string.account_pwd_null))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					}).show();
		}
		return pass;
	}
	
	@Override
	public void onBackPressed()
	{
		MedicalApplication.REJECT_LOGIN = true;
		// -3 tells the caller the login was abandoned, which GuideAdvisoryActivity checks in
		// onActivityResult.
		setResult(-3,null);
		super.onBackPressed();
	}
	@Override
	public void finish()
	{
		// Clearing INSTANCE here covers every exit that goes through finish, including the success
		// path in loginHandler.
		INSTANCE=null;
		super.finish();
	}
}
