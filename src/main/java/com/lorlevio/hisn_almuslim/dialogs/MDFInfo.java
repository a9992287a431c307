/*
 * Builds a MaterialDialog with a single close button, choosing its title and text from the type
 * argument that newInstance stores. enhancedBuild from BaseDialogFragment sends the button click
 * to the fragment's listener.
 */
package com.lorlevio.hisn_almuslim.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlevio.hisn_almuslim.R;

/**
 * Shows the changelog (type 0) or the licence (type 1).
 */
public class MDFInfo extends BaseDialogFragment {

    private static final String KEY_TYPE = "type";

    public static MDFInfo newInstance(int type) {
        MDFInfo instance = new MDFInfo();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, type);
        instance.setArguments(args);
        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Any type other than 0 shows the licence, so 1 and every other value behave alike.
        boolean changelog = getArguments().getInt(KEY_TYPE) == 0;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(changelog ? R.string.changelog : R.string.license)
                .content(changelog ? R.string.changelog_text : R.string.license_text)
                .positiveText(R.string.close);
        return enhancedBuild(builder);
    }
}
