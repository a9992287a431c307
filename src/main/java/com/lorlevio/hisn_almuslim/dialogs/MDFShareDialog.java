/*
 * Builds the copy or share dialog from a flag set and three booleans stored as arguments. Flag 1
 * picks the copy wording over share, the multi-page argument shows the all-pages box, the
 * footnotes and link arguments preset their boxes, and flag 4 shows the don't-ask box. getValues
 * reads the checkboxes, so it works only after onCreateDialog has run; isTypeOf needs only the
 * arguments.
 */
package com.lorlevio.hisn_almuslim.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlevio.hisn_almuslim.R;

/**
 * Asks what to copy or share: all pages (multi-page azkar only), footnotes, the app link, and,
 * with flag 4, whether to ask again. Flags: 1 copy, 2 share, 4 offer "don't ask again".
 */
public class MDFShareDialog extends BaseDialogFragment {

    private static final String KEY_TYPE = "type";
    private static final String KEY_MULTI_PAGE = "multi_page";
    private static final String KEY_FOOTNOTES = "footnotes";
    private static final String KEY_LINK = "link";

    private CheckBox mAllPages, mFootnotes, mLink, mDontAsk;

    public static MDFShareDialog newInstance(int typeFlags, boolean multiPage, boolean includeFootnotes, boolean includeLink) {
        MDFShareDialog instance = new MDFShareDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, typeFlags);
        args.putBoolean(KEY_MULTI_PAGE, multiPage);
        args.putBoolean(KEY_FOOTNOTES, includeFootnotes);
        args.putBoolean(KEY_LINK, includeLink);
        instance.setArguments(args);
        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Flag 1 wins, so flags 3 (1 | 2) give copy; without flag 1 the share wording is used,
        // even if flag 2 is absent.
        int action = isTypeOf(1) ? R.string.copy : R.string.share;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(action)
                .positiveText(action)
                .negativeText(R.string.dialog_negative_text_cancel)
                .customView(R.layout.dialog_share, true);
        MaterialDialog dialog = enhancedBuild(builder);
        View root = dialog.getCustomView();
        mAllPages = (CheckBox) root.findViewById(R.id.cb_all_pages);
        mFootnotes = (CheckBox) root.findViewById(R.id.cb_footnotes);
        mLink = (CheckBox) root.findViewById(R.id.cb_app_link);
        mDontAsk = (CheckBox) root.findViewById(R.id.cb_dont_ask);
        // Hidden boxes are still read by getValues, which returns their checked state as it is.
        mAllPages.setVisibility(getArguments().getBoolean(KEY_MULTI_PAGE) ? View.VISIBLE : View.GONE);
        mFootnotes.setChecked(getArguments().getBoolean(KEY_FOOTNOTES));
        mLink.setChecked(getArguments().getBoolean(KEY_LINK));
        mDontAsk.setVisibility(isTypeOf(4) ? View.VISIBLE : View.GONE);
        return dialog;
    }

    public boolean isTypeOf(int flag) {
        // A bitwise test: with typeFlags 6, isTypeOf(2) and isTypeOf(4) are true and isTypeOf(1)
        // is false.
        return (getArguments().getInt(KEY_TYPE) & flag) != 0;
    }

    // {all pages, footnotes, app link, don't ask again}
    public boolean[] getValues() {
        return new boolean[]{mAllPages.isChecked(), mFootnotes.isChecked(), mLink.isChecked(), mDontAsk.isChecked()};
    }
}
