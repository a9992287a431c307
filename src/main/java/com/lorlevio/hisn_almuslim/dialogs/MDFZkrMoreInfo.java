/*
 * Shows a dialog about one zkr, picked by its position in the AzkarUtils.getAzkar list. The dialog
 * shows a title, a message with the zkr's page count and visit count, and a button to bookmark it.
 * newInstance puts the index in the fragment arguments, and onCreateDialog reads it back and loads
 * the zkr into mZkr. onClick reads mZkr, so it depends on the dialog having been built first. The
 * button either opens a page picker for a zkr with more than one page or bookmarks page 0
 * directly; it then refreshes every AzkarListFragment and dismisses the dialog.
 */
package com.lorlevio.hisn_almuslim.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlevio.hisn_almuslim.AzkarListFragment;
import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.azkarengine.AzkarDataSource;
import com.lorlevio.hisn_almuslim.azkarengine.AzkarUtils;
import com.lorlevio.hisn_almuslim.azkarengine.PageLink;
import com.lorlevio.hisn_almuslim.azkarengine.Zkr;
import com.lorlevio.hisn_almuslim.utils.TextUtils;

public class MDFZkrMoreInfo extends BaseDialogFragment implements View.OnClickListener {

    private static final String KEY_ZKR_INDEX = "zkr_index";

    private Zkr mZkr;

    /**
     * The index is kept in the arguments bundle rather than a field, so it is still there when the
     * fragment is recreated and onCreateDialog runs again.
     */
    public static MDFZkrMoreInfo newInstance(int zkrIndex) {
        Bundle args = new Bundle();
        args.putInt(KEY_ZKR_INDEX, zkrIndex);
        MDFZkrMoreInfo instance = new MDFZkrMoreInfo();
        instance.setArguments(args);
        return instance;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int zkrIndex = getArguments().getInt(KEY_ZKR_INDEX, 0);
        mZkr = AzkarUtils.getAzkar(getActivity()).get(zkrIndex);

        // The id prefix appears only for indices above 0, so the entry at index 0 shows its bare
        // title; a zkr with id 12 at a positive index gets "12 - " followed by the English or
        // default title, and then its digits pass through convertDigits.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(TextUtils.convertDigits(getActivity(), (zkrIndex > 0 ? (mZkr.getId() + " - ") : "") +
                        (TextUtils.isEnglishTitles(getActivity()) ? mZkr.getTitleEn() : mZkr.getTitle())))
                .negativeText(R.string.close)
                .customView(R.layout.dialog_zkr_more_info, false);

        MaterialDialog dialog = enhancedBuild(builder);
        View root = dialog.getCustomView();
        TextView messageTv = (TextView) root.findViewById(R.id.tv_message);
        Button addBookmarkBtn = (Button) root.findViewById(R.id.btn_add_to_bookmark);

        // The [p] placeholder becomes the number of pages in the zkr, and [r] becomes the visit
        // count recorded for this index.
        String message = getString(R.string.zkr_more_info_message)
                .replace("[p]", Integer.toString(mZkr.getContents().size()))
                .replace("[r]", Integer.toString(AzkarDataSource.getMe(getActivity()).getHistoryVisitCount(zkrIndex)));
        messageTv.setText(TextUtils.convertDigits(getActivity(), message));

        // Bookmarking is offered only while at least one page of this zkr is not bookmarked yet
        boolean bookmarkable = false;
        // For each page the flag starts true and drops to false if any bookmark link matches both
        // this zkr index and that page; the outer loop stops at the first page with no link. With
        // two pages where only page 0 is bookmarked, page 1 leaves the flag true. A zkr with no
        // pages never sets the flag, so its button is hidden.
        for(int i = 0; i < mZkr.getContents().size(); i++) {
            bookmarkable = true;
            for (Object link : AzkarUtils.getBookmarkLinks(getActivity())) {
                if (((PageLink) link).getPageIndex() == i && ((PageLink) link).getZkrIndex() == zkrIndex) {
                    bookmarkable = false;
                    break;
                }
            }
            if (bookmarkable) break;
        }
        if (bookmarkable) {
            addBookmarkBtn.setOnClickListener(this);
        } else {
            // The button and both dividers are hidden together, so no bare separator lines are
            // left in the layout.
            addBookmarkBtn.setVisibility(View.GONE);
            root.findViewById(R.id.divider_add_to_bookmark).setVisibility(View.GONE);
            root.findViewById(R.id.divider_top).setVisibility(View.GONE);
        }

        return dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add_to_bookmark:
                // With several pages the user picks a page in MDFAddPageToBookmarks, which gets
                // the same list index; with a single page, page 0 is bookmarked at once using the
                // zkr's own getIndex value.
                if (mZkr.getContents().size() > 1) {
                    MDFAddPageToBookmarks addDialog = MDFAddPageToBookmarks.newInstance(getArguments().getInt(KEY_ZKR_INDEX, 0));
                    addDialog.show(getFragmentManager(), null);
                } else {
                    AzkarUtils.addBookmarkLink(getActivity(), mZkr.getIndex(), 0);
                    Toast.makeText(getActivity(), R.string.added_to_bookmarks_list_message, Toast.LENGTH_LONG).show();
                }

                // Every AzkarListFragment in the activity is told to refresh so that it reflects
                // the new bookmark; the null check is there because the support fragment list can
                // hold empty slots.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                for(Fragment f: fm.getFragments()) {
                    if (f != null && f instanceof AzkarListFragment)
                        ((AzkarListFragment)f).notifyDataSetChanged();
                }

                dismiss();
                break;
        }
    }
}
