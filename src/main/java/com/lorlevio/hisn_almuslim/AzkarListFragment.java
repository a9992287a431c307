/*
 * Hosts the azkar list and switches it between all azkar, bookmarks and recents, with menu items
 * and an empty-view message that follow the current list. The list choice comes from saved state
 * or the starting-list preference and is pushed to AzkarListAdapter through setListContent, which
 * also refreshes the empty view and the menu. Item clicks go to the host activity through
 * AzkarListListener, long clicks open either a remove-bookmark confirmation or a details dialog,
 * and search text is passed to the adapter's filter. Dialogs still open after recreation are found
 * by tag in onCreate and rewired to this fragment, and the pending unbookmark indices are saved so
 * a confirmation answered after rotation still knows which page to remove.
 */
package com.lorlevio.hisn_almuslim;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.lorlevio.hisn_almuslim.azkarengine.AzkarUtils;
import com.lorlevio.hisn_almuslim.azkarengine.PageLink;
import com.lorlevio.hisn_almuslim.azkarengine.Zkr;
import com.lorlevio.hisn_almuslim.dialogs.BaseDialogFragment;
import com.lorlevio.hisn_almuslim.dialogs.MDFAddPageToBookmarks;
import com.lorlevio.hisn_almuslim.dialogs.MDFAzkarList;
import com.lorlevio.hisn_almuslim.dialogs.MDFConfirm;
import com.lorlevio.hisn_almuslim.dialogs.MDFMessage;
import com.lorlevio.hisn_almuslim.dialogs.MDFZkrMoreInfo;
import com.lorlevio.hisn_almuslim.utils.Utils;

public class AzkarListFragment extends Fragment
        implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        SearchView.OnQueryTextListener,
        MDFAzkarList.OnZkrSelectedListener,
        BaseDialogFragment.DialogFragmentListener {

    // Constants
    public static final int ALL_LIST_INDEX = 0,
            BOOKMARKS_LIST_INDEX = 1,
            RECENT_LIST_INDEX = 2;

    /**
     * The dialog tags are used both when showing dialogs and when finding them again in onCreate,
     * and onDialogButtonClick tells dialogs apart by them.
     */
    private static final String KEY_LIST_CONTENT = "list_content",
            KEY_UNBOOKMARK_ZKR_INDEX = "unbookmark_zkr_index",
            KEY_UNBOOKMARK_PAGE_INDEX = "unbookmark_page_index",
            CONFIRM_DIALOG_TAG = "confirm_dialog",
            AZKAR_LIST_DIALOG_TAG = "azkar_list_dialog",
            UNBOOKMARK_CONFIRM_DIALOG_TAG = "confirm_unbookmark_dialog";


    private boolean mDualPane;
    /**
     * The unbookmark indices are read back from saved state with -1 as default, and the unbookmark
     * handler skips removal when either one is -1.
     */
    private int mListContent, mUnbookmarkZkrIndex, mUnbookmarkPageIndex;
    private AzkarListAdapter mAdapter;
    private TextView mEmptyView;
    private MenuItem mAddMenuItem, mSearchMenuItem, mClearMenuItem;
    private MDFAzkarList mAzkarListDialog;
    private AzkarListListener mCallback;
    /**
     * When true, updateMenu hides the search, add and clear items; setting it does not refresh the
     * menu itself, so it takes effect on the next updateMenu call.
     */
    private boolean mForceHideMenu = false;

    // Container Activity must implement this interface
    public interface AzkarListListener {
        void onAzkarListItemClick(PageLink link);
    }

	/*
     * Fragment life-cycle
	 */

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This fragment has an options menu
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // Activity has been destroyed and created again (orientation change)
            mListContent = savedInstanceState.getInt(KEY_LIST_CONTENT);
            // Restoring the pending unbookmark indices lets a confirmation dialog that survived
            // recreation still remove the right page.
            mUnbookmarkZkrIndex = savedInstanceState.getInt(KEY_UNBOOKMARK_ZKR_INDEX, -1);
            mUnbookmarkPageIndex = savedInstanceState.getInt(KEY_UNBOOKMARK_PAGE_INDEX, -1);
        } else {
            // Get starting list
            mListContent = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(getString(R.string.pref_key_starting_list), Integer.toString(ALL_LIST_INDEX)));

        }

        // Find dialog fragments and assign listeners
        BaseDialogFragment confirmDialog = (BaseDialogFragment) getFragmentManager().findFragmentByTag(CONFIRM_DIALOG_TAG);
        // A dialog restored by the fragment manager is found by its tag and given this new
        // fragment as its listener, so its button clicks reach onDialogButtonClick.
        if (confirmDialog != null)
            confirmDialog.setDialogFragmentListener(this);

        mAzkarListDialog = (MDFAzkarList) getFragmentManager().findFragmentByTag(AZKAR_LIST_DIALOG_TAG);
        if (mAzkarListDialog != null)
            mAzkarListDialog.setOnZkrSelectedListener(this);

        confirmDialog = (BaseDialogFragment) getFragmentManager().findFragmentByTag(UNBOOKMARK_CONFIRM_DIALOG_TAG);
        if (confirmDialog != null)
            confirmDialog.setDialogFragmentListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until onCreateView has run; once it exists, its title language,
        // diacritics and font are refreshed on every resume.
        if (mAdapter != null)
            mAdapter.updateItemsLook();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_LIST_CONTENT, mListContent);
        outState.putInt(KEY_UNBOOKMARK_ZKR_INDEX, mUnbookmarkZkrIndex);
        outState.putInt(KEY_UNBOOKMARK_PAGE_INDEX, mUnbookmarkPageIndex);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Dual-pane mode comes from a resource value and controls the scrollbar side and whether
        // the content pane is checked after unbookmarking.
        mDualPane = getResources().getBoolean(R.bool.dual_pane);

        View v = inflater.inflate(R.layout.fragment_azkar_list, container, false);

        ListView listView = (ListView) v.findViewById(R.id.list);

        mEmptyView = ((TextView) v.findViewById(R.id.empty));

        // Setup the adapter
        mAdapter = new AzkarListAdapter(getActivity());
        listView.setAdapter(mAdapter);

        listView.setEmptyView(v.findViewById(R.id.empty));

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // Only from API 17 in dual-pane mode, the scrollbar goes on the right side for RTL layouts
        // and on the left otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mDualPane) {
            if (Utils.isRTL(getActivity())) {
                listView.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_RIGHT);
            } else {
                listView.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
            }
        }

        setListContent(mListContent);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement AzkarListListener; otherwise attaching fails with a
            // ClassCastException naming the package.
            mCallback = (AzkarListListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.getPackageName() + " must implement AzkarListListener");
        }
    }

	/*
     * Options Menu
	 */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_azkar_list, menu);

        mAddMenuItem = menu.findItem(R.id.menu_add);
        mSearchMenuItem = menu.findItem(R.id.menu_search);
        mClearMenuItem = menu.findItem(R.id.menu_clear);

        // Set query change listener after a short delay
        final Handler handler = new Handler();
        // The query listener and hint are set 50 ms later through a Handler, and isAdded skips
        // this if the fragment has been detached in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isAdded()){
                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
                    searchView.setOnQueryTextListener(AzkarListFragment.this);

                    // Set hint text
                    searchView.setQueryHint(getResources().getString(R.string.search));
                }
            }
        }, 50);

        // Called after the three items are looked up so their visibility matches the current list.
        updateMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == mAddMenuItem) {
            showAddToBookmarksDialog();
            return true;
        } else if (item == mClearMenuItem && mAdapter.getCount() > 0) {
            MDFConfirm frag = MDFConfirm.newInstance(getString(R.string.clear_history_message));
            frag.setDialogFragmentListener(this);
            frag.show(getFragmentManager(), CONFIRM_DIALOG_TAG);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /* List Events */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mCallback.onAzkarListItemClick(mAdapter.getItem(position));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        PageLink link = mAdapter.getItem(position);

        // On the bookmarks list the message's [t] and [p] placeholders become the Zkr title and
        // the 1-based page number, e.g. page index 0 shows as 1.
        if (mListContent == BOOKMARKS_LIST_INDEX) {
            Zkr zkr = AzkarUtils.getAzkar(getActivity()).get(link.getZkrIndex());

            MDFMessage dialog = MDFMessage.newInstance(
                    getString(R.string.remove_bookmark_confirm_message)
                            .replace("[t]", zkr.getTitle())
                            .replace("[p]", Integer.toString(link.getPageIndex() + 1)),
                    getString(R.string.dialog_positive_text_ok),
                    getString(R.string.dialog_negative_text_cancel));

            dialog.show(getFragmentManager(), UNBOOKMARK_CONFIRM_DIALOG_TAG);
            dialog.setDialogFragmentListener(this);

            // The link is kept in fields because the dialog's answer arrives later in
            // onDialogButtonClick, and onSaveInstanceState saves it across recreation.
            mUnbookmarkZkrIndex = link.getZkrIndex();
            mUnbookmarkPageIndex = link.getPageIndex();
        } else {
            // We're on search/recents, show the Item more info dialog
            MDFZkrMoreInfo dialog = MDFZkrMoreInfo.newInstance(link.getZkrIndex());
            dialog.show(getFragmentManager(), null);
        }

        return true;
    }

    /* Search listener (query text) */

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Not needed, nothing to do here
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Search list
        mAdapter.getFilter().filter(query);

        return true;
    }

    /*
     * Public functions
	 */

    // Notify Dataset changed
    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    private void updateEmptyView() {
        int resId, drawableResId;
        // Each list gets its own drawable and message; the all-azkar list only looks empty after a
        // search with no results, so it shows the no-results note.
        switch (mListContent) {
            case BOOKMARKS_LIST_INDEX:
                drawableResId = R.drawable.empty_list_bookmarks;
                resId = R.string.note_empty_bookmarks;
                break;
            case RECENT_LIST_INDEX:
                drawableResId = R.drawable.empty_list_history;
                resId = R.string.note_empty_history;
                break;
            case ALL_LIST_INDEX:
            default:
                drawableResId = R.drawable.empty_list_search_result;
                resId = R.string.note_empty_search_result;
                break;
        }


        Drawable drawable = ContextCompat.getDrawable(getActivity(), drawableResId);

        // The drawable is tinted with the empty view's text colour and placed above the text, and
        // the step is skipped if loading returns null.
        if (drawable != null) {
            drawable.setColorFilter(mEmptyView.getTextColors().getDefaultColor(), PorterDuff.Mode.SRC_IN);
            mEmptyView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }

        mEmptyView.setText(resId);
    }

    private void updateMenu() {
        // -1 matches no list index, so a forced hide makes all three items invisible.
        int listContent = !mForceHideMenu ? mListContent : -1;
        boolean searchVisible = listContent == ALL_LIST_INDEX;

        if (mSearchMenuItem != null) {
            // An expanded search view is collapsed before the search item is hidden, so it does
            // not stay open on a list without search.
            if (MenuItemCompat.isActionViewExpanded(mSearchMenuItem) && !searchVisible) {
                MenuItemCompat.collapseActionView(mSearchMenuItem);
            }

            mSearchMenuItem.setVisible(searchVisible);
        }

        if (mAddMenuItem != null)
            mAddMenuItem.setVisible(listContent == BOOKMARKS_LIST_INDEX);
        if (mClearMenuItem != null)
            mClearMenuItem.setVisible(listContent == RECENT_LIST_INDEX);
    }

    public void setForceHideMenu(boolean hide) {
        mForceHideMenu = hide;
    }

    public int getListContent() {
        return mListContent;
    }

    public void setListContent(int listContent) {
        mListContent = listContent;
        // setListContent can run before onCreateView, when there is no adapter yet; the index is
        // still stored, and onCreateView applies it.
        if (mAdapter != null)
            mAdapter.updateListContent(mListContent);
        updateEmptyView();
        updateMenu();
    }

    private void showAddToBookmarksDialog() {
        // The dialog is created once, or reused from the one found by tag in onCreate, and the
        // listener is set again before each show.
        if (mAzkarListDialog == null)
            mAzkarListDialog = MDFAzkarList.newInstance(getString(R.string.dialog_title_add_to_bookmarks), MDFAzkarList.TYPE_NON_BOOKMARKED_AZKAR);

        mAzkarListDialog.setOnZkrSelectedListener(this);
        mAzkarListDialog.show(getActivity().getSupportFragmentManager(), AZKAR_LIST_DIALOG_TAG);
    }

    // This is used by azkar list dialog when adding a new zkr to the bookmarks list
    @Override
    public void onZkrSelected(Zkr zkr) {
        // A Zkr with several pages opens a dialog to choose the page; a single-page Zkr is
        // bookmarked at page 0 directly.
        if (zkr.getContents().size() > 1) {
            // Show more dialog to choose the page to bookmark
            MDFAddPageToBookmarks dialog = MDFAddPageToBookmarks.newInstance(zkr.getIndex());
            dialog.show(getFragmentManager(), null);
        } else {
            AzkarUtils.addBookmarkLink(getActivity(), zkr.getIndex(), 0);
            notifyDataSetChanged();
        }
    }

    /* Dialog fragment listener */
    @Override
    public void onDialogDismiss(BaseDialogFragment dialog, String tag) {
    }

    @Override
    public void onDialogButtonClick(BaseDialogFragment dialog, String tag, DialogAction button) {
        // Confirmation for clearing all recents comes from the dialog tagged CONFIRM_DIALOG_TAG.
        if (tag.equals(CONFIRM_DIALOG_TAG) && button == DialogAction.POSITIVE) {
            // Confirmation to delete all recent
            AzkarUtils.removeHistoryLinks(getActivity());
            mAdapter.notifyDataSetChanged();
        }

        if (tag.equals(UNBOOKMARK_CONFIRM_DIALOG_TAG) && button == DialogAction.POSITIVE
                && mUnbookmarkZkrIndex != -1
                && mUnbookmarkPageIndex != -1) {

            // Removes only the single bookmarked page chosen by the long click, identified by the
            // stored zkr and page indices.
            AzkarUtils.removeBookmarkLink(getActivity(),
                    mUnbookmarkZkrIndex,
                    mUnbookmarkPageIndex);

            // The content pane's menu follows when it shows the removed page
            ContentFragment content = (ContentFragment) getFragmentManager().findFragmentById(R.id.frag_content);
            // The content pane is checked only in dual-pane mode, and the activity is told to show
            // the page as not bookmarked only if that pane shows the removed page.
            if (mDualPane && content.isShowing(mUnbookmarkZkrIndex, mUnbookmarkPageIndex))
                ((ActivityMain) getActivity()).updateBookmarkState(false);

            mAdapter.notifyDataSetChanged();
        }
    }
}
