/*
 * A DialogPreference whose dialog is a single TimePicker. When the dialog is bound, the stored
 * string is split by the getHours and getMinutes helpers to set the picker. A positive close
 * formats the picked hour and minute back into that string, stores it and notifies listeners.
 * mValue caches the last stored or default string and is the fallback whenever the stored value is
 * read.
 */
package com.lorlevio.hisn_almuslim.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.lorlevio.hisn_almuslim.utils.TextUtils;

/**
 * Lets the user pick a time of day, stored as "HHMM" (TextUtils.getFormattedTime).
 */
public class TimePreference extends DialogPreference {

    private String mValue;
    private TimePicker mPicker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Public and static so code without a preference instance can split a stored time the same
     * way.
     */
    public static int getHours(String value) {
        return TextUtils.getFormattedTimeHour(value);
    }

    public static int getMinutes(String value) {
        return TextUtils.getFormattedTimeMinute(value);
    }

    @Override
    protected View onCreateDialogView() {
        // A new picker is built each time the dialog view is created, and onDialogClosed reads
        // from the one kept in mPicker.
        mPicker = new TimePicker(getContext());
        return mPicker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The stored value may have been changed by dynamic times since this preference was made
        String value = getPersistedString(mValue);
        // The hour and minute are set separately from the same stored string.
        mPicker.setCurrentHour(getHours(value));
        mPicker.setCurrentMinute(getMinutes(value));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A cancelled dialog leaves both the stored value and mValue untouched.
        if (positiveResult) {
            mValue = TextUtils.getFormattedTime(mPicker.getCurrentHour(), mPicker.getCurrentMinute());
            persistString(mValue);
            callChangeListener(mValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // When restoring, mValue is still null at this point, so it is also the fallback if
            // nothing is stored.
            mValue = getPersistedString(mValue);
        } else {
            // The XML default is both cached and written, so later reads find it in storage.
            mValue = (String) defaultValue;
            persistString(mValue);
        }
    }
}
