/*
 * Builds a dialog that shows the message passed to newInstance with a single confirm button. There
 * is no negative button, and this class adds no click handling of its own, since it does not
 * override onClick.
 */
package com.lorlevio.hisn_almuslim.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlevio.hisn_almuslim.R;

public class MDFConfirm extends BaseDialogFragment {

    private static final String KEY_MESSAGE = "message";

    public static MDFConfirm newInstance(String message) {
        MDFConfirm instance = new MDFConfirm();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        instance.setArguments(args);
        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .content(getArguments().getString(KEY_MESSAGE))
                .positiveText(R.string.confirm);
        return enhancedBuild(builder);
    }

}
