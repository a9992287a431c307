/*
 * Shows a dialog for choosing one page of a single zkr to add to the bookmarks. The spinner lists
 * only pages whose zkr index and page index pair is not already among the stored bookmark links.
 * The zkr index comes from the arguments set in newInstance. onCreateDialog fills the spinner and
 * keeps it in a field so onClick can read the chosen PageLink. On the positive button the link is
 * stored through AzkarUtils, a toast is shown, and each AzkarListFragment in the activity's
 * fragment manager is told to refresh.
 */
package com.lorlevio.hisn_almuslim.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlevio.hisn_almuslim.AzkarListFragment;
import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.azkarengine.AzkarUtils;
import com.lorlevio.hisn_almuslim.azkarengine.PageLink;
import com.lorlevio.hisn_almuslim.azkarengine.Zkr;

import java.util.ArrayList;
import java.util.List;

public class MDFAddPageToBookmarks extends BaseDialogFragment {

    private static final String KEY_ZKR_INDEX = "zkr_index";

    private Spinner mPageSpinner;

    public static MDFAddPageToBookmarks newInstance(int zkrIndex) {
        Bundle args = new Bundle();
        args.putInt(KEY_ZKR_INDEX, zkrIndex);
        MDFAddPageToBookmarks instance = new MDFAddPageToBookmarks();
        instance.setArguments(args);
        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to zkr 0 when the argument is absent, and uses the value as a position in the
        // list that AzkarUtils.getAzkar returns.
        int zkrIndex = getArguments().getInt(KEY_ZKR_INDEX, 0);
        Zkr zkr = AzkarUtils.getAzkar(getActivity()).get(zkrIndex);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(R.string.select_page)
                .positiveText(R.string.add)
                .negativeText(R.string.dialog_negative_text_cancel)
                .customView(R.layout.dialog_add_page_to_bookmarks, false);

        MaterialDialog dialog = enhancedBuild(builder);
        // The custom view only exists on the built dialog, so this lookup must come after
        // enhancedBuild; the field is read again in onClick.
        mPageSpinner = (Spinner) dialog.getCustomView().findViewById(R.id.spinner);
        List<PageLink> data = new ArrayList<>();
        // Pages are the zkr's contents, and c is a zero-based page index. With 3 pages and a
        // bookmark (zkrIndex, 1), the spinner gets pages 0 and 2, labelled with page numbers 1 and
        // 3.
        for (int c = 0; c < zkr.getContents().size(); c++) {
            boolean alreadyAddedToBookmarks = false;
            // The bookmark list is fetched again for every page, and its elements are cast to
            // PageLink.
            for (Object link : AzkarUtils.getBookmarkLinks(getActivity())) {
                if (((PageLink) link).getZkrIndex() == zkrIndex && ((PageLink) link).getPageIndex() == c) {
                    alreadyAddedToBookmarks = true;
                    break;
                }
            }
            if (alreadyAddedToBookmarks) {
                continue;
            }
            // The anonymous subclass overrides toString because ArrayAdapter writes each item's
            // toString into text1, which gives the spinner a readable label while the item stays a
            // PageLink.
            data.add(new PageLink(zkrIndex, c) {
                @Override
                public String toString() {
                    // Swaps the [p] placeholder in the localized string for the one-based page
                    // number.
                    return getString(R.string.add_page_to_bookmarks_page_item).replace("[p]", Integer.toString(getPageIndex() + 1));
                }
            });
        }
        mPageSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, data));

        return dialog;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        super.onClick(dialog, which);
        if (which == DialogAction.POSITIVE) {
            PageLink link = (PageLink) mPageSpinner.getSelectedItem();
            AzkarUtils.addBookmarkLink(getActivity(), link.getZkrIndex(), link.getPageIndex());
            //noinspection ConstantConditions
            Toast.makeText(getActivity(), R.string.added_to_bookmarks_list_message, Toast.LENGTH_LONG).show();

            // Refreshes list fragments so the new bookmark shows without reopening them; the null
            // check skips empty slots in the fragment list.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            for (Fragment f : fm.getFragments()) {
                if (f != null && f instanceof AzkarListFragment) {
                    ((AzkarListFragment) f).notifyDataSetChanged();
                }
            }
        }
    }

}
