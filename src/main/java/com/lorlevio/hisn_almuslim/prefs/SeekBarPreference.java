/*
 * An integer preference shown as a seek bar in its own row layout. The bar's progress is an offset
 * from mMin, so the bar runs from 0 to mMax - mMin and the stored value is progress plus mMin.
 * Each bind sets the bar from the stored value. The value is stored and announced only when the
 * finger lifts, not at every step of the drag.
 */
package com.lorlevio.hisn_almuslim.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.lorlevio.hisn_almuslim.R;

/**
 * A whole number from android:min (0 if not given) to android:max, set with a TintSeekbar under
 * the title.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * These stay at 0 and 100 when the XML gives no android:min or android:max.
     */
    private int mMin = 0, mMax = 100;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_seekbar);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomPreferences);
        for (int i = 0; i < a.getIndexCount(); i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.CustomPreferences_android_max:
                    mMax = a.getInt(attr, mMax);
                    break;
                case R.styleable.CustomPreferences_android_min:
                    mMin = a.getInt(attr, mMin);
                    break;
            }
        }
        a.recycle();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // The listener is cleared while the bar is configured and attached again once the bar
        // shows the stored value.
        seekBar.setOnSeekBarChangeListener(null);
        // Example: min 10, max 50 and stored 30 give a max of 40 and progress 20; with nothing
        // stored the fallback mMin gives progress 0.
        seekBar.setMax(mMax - mMin);
        seekBar.setProgress(getPersistedInt(mMin) - mMin);
        // The bar follows the preference's enabled state, so a disabled preference cannot be
        // dragged.
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress 20 with mMin 10 stores 30; the value is persisted before listeners are told,
        // and the listener's return value is ignored.
        persistInt(seekBar.getProgress() + mMin);
        callChangeListener(seekBar.getProgress() + mMin);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A default that cannot be read as an int becomes 0.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (!restorePersistedValue)
            persistInt((Integer) defaultValue);
    }
}
