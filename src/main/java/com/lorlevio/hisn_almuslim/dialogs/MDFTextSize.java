/*
 * A text-size picker dialog whose seek bar runs from zero to max minus min, so each progress value
 * is an offset from min and the chosen percentage is min plus progress. newInstance stores the
 * bounds and the starting value in the fragment arguments. onCreateDialog builds the
 * MaterialDialog, finds its views and fills them once. Every later progress change rewrites the
 * percentage label and resizes the preview text, and getCurrentValue reads the chosen percentage
 * back for the code that handles the dialog's buttons.
 */
package com.lorlevio.hisn_almuslim.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.utils.TextUtils;

/**
 * Picks the text size as a percentage between min and max, with a preview at that size.
 */
public class MDFTextSize extends BaseDialogFragment implements SeekBar.OnSeekBarChangeListener {

    private static final String KEY_MIN = "min";
    private static final String KEY_MAX = "max";
    private static final String KEY_CURRENT = "current";

    private SeekBar mSeekBar;
    private TextView mValueTv, mPreviewTv;

    /**
     * The bounds go into the arguments rather than fields, so they are still there when the
     * fragment is recreated; e.g. newInstance(50, 200, 100) keeps min 50, max 200 and current 100.
     */
    public static MDFTextSize newInstance(int min, int max, int current) {
        MDFTextSize instance = new MDFTextSize();
        Bundle args = new Bundle();
        args.putInt(KEY_MIN, min);
        args.putInt(KEY_MAX, max);
        args.putInt(KEY_CURRENT, current);
        instance.setArguments(args);
        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(R.string.text_size)
                .positiveText(R.string.dialog_positive_text_ok)
                .negativeText(R.string.dialog_negative_text_cancel)
                .customView(R.layout.dialog_text_size, false);
        MaterialDialog dialog = enhancedBuild(builder);
        View root = dialog.getCustomView();
        mSeekBar = (SeekBar) root.findViewById(R.id.seekbar);
        mValueTv = (TextView) root.findViewById(R.id.tv_value);
        mPreviewTv = (TextView) root.findViewById(R.id.tv_preview);
        mPreviewTv.setTypeface(TextUtils.getCustomFont(getActivity()));
        int min = getArguments().getInt(KEY_MIN);
        // With min 50 and max 200 the bar runs 0..150, and a current of 100 becomes progress 50 on
        // the next line.
        mSeekBar.setMax(getArguments().getInt(KEY_MAX) - min);
        // The text views are looked up before the listener is attached, because onProgressChanged
        // writes to both of them.
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.setProgress(getArguments().getInt(KEY_CURRENT) - min);
        // Called directly so the label and preview are filled even when setProgress reports no
        // change, as when current equals min and the progress stays at 0.
        onProgressChanged(mSeekBar, mSeekBar.getProgress(), false);
        return dialog;
    }

    /**
     * Reads mSeekBar, so it is only valid after onCreateDialog has run; progress 50 with min 50
     * gives 100.
     */
    public int getCurrentValue() {
        return mSeekBar.getProgress() + getArguments().getInt(KEY_MIN);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The value comes from the bar and the arguments rather than from the progress parameter,
        // so the direct call in onCreateDialog gets the same result.
        int value = getCurrentValue();
        mValueTv.setText(TextUtils.convertDigits(getActivity(), value + "%", true));
        // The default size is already in pixels, so the computed size is applied with
        // COMPLEX_UNIT_PX and not rescaled as sp.
        mPreviewTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtils.computeTextSize(value,
                getResources().getDimensionPixelSize(R.dimen.default_text_size)));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
