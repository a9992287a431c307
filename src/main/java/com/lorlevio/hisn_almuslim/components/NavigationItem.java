package com.lorlevio.hisn_almuslim.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A drawer entry: a single text view, whose selected state its background and text colours show.
 */
public class NavigationItem extends TextView {

    /**
     * The three constructors let it be built in code and inflated from XML, with or without a
     * default style attribute.
     */
    public NavigationItem(Context context) {
        super(context);
    }

    public NavigationItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
