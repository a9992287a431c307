/*
 * Shows a short count message that hides itself after a second. show() sets either a template with
 * its "[n]" replaced by the count, with digits converted, or a done text when the count is not
 * positive. It then makes the view visible and restarts the hide timer. Because of this restart,
 * repeated calls keep the view on screen until one second after the last call. Visibility changes
 * play in and out animations when those could be loaded.
 */
package com.lorlevio.hisn_almuslim.components;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.utils.TextUtils;

public class CountToast extends TextView {
	private static final int sDefaultSuspendTime = 1 * 1000;
	
	private Animation mInAnimation;
	private Animation mOutAnimation;
	
	private String mFixText;
	private String mDoneText;
	
	private Runnable mFinishRun;
	
	private Handler mHandler;
	
	public CountToast(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CountToast(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CountToast(Context context) {
		super(context);
		init();
	}
	
	@Override
	public void setVisibility(int visibility) {
		// The check skips replaying an animation when the state does not change; INVISIBLE plays
		// none.
		if (getVisibility() != visibility && mInAnimation != null && mOutAnimation != null) {
            if (visibility == GONE) {
                startAnimation(mOutAnimation);
            } else if (visibility == VISIBLE) {
                startAnimation(mInAnimation);
            }
        }
		super.setVisibility(visibility);
	}
	
	void init() {
		mFinishRun = new Runnable() {
			@Override
			public void run() {
				// Going through the overridden setVisibility lets the out animation play.
				setVisibility(CountToast.GONE);
			}
		};
		mHandler = new Handler();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.count_toast_in);
            mOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.count_toast_out);
        }
		mFixText = getContext().getString(R.string.count_toast_text);
		mDoneText = getContext().getString(R.string.done);
	}
	
	public void show(int count) {
		// Zero and negative counts both show the done text.
		if (count > 0) {
			this.setText(
					TextUtils.convertDigits(
							getContext(),
							TextUtils.replaceString(
									mFixText, "[n]", Integer.toString(count))));
		} else {
			this.setText(mDoneText);
		}
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
        // Dropping the pending hide before posting a new one leaves only one timer.
        mHandler.removeCallbacks(mFinishRun);
        mHandler.postDelayed(mFinishRun, sDefaultSuspendTime);
	}
}
