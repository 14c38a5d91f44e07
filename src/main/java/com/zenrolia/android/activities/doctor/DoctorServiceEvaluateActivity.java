/*
 * Service-rating screen with a custom title bar: the title shows the evaluate-service text and a
 * visible submit action. Both back and submit only finish the activity; no rating is read or sent
 * here.
 */
package com.zenrolia.android.activities.doctor;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;

/**
 * 医生服务评分
 * 
 */
public class DoctorServiceEvaluateActivity extends BaseActivity {

	TextView titleBack;
	TextView titleDes;
	TextView titleOpre;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_evaluate_doct);
		// Puts the custom_title layout in the window's custom title area.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		initViews();
	}

	private void initViews() {
		titleBack = (TextView) findViewById(R.id.title_back);
		titleDes = (TextView) findViewById(R.id.title_desc);
		titleOpre = (TextView) findViewById(R.id.title_opera);

		titleOpre.setVisibility(View.VISIBLE);

		titleDes.setText(R.string.evaluate_service);
		titleOpre.setText(R.string.submit);

		// BaseActivity must implement View.OnClickListener for this to compile; clicks route to
		// onClick below.
		titleBack.setOnClickListener(this);
		titleOpre.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;

		// Submit closes the screen just like back.
		case R.id.title_opera:
			finish();
			break;

		default:
			break;
		}
	}
}
