/*
 * Shows azkar in a dialog list, either all of them or only those that still have an unbookmarked
 * page, in single-choice or multi-select mode. newInstance packs the title, list type,
 * multi-select flag and an optional preselection into arguments, and onCreateDialog unpacks them.
 * In single-choice mode a tap dismisses the dialog and hands the tapped Zkr to the listener set
 * through setOnZkrSelectedListener. In multi-select mode the inner adapter toggles checkboxes and
 * tracks the chosen zkr indices, which callers read through getSelectedIndices. In the all-azkar
 * list, preselected azkar are moved to the top.
 */
package com.lorlevio.hisn_almuslim.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.azkarengine.AzkarUtils;
import com.lorlevio.hisn_almuslim.azkarengine.PageLink;
import com.lorlevio.hisn_almuslim.azkarengine.Zkr;
import com.lorlevio.hisn_almuslim.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MDFAzkarList extends BaseDialogFragment {

    public static final int TYPE_NON_BOOKMARKED_AZKAR = 0; // Azkar that already are not bookmarked
    public static final int TYPE_ALL_AZKAR = 1; // All azkar
    public static final String KEY_AZKAR_LIST_TITLE = "azkar_list_title";
    public static final String KEY_AZKAR_LIST_TYPE = "azkar_list_type";
    public static final String KEY_AZKAR_LIST_MULTI_SELECT = "azkar_list_multi_select";
    public static final String KEY_AZKAR_LIST_SELECTED_ENTITIES = "azkar_list_selected_entities";

    /**
     * When no listener is set, a single-choice tap only dismisses the dialog.
     */
    private OnZkrSelectedListener mCallback;
    private SimpleAzkarAdapter mSimpleAzkarAdapter;
    /**
     * Holds the preselected zkr indices (Zkr.getIndex values, not list positions); getList reads
     * it to order the all-azkar list.
     */
    private int[] mSelection;

    public static MDFAzkarList newInstance(String title, int listType) {
        return newInstance(title, listType, false, null);
    }

    public static MDFAzkarList newInstance(String title, int listType, boolean multiSelect, ArrayList<Integer> selectedAzkar) {
        MDFAzkarList dialogFragment = new MDFAzkarList();
        Bundle args = new Bundle();
        args.putInt(KEY_AZKAR_LIST_TYPE, listType);
        args.putBoolean(KEY_AZKAR_LIST_MULTI_SELECT, multiSelect);
        if (selectedAzkar != null) {
            args.putIntegerArrayList(KEY_AZKAR_LIST_SELECTED_ENTITIES, selectedAzkar);
        }
        args.putString(KEY_AZKAR_LIST_TITLE, title);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        String title = getArguments().getString(KEY_AZKAR_LIST_TITLE);
        int type = getArguments().getInt(KEY_AZKAR_LIST_TYPE);
        boolean multiSelect = getArguments().getBoolean(KEY_AZKAR_LIST_MULTI_SELECT);
        ArrayList<Integer> selection = getArguments().getIntegerArrayList(KEY_AZKAR_LIST_SELECTED_ENTITIES);

        builder.negativeText(R.string.dialog_negative_text_cancel);

        if (multiSelect) {
            builder.positiveText(R.string.done);

            // Reset before use so that getList and the adapter see only the selection in the
            // current arguments.
            mSelection = null;
            if (selection != null) {
                mSelection = new int[selection.size()];
                for (int i = 0; i < mSelection.length; i++) {
                    mSelection[i] = selection.get(i);
                }
            }
            // getList runs after mSelection is filled, because it orders items by that selection.
            mSimpleAzkarAdapter = new SimpleAzkarAdapter(getActivity(), getList(type), true, mSelection);
            // No list callback is given: in this mode, clicks go to the row listener that the
            // adapter attaches in getView.
            builder.adapter(mSimpleAzkarAdapter, null);
        } else {
            mSimpleAzkarAdapter = new SimpleAzkarAdapter(getActivity(), getList(type));
            builder.adapter(
                    mSimpleAzkarAdapter,
                    new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                            // Dismisses first, then reports the item at the tapped position in the
                            // adapter's list.
                            materialDialog.dismiss();
                            if (mCallback != null) {
                                mCallback.onZkrSelected(mSimpleAzkarAdapter.getItem(i));
                            }
                        }
                    }
            );
        }
        builder.title(title);

        return enhancedBuild(builder);
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        super.onClick(dialog, which);
    }

    private List<Zkr> getList(int type) {
        List<Zkr> listItems = new ArrayList<>();
        switch (type) {
            case TYPE_ALL_AZKAR:
                // location is where the next preselected zkr is inserted, so preselected azkar
                // form a block at the top in source order. With indices 0 to 4 and a selection of
                // {3, 1}, the list grows as [0], [1,0], [1,0,2], [1,3,0,2], [1,3,0,2,4].
                int location = 0;
                for (Zkr zkr : AzkarUtils.getAzkar(getActivity())) {
                    boolean selected = false;
                    if (mSelection != null) {
                        for (int s : mSelection) {
                            if (zkr.getIndex() == s) {
                                selected = true;
                                break;
                            }
                        }
                    }
                    if (selected) {
                        listItems.add(location, zkr);
                        location++;
                    } else {
                        listItems.add(zkr);
                    }
                }
                break;
            case TYPE_NON_BOOKMARKED_AZKAR:
                // A zkr is kept while its bookmark link count is below its page count: 4 pages
                // with 3 links stay, and 4 pages with 4 links drop out. A zkr with no pages gives
                // 0 < 0, so it is dropped.
                for (Zkr zkr : AzkarUtils.getAzkar(getActivity())) {
                    int count = 0;
                    for (Object link : AzkarUtils.getBookmarkLinks(getActivity())) {
                        if (((PageLink) link).getZkrIndex() == zkr.getIndex()) {
                            count++;
                        }
                    }
                    if (count < zkr.getContents().size()) {
                        listItems.add(zkr);
                    }
                }
                break;
        }
        return listItems;
    }

    /**
     * Delegates to the adapter, which only has a selection list in multi-select mode, and only
     * exists once onCreateDialog has run.
     */
    public Integer[] getSelectedIndices() {
        return mSimpleAzkarAdapter.getSelectedIndices();
    }

    private class SimpleAzkarAdapter extends ArrayAdapter<Zkr> implements View.OnClickListener {

        private Context mContext;
        private List<Zkr> mAzkarList;
        private boolean mMultiSelect;
        private List<Integer> mSelected;

        public SimpleAzkarAdapter(Context context, List<Zkr> azkarList) {
            this(context, azkarList, false, null);
        }

        public SimpleAzkarAdapter(Context context, List<Zkr> azkarList, boolean multiSelect, int[] indices) {
            // Passes resource 0 because getView inflates its own layouts and never uses the
            // default one.
            super(context, 0, azkarList);
            mContext = context;
            mAzkarList = azkarList;
            mMultiSelect = multiSelect;
            // mSelected is only allocated in multi-select mode. onCreateDialog passes indices only
            // on that path.
            if (mMultiSelect) {
                mSelected = new ArrayList<>();
            }
            // Keeps only preselected indices that match a zkr in this list. An index is added once
            // for each list entry with that index.
            if (indices != null) {
                for (int index : indices) {
                    for (Zkr zkr : mAzkarList) {
                        if (index == zkr.getIndex()) {
                            mSelected.add(index);
                        }
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return mAzkarList.size();
        }

        @Override
        public Zkr getItem(int position) {
            return mAzkarList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The multi-select row layout holds a checkbox and a title; the single-choice
                // layout is used as a plain TextView.
                convertView = LayoutInflater.from(mContext).inflate(mMultiSelect ? R.layout.dialog_azkar_multi_list_item : R.layout.dialog_azkar_list_item, parent, false);
                holder = new ViewHolder();
                if (mMultiSelect) {
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                    holder.titleTv = (TextView) convertView.findViewById(R.id.tv_title);
                    // In multi-select mode the whole row is the click target, and onClick below
                    // handles it.
                    convertView.setOnClickListener(this);
                } else {
                    holder.titleTv = ((TextView) convertView);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Set on every bind because rows are recycled; onClick reads this index from the tag
            // to know which zkr the row shows.
            holder.index = getItem(position).getIndex();
            if (mMultiSelect) {
                // Cleared first, since a recycled row may still be checked for the zkr it showed
                // before.
                holder.checkBox.setChecked(false);
                for (int index : mSelected) {
                    if (holder.index == index) {
                        holder.checkBox.setChecked(true);
                        break;
                    }
                }
            }
            // The zkr with index 0 shows only its title. Others show the id, a dash, then the
            // title, such as "5- title", and TextUtils converts the digits.
            holder.titleTv.setText((holder.index == 0) ?
                    TextUtils.getZkrTitle(getItem(position), getActivity()) :
                    TextUtils.convertDigits(getActivity(), String.format("%s- %s", getItem(position).getId(), TextUtils.getZkrTitle(getItem(position), getActivity()))));
            return convertView;
        }

        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            // Toggles the box by hand because the click lands on the row, then mirrors the new
            // state in mSelected.
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
            if (holder.checkBox.isChecked()) {
                mSelected.add(holder.index);
            } else {
                // The Integer cast selects remove(Object), which removes the value, rather than
                // remove(int), which would remove by position.
                mSelected.remove((Integer) holder.index);
            }
        }

        public Integer[] getSelectedIndices() {
            // A correctly sized array lets toArray fill it in place; the order follows
            // preselection first, then clicks.
            Integer[] indices = new Integer[mSelected.size()];
            indices = mSelected.toArray(indices);
            return indices;
        }

        private class ViewHolder {
            TextView titleTv;
            CheckBox checkBox;
            int index;
        }

    }

    /**
     * Must be set before the user taps a row; it is read at tap time.
     */
    public void setOnZkrSelectedListener(OnZkrSelectedListener callback) {
        mCallback = callback;
    }

    public interface OnZkrSelectedListener {
        void onZkrSelected(Zkr zkr);
    }

}
