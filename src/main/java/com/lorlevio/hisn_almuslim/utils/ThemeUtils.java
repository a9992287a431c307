package com.lorlevio.hisn_almuslim.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.lorlevio.hisn_almuslim.R;

/**
 * Static helpers that colour views from the current theme.
 */
public class ThemeUtils {

    /**
     * Resolves a colour attribute of the context's theme, e.g. R.attr.colorPrimary.
     */
    public static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references to the final value. An attribute the theme lacks leaves data at
        // 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    // A null drawable is left alone, as a seek bar may have no such layer
    public static void tintByAccentColor(Context context, Drawable drawable) {
        if (drawable != null)
            drawable.setColorFilter(getThemeAttr(context, R.attr.colorAccent), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shows the window decoration in the toolbar colour, or hides it when the setting is off.
     */
    public static void updateDecorationViewVisibility(Activity activity, ImageView decoView, boolean enabled) {
        decoView.setColorFilter(getThemeAttr(activity, R.attr.colorPrimary), PorterDuff.Mode.SRC_IN);
        decoView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
}
