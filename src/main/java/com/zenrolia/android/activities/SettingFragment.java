/*
 * Settings tab that inflates its layout, registers itself as click listener on five rows, and
 * opens the matching screen when a row is tapped. onResume reads the stored session each time the
 * fragment becomes visible and shows either the login prompt or the account name. onClick reuses
 * that cached session to choose between the login screen and the personal center.
 */
package com.zenrolia.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.personalcenter.PersonalCenterActivity;
import com.zenrolia.android.http.HttpInteractive;

public class SettingFragment extends Fragment implements View.OnClickListener {

	/** 点击登录跳转到登录界面，点击是个人中心，进入个人资料界面 */
	View loginView;

	TextView personOrLogin;

	/** 服务评分 */
	View gradedView;

	/** 投诉建议 */
	View complain;

	/** 用户协议 */
	View user_protocol;
	
	/** 关于我们 */
	View aboutUs;

	Activity mContext;
	HttpInteractive instance;
	String session;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so initViews wires listeners on the returned root before it
		// becomes the fragment's view.
		return initViews(inflater.inflate(R.layout.fragment_setting, null));
	}

	private View initViews(View root) {
		instance = HttpInteractive.getInstance();
		// The hosting activity is captured here so the rating row can use it for the package name
		// and the Toast.
		mContext = getActivity();
		gradedView = root.findViewById(R.id.graded);
		gradedView.setOnClickListener(this);
		loginView = root.findViewById(R.id.login_personal);
		personOrLogin = (TextView) root.findViewById(R.id.login_or_person_text);
		loginView.setOnClickListener(this);
		complain = root.findViewById(R.id.complain);
		complain.setOnClickListener(this);
		aboutUs = root.findViewById(R.id.about_us);
		aboutUs.setOnClickListener(this);
		user_protocol = root.findViewById(R.id.user_protocol);
		user_protocol.setOnClickListener(this);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume, so coming back from login or logout updates both the row text
		// and the branch onClick takes.
		session = instance.getSession(getActivity());
		if (session == null) {
			personOrLogin.setText(R.string.login_or_register);
		} else {
			personOrLogin.setText(instance.getAccount(getActivity()));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			getActivity().finish();
			break;
		case R.id.login_personal:
			if (session == null) {
				Intent intentHere = new Intent(getActivity(),
						LoginActivity.class);
				// Tells LoginActivity it was opened from this settings row.
				intentHere.putExtra("from_normal", true);
				startActivity(intentHere);
			} else
				startActivity(new Intent(getActivity(),
						PersonalCenterActivity.class));
			break;
		case R.id.complain:
			startActivity(new Intent(getActivity(), ComplainActivity.class));
			break;
		case R.id.graded:
			Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// The intent is launched with the new-task flag set.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No app store on the device.
				Toast.makeText(mContext, "未找到应用市场。", 5000).show();
			}
			break;
		case R.id.about_us:
			startActivity(new Intent(getActivity(), AboutUSActivity.class));
			break;
		case R.id.user_protocol:
			startActivity(new Intent(getActivity(), UserAgreementActivity.class));
			break;
		}
	}

}
