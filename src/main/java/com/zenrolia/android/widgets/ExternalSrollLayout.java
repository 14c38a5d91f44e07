/*
 * Vertical layout whose content scrolls up over a header. The first child's height is the furthest
 * it scrolls, and currentDistance tracks how far it has scrolled. onInterceptTouchEvent refreshes
 * that limit and claims drags that pass the touch slop. onTouchEvent scrolls within the range and,
 * on release, tweenTotop animates to fully open or fully collapsed. computeScroll steps that
 * animation frame by frame and reports progress to the optional OnScollStateListener.
 */
package com.zenrolia.android.widgets;

import android.content.Context;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class ExternalSrollLayout extends LinearLayout {
	boolean isScrollComplate = false;
	boolean scrollEnable = true;

	/**
	 * When false, touches are never intercepted, so children keep their gestures. The layout still
	 * scrolls on touches that reach its own onTouchEvent.
	 */
	public void setScrollEnable(boolean enable) {
		scrollEnable = enable;
	}

	public interface OnScollStateListener {

		/**
		 * 
		 * @param distance
		 *            the distance will be scrolled from the top
		 * @param maxDistance
		 *            the maxDistance of mysScroller
		 * @param isComplate
		 *            the mysScroller is stop or not .if is stop the value is
		 *            true.else the value is false.
		 */
		void OnScollStateChange(int distance, int maxDistance, boolean isComplate);
	}

	private Scroller mysScroller;
	/**
	 * Scroll offset from the top, held between 0 and maxDistance, which is the first child's
	 * height.
	 */
	int currentDistance;
	int maxDistance;
	boolean istween = false;
	OnScollStateListener sListener;
	final String TAG = "sss";

	public void setOnSrocllStateListener(OnScollStateListener sl) {
		this.sListener = sl;
	}

	/**
	 * 这里注意： 你的自定义显示view必须在xml中定义好对应顺序，也就是onLayout中放置的顺序。
	 */
	public ExternalSrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int pwidth = MeasureSpec.getSize(widthMeasureSpec);
		int pheight = MeasureSpec.getSize(heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(pwidth, pheight);
	}

	private void initView() {
		setWillNotDraw(false);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		setFocusable(true);
		setOrientation(LinearLayout.VERTICAL);
		final Context context = getContext();
		mysScroller = new Scroller(context, sInterpolator);
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
		minVelocity = configuration.getScaledMinimumFlingVelocity();
		maxVelocity = configuration.getScaledMaximumFlingVelocity();
		float density = context.getResources().getDisplayMetrics().density;
		mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * density);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// Children except the last are stacked top to bottom at their measured sizes.
		int count = getChildCount();
		int top = 0;
		for (int i = 0; i < count - 1; i++) {
			View view = getChildAt(i);
			int w = view.getMeasuredWidth();
			int h = view.getMeasuredHeight();
			view.layout(0, top, w, top + h);
			top += h;
		}
		// With three children, child 2 is placed below child 1 and given the layout's height minus
		// child 1's height. For example, height 1000 with children of 200 and 100 puts it at 300
		// to 1200, so after scrolling 200 it fills 100 to 1000 exactly.
		if (count >= 3) {
			View topView = getChildAt(1);
			View buttomView = getChildAt(2);
			int toph = topView.getMeasuredHeight();
			buttomView.layout(0, top, buttomView.getMeasuredWidth(), getHeight() - toph + top);
		}
	}

	@Override
	public void computeScroll() {
		if (mysScroller.computeScrollOffset()) {
			scrollTo(mysScroller.getCurrX(), mysScroller.getCurrY());
			// dy is the scroller's movement since the previous frame. tweenTotop sets tweenY to
			// the start position, so the first step is measured from there.
			int dy = mysScroller.getCurrY() - tweenY;
			ds += dy;
			tweenY = mysScroller.getCurrY();
			if (currentDistance + dy < 0) {
				currentDistance = 0;
			} else if (currentDistance + dy > maxDistance) {
				currentDistance = maxDistance;
			} else {
				currentDistance += dy;
			}

			// The listener gets false on every animation frame. After the scroller stops, it gets
			// true on each call, with the distance clamped to the range.
			isScrollComplate = false;
			if (sListener != null) {
				sListener.OnScollStateChange(currentDistance, maxDistance, isScrollComplate);
			}
			postInvalidate();
		} else {
			if (currentDistance > maxDistance) {
				currentDistance = maxDistance;
			}

			if (currentDistance < 0) {
				currentDistance = 0;
			}

			isScrollComplate = true;
			if (sListener != null) {
				sListener.OnScollStateChange(currentDistance, maxDistance, isScrollComplate);
			}
		}

	}

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	private int mTouchState = TOUCH_STATE_REST;
	private int mTouchSlop = 0;
	private float mLastMotionY = 0;
	private final static int MIN_DISTANCE_FOR_FLING = 25;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!scrollEnable)
			return false;
		{
			if (getChildCount() > 0) {
				View view = getChildAt(0);
				if (view != null) {
					// Refreshed on every intercept check, so the limit follows the header's
					// current height.
					maxDistance = view.getHeight();
				}

			}
		}

		final int action = ev.getAction();
		boolean intercept = false;
		// Once scrolling, every move is intercepted; before that a move must pass the touch slop.
		if (action == MotionEvent.ACTION_MOVE && mTouchState == TOUCH_STATE_SCROLLING) {
			intercept = true;
		} else {
			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					final float y = ev.getY();
					mLastMotionY = y;
					// A down during an unfinished animation is taken at once, so the drag can
					// catch the moving content.
					mTouchState = mysScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mTouchState = TOUCH_STATE_REST;
					break;
				case MotionEvent.ACTION_MOVE: {
					final float y = ev.getY();
					final int YDiff = (int) Math.abs(mLastMotionY - y);
					if (YDiff > mTouchSlop) {
						mTouchState = TOUCH_STATE_SCROLLING;
					}
					break;
				}
				default:
					break;
			}
			if (mTouchState != TOUCH_STATE_REST) {
				intercept = true;
			}
		}
		return intercept;

	}

	int oldx;
	int oldy;
	int maxVelocity;
	int minVelocity;

	/**
	 * Moves only the last child's bottom edge, by updateY pixels, and keeps its left, top and
	 * right.
	 */
	public void updateButtomView(float updateY) {
		int count = getChildCount();
		if (count > 1) {
			View view = getChildAt(count - 1);
			int l = view.getLeft();
			int t = view.getTop();
			int r = view.getRight();
			int b = view.getBottom();
			view.layout(l, t, r, (int) (b + updateY));
		}
	}

	int mFlingDistance;
	private VelocityTracker mVelocityTracker;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		super.onTouchEvent(event);
		final float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mysScroller != null) {
					if (!mysScroller.isFinished()) {
						mysScroller.abortAnimation();
					}
				}

				mLastMotionY = y;

				break;
			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves up, which scrolls the content up and increases
				// currentDistance.
				int detaY = (int) (mLastMotionY - y);
				if (currentDistance < 0) {
					currentDistance = 0;
				} else if (currentDistance > maxDistance) {
					currentDistance = maxDistance;
				}

				// A move is applied whole or not at all. At 190 of 200, a delta of 20 would reach
				// 210 and is dropped, and a move that would land exactly on 0 is dropped as well.
				if (currentDistance + detaY > 0 && currentDistance + detaY <= maxDistance) {
					scrollBy(0, detaY);
					currentDistance += detaY;
				}

				mLastMotionY = y;
				break;
			case MotionEvent.ACTION_UP:
				final VelocityTracker velocityTracker = mVelocityTracker;
				velocityTracker.computeCurrentVelocity(1000);

				int initialVelocity = (int) velocityTracker.getXVelocity();
				tweenTotop(currentDistance);

				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
				mTouchState = TOUCH_STATE_REST;
				break;
			case MotionEvent.ACTION_CANCEL:
				mTouchState = TOUCH_STATE_REST;
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Quintic ease-out: t = 0.5 gives 1 - 0.5^5 = 0.96875, so most of the movement happens early.
	 */
	private static final Interpolator sInterpolator = new Interpolator() {
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};
	public static int SNAP_VELOCITY = 600;
	int ds;
	int tweenY;

	/**
	 * Snaps to 0 when less than half the header is hidden and to maxDistance otherwise, taking 2
	 * ms per pixel of starting offset. With maxDistance 200, n = 80 scrolls -80 over 160 ms, and n
	 * = 150 scrolls +50 over 300 ms.
	 */
	private void tweenTotop(int n) {
		ds = 0;
		if (n < maxDistance / 2) {
			mysScroller.startScroll(0, n, 0, -n, Math.abs(n) * 2);
		} else {
			mysScroller.startScroll(0, n, 0, maxDistance - n, Math.abs(n) * 2);
		}
		tweenY = mysScroller.getCurrY();

		invalidate();
	}

}
