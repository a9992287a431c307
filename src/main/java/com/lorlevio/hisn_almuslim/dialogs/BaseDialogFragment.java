package com.lorlevio.hisn_almuslim.dialogs;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * A dialog fragment around a MaterialDialog that tells its listener, with its own tag, which
 * button was clicked and when it was dismissed.
 */
public class BaseDialogFragment extends DialogFragment implements MaterialDialog.SingleButtonCallback {

    public interface DialogFragmentListener {
        void onDialogDismiss(BaseDialogFragment dialog, String tag);

        void onDialogButtonClick(BaseDialogFragment dialog, String tag, DialogAction which);
    }

    /**
     * With no listener set, clicks and dismissals are dropped.
     */
    private DialogFragmentListener mListener;

    public void setDialogFragmentListener(DialogFragmentListener listener) {
        mListener = listener;
    }

    // Builds the dialog with every button reaching onClick
    protected MaterialDialog enhancedBuild(MaterialDialog.Builder builder) {
        // Subclasses build through this so onAny reports positive, negative and neutral clicks
        // alike.
        return builder.onAny(this).build();
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        // The tag is the one the fragment was shown with, which lets one listener tell its dialogs
        // apart.
        if (mListener != null)
            mListener.onDialogButtonClick(this, getTag(), which);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null)
            mListener.onDialogDismiss(this, getTag());
    }
}
