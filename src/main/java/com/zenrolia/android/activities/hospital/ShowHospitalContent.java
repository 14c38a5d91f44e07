/*
 * Displays a hospital introduction built entirely from intent extras: a name, a patient user, body
 * text and an image URL. onCreate requests the custom title feature before setContentView and
 * fills the text views. It then hands the image URL to the shared ImageLoader, using options that
 * initImageLoader must already have built. The back text view finishes the activity.
 */
package com.zenrolia.android.activities.hospital;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ShowHospitalContent extends FragmentActivity implements View.OnClickListener {
	TextView hospital_content;//医院内容
	TextView hospital_name;
	TextView hospital_user;
    DisplayImageOptions options;
    ImageView hos_layout;
	TextView title_back;
	TextView title_desc;
	TextView title_opera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initImageLoader();
		// requestWindowFeature must come before setContentView, and setFeatureInt after it, for
		// the custom title layout to take effect.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.hospital_show);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		String nameString=getIntent().getStringExtra("HOS_NAME");
		String userString=getIntent().getStringExtra("HOS_USER");
		String contentString=getIntent().getStringExtra("HOS_CONTENT");
		String hos_img=getIntent().getStringExtra("HOS_IMG");
		hospital_content=(TextView)findViewById(R.id.hospital_content);
		hospital_name=(TextView)findViewById(R.id.hospital_name);
		hospital_user=(TextView)findViewById(R.id.hospital_user);
		// Four leading spaces indent the first line of the content, and a missing extra shows as "
		// null".
		hospital_content.setText("    "+contentString);
		// With no HOS_USER extra the patient line is cleared, so no label appears without a name.
		if (userString!=null) {
			hospital_user.setText("患者："+userString);
		}else{
			hospital_user.setText("");
		}
		hospital_name.setText(nameString);
		hos_layout=(ImageView)findViewById(R.id.hospital_top_info);
		title_back=(TextView)findViewById(R.id.title_back);
		title_desc=(TextView)findViewById(R.id.title_desc);
		title_opera=(TextView)findViewById(R.id.title_opera);
		title_back.setVisibility(View.VISIBLE);
		title_back.setOnClickListener(this);
		// This listener replaces the one set on the line above, so tapping back finishes the
		// activity.
		title_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();
			}
			
		});
		// HOS_IMG must be present, since trim is called on it before loading.
		ImageLoader.getInstance().displayImage(hos_img.trim(),hos_layout,options);
		title_desc.setText("医院简介");
		
	}
	
     public void initImageLoader() {
			// Sets no placeholder drawables for loading, an empty URI or failure, and keeps the
			// bitmap out of the memory cache.
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(null)
			.showImageForEmptyUri(null)
			.showImageOnFail(null)
			.cacheInMemory(false)
			.build();
		}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onClick(View arg0) {
		
	}
}
