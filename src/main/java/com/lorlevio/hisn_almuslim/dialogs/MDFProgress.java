/*
 * A dialog fragment that shows the text from its arguments beside a spinning, indeterminate
 * progress bar, with no buttons.
 */
package com.lorlevio.hisn_almuslim.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * An indeterminate progress with a text.
 */
public class MDFProgress extends BaseDialogFragment {

    private static final String KEY_TEXT = "text";

    public static MDFProgress newInstance(String text) {
        MDFProgress instance = new MDFProgress();
        Bundle args = new Bundle();
        args.putString(KEY_TEXT, text);
        instance.setArguments(args);
        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .content(getArguments().getString(KEY_TEXT))
                .progress(true, 0);
        return enhancedBuild(builder);
    }
}
