/*
 * Seek bar whose thumb and progress layers are tinted with the theme's accent color through
 * ThemeUtils. Every constructor runs init to tint the progress drawable, and the setThumb override
 * tints each thumb before the superclass receives it.
 */
package com.lorlevio.hisn_almuslim.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.lorlevio.hisn_almuslim.utils.ThemeUtils;

public class TintSeekbar extends SeekBar {
    public TintSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public TintSeekbar(Context context) {
        super(context);

        init();
    }

    public TintSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    @Override
    public void setThumb(Drawable thumb) {
        ThemeUtils.tintByAccentColor(getContext(), thumb);
        super.setThumb(thumb);
    }

    private void init() {
        Drawable drawable = getProgressDrawable();

        // Only a layered progress drawable is tinted, and only its progress and secondaryProgress
        // layers; any other layers keep their colors.
        if (drawable instanceof LayerDrawable) {
            LayerDrawable progressLayers = (LayerDrawable) getProgressDrawable();
            ThemeUtils.tintByAccentColor(getContext(), progressLayers.findDrawableByLayerId(android.R.id.secondaryProgress));
            ThemeUtils.tintByAccentColor(getContext(), progressLayers.findDrawableByLayerId(android.R.id.progress));
        }
    }
}
