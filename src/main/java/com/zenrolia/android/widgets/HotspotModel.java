/*
 * ImageView subclass that adds nothing beyond the constructor used for XML inflation.
 */
package com.zenrolia.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HotspotModel extends ImageView{

	public HotspotModel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
