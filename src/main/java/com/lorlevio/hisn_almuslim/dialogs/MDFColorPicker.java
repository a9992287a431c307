/*
 * Shows a ColorCirclesGrid for choosing the toolbar color, with the value passed to newInstance
 * preselected. getCurrentValue reads the grid's current selection from the shown dialog, so a
 * caller gets the user's pick only while the dialog exists, and gets 0 when there is no custom
 * view.
 */
package com.lorlevio.hisn_almuslim.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.components.ColorCirclesGrid;

public class MDFColorPicker extends BaseDialogFragment {

    private static final String KEY_VALUE = "value";

    public static MDFColorPicker newInstance(int value) {
        MDFColorPicker instance = new MDFColorPicker();
        Bundle args = new Bundle();
        args.putInt(KEY_VALUE, value);
        instance.setArguments(args);
        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(R.string.pref_title_toolbar_color)
                .positiveText(R.string.dialog_positive_text_ok)
                .negativeText(R.string.dialog_negative_text_cancel)
                .customView(R.layout.dialog_color_picker, true);
        MaterialDialog dialog = enhancedBuild(builder);
        // The cast relies on the root of the custom layout being the ColorCirclesGrid itself.
        ColorCirclesGrid view = (ColorCirclesGrid) dialog.getCustomView();
        if (view != null) {
            view.setSelectedColor(getArguments().getInt(KEY_VALUE));
        }
        return dialog;
    }

    public int getCurrentValue() {
        // getDialog is the MaterialDialog built in onCreateDialog.
        ColorCirclesGrid view = (ColorCirclesGrid) ((MaterialDialog) getDialog()).getCustomView();
        return view != null ? view.getSelectedColor() : 0;
    }

}
