/*
 * Picker built on a ScrollView holding a vertical LinearLayout of fixed-height TextViews: offset
 * blank rows, one row per item, then offset blank rows. The view is exactly 2 * offset + 1 rows
 * tall, so scrolling to index * itemHeight puts item index in the middle row. After a touch ends,
 * scrollChecker polls every 50 ms until scrolling stops, snaps to the nearest row and reports a
 * changed selection. setItems and setOffset rebuild the rows and reset the selection to the first
 * item.
 */
package com.zenrolia.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Vertical picker over maps with "code" and "name". offset blank rows above and below keep the
 * chosen row in the middle; the listener gets the row index counted with those blank rows.
 */
public class WheelView extends ScrollView {

	public interface OnWheelViewListener {
		void onSelected(int selectedIndex, String code, String name);
	}

	private static final int COLOR_SELECTED = 0xff3d8bd8;
	private static final int COLOR_NORMAL = 0xff999999;

	private LinearLayout views;
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private int offset = 1;
	/**
	 * Counts child views, blank rows included, so it always equals item index + offset; 1 matches
	 * the default offset of 1, which is item 0.
	 */
	private int selectedIndex = 1;
	/**
	 * 36 dp converted to pixels in init, e.g. 108 at density 3; every row and all scroll
	 * arithmetic use it.
	 */
	private int itemHeight;
	/**
	 * Set when the scroll position must be applied again after layout, because ScrollView clamps
	 * scrollTo to the content height, which is 0 before the rows are laid out.
	 */
	private boolean pendingScroll;
	private int lastScrollY;
	private OnWheelViewListener onWheelViewListener;

	private Runnable scrollChecker = new Runnable() {
		@Override
		public void run() {
			int y = getScrollY();
			// A fling may still be moving, so the snap waits until two checks 50 ms apart see the
			// same position.
			if (y != lastScrollY) {
				lastScrollY = y;
				postDelayed(this, 50);
				return;
			}
			// Rounds to the nearest row: with itemHeight 108 and y 170, 1.57 rounds to 2 and the
			// wheel snaps to 216.
			int index = Math.round(y / (float) itemHeight);
			if (index > items.size() - 1) {
				index = items.size() - 1;
			}
			// Only an empty item list makes index -1 here, and then nothing is snapped or
			// selected.
			if (index < 0) {
				return;
			}
			smoothScrollTo(0, index * itemHeight);
			// Only real changes reach select, so settling back on the same row calls no listener.
			if (index + offset != selectedIndex) {
				select(index);
			}
		}
	};

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setVerticalScrollBarEnabled(false);
		itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
				context.getResources().getDisplayMetrics());
		views = new LinearLayout(context);
		views.setOrientation(LinearLayout.VERTICAL);
		addView(views);
	}

	public void setOffset(int offset) {
		this.offset = offset;
		// The first item becomes selected again because refresh rebuilds every row.
		selectedIndex = offset;
		refresh();
	}

	public void setItems(List<Map<String, Object>> list) {
		items.clear();
		if (list != null) {
			items.addAll(list);
		}
		selectedIndex = offset;
		refresh();
	}

	/**
	 * Selects items.get(position) and tells the listener, if one is set.
	 */
	public void setSeletion(int position) {
		if (items.isEmpty()) {
			return;
		}
		// Clamps out-of-range positions: 10 with 4 items selects index 3, and -2 selects 0.
		int index = Math.max(0, Math.min(position, items.size() - 1));
		scrollTo(0, index * itemHeight);
		// The scrollTo above is clamped if layout has not run yet, so onLayout repeats it.
		pendingScroll = true;
		select(index);
	}

	/**
	 * The index into the items, without the offset.
	 */
	public int getSeletedIndex() {
		return selectedIndex - offset;
	}

	public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
		this.onWheelViewListener = onWheelViewListener;
	}

	private void select(int index) {
		// Stores the child index; with offset 1, item 0 is reported as 1, and getSeletedIndex
		// converts back.
		selectedIndex = index + offset;
		refreshColors();
		if (onWheelViewListener != null) {
			Map<String, Object> item = items.get(index);
			onWheelViewListener.onSelected(selectedIndex, String.valueOf(item.get("code")),
					String.valueOf(item.get("name")));
		}
	}

	private void refresh() {
		views.removeAllViews();
		for (int i = 0; i < offset; i++) {
			views.addView(createView(""));
		}
		for (Map<String, Object> item : items) {
			views.addView(createView(String.valueOf(item.get("name"))));
		}
		for (int i = 0; i < offset; i++) {
			views.addView(createView(""));
		}
		refreshColors();
		// Returns to the top, which matches the selectedIndex = offset that setItems and setOffset
		// set first.
		scrollTo(0, 0);
		pendingScroll = true;
		requestLayout();
	}

	private TextView createView(String text) {
		TextView tv = new TextView(getContext());
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
		tv.setGravity(Gravity.CENTER);
		tv.setSingleLine(true);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setText(text);
		return tv;
	}

	private void refreshColors() {
		for (int i = 0; i < views.getChildCount(); i++) {
			((TextView) views.getChildAt(i)).setTextColor(i == selectedIndex ? COLOR_SELECTED : COLOR_NORMAL);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Forces the height to 2 * offset + 1 rows whatever the parent allows: offset 1 with
		// 108-px rows gives 324 px.
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Waits until the rows have real height, so the restored scroll is not clamped back to 0.
		if (pendingScroll && views.getHeight() > 0) {
			pendingScroll = false;
			scrollTo(0, (selectedIndex - offset) * itemHeight);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			lastScrollY = getScrollY();
			// Removing any earlier checker first keeps only one poll pending when touches end in
			// quick succession.
			removeCallbacks(scrollChecker);
			postDelayed(scrollChecker, 50);
		}
		return handled;
	}
}
