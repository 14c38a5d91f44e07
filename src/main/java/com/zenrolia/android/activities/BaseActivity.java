/*
 * Base screen for the activities: onCreate requests a custom window title and stores
 * HttpInteractive.getInstance() in httpInstance, and the click handler does nothing until a
 * subclass overrides it.
 */
package com.zenrolia.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.zenrolia.android.http.HttpInteractive;

public class BaseActivity extends Activity implements View.OnClickListener{
	public HttpInteractive httpInstance;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before a subclass calls setContentView, so subclasses call super.onCreate
		// first.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		httpInstance = HttpInteractive.getInstance();
	}
	@Override
	public void onClick(View v) {}

}
