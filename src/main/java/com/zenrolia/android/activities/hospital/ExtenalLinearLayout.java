/*
 * Stores a list of views and inserts them as children of this LinearLayout in list order; a null
 * or empty list is stored but adds nothing.
 */
package com.zenrolia.android.activities.hospital;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ExtenalLinearLayout extends LinearLayout {
	ArrayList<View> views;

	public ExtenalLinearLayout(Context context) {
		super(context);
	}

	public ExtenalLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ExtenalLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewsList(ArrayList<View> tempList) {
		views = tempList;
		if (views == null || views.size() == 0)
			return;
		for (int i = 0; i < views.size(); i++) {
			// Each view goes in at its list index, so the list lands ahead of any existing
			// children: existing A plus list [X, Y] gives X, Y, A.
			this.addView(views.get(i), i);
		}
	}
}
