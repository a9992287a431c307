/*
 * An int colour preference. The picker opens on the stored colour, and a positive click stores the
 * picker's value and notifies the change listener. Each bind paints the colour view in the widget
 * layout with the stored value, falling back to 0 when nothing is stored, which as an ARGB int is
 * fully transparent.
 */
package com.lorlevio.hisn_almuslim.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.dialogs.BaseDialogFragment;
import com.lorlevio.hisn_almuslim.dialogs.MDFColorPicker;

/**
 * A colour, picked in MDFColorPicker and shown beside the title.
 */
public class ColorPreference extends BaseDialogFragmentPreference {

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The widget layout is placed beside the row's title, and onBindView looks up color_view
        // inside it.
        setWidgetLayoutResource(R.layout.preference_widget_color);
    }

    @Override
    protected BaseDialogFragment createDialogFragment() {
        // Any button other than positive leaves the stored colour as it was.
        return MDFColorPicker.newInstance(getPersistedInt(0));
    }

    @Override
    public void onDialogButtonClick(DialogAction button) {
        if (button == DialogAction.POSITIVE) {
            int value = ((MDFColorPicker) getDialogFragment()).getCurrentValue();
            persistInt(value);
            callChangeListener(value);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The swatch reads the persisted value at bind time, not a cached field.
        view.findViewById(R.id.color_view).setBackgroundColor(getPersistedInt(0));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A colour default missing from the XML resolves to 0.
        return a.getColor(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A false flag means nothing is stored yet, so the default colour is written.
        if (!restorePersistedValue)
            persistInt((Integer) defaultValue);
    }
}
