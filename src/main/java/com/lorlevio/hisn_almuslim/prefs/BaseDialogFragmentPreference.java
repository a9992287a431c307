/*
 * A base for preferences that open a BaseDialogFragment when clicked. Subclasses build the
 * fragment and decide what each button does. The base shows the fragment with the preference key
 * as its tag, registers itself as the fragment's listener, and forwards button clicks without the
 * dialog and tag. mDialogFragment holds the fragment last shown or found again, which is where
 * subclasses read the picked value from inside their button handler.
 */
package com.lorlevio.hisn_almuslim.prefs;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;

import com.afollestad.materialdialogs.DialogAction;
import com.lorlevio.hisn_almuslim.dialogs.BaseDialogFragment;

/**
 * A preference that shows its own dialog fragment on click and hears its buttons.
 */
public abstract class BaseDialogFragmentPreference extends Preference implements BaseDialogFragment.DialogFragmentListener {

    /**
     * Null until the preference is clicked or a fragment tagged with its key is found; replaced on
     * every click.
     */
    private BaseDialogFragment mDialogFragment;

    public BaseDialogFragmentPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called on each click, so each opening gets a new fragment built from the value stored at
     * that moment.
     */
    protected abstract BaseDialogFragment createDialogFragment();

    /**
     * Subclasses read the result through getDialogFragment here; the base does nothing else with
     * the button.
     */
    public abstract void onDialogButtonClick(DialogAction button);

    public BaseDialogFragment getDialogFragment() {
        return mDialogFragment;
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // A dialog recreated after a rotation is found again by its tag, the key, and heard again
        mDialogFragment = (BaseDialogFragment) ((FragmentActivity) getContext())
                .getSupportFragmentManager().findFragmentByTag(getKey());
        // No fragment under the key means no dialog was open, and the field keeps its previous
        // value.
        if (mDialogFragment != null)
            mDialogFragment.setDialogFragmentListener(this);
    }

    @Override
    protected void onClick() {
        // A new fragment replaces the reference, so getDialogFragment returns the one now on
        // screen.
        mDialogFragment = createDialogFragment();
        mDialogFragment.setDialogFragmentListener(this);
        // The context is cast to FragmentActivity here and in onAttachedToHierarchy, so these
        // preferences must be hosted in one; the key doubles as the tag that finds the dialog
        // again.
        mDialogFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), getKey());
    }

    @Override
    public void onDialogDismiss(BaseDialogFragment dialog, String tag) {
    }

    @Override
    public void onDialogButtonClick(BaseDialogFragment dialog, String tag, DialogAction which) {
        // The dialog and its tag are dropped because each preference owns exactly one dialog.
        onDialogButtonClick(which);
    }
}
