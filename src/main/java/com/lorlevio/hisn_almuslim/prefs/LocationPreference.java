/*
 * Keeps a location as "lat, lng" text in the preference store and edits it through a location
 * dialog. createDialogFragment shows the current value in the dialog message. On the positive
 * button, onDialogButtonClick reads the dialog's coordinates, shows a toast for 0, 0 and otherwise
 * persists the text and notifies change listeners. persistValue lets other code store a value
 * directly. The static helpers build and parse the text, and setSummary compares the current value
 * with the default to pick what to show.
 */
package com.lorlevio.hisn_almuslim.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.dialogs.BaseDialogFragment;
import com.lorlevio.hisn_almuslim.dialogs.MDFLocation;

/**
 * Preference storing a location as a "lat, lng" string
 */
public class LocationPreference extends BaseDialogFragmentPreference {

    /**
     * Read from the android:title attribute in the constructor and used as the dialog title.
     */
    private String mTitle;
    private String mDefaultValue = "0, 0", mCurrentValue = mDefaultValue;

    public LocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only attributes actually set in the XML are visited, and only the title is picked out;
        // recycle returns the shared array.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomPreferences);
        for (int i = 0; i < a.getIndexCount(); i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.CustomPreferences_android_title:
                    mTitle = a.getString(attr);
                    break;
            }
        }
        a.recycle();
    }

    @Override
    protected BaseDialogFragment createDialogFragment() {
        String message = getContext().getString(R.string.location_dialog_pref_message);
        // The "[auto]" placeholder in the message is replaced with the stored "lat, lng" text, or
        // the default one when onSetInitialValue has not set it.
        return MDFLocation.newInstance(mTitle, message.replace("[auto]", mCurrentValue));
    }

    @Override
    public void onDialogButtonClick(DialogAction button) {
        if (button == DialogAction.POSITIVE) {
            // The cast holds because createDialogFragment always returns an MDFLocation.
            double lat = ((MDFLocation) getDialogFragment()).getLatitude();
            double lng = ((MDFLocation) getDialogFragment()).getLongitude();

            // With lat 0.0 and lng 0.0 only the toast appears and nothing is stored or reported.
            if (isNotSet(lat, lng)) {
                Toast.makeText(getContext(), R.string.not_yet_detected_location, Toast.LENGTH_SHORT)
                        .show();
            } else {
                // For example, 21.42 and 39.83 become "21.42, 39.83".
                mCurrentValue = generateValue(lat, lng);

                persistString(mCurrentValue);
                callChangeListener(mCurrentValue);
            }
        }
    }

    public void persistValue(double lat, double lng) {
        persistValue(generateValue(lat, lng));
    }

    /**
     * Unlike the dialog path, this does no isNotSet check, so "0, 0" is stored as given.
     */
    public void persistValue(String val) {
        mCurrentValue = val;
        persistString(val);

        callChangeListener(val);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);

        // Restoring reads the saved text, falling back to mDefaultValue; otherwise the supplied
        // default is both kept and written out.
        if (restorePersistedValue) {
            mCurrentValue = getPersistedString(mDefaultValue);
        } else {
            // The cast needs a String default, which onGetDefaultValue supplies.
            mCurrentValue = (String) defaultValue;

            persistString(mCurrentValue);
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        // While the value equals the default, the caller's summary is replaced by the fixed
        // "default location" text.
        if (mCurrentValue.equals(mDefaultValue))
            super.setSummary(getContext().getString(R.string.pref_summary_location_default));
        else super.setSummary(summary);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        mDefaultValue = a.getString(index);
        return mDefaultValue;
    }

    // Helpers
    public static String generateValue(double lat, double lng) {
        // The parsers below split on the comma, so this shape must stay as it is;
        // generateValue(1.5, -2.0) gives "1.5, -2.0".
        return lat + ", " + lng;
    }

    public static double getLatitude(String val) {
        val = val.replace(' ', (char) 0); // spaces become NUL characters, which parsing trims
        // Text without a comma still parses here, but getLongitude then throws
        // ArrayIndexOutOfBoundsException; a non-number throws NumberFormatException.
        return Double.parseDouble(val.split(",")[0]);
    }

    public static double getLongitude(String val) {
        val = val.replace(' ', (char) 0); // spaces become NUL characters, which parsing trims
        return Double.parseDouble(val.split(",")[1]);
    }

    public static boolean isNotSet(double lat, double lng) {
        return lat == 0 && lng == 0;
    }

    /**
     * Parses the text twice, so it throws on the same input the getters do.
     */
    public static boolean isNotSet(String val) {
        return getLatitude(val) == 0 && getLongitude(val) == 0;
    }

}
