/*
 * Draws the ImageView's picture clipped to a circle and, when the border width is above zero,
 * strokes a ring in the border colour around it. The constructors read both styled attributes
 * once, into borderWidth and borderPaint. onDraw rebuilds the clip path from the current size on
 * every pass, so a resized view needs no extra hook.
 */
package com.zenrolia.android.widgets.circularimage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenrolia.android.R;

/**
 * A round ImageView with a ring of border_width in border_color around the picture.
 */
public class CircleImageView extends ImageView {

	private Path circle = new Path();
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int borderWidth;

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		// A missing attribute gives width 0, which leaves out the ring entirely; a missing colour
		// falls back to black.
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK));
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		circle.reset();
		// The picture's circle shrinks by the whole border width so the picture ends where the
		// ring begins. For a 100x60 view with a 4 px border, radius is 30, so the picture is
		// clipped to radius 26.
		circle.addCircle(cx, cy, radius - borderWidth, Path.Direction.CW);
		// The save/restore pair keeps the clip from covering the ring drawn afterwards.
		canvas.save();
		canvas.clipPath(circle);
		super.onDraw(canvas);
		canvas.restore();
		if (borderWidth > 0) {
			// The stroke is centred on its path, so a radius of 30 - 4/2 = 28 paints from 26 to
			// 30, meeting the picture's edge exactly.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}
}
