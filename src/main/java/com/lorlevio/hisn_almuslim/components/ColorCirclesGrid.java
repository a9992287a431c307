package com.lorlevio.hisn_almuslim.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.lorlevio.hisn_almuslim.R;

/**
 * Class to create a grid of colored circles to select from.
 */
@SuppressWarnings("unused")
public class ColorCirclesGrid extends View {

    /**
     * The listener interface for receiving color changes callback, only invoked when a new color
     * is selected (clicked).
     */
    public interface OnColorChangedListener {

        /**
         * Color changed callback. The method is called when a new color is selected by the user.
         *
         * @param newColorIndex - the index of the new color
         * @param newColor - the the new selected color
         */
        boolean onColorChanged(int newColorIndex, int newColor);
    }

    private int mCirclesSpacing;
    private int mColumns;
    private int mCircleRadius;
    private int mStrokeWidth;
    private Paint mCirclePaint;
    private Bitmap mTickBitmap;
    private int[] mColorListPrimary;
    private int[] mColorListSecondary;
    private int mSelectedCircle = -1;
    private int mTouchedCircle = -1;
    private Rect[] mCircleBounds;
    private Rect mWrappedBounds;
    private OnColorChangedListener mListener;
    private int mLeft;
    private int mTop;

    public ColorCirclesGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ColorCirclesGrid(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init(context, attrs);
    }

    /**
     * Gets the {@link OnColorChangedListener}.
     *
     * @return the {@link OnColorChangedListener}
     */
    public OnColorChangedListener getOnColorChangeListener() {
        return mListener;
    }

    /**
     * Sets a listener for the colors picker, allowing you to be notified when the user
     * chooses a new color.
     *
     * @param listener OnColorChangedListener
     */
    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.mListener = listener;
    }

    /**
     * Gets the selected color.
     *
     * @return selected color
     */
    public int getSelectedColor() {
        // A selection of -1 (nothing chosen) or 0 both fall back to the first color.
        return mColorListPrimary[mSelectedCircle > 0 ? mSelectedCircle : 0];
    }

    /**
     * Sets the selected color from it's color value.
     */
    public void setSelectedColor(int color) {
        // If the color appears more than once, the last matching index wins; with no match the
        // selection is left as it was.
        for (int c = 0; c < mColorListPrimary.length; ++c) {
            if (mColorListPrimary[c] == color) {
                mSelectedCircle = c;
            }
        }
        invalidate();
    }

    /**
     * Sets the selected color from it's index.
     */
    public void setSelectedColorByIndex(int newIndex) {
        // The index is not checked against the color list.
        mSelectedCircle = newIndex;
        invalidate();
    }

    /**
     * Gets the list of colors.
     *
     * @return list of colors
     */
    public int[] getColorListPrimary() {
        return mColorListPrimary;
    }

    /**
     * Sets the list of colors.
     *
     * @param colorList list of colors
     */
    public void setColorListPrimary(int[] colorList) {
        // The hit bounds and the wrapped size follow the new list's length.
        this.mColorListPrimary = colorList;
        mCircleBounds = new Rect[colorList.length];
        for (int i = 0; i < mCircleBounds.length; ++i) {
            mCircleBounds[i] = new Rect();
        }
        updateWrappedBounds();
        invalidate();
    }

    public int[] getColorListSecondary() {
        return mColorListSecondary;
    }

    /**
     * Sets the list of secondary colors.
     *
     * @param colorList list of colors
     */
    public void setColorListSecondary(int[] colorList) {
        this.mColorListSecondary = colorList;
        invalidate();
    }

    /**
     * Gets the column count.
     *
     * @return column count
     */
    public int getColumns() {
        return mColumns;
    }

    /**
     * Sets the column count.
     *
     * @param columns column count
     */
    public void setColumns(int columns) {
        this.mColumns = columns;
        updateWrappedBounds();
        invalidate();
    }

    /**
     * Gets the radius of a color circle.
     *
     * @return radius
     */
    public int getCircleRadius() {
        return mCircleRadius;
    }

    /**
     * Sets the radius of a color circle.
     *
     * @param radius radius
     */
    public void setCircleRadius(int radius) {
        this.mCircleRadius = radius;
        updateWrappedBounds();
        invalidate();
    }

    /**
     * Gets the spacing between color circles.
     *
     * @return spacing in px
     */
    public int getCirclesSpacing() {
        return mCirclesSpacing;
    }

    /**
     * Sets the spacing between color circles.
     *
     * @param spacing spacing in px
     */
    public void setCirclesSpacing(int spacing) {
        this.mCirclesSpacing = spacing;
        updateWrappedBounds();
        invalidate();
    }

    /**
     * Gets the stroke width.
     *
     * @return strokeWidth stroke width
     */
    public int getStrokeWidth() {
        return mStrokeWidth;
    }

    /**
     * Sets the stroke width.
     *
     * @param strokeWidth stroke width
     */
    public void setStrokeWidth(int strokeWidth) {
        this.mStrokeWidth = strokeWidth;
        invalidate();
    }

    /**
     * Sets the tick mark as defined in the {@link Drawable} with the specified Id.
     *
     * @param drawableId the drawable id of the tick mark
     */
    public void setTickDrawable(int drawableId) {
        Drawable tickDrawable = ContextCompat.getDrawable(getContext(), drawableId);
        // Vector drawables exist only from Lollipop on; other drawable types leave the tick bitmap
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && tickDrawable instanceof VectorDrawable) {
            setTickDrawable((VectorDrawable) tickDrawable);
        } else if (tickDrawable instanceof BitmapDrawable) {
            setTickDrawable((BitmapDrawable) tickDrawable);
        }
    }

    /**
     * Sets the tick mark from the {@link BitmapDrawable}.
     *
     * @param tickDrawable the drawable of the tick mark
     */
    public void setTickDrawable(BitmapDrawable tickDrawable) {
        this.mTickBitmap = tickDrawable.getBitmap();
    }

    /**
     * Sets the tick mark from the {@link VectorDrawable}.
     *
     * @param tickDrawable The drawable of the tick mark
     */
    @SuppressLint("NewApi")
    public void setTickDrawable(VectorDrawable tickDrawable) {
        // Rasterizes the vector at its intrinsic size so onDraw can draw it as a bitmap.
        mTickBitmap = Bitmap.createBitmap(tickDrawable.getIntrinsicWidth(),
                tickDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mTickBitmap);
        tickDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        tickDrawable.draw(canvas);
    }

    /**
     * Initializes the colors picker.
     *
     * @param attrs attrs
     */
    private void init(Context context, AttributeSet attrs) {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // set default values
        mColorListPrimary = new int[0];
        mColorListSecondary = new int[0];
        mColumns = 3;
        mCirclesSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);
        mCircleRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, dm);
        mStrokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, dm);

        // load if there are any attributes set in xml
        if (attrs != null) {
            TypedArray custom = context.obtainStyledAttributes(attrs, R.styleable.ColorCirclesGrid);
            // loop through attrs backward
            for (int i = custom.getIndexCount() - 1; i >= 0; i--) {
                int attr = custom.getIndex(i);
                switch (attr) {
                    case R.styleable.ColorCirclesGrid_gridCheckMark:
                        int tickResId = custom.getResourceId(attr, 0);
                        if (tickResId != 0) {
                            setTickDrawable(tickResId);
                        }
                        break;
                    case R.styleable.ColorCirclesGrid_gridColorsPrimary:
                        int colorListId = custom.getResourceId(attr, 0);
                        if (colorListId != 0) {
                            mColorListPrimary = getResources().getIntArray(colorListId);
                        }
                        break;
                    case R.styleable.ColorCirclesGrid_gridColorsSecondary:
                        int colorListId2 = custom.getResourceId(attr, 0);
                        if (colorListId2 != 0) {
                            mColorListSecondary = getResources().getIntArray(colorListId2);
                        }
                        break;
                    case R.styleable.ColorCirclesGrid_gridRadius:
                        // A dimension attribute that is present but cannot be read leaves -1 here.
                        mCircleRadius = custom.getDimensionPixelSize(attr, -1);
                        break;
                    case R.styleable.ColorCirclesGrid_gridSpacing:
                        mCirclesSpacing = custom.getDimensionPixelSize(attr, -1);
                        break;
                    case R.styleable.ColorCirclesGrid_gridStrokeWidth:
                        mStrokeWidth = custom.getDimensionPixelSize(attr, -1);
                        break;
                    case R.styleable.ColorCirclesGrid_gridTotalColumns:
                        // A column count of 0 would cause a division by zero when laying out the
                        // circles.
                        mColumns = custom.getInt(attr, 0);
                        break;
                }
            }

            custom.recycle();
        }

        Paint colorsPaint = new Paint();

        colorsPaint.setColor(Color.argb(100, 0, 0, 0));

        // init color wheel
        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setAntiAlias(true);

        // init circle bounds
        mCircleBounds = new Rect[mColorListPrimary.length];
        for (int i = 0; i < mCircleBounds.length; ++i) {
            mCircleBounds[i] = new Rect();
        }

        // Row count rounds up, e.g. 7 colors in 3 columns give 3 rows.
        int rows = (int) Math.ceil((double) mColorListPrimary.length / (double) mColumns);
        // The wrapped size is worked out here from the values read at init; the setters for
        // columns, radius, spacing and colors update it through updateWrappedBounds.
        mWrappedBounds = new Rect(0, 0,
                // width
                mColumns * mCircleRadius * 2 + (mColumns - 1) * mCirclesSpacing,
                // height
                rows * mCircleRadius * 2 + (rows - 1) * mCirclesSpacing);

        setHapticFeedbackEnabled(true);
        setClickable(true);
    }

    /**
     * Update wrapped bounds.
     */
    private void updateWrappedBounds() {
        int rows = (int) Math.ceil((double) mColorListPrimary.length / (double) mColumns);
        mWrappedBounds.set(0, 0,
                mColumns * mCircleRadius * 2 + (mColumns - 1) * mCirclesSpacing,
                rows * mCircleRadius * 2 + (rows - 1) * mCirclesSpacing);

        // The wrapped size feeds onMeasure, so a new layout pass is required.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width, height;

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

        // Centers the grid horizontally, e.g. 300 px width and a 240 px grid gives a 30 px left
        // offset; the offset is negative if the view is narrower than the grid.
        mLeft = (width / 2) - mWrappedBounds.width() / 2;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each circle is drawn in layers: a secondary-colored disc, a primary-colored disc inset
        // by the stroke width, then, unless the circle is selected or pressed, a secondary disc
        // inset by twice the stroke width, which leaves a primary ring.
        for (int c = 0; c < mColorListPrimary.length; ++c) {
            // calculate bounds for the painting disc
            int left = mLeft + ((mCircleRadius * 2 + mCirclesSpacing) * (c % mColumns));
            int top = mTop + (mCircleRadius * 2 + mCirclesSpacing) * (c / mColumns);

            // Circles without a secondary color use opaque white.
            int col2 = 0xFFFFFFFF;
            if (c < mColorListSecondary.length) {
                col2 = mColorListSecondary[c];
            }

            mCirclePaint.setColor(col2);
            canvas.drawCircle(left + mCircleRadius
                    , top + mCircleRadius
                    , mCircleRadius
                    , mCirclePaint);

            // paint the group border
            int col1 = mColorListPrimary[c];
            mCirclePaint.setColor(col1);

            // Hit bounds are refreshed on every draw, so touches only match after the first draw.
            mCircleBounds[c].set(left, top, left + mCircleRadius * 2, top + mCircleRadius * 2);
            canvas.drawCircle(left + mCircleRadius
                    , top + mCircleRadius
                    , mCircleRadius - mStrokeWidth
                    , mCirclePaint);

            // paint a disc for empty colors
            if (c != mSelectedCircle && c != mTouchedCircle) {
                // center the color within the space
                mCirclePaint.setColor(col2);
                canvas.drawCircle(left + mCircleRadius
                        , top + mCircleRadius
                        , mCircleRadius - (mStrokeWidth * 2)
                        , mCirclePaint);
            }

            // draw a tick mark for the checked color
            if (c == mSelectedCircle && mTickBitmap != null) {
                // The selected circle shows the tick on the full primary disc, when a tick
                // drawable was set.
                canvas.drawBitmap(mTickBitmap,
                        left + mCircleRadius - (mTickBitmap.getWidth() / 2),
                        top + mCircleRadius - (mTickBitmap.getHeight() / 2),
                        mCirclePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        int touchedCircle = getTouchedCircle((int) event.getX(), (int) event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touches that miss every circle are not consumed here and go to the default
                // handling.
                if (touchedCircle >= 0) {
                    mTouchedCircle = touchedCircle;
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release counts only when it lands on the same circle that was pressed.
                if (touchedCircle >= 0 && touchedCircle == mTouchedCircle) {
                    if (mTouchedCircle != mSelectedCircle) {
                        mSelectedCircle = mTouchedCircle;
                        invalidate();

                        performClick();
                        playSoundEffect(SoundEffectConstants.CLICK);

                        // Notify the listener about the color change
                        if (mListener != null) {
                            mListener.onColorChanged(mSelectedCircle, mColorListPrimary[mSelectedCircle]);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchedCircle != mTouchedCircle) {
                    // When a drag leaves the pressed circle, the highlight falls back to the
                    // current selection.
                    mTouchedCircle = mSelectedCircle;
                    invalidate();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns the index of the circle that the user have touched.
     *
     * @param x the x coordinate to check
     * @param y the y coordinate to check
     * @return the circle index that has been touched on
     */
    private int getTouchedCircle(int x, int y) {
        for (int i = 0; i < mCircleBounds.length; ++i) {
            if (x >= mCircleBounds[i].left &&
                    x <= mCircleBounds[i].right &&
                    y >= mCircleBounds[i].top &&
                    y <= mCircleBounds[i].bottom) {
                return i;
            }
        }
        return -1;
    }
}
