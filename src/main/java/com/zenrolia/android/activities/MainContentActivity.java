/*
 * Runs a three-tab main screen (find doctor, account, settings) in one content area. Tab taps,
 * startup and onResume all lead to setFragment, which in one transaction detaches the shown
 * fragment and then adds or re-attaches the chosen one. The account tab opens only when
 * HttpInteractive holds a session; otherwise LoginActivity is started. Static fields in
 * MedicalApplication carry state across screens: setFragment records the tab index there, and
 * onResume reads it together with the login flags. At creation a location client also starts and
 * saves a fix to preferences.
 */
package com.zenrolia.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.doctor.FindDoctorFragment;
import com.zenrolia.android.activities.person.PersonMainFragment;
import com.zenrolia.android.framework.MedicalApplication;
import com.zenrolia.android.http.HttpInteractive;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class MainContentActivity extends FragmentActivity implements
		OnClickListener {

	ImageView meImage, findImage, settingImage;
	LinearLayout findDoc, mineDetail, settings;
	/**
	 * The last tab container tapped; onClick ignores a repeat tap on it, and setting it to null
	 * lets the next tap through.
	 */
	View currentView;
	TextView titleBack, titleOper, titleDes;
	private LocationClient locationClient = null;
	private static final String TAG_FIND_DOCTOR = "Doctor";
	private static final String TAG_ACCOUNT_DETAIL = "Mine";
	private static final String TAG_SETTINGS = "Settings";

	/**
	 * 当前所显示的fragment布局
	 */
	Fragment currentFragment;
	/**
	 * One fragment per tab, kept so that later visits re-attach it by tag instead of building a
	 * new one.
	 */
	Fragment findDocFragment, accountDetailFragment, settingFragment;
	FragmentManager fragmentManager;
	FragmentTransaction fragmentTransaction;
	
	/**
	 * Http请求类
	 */
	
	HttpInteractive httpInstance;
	
	/**
	 * The latest session read from HttpInteractive; null is treated as logged out.
	 */
	String session;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// The window feature must be requested before setContentView, and the custom title layout
		// can only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		
		
		fragmentManager = getSupportFragmentManager();
		// After a rotation or a restart the manager has restored the tabs' fragments under their
		// tags: they are taken up again, and the one still attached is the shown one.
		findDocFragment = fragmentManager.findFragmentByTag(TAG_FIND_DOCTOR);
		accountDetailFragment = fragmentManager.findFragmentByTag(TAG_ACCOUNT_DETAIL);
		settingFragment = fragmentManager.findFragmentByTag(TAG_SETTINGS);
		// If several restored fragments are still attached, the last one in this order becomes the
		// current one.
		for (Fragment f : new Fragment[] { findDocFragment, accountDetailFragment, settingFragment })
			if (f != null && !f.isDetached())
				currentFragment = f;
		httpInstance = HttpInteractive.getInstance();
		
		// initViews ends in setDefaultFrag, which uses fragmentManager and the title views, so
		// fragmentManager must already be set here.
		initViews();
		
		getLocation();

	}

	private void initViews() {

		// 动态tab的容器控件，初始化
		findDoc = (LinearLayout) findViewById(R.id.find_doc);
		mineDetail = (LinearLayout) findViewById(R.id.mine_detail);
		settings = (LinearLayout) findViewById(R.id.settings);

		findDoc.setOnClickListener(this);
		mineDetail.setOnClickListener(this);
		settings.setOnClickListener(this);

		titleBack = (TextView) findViewById(R.id.title_back);
		titleBack.setVisibility(View.INVISIBLE);
		titleOper = (TextView) findViewById(R.id.title_opera);
		titleDes = (TextView) findViewById(R.id.title_desc);

		findImage = (ImageView) findViewById(R.id.menu_find_img);
		meImage = (ImageView) findViewById(R.id.menu_me_img);
		settingImage = (ImageView) findViewById(R.id.menu_setting_img);

		titleOper.setOnClickListener(this);

		setDefaultFrag();

	}

	
	
	
	/**
	 * Requests a location with GPS enabled and a 5000 ms scan span. The listener saves the first
	 * non-null fix to the "locationinfo" preferences and then stops the client.
	 */
	private void getLocation() {
		locationClient = new LocationClient(getApplicationContext()); // 实例化LocationClient类
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(5000);
		locationClient.setLocOption(option);
		locationClient.start();
		if (locationClient != null && locationClient.isStarted()) {
			locationClient.requestLocation();
		} else
			Log.d("LocSDK3", "locClient is null or not started");
		locationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				// 保存经纬度后停止定位
				if (location != null) {
					SharedPreferences sp = getSharedPreferences("locationinfo",
							Context.MODE_PRIVATE);
					Editor editor = sp.edit();
					// The values are stored as strings by concatenation, for example 39.9 becomes
					// "39.9", so readers must parse them back.
					editor.putString("latitude", location.getLatitude() + "");
					editor.putString("longitude", location.getLongitude() + "");
					editor.commit();
					locationClient.stop();
				}

			}
		});
	}

	@Override
	public void onClick(View v) {

		// Every click hides the back text, whichever view was tapped.
		titleBack.setVisibility(View.GONE);

		switch (v.getId()) {

		// 点击右侧注销
		case R.id.title_opera:
			CharSequence opera = ((TextView) v).getText();

			// The title action logs out only while its text is the log_out string, which
			// setFragment sets only on the settings tab with a session.
			if (TextUtils.equals(getString(R.string.log_out), opera)) {

				/**
				 * 清空session
				 */
				httpInstance.clearSession(MainContentActivity.this);

				// currentView is cleared so the next tab tap is not dropped as a repeat.
				currentView = null;
				// settingFragment is dropped so the next settings visit builds and adds a new
				// fragment instead of re-attaching the old one by tag.
				settingFragment = null;
				setFragment(R.id.find_doc);
			}
			break;

		default:
			// Tapping the tab that is already shown does nothing.
			if (currentView == v) {
				break;
			}
			currentView = v;
			setFragment(v.getId());
			break;
		}
	}

	private void setDefaultFrag() {

		// With a session the account tab is shown first; without one the find-doctor tab is shown.
		session = httpInstance.getSession(MainContentActivity.this);
		
		if (session == null) {
			setFragment(R.id.find_doc);
				
		} else {
			setFragment(R.id.mine_detail);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		session = HttpInteractive.getInstance().getSession(this);
		// Cleared so that any tab tap after returning to this screen switches tabs.
		currentView = null;
		
		// A one-shot flag: it forces the find-doctor tab and is then reset, so later resumes fall
		// through to the other checks.
		if (MedicalApplication.REJECT_LOGIN) {
			
			setFragment(R.id.find_doc);
			MedicalApplication.REJECT_LOGIN = false;
		} else {
			
			Log.e("SPF1", "session present-->" + (session != null));
			Log.e("SPF1", "MedicalApplication.FIRST_LOGIN-->" + MedicalApplication.FIRST_LOGIN);
			
			// After a login with a session, the account tab is shown once and the flag is cleared.
			if (session != null && MedicalApplication.FIRST_LOGIN) {
				
				setFragment(R.id.mine_detail);
				MedicalApplication.FIRST_LOGIN = false;
			} else if (session != null && MedicalApplication.FIRST_LOGIN) {
				
				setFragment(R.id.mine_detail);
				MedicalApplication.FIRST_LOGIN = false;
			} else {
				// Otherwise only index 1 is restored; 0 and 2 leave the fragment as it is. If the
				// index is 1 but the session is gone, setFragment opens LoginActivity.
				switch (MedicalApplication.CURRENT_FRAG_IN_MAIN) {

				case 1:
					setFragment(R.id.mine_detail);
					break;

				}
			}
		}
	}

	/**
	 * Hides the title action and detaches the shown fragment. It then adds the tab's fragment on
	 * first use or re-attaches it by tag, stores the tab index 0/1/2 in CURRENT_FRAG_IN_MAIN and
	 * highlights the matching icon.
	 */
	private void setFragment(int currentFrag) {

		titleOper.setVisibility(View.GONE);
		fragmentTransaction = fragmentManager.beginTransaction();
		if (currentFragment != null) {
			fragmentTransaction.detach(currentFragment);
		}
		switch (currentFrag) {

		case R.id.find_doc:
			MedicalApplication.CURRENT_FRAG_IN_MAIN = 0;
			
			/**
			 * 初始化时应根据step的实时值，显示相应的文字
			 */
			if (FindDoctorFragment.step == 0) {
				titleDes.setText(getString(R.string.find_doctor));
			} else if (FindDoctorFragment.step == 1) {
				titleDes.setText(getString(R.string.first_treatment));
			} else {
				titleDes.setText(getString(R.string.second_treatment));
			}
			if (findDocFragment == null) {
				findDocFragment = new FindDoctorFragment();
				fragmentTransaction.add(R.id.main_content, findDocFragment,
						TAG_FIND_DOCTOR);
			} else if (currentFragment != null) {
				findDocFragment = fragmentManager
						.findFragmentByTag(TAG_FIND_DOCTOR);
				fragmentTransaction.attach(findDocFragment);
			}
			currentFragment = findDocFragment;
			menuHighlight(0);
			break;

		case R.id.mine_detail:
			MedicalApplication.CURRENT_FRAG_IN_MAIN = 1;
			session = httpInstance.getSession(MainContentActivity.this);
			// Without a session the login screen opens with from_normal set, and neither the
			// currentFragment variable nor the highlight changes.
			if (session == null) {
				
				Intent goIntent = new Intent(MainContentActivity.this,
						LoginActivity.class);
				goIntent.putExtra("from_normal", true);
				startActivity(goIntent);
				
			} else {
				titleDes.setText(R.string.me);

				if (accountDetailFragment == null) {
					accountDetailFragment = new PersonMainFragment(
							MainContentActivity.this);
					fragmentTransaction.add(R.id.main_content,
							accountDetailFragment, TAG_ACCOUNT_DETAIL);
				} else if (currentFragment != null) {
					accountDetailFragment = fragmentManager
							.findFragmentByTag(TAG_ACCOUNT_DETAIL);
					fragmentTransaction.attach(accountDetailFragment);
				}

				currentFragment = accountDetailFragment;
				menuHighlight(1);

			}
			break;

		case R.id.settings:
			MedicalApplication.CURRENT_FRAG_IN_MAIN = 2;
			titleDes.setText(R.string.setting);

			session = httpInstance.getSession(MainContentActivity.this);
			if (session != null) {
				titleOper.setText(R.string.log_out);
				// 当且仅当处于登录状态时显示注销
				titleOper.setVisibility(View.VISIBLE);
			}
			if (settingFragment == null) {
				settingFragment = new SettingFragment();
				fragmentTransaction
						.add(R.id.main_content, settingFragment, TAG_SETTINGS);
			} else if (currentFragment != null) {
				settingFragment = fragmentManager
						.findFragmentByTag(TAG_SETTINGS);
				fragmentTransaction.attach(settingFragment);
			}
			currentFragment = settingFragment;
			menuHighlight(2);
			break;

		default:
			break;
		}

		// Allowing state loss lets this run from onResume or a click after the state was saved;
		// such a change may not survive recreation.
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onBackPressed() {
		// 返回桌面而不是关闭页面
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		startActivity(homeIntent);
	}

	/**
	 * The index uses the same 0/1/2 numbering as CURRENT_FRAG_IN_MAIN: that icon is lit and the
	 * other two are dark. Any other value changes nothing.
	 */
	private void menuHighlight(int currentPos) {
		switch (currentPos) {
		case 0:
			findImage.setBackgroundResource(R.drawable.menu_find_light);
			meImage.setBackgroundResource(R.drawable.menu_me_dark);
			settingImage.setBackgroundResource(R.drawable.menu_setting_dark);
			break;

		case 1:
			meImage.setBackgroundResource(R.drawable.menu_me_light);
			findImage.setBackgroundResource(R.drawable.menu_find_dark);
			settingImage.setBackgroundResource(R.drawable.menu_setting_dark);
			break;

		case 2:
			settingImage.setBackgroundResource(R.drawable.menu_setting_light);
			findImage.setBackgroundResource(R.drawable.menu_find_dark);
			meImage.setBackgroundResource(R.drawable.menu_me_dark);
			break;
		}
	}

	@Override
	protected void onActivityResult(int request, int resultCode, Intent intent) {
		switch (resultCode) {
		default:
			break;
		}
	}
}
