/*
 * Does only the base Activity setup and sets no content view, so its window stays empty.
 */
package com.zenrolia.android.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * 网页展示界面
 *
 */
public class WebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
