/*
 * Turns taps on a ViewPager into clicks by watching touches in onInterceptTouchEvent, while still
 * passing every event on to the pager so swiping keeps working. A down records its position and
 * starts a timer that clears the tap count. An up counts as a tap when its vertical distance from
 * the down stays under a density-scaled tolerance. On a tap, the position listener first gets the
 * down point. The click listener then fires at once for SINGLE_TAP, or on the second counted tap
 * for DOUBLE_TAP. With neither method set, only the position listener runs.
 */
package com.lorlevio.hisn_almuslim.components;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ClickableViewPager extends ViewPager {

	private View.OnClickListener mOnClickListener;

	/**
	 * Tolerance in dp, turned into pixels in init; at density 2.5 it becomes 20.
	 */
	private int mSens = 8;
	private int mClickMethod;

	private static final int SINGLE_TAP_DELAY = 850;

	/**
	 * For DOUBLE_TAP, both the second down and the second up must come within 400 ms of the down
	 * before them, or the count resets.
	 */
	private static final int DOUBLE_TAP_DELAY = 400;

	/**
	 * Fire the click listener on a single tap.
	 */
	public static final int SINGLE_TAP = 1;

	/**
	 * Fire the click listener on a double tap.
	 */
	public static final int DOUBLE_TAP = 2;

	private int mTapCount;

	private Handler mHandler;
	private Runnable mTapAction;

	private int mX;
	private int mY;

	private OnTouchUpPositionListener mTouchPosListener;

	public ClickableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClickableViewPager(Context context) {
		super(context);
		init();
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(l);
		mOnClickListener = l;
	}

	public void setOnTouchUpPositionListener(OnTouchUpPositionListener l) {
		this.mTouchPosListener = l;
	}

	/**
	 * Both constructors call this once; any further call scales mSens by the density again.
	 */
	public void init() {
		mSens *= this.getResources().getDisplayMetrics().density;
		mTapCount = 0;
		mHandler = new Handler();
		mTapAction = new Runnable() {
			@Override
			public void run() {
				mTapCount = 0;
			}
		};
	}

	public void setClickMethod(int clickMethod) {
		mClickMethod = clickMethod;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Without a click listener, no tap tracking happens at all.
		if (mOnClickListener != null) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mX = (int) ev.getX();
					mY = (int) ev.getY();
					// Re-arming the reset on each down keeps a single pending reset, measured from
					// the latest down.
					mHandler.removeCallbacks(mTapAction);
					mHandler.postDelayed(mTapAction,
							mClickMethod == SINGLE_TAP ? SINGLE_TAP_DELAY : DOUBLE_TAP_DELAY);
					break;
				case MotionEvent.ACTION_UP:
					// Only the vertical distance is compared, against the y taken at the down.
					if (Math.abs(mY - ev.getY()) < mSens) {
						if (mTouchPosListener != null) {
							mTouchPosListener.onTouchAt(mX, mY);
						}
						if (mClickMethod == SINGLE_TAP) {
							mOnClickListener.onClick(this);
						} else if (mClickMethod == DOUBLE_TAP) {
							mTapCount++;
							if (mTapCount == 2) {
								mOnClickListener.onClick(this);
								mTapCount = 0;
							}
						}
					}
					break;
			}
		}
		// Returning the pager's own result leaves swipe interception unchanged.
		return super.onInterceptTouchEvent(ev);
	}

	public interface OnTouchUpPositionListener {
		void onTouchAt(int x, int y);
	}
}
