/*
 * Builds a dialog from the custom_dialog layout, centered and sized to the screen width minus 150
 * pixels, that back presses cannot cancel. Callers chain setTitle, setMessage, setPositiveButton
 * and setNegativeButton, and each returns the same dialog. A view is shown only when its setter
 * gets non-null text. Button taps are forwarded to DialogInterface.OnClickListener callbacks with
 * this dialog and the matching BUTTON_ constant.
 */
package com.zenrolia.android.widgets;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenrolia.android.R;

public class CustomDialog extends Dialog {

	private TextView tv_title;
	private TextView tv_message;
	private Button btn_ok;
	private Button btn_cancel;
	private View divider;
	
	/**
	 * Kept in fields because the click handlers read the listener at tap time, so the listener
	 * most recently stored is the one called.
	 */
	private DialogInterface.OnClickListener positiveButtonClickListener;
	private DialogInterface.OnClickListener negativeButtonClickListener;
	
	public static final int SINGLE_MODE = 0;
	public static final int DOUBLE_MODE = 1;
	
	private View layout;
	
	@SuppressLint("InflateParams")
	public CustomDialog(Context context) {
		super(context, R.style.CustomDialog);
		layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
		setContentView(layout);
		DisplayMetrics metric = context.getResources().getDisplayMetrics();
		int width = metric.widthPixels; 
		Window window = this.getWindow();
	    WindowManager.LayoutParams params = window.getAttributes();
		// This is in pixels, not dp, so a 1080-pixel-wide screen gives a 930-pixel dialog at any
		// density.
		params.width = width - 150; // 宽度
	    params.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
	    params.gravity = Gravity.CENTER;
	    window.setAttributes(params);
	    // The buttons do not dismiss on their own, so the dialog stays until a button listener or
	    // the caller dismisses it.
	    this.setCancelable(false);
		
		tv_title = (TextView) layout.findViewById(R.id.tv_title);
		tv_message = (TextView) layout.findViewById(R.id.tv_message);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		divider = findViewById(R.id.divider);
	}
	
	public CustomDialog setTitle(String title) {
		if (title != null) {
			tv_title.setText(title);
			tv_title.setVisibility(View.VISIBLE);
		}
		return this;
	}
	
	public CustomDialog setMessage(String msg) {
		if (msg != null) {
			tv_message.setText(msg);
			tv_message.setVisibility(View.VISIBLE);
		}
		return this;
	}
	
	/**
	 * Null text leaves the button as the layout defines it. Text with a null listener shows the
	 * button but attaches no click handler.
	 */
	public CustomDialog setPositiveButton(String positiveButtonText, final OnClickListener listener) {
		this.positiveButtonClickListener = listener;
		if (positiveButtonText != null) {
			btn_ok.setText(positiveButtonText);
			btn_ok.setVisibility(View.VISIBLE);
			if (listener != null) {
				btn_ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						positiveButtonClickListener.onClick(getInstance(), BUTTON_POSITIVE);
					}
				});
			}
		}
		return this;
	}
	
	/**
	 * Inside the anonymous View.OnClickListener, this is the listener object, so the callback gets
	 * the outer dialog through this method.
	 */
	private CustomDialog getInstance() {
		return CustomDialog.this;
	}
	
	public CustomDialog setNegativeButton(String negativeButtonText, final OnClickListener listener) {
		this.negativeButtonClickListener = listener;
		if (negativeButtonText != null) {
			btn_cancel.setText(negativeButtonText);
			btn_cancel.setVisibility(View.VISIBLE);
			// The divider appears only together with the negative button and separates it from the
			// positive one.
			divider.setVisibility(View.VISIBLE);
			if (listener != null) {
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						negativeButtonClickListener.onClick(getInstance(), BUTTON_NEGATIVE);
					}
				});
			}
		}
		return this;
	}
	
}
