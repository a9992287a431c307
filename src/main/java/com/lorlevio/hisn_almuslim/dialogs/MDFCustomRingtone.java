/*
 * Shows a single-choice list of sound names, plays a preview each time one is tapped, and
 * remembers the last pick. Each file entry becomes an android.resource URI in the app's package,
 * and the stored selected value is compared against those URIs to preselect an item. Each tap
 * releases the previous MediaPlayer, then creates and starts a new one; dismissing the dialog
 * releases it. getCurrentValue returns the URI string of the last tapped item, or the value passed
 * in when nothing was tapped.
 */
package com.lorlevio.hisn_almuslim.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlevio.hisn_almuslim.R;

public class MDFCustomRingtone extends BaseDialogFragment implements MaterialDialog.ListCallbackSingleChoice {

    private static final String KEY_TITLE = "title";
    private static final String KEY_NAMES = "names";
    private static final String KEY_FILES = "files";
    private static final String KEY_SELECTED_VALUE = "selected_value";

    /**
     * Aligned index by index with the names list, so position which in the list maps to
     * mUris[which].
     */
    private Uri[] mUris;
    private MediaPlayer mPlayer;
    private String mSelectedValue;

    public static MDFCustomRingtone newInstance(String title, CharSequence[] names, CharSequence[] files, String selectedValue) {
        MDFCustomRingtone instance = new MDFCustomRingtone();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putCharSequenceArray(KEY_NAMES, names);
        args.putCharSequenceArray(KEY_FILES, files);
        args.putString(KEY_SELECTED_VALUE, selectedValue);
        instance.setArguments(args);
        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] names = getArguments().getCharSequenceArray(KEY_NAMES);
        CharSequence[] files = getArguments().getCharSequenceArray(KEY_FILES);
        mSelectedValue = getArguments().getString(KEY_SELECTED_VALUE);

        mUris = new Uri[files.length];
        for (int c = 0; c < mUris.length; c++) {
            mUris[c] = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + files[c]);
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

        // -1 means no item is preselected. The loop walks names but indexes mUris, so names must
        // not be longer than files; if several entries match, the last one wins.
        int index = -1;
        if (mSelectedValue != null) {
            for (int i = 0; i < names.length; i++) {
                if (mSelectedValue.equals(mUris[i].toString())) {
                    index = i;
                }
            }
        }

        builder
                .items(names)
                .title(getArguments().getString(KEY_TITLE))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(index, this)
                .positiveText(R.string.dialog_positive_text_ok)
                .negativeText(R.string.dialog_negative_text_cancel)
                .neutralText(R.string.dialog_neutral_text_more_ringtone);

        return enhancedBuild(builder);
    }

    public Uri[] getUris() {
        return mUris;
    }

    private void nullifyPlayer() {
        if (mPlayer != null) {
            // Releasing frees the player's native resources; nulling the field keeps a released
            // player from being reused.
            mPlayer.release();
        }
        mPlayer = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stops any preview before the dialog goes away.
        nullifyPlayer();
        super.onDismiss(dialog);
    }

    @Override
    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        Uri uri = mUris[which];
        mSelectedValue = uri.toString();
        nullifyPlayer();
        // create returns null when the sound can't be prepared, so the start call is guarded.
        mPlayer = MediaPlayer.create(getActivity(), uri);
        if (mPlayer != null) {
            mPlayer.start();
        }
        // Returning true lets the tapped item become the checked choice.
        return true;
    }

    public String getCurrentValue() {
        return mSelectedValue;
    }

}
