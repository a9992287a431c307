/*
 * A counter button with two looks that setClickable switches between. When clickable it uses a
 * round background tinted with the theme's primary colour at a fixed square size. When not
 * clickable it uses a label background that wraps its content, with different margins. The current
 * margin is kept in mMargins so that getHeightForPadding can report the space the button takes.
 * updateCount shows the number, or the done text at zero. setPosition picks one horizontal
 * alignment inside a RelativeLayout parent.
 */
package com.lorlevio.hisn_almuslim.components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.view.Gravity;

import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.utils.TextUtils;
import com.lorlevio.hisn_almuslim.utils.ThemeUtils;

public class CounterButton extends Button {

	private Drawable mFabBackground;
	private Drawable mUnclickableBackground;
	private int mMargins;
	private int mFabSize;
	private Animation mInAnimation;
	private Animation mOutAnimation;

	public CounterButton(Context context) {
		super(context);
		init();
	}
	
	public CounterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CounterButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fab_in);
            mOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fab_out);
        }
		int primaryColor = ThemeUtils.getThemeAttr(
				getContext(),
				R.attr.colorPrimary);
		mFabBackground = ContextCompat.getDrawable(getContext(), R.drawable.fab_bg_normal);
		// MULTIPLY blends each pixel of the background with the primary colour, tinting it.
		mFabBackground.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
		setBackground(mFabBackground);
		
		mUnclickableBackground = ContextCompat.getDrawable(getContext(), R.drawable.count_label_background);
		
		// Starts at the clickable margin, to match the background set above.
		mMargins = getContext().getResources().getDimensionPixelSize(R.dimen.counter_clickable_margins);
		mFabSize = getContext().getResources().getDimensionPixelSize(R.dimen.fab_size);
		
		this.setGravity(Gravity.CENTER);
	}
	
	@Override
	public void setBackground(Drawable background) {
		// setBackground needs API 16; older versions use setBackgroundDrawable instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    super.setBackground(background);
		} else {
			super.setBackgroundDrawable(background);
		}
	}
	
	@Override
	public void setClickable(boolean val) {
		super.setClickable(val);
		// This needs RelativeLayout params. Before the view has params, only the clickable flag
		// changes, not the look.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		if (layoutParams != null) {
			if (val) {
				setBackground(mFabBackground);
				mMargins = getContext().getResources().getDimensionPixelSize(R.dimen.counter_clickable_margins);
				// Width and height are both set to the button size, so it stays square.
				layoutParams.height = layoutParams.width = mFabSize;
			} else {
				setBackground(mUnclickableBackground);
				mMargins = getContext().getResources().getDimensionPixelSize(R.dimen.counter_unclickable_margins);
				layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			}
			// The same margin goes on all four sides; setting the params again triggers a new
			// layout.
			layoutParams.setMargins(mMargins, mMargins, mMargins, mMargins);
			setLayoutParams(layoutParams);
		}
	}
	
	public void updateCount(int count) {
		// A count of zero shows the done text, while negative numbers are formatted like any
		// other.
		if (count == 0) {
			setText(getContext().getResources().getString(R.string.done));
		} else {
			setText(TextUtils.convertDigits(
                    getContext(),
                    String.format("%d", count),
                    true));
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
		// This works the same way as the count toast: an animation plays only on a real change to
		// GONE or VISIBLE.
		if (this.getVisibility() != visibility && mInAnimation != null && mOutAnimation != null) {
            if (visibility == GONE) {
                startAnimation(mOutAnimation);
            } else if (visibility == VISIBLE) {
                startAnimation(mInAnimation);
            }
        }
		super.setVisibility(visibility);
	}
	
	public int getHeightForPadding() {
		// The laid-out height plus the top and bottom margins; for example, 56 px of height with
		// 16 px margins gives 88. It is just the margins before the first layout.
		return mMargins * 2 + (getBottom() - getTop());
	}

	public void setPosition(int position) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		switch (position) {
		// Each case adds its own rule and clears the other two with 0, so only one alignment is
		// active. Any other value leaves the rules as they are.
		case 0: // right
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			break;
		case 1: // middle
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			break;
		case 2: // left
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
			break;
		}
		setLayoutParams(layoutParams);
	}
}
