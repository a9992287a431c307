/*
 * A dialog fragment whose message and both button labels all come from the arguments that
 * newInstance stores. Its buttons do nothing here beyond what BaseDialogFragment passes on, and
 * the listener tells them apart by DialogAction.
 */
package com.lorlevio.hisn_almuslim.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * A message with a positive and a negative button.
 */
public class MDFMessage extends BaseDialogFragment {

    private static final String KEY_MESSAGE = "message";
    private static final String KEY_POSITIVE = "positive";
    private static final String KEY_NEGATIVE = "negative";

    public static MDFMessage newInstance(String message, String positiveText, String negativeText) {
        MDFMessage instance = new MDFMessage();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE, positiveText);
        args.putString(KEY_NEGATIVE, negativeText);
        instance.setArguments(args);
        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The texts are read from the arguments each time the dialog is built, so a recreated
        // fragment shows the same texts.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .content(getArguments().getString(KEY_MESSAGE))
                .positiveText(getArguments().getString(KEY_POSITIVE))
                .negativeText(getArguments().getString(KEY_NEGATIVE));
        return enhancedBuild(builder);
    }
}
