/*
 * Shows the password menu. Tapping either row opens UpdatePwdActivity, with reqType
 * "updateloginpwd" for the login password and "updatepaypwd" for the pay password, and back
 * finishes. INSTANCE refers to this screen from onCreate until finish resets it.
 */
package com.zenrolia.android.activities.personalcenter.password;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;

public class PwdManageActivity extends BaseActivity{
	private TextView title_back,title_desc;
	private RelativeLayout rl_update_login_pwd,rl_update_pay_pwd;
	/**
	 * Static handle to the open screen; it is assigned after initViews in onCreate and set back to
	 * null in finish.
	 */
	public static  PwdManageActivity INSTANCE=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_psdmanage);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		initViews();
		INSTANCE=this;
	}
	private void initViews(){
		title_back = (TextView) findViewById(R.id.title_back);
		title_back.setOnClickListener(this);
		title_desc=(TextView) findViewById(R.id.title_desc);
		title_desc.setText(R.string.psd_manage);
		
		rl_update_login_pwd=(RelativeLayout) findViewById(R.id.rl_update_login_pwd);
		rl_update_login_pwd.setOnClickListener(this);
		
		rl_update_pay_pwd=(RelativeLayout) findViewById(R.id.rl_update_pay_pwd);
		rl_update_pay_pwd.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.title_back:finish();break;
		case R.id.rl_update_login_pwd:
			// Both rows open the same screen; only the reqType string differs between them.
			startActivity(new Intent(this,UpdatePwdActivity.class).putExtra("reqType", "updateloginpwd"));
			break;
		case R.id.rl_update_pay_pwd:
			startActivity(new Intent(this,UpdatePwdActivity.class).putExtra("reqType", "updatepaypwd"));
			break;
		}
		
	}
	@Override
	public void finish() {
		// Cleared before super.finish, so INSTANCE does not keep a reference to this screen after
		// it closes.
		INSTANCE=null;
		super.finish();
	}
}
