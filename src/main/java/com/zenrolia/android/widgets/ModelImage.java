/*
 * Maps a touch on a body image to a body-part code stored in the view's tags. Each touch event
 * reads the side from tag_second and normalizes the touch point against the drawable's intrinsic
 * size. It then finds the first rectangle in that side's list that contains the point.
 * switchPosition turns that index into the code written to tag_first, which stays -1 when nothing
 * is hit.
 */
package com.zenrolia.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zenrolia.android.R;

public class ModelImage extends ImageView {
	/**
	 * Reference image size. Every region below is a pixel rectangle on it divided by these values,
	 * stored as left, top, right and bottom fractions.
	 */
	private static final float STD_X = 720;
	private static final float STD_Y = 940;
	
	/** 点击的头部 **/
	float[] head = new float[] {264f / STD_X, 64f / STD_Y, 456f / STD_X, 162f / STD_Y};
	/** 颈部 **/
	float[] neck = new float[] {264f / STD_X, 163f / STD_Y, 456f / STD_X, 222f / STD_Y};
	/** 胸部 **/
	float[] chest = new float[] {264f / STD_X, 223f / STD_Y, 456f / STD_X, 312f / STD_Y};
	/** 胳膊 **/
	float[] arm1 = new float[]{82f / STD_X, 208f / STD_Y, 263f / STD_X, 334f / STD_Y};
	float[] arm2 = new float[]{457f / STD_X, 208f / STD_Y, 638f / STD_X, 334f / STD_Y};
	/** 手 **/
	float[] hand1 = new float[]{0 / STD_X, 335f / STD_Y, 172f / STD_X, 434f / STD_Y};
	/**
	 * STD_X / STD_X is 1, so this region reaches the right edge.
	 */
	float[] hand2 = new float[]{548f / STD_X, 335f / STD_Y, STD_X / STD_X, 434f / STD_Y};
	/** 腹部 **/
	float[] belly = new float[] {264f / STD_X, 313f / STD_Y, 456f / STD_X, 412f / STD_Y};
	/** 腹部以下 **/
	float[] pelvis = new float[] {264f / STD_X, 413f / STD_Y, 456f / STD_X, 500f / STD_Y};
	/** 腿部 **/
	float[] leg = new float[]{234f / STD_X, 501f / STD_Y, 486f / STD_X, 756f / STD_Y};
	/** 脚部 **/
	float[] foot = new float[]{208f / STD_X, 757f / STD_Y, 512f / STD_X, 856f / STD_Y};
	
	/** 背部 **/
	float[] back = new float[] {264f / STD_X, 163f / STD_Y, 456f / STD_X, 412f / STD_Y};
	/** 腹部到腿部 **/
	float[] haunch = new float[] {264f / STD_X, 413f / STD_Y, 456f / STD_X, 500f / STD_Y};
	
	int clickPosition;
	float touchedX;
	float touchedY;
	
	/**
	 * Array order fixes the indexes that switchPosition expects. The head, arm, hand, leg and foot
	 * rectangles are shared by both sides.
	 */
	float[][] frontBody = new float[][] {head, neck, chest, arm1, arm2, hand1, hand2, belly, pelvis, leg, foot};
	float[][] backBody = new float[][] {head, arm1, arm2, hand1, hand2, back, haunch, leg, foot};
	
	int intrinsicHeight;
	int intrinsicWidth;
	int mTag;
	public ModelImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		clickPosition = -1;
		// Reset first, so a miss, or a side tag other than 0 or 1, leaves -1.
		setTag(R.id.tag_first, clickPosition);
		/**
		 * tag标记： 1: 正面 0: 背面
		 */
		mTag = (Integer) getTag(R.id.tag_second);
		// tag_second must already hold an Integer and a drawable must be set; otherwise these
		// lines throw.
		intrinsicHeight = getDrawable().getIntrinsicHeight();
		intrinsicWidth = getDrawable().getIntrinsicWidth();
		// These are fractions of the drawable's intrinsic size, not the view's. A touch at (360,
		// 100) on a 720 by 940 drawable gives (0.5, 0.106), which lies inside head (0.367 to
		// 0.633, 0.068 to 0.172), so the index is 0.
		touchedX = event.getX() / intrinsicWidth;
		touchedY = event.getY() / intrinsicHeight;
		if (mTag == 1) {
			for (int i = 0 ; i < frontBody.length ; i++) {
				if (frontBody[i][0] <= touchedX && touchedX <= frontBody[i][2] && frontBody[i][1] <= touchedY && touchedY <= frontBody[i][3]) {
					clickPosition = i;
					break;
				}
			}
		} else if (mTag == 0) {
			for (int i = 0 ; i < backBody.length ; i++) {
				if (backBody[i][0] <= touchedX && touchedX <= backBody[i][2] && backBody[i][1] <= touchedY && touchedY <= backBody[i][3]) {
					clickPosition = i;
					break;
				}
			}
		}
		switchPosition(clickPosition);
		// The tag is updated on every event of the gesture, including moves and the final up.
		return super.onTouchEvent(event);
	}

	/**
	 * Several indexes share a code, such as either arm giving 8. Parts present on both sides get
	 * the same code, so head is 1 and foot is 11 on either side.
	 */
	private void switchPosition(int pos) {
		int tid = -1;
		if (mTag == 0) {
			//背面
			switch (pos) {
			case 0:
				//头
				tid = 1;
				break;
			case 1:
			case 2:
				//胳膊
				tid = 8;
				break;
			case 3:
			case 4:
				//手
				tid = 9;
				break;
			case 5:
				//背
				tid = 5;
				break;
			case 6:
				//腹部到腿部
				tid = 6;
				break;
			case 7:
				//腿
				tid = 10;
				break;
			case 8:
				//脚
				tid = 11;
				break;
			default:
				// An index with no code, including the -1 of a miss, returns without writing
				// tag_first.
				return;
			}
			
		} else if (mTag == 1) {
			//正面
			switch (pos) {
			case 0:
				//头
				tid = 1;
				break;
			case 1:
				//颈
				tid = 2;
				break;
			case 2:
				//胸
				tid = 3;
				break;
			case 3:
			case 4:
				//胳膊
				tid = 8;
				break;
			case 5:
			case 6:
				//手
				tid = 9;
				break;
			case 7:
				//腹
				tid = 4;
				break;
			case 8:
				//腹以下
				tid = 7;
				break;
			case 9:
				//腿
				tid = 10;
				break;
			case 10:
				//脚
				tid = 11;
				break;
			default:
				return;
			}
		}
		setTag(R.id.tag_first, tid);
	}

}
