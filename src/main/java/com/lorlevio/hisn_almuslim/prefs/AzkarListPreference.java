/*
 * A multi-select preference that stores a set of azkar indices as one string. createDialogFragment
 * parses the stored string into the indices that MDFAzkarList opens already checked. A positive
 * click joins the dialog's selection back into that string, stores it and notifies the change
 * listener, and any other button stores nothing. When no value is persisted yet, the XML default
 * is stored as given.
 */
package com.lorlevio.hisn_almuslim.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.afollestad.materialdialogs.DialogAction;
import com.lorlevio.hisn_almuslim.dialogs.BaseDialogFragment;
import com.lorlevio.hisn_almuslim.dialogs.MDFAzkarList;

import java.util.ArrayList;

/**
 * A set of azkar picked in MDFAzkarList, stored as their indices joined by '|', e.g. "27|28".
 */
public class AzkarListPreference extends BaseDialogFragmentPreference {

    public AzkarListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected BaseDialogFragment createDialogFragment() {
        ArrayList<Integer> selected = new ArrayList<>();
        // An empty stored value splits into a single empty piece, which the isEmpty check skips,
        // so nothing is preselected; "27|28" gives [27, 28].
        for (String index : getPersistedString("").split("\\|")) {
            if (!index.isEmpty())
                selected.add(Integer.parseInt(index));
        }
        return MDFAzkarList.newInstance(getTitle().toString(), MDFAzkarList.TYPE_ALL_AZKAR, true, selected);
    }

    @Override
    public void onDialogButtonClick(DialogAction button) {
        if (button == DialogAction.POSITIVE) {
            StringBuilder value = new StringBuilder();
            for (Integer index : ((MDFAzkarList) getDialogFragment()).getSelectedIndices()) {
                // The separator is written only before the second and later indices: [27, 28]
                // gives "27|28", and an empty selection stores "".
                value.append(value.length() > 0 ? "|" : "").append(index);
            }
            persistString(value.toString());
            callChangeListener(value.toString());
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A false flag means nothing is persisted yet, so the default from onGetDefaultValue is
        // written.
        if (!restorePersistedValue)
            persistString((String) defaultValue);
    }
}
