package com.lorlevio.hisn_almuslim.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlevio.hisn_almuslim.ActivityMain;
import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.utils.Utils;

/**
 * Invites the user to share the app. "Later" asks again in 48 hours; "never" leaves the time as
 * ActivityMain set it, so it is not shown again.
 */
public class MDFShareApp extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(R.string.share_app_dialog_title)
                .content(R.string.share_app_dialog_message)
                .positiveText(R.string.share)
                .neutralText(R.string.later)
                .negativeText(R.string.never);
        return enhancedBuild(builder);
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        // super reports the click to the listener first, whichever button it was.
        super.onClick(dialog, which);
        // The negative button does nothing here beyond that listener call.
        if (which == DialogAction.POSITIVE)
            Utils.shareApp(getActivity());
        else if (which == DialogAction.NEUTRAL)
            ((ActivityMain) getActivity()).postponeShareDialog();
    }
}
