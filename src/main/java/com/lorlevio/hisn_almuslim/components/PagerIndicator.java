/*
 * Draws a row of dots, one per page of a ViewPager, where dots near the current scroll position
 * grow from the inactive to the active radius. setViewPager must be called before updateCount,
 * which reads the page count, sizes the radius array and recomputes the wrapped bounds. onMeasure
 * turns those bounds into a measured size and a drawing rectangle, onPageScrolled recomputes each
 * dot's radius, and onDraw paints the dots from that shared state. Nothing here subscribes to the
 * pager, so scroll changes reach the dots only if a caller forwards them to onPageScrolled.
 */
package com.lorlevio.hisn_almuslim.components;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.lorlevio.hisn_almuslim.R;

/**
 * Page indicator widget, draws list of dots one per each page in {@link ViewPager}.
 */
public class PagerIndicator extends View {

    /**
     * Distance between neighbouring dot centres, set to 4 × inactive radius + active radius. With
     * radii of 5px and 3px that is 17px. It is recomputed whenever either radius changes.
     */
    private int mSpacing;
    /**
     * Size the dots need including padding, anchored at 0,0; empty until updateWrappedBounds first
     * runs.
     */
    private Rect mWrappedBounds;
    /**
     * Rectangle inside the view where the dots start, set by onMeasure.
     */
    private Rect mDrawingBounds;
    /**
     * Current radius of each dot, one entry per page. It is null before updateCount and all zeros
     * until onPageScrolled first fills it.
     */
    private int[] mCirclesRadius;

    private int mActiveRadius;
    private int mInactiveRadius;
    private int mCircleColor;
    private Paint mCirclePaint;

    private ViewPager mViewPager;

    /**
     * Page count copied from the adapter in updateCount; it only changes when updateCount is
     * called again.
     */
    private int mCount;

    /**
     * Get circle color.
     */
    public int getCircleColor() {
        return mCircleColor;
    }

    /**
     * Set circle color.
     */
    public void setCircleColor(int circleColor) {
        mCircleColor = circleColor;
        // Only the paint changes, so a redraw is enough and no new layout is requested.
        mCirclePaint.setColor(mCircleColor);
        invalidate();
    }

    /**
     * Get inactive circle radius.
     */
    public int getInactiveRadius() {
        return mInactiveRadius;
    }

    /**
     * Set inactive circle radius.
     */
    public void setInactiveRadius(int inactiveRadius) {
        mInactiveRadius = inactiveRadius;
        // Spacing depends on both radii, so it and the bounds are recomputed before redrawing.
        mSpacing = mInactiveRadius * 4 + mActiveRadius;
        updateWrappedBounds();
        invalidate();
    }

    /**
     * Get active circle radius.
     */
    public int getActiveRadius() {
        return mActiveRadius;
    }

    /**
     * Set active circle radius.
     */
    public void setActiveRadius(int activeRadius) {
        mActiveRadius = activeRadius;
        mSpacing = mInactiveRadius * 4 + mActiveRadius;
        updateWrappedBounds();
        invalidate();
    }

    /**
     * Get height in pixels.
     */
    public int getHeightInPixels() {
        // Includes top and bottom padding, and reads 0 until updateWrappedBounds has run.
        return mWrappedBounds.height();
    }

    /**
     * Constructor.
     */
    public PagerIndicator(Context context) {
        super(context);

        init(context, null, 0);
    }

    /**
     * Constructor.
     */
    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0);
    }

    /**
     * Constructor.
     */
    public PagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr);
    }

    /**
     * Init.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Load defaults from resources
        final Resources res = getResources();
        final DisplayMetrics dm = res.getDisplayMetrics();

        // Opaque white is the default unless the circle_color attribute overrides it.
        mCircleColor = 0xFFFFFFFF;

        // We are using dpToPx values only as defaults. Use dp or dip values in your layouts!
        mActiveRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, dm);
        mInactiveRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, dm);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerIndicator);

        // Only attributes present in the layout are visited, so absent ones keep the defaults set
        // above.
        for (int i = 0; i < a.getIndexCount(); i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.PagerIndicator_inactive_radius:
                    mInactiveRadius = a.getDimensionPixelSize(attr, mInactiveRadius);
                    break;

                case R.styleable.PagerIndicator_active_radius:
                    mActiveRadius = a.getDimensionPixelSize(attr, mActiveRadius);
                    break;

                case R.styleable.PagerIndicator_circle_color:
                    mCircleColor = a.getColor(attr, mCircleColor);
                    break;
            }
        }
        a.recycle();

        mSpacing = mInactiveRadius * 4 + mActiveRadius;

        // Initialize paint
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(mCircleColor);

        mDrawingBounds = new Rect();
        mWrappedBounds = new Rect();
    }

    /**
     * On measure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width;
        int height;

        // EXACTLY uses the parent's size, AT_MOST caps the wrapped size at it, and UNSPECIFIED
        // takes the wrapped size.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(mWrappedBounds.width(), widthSize);
        } else {
            width = mWrappedBounds.width();
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(mWrappedBounds.height(), heightSize);
        } else {
            height = mWrappedBounds.height();
        }

        int pl;
        int pt;

        // When the view is wider than the dots need, the surplus is split so the dots sit centred.
        // For example, width 100 and wrapped width 44 with no padding give pl = 28.
        if (width <= mWrappedBounds.width()) {
            pl = getPaddingLeft();
        } else {
            pl = (width - mWrappedBounds.width()) / 2 + getPaddingLeft();
        }

        if (height <= mWrappedBounds.height()) {
            pt = getPaddingTop();
        } else {
            pt = (height - mWrappedBounds.height()) / 2 + getPaddingTop();
        }

        // Right and bottom add only the content size (wrapped size minus padding) to the offsets,
        // so the rectangle spans just the dots.
        mDrawingBounds.set(
                pl,
                pt,
                mWrappedBounds.width() + pl - getPaddingRight() - getPaddingLeft(),
                mWrappedBounds.height() + pt - getPaddingTop() - getPaddingBottom()
        );

        setMeasuredDimension(width, height);
    }

    /**
     * On draw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw circles
        if (mViewPager != null && mCirclesRadius != null) {
            for (int c = 0; c < mCount; c++) {
                // The first centre sits one active radius in from the left, so the largest dot
                // fits. Each later centre is mSpacing further right, and all share one row.
                float cx = mDrawingBounds.left + mActiveRadius + mSpacing * c;
                float cy = mDrawingBounds.top + mActiveRadius;

                canvas.drawCircle(cx, cy, mCirclesRadius[c], mCirclePaint);
            }
        }
    }

    /**
     * On page scrolled.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mCirclesRadius != null) {
            for (int c = 0; c < mCirclesRadius.length; c++) {
                float offset;
                // pos is the fractional page being shown; position 0 with offset 0.5 gives 0.5.
                float pos = position + positionOffset;

                // Both branches give 1 minus the dot's distance from pos: 1 at the current page,
                // falling to 0 one page away.
                if (c <= pos) {
                    offset = 1 - (pos - c);
                } else {
                    offset = 1 - (c - pos);
                }

                // Adds 0.05 and rounds to hundredths, then clamps to 0..1. With pos 0.5, dots 0
                // and 1 go 0.5 → 0.55, and dot 2 goes -0.5 → -0.45 → 0.
                offset = Math.round(offset * 100f + 5f) / 100f;

                if (offset > 1) {
                    offset = 1;
                } else if (offset < 0) {
                    offset = 0;
                }

                // Interpolates between the radii and truncates; with radii 3 and 5, a factor of
                // 0.55 gives 4.1, stored as 4.
                mCirclesRadius[c] = (int) (mInactiveRadius + (mActiveRadius - mInactiveRadius) *
                        offset);
            }
        }

        invalidate();
    }

    /**
     * On page selected.
     */
    public void onPageSelected(int position) {

    }

    /**
     * On page scroll state changed.
     */
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Update wrapped bounds.
     */
    private void updateWrappedBounds() {
        // Width is both horizontal paddings plus (count − 1) spacings plus one active diameter,
        // and a count of 0 or 1 adds no spacing. With 3 pages, spacing 17, radius 5 and no
        // padding, that is 34 + 10 = 44 wide and 10 high.
        mWrappedBounds.set(
                0,
                0,
                getPaddingLeft() +
                        getPaddingRight() +
                        (mCount - 1 > 0 ? mCount - 1 : 0) * mSpacing +
                        mActiveRadius * 2,
                getPaddingTop() +
                        getPaddingBottom() +
                        mActiveRadius * 2
        );

        // The wrapped size feeds onMeasure, so a new layout pass is requested.
        requestLayout();
    }

    /**
     * Set view pager.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    /**
     * Update item's count.
     */
    public void updateCount() {
        // Dereferences mViewPager and its adapter, so setViewPager must already have supplied a
        // pager with an adapter.
        mCount = mViewPager.getAdapter().getCount();
        // A fresh array of zero radii replaces the old one, so dots stay invisible until the next
        // onPageScrolled.
        mCirclesRadius = new int[mCount];

        updateWrappedBounds();
        invalidate();
    }
}
