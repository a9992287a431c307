/*
 * A ringtone preference that reads its tone names (entries), file names (entryValues) and title
 * from XML, then passes them with the stored value to MDFCustomRingtone. A positive click stores
 * the dialog's choice. A neutral click opens the system notification-tone picker with the stored
 * URI preselected; the picker is started from the hosting activity, so its result arrives there
 * under REQUEST_CODE_RINGTONE. persistValue is public and stores and announces a value in one
 * step. setSummary maps a stored URI back to a tone name.
 */
package com.lorlevio.hisn_almuslim.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;

import com.afollestad.materialdialogs.DialogAction;
import com.lorlevio.hisn_almuslim.ActivitySettings;
import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.dialogs.BaseDialogFragment;
import com.lorlevio.hisn_almuslim.dialogs.MDFCustomRingtone;

/**
 * A ringtone from the app's own tones (entries and entryValues), or, through the dialog's neutral
 * button, from the system's ringtone picker.
 */
public class CustomRingtonePreference extends BaseDialogFragmentPreference {

    /**
     * Parallel arrays: mNames[i] names the tone in mFiles[i], and setSummary relies on the two
     * having matching lengths; each stays null if its attribute is absent.
     */
    private CharSequence[] mNames, mFiles;
    private String mTitle;

    public CustomRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomPreferences);
        // getIndexCount and getIndex visit only the attributes actually set in the XML, so absent
        // ones keep their field defaults.
        for (int i = 0; i < a.getIndexCount(); i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.CustomPreferences_android_entries:
                    mNames = a.getTextArray(attr);
                    break;
                case R.styleable.CustomPreferences_android_title:
                    mTitle = a.getString(attr);
                    break;
                case R.styleable.CustomPreferences_android_entryValues:
                    mFiles = a.getTextArray(attr);
                    break;
            }
        }
        // Recycled after reading, as TypedArray requires; the arrays were already copied into
        // fields.
        a.recycle();
    }

    @Override
    protected BaseDialogFragment createDialogFragment() {
        // A null stored value reaches the dialog when no tone has been picked yet.
        return MDFCustomRingtone.newInstance(mTitle, mNames, mFiles, getPersistedString(null));
    }

    @Override
    public void onDialogButtonClick(DialogAction button) {
        if (button == DialogAction.POSITIVE) {
            String value = ((MDFCustomRingtone) getDialogFragment()).getCurrentValue();
            // A null result from the dialog means no tone was chosen, and the stored value is left
            // unchanged.
            if (value != null)
                persistValue(value);
        } else if (button == DialogAction.NEUTRAL) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // TYPE_NOTIFICATION makes the picker list notification sounds, not ringtones or
            // alarms.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, mTitle);
            String value = getPersistedString(null);
            // The existing-URI extra is added only when something is stored, so a first pick opens
            // with nothing preselected.
            if (value != null)
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(value));
            ((Activity) getContext()).startActivityForResult(intent, ActivitySettings.REQUEST_CODE_RINGTONE);
        }
    }

    public void persistValue(String value) {
        persistString(value);
        callChangeListener(value);
    }

    // The summary is given the stored URI: one of the app's tones shows its name
    @Override
    public void setSummary(CharSequence summary) {
        // This label is the fallback when the summary is null or matches none of the app's files.
        CharSequence name = getContext().getString(R.string.ringtone_system);
        for (int i = 0; summary != null && i < mFiles.length; i++) {
            // A match is any URI ending in "/" followed by a file name from entryValues; if
            // several match, the last one wins.
            if (summary.toString().endsWith("/" + mFiles[i]))
                name = mNames[i];
        }
        super.setSummary(name);
    }
}
