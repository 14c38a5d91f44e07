/*
 * Draws a TextView whose left compound drawable and text move as one block. Before the normal
 * draw, the canvas is shifted horizontally by the position taken from the align_position attribute
 * or from setDrawablePosition.
 */
package com.zenrolia.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenrolia.android.R;

public class DrawableTextView extends TextView {

	public static final int POSITION_LEFT = 0;
	public static final int POSITION_CENTER = 1;
	public static final int POSITION_RIGHT = 2;
	
	private int position;
	
	public DrawableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.DrawableText);
		// It defaults to left when the attribute is absent.
		position = tArray.getInt(R.styleable.DrawableText_align_position, POSITION_LEFT);
		tArray.recycle();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable[] drawables = getCompoundDrawables();
        // Without a left drawable the text is drawn with no shift at all.
        if (drawables != null && drawables[0] != null) {
        	String text = getText().toString();
        	float textWidth = getPaint().measureText(text);
        	int drawableWidth = drawables[0].getIntrinsicWidth();
        	int drawablePadding = getCompoundDrawablePadding();
        	// This is the width of the block being placed; for example, a 48-pixel drawable, 100
        	// pixels of text and 12 pixels of padding give 160.
        	float totalWidth = drawableWidth + textWidth + drawablePadding;
        	switch (position) {
			case POSITION_LEFT:
				canvas.translate(0, 0);
				break;
			case POSITION_CENTER:
				// Centers the block, so a 400-pixel view with the 160-pixel block above gives (400
				// - 160) / 2 = 120.
				float dx = (this.getWidth() - totalWidth) / 2;
				canvas.translate(dx, 0);
				break;
			default:
				// Any value other than 0 or 1 lands here and centers the block at two thirds of
				// the width; the same numbers give (1600 - 480) / 6 ≈ 186.7.
				float dx1 = (4*this.getWidth() - 3*totalWidth) / 6;
				canvas.translate(dx1, 0);
				break;
			}
        }  
		super.onDraw(canvas);
    }
	
	public void setDrawablePosition(int position) {
		this.position = position;
	}

}
