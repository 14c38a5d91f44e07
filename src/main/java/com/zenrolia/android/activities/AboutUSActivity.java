/*
 * Shows an about page: with the shared custom title bar it sets the title text, loads a fixed
 * remote page into the WebView, and closes the screen when the title's back label is tapped.
 */
package com.zenrolia.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenrolia.android.R;

public class AboutUSActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreement);
		// Fills the custom title requested in BaseActivity.onCreate; the title views looked up
		// next are found only after this call.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		TextView title = (TextView)findViewById(R.id.title_desc);
		TextView backBtn = (TextView)findViewById(R.id.title_back);
		title.setText(R.string.about_us);
		WebView mContent = (WebView) findViewById(R.id.wb);
		mContent.loadUrl("http://hospital.example/hospital/about");
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			finish();
			}
		});
	}

}
