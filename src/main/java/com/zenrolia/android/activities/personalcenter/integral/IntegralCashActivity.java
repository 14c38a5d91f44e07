/*
 * Sets up a custom title bar over activity_integral_cash: the title reads the integral_cash string
 * and the back view finishes the activity through onClick.
 */
package com.zenrolia.android.activities.personalcenter.integral;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;

public class IntegralCashActivity extends BaseActivity {
	private TextView title_back, title_desc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_integral_cash);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		initViews();
	}

	private void initViews() {
		title_back = (TextView) findViewById(R.id.title_back);
		// The activity itself is the listener, so clicks arrive in onClick below, which switches
		// on the view id.
		title_back.setOnClickListener(this);
		title_desc = (TextView) findViewById(R.id.title_desc);
		title_desc.setText(getString(R.string.integral_cash));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		}
	}

}
