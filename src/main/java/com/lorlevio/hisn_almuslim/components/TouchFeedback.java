/*
 * A plain View that draws a fading circle. showCircle records a centre and starts a ValueAnimator
 * from 0 to 1; each frame stores the fraction in mProgress and invalidates the view, and onDraw
 * paints the circle from that value in the theme's colorPrimary. Nothing is drawn while mProgress
 * is 1, which is both its starting and its final value.
 */
package com.lorlevio.hisn_almuslim.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.utils.ThemeUtils;

/**
 * Overlay that shows where a tap counted: a circle that grows and fades out.
 */
public class TouchFeedback extends View {

    private Paint mPaint;
    private float mRadius;
    private float mX, mY;
    /**
     * Starts at 1 so that nothing is drawn before the first showCircle.
     */
    private float mProgress = 1;
    private ValueAnimator mAnimator;

    public TouchFeedback(Context context) {
        super(context);
        init();
    }

    public TouchFeedback(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(ThemeUtils.getThemeAttr(getContext(), R.attr.colorPrimary));
        // A base radius of 48dp converted to pixels; the drawn radius grows from half of this to
        // one and a half times it.
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
    }

    // In the centre of the view
    public void showCircle(int durationMs) {
        // Uses the current size, so before layout both values are 0 and the circle is centred at
        // the top-left corner.
        showCircle(getWidth() / 2, getHeight() / 2, durationMs);
    }

    public void showCircle(int x, int y, int durationMs) {
        mX = x;
        mY = y;
        // A running animation is cancelled so that a new tap restarts the circle instead of two
        // animators writing mProgress.
        if (mAnimator != null)
            mAnimator.cancel();
        mAnimator = ValueAnimator.ofFloat(0, 1);
        mAnimator.setDuration(durationMs);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mProgress < 1) {
            // Alpha falls linearly from 120 at progress 0 to 0 at progress 1. At progress 0.5 the
            // alpha is 60 and the radius equals the 48dp base.
            mPaint.setAlpha((int) (120 * (1 - mProgress)));
            canvas.drawCircle(mX, mY, mRadius * (0.5f + mProgress), mPaint);
        }
    }
}
