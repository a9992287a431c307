/*
 * Supplies the rows of the azkar list: each row is a PageLink resolved to its Zkr and drawn as a
 * numbered title with a bookmark marker and, on the recents list, a visit time. The owning
 * fragment calls updateListContent to choose which link list backs the adapter (all azkar,
 * bookmarks or recents), and updateItemsLook to reread the title preferences; getView then builds
 * rows from mLinks. getFilter reads the search preference and returns one shared AzkarFilter,
 * which searches every Zkr by title and optionally by page text. The filter replaces mLinks only
 * while the all-azkar list is shown, and the mSearchMode flag it sets changes how rows show page
 * numbers.
 */
package com.lorlevio.hisn_almuslim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.hisn_almuslim.azkarengine.AzkarUtils;
import com.lorlevio.hisn_almuslim.azkarengine.Content;
import com.lorlevio.hisn_almuslim.azkarengine.PageLink;
import com.lorlevio.hisn_almuslim.azkarengine.PageLinkHistory;
import com.lorlevio.hisn_almuslim.azkarengine.Zkr;
import com.lorlevio.hisn_almuslim.utils.TextUtils;
import com.lorlevio.hisn_almuslim.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AzkarListAdapter extends ArrayAdapter<PageLink> implements Filterable {

	private Context mContext;

	/**
	 * Holds PageLink objects typed as Object, so every read casts back to PageLink; it stays null
	 * until updateListContent or a published filter result fills it, and getCount reports 0 while
	 * it is null.
	 */
	private List<Object> mLinks;
	/**
	 * Reloaded on every updateListContent call whichever list is chosen, because rows in all three
	 * lists check it to show the bookmark marker.
	 */
	private List<Object> mBookmarkLinks;
	/**
	 * Loaded once in the constructor; the filter searches this full list rather than the currently
	 * shown mLinks.
	 */
	private List<Zkr> mAllAzkar;
	private AzkarFilter mAzkarFilter;


	/**
	 * Holds one of AzkarListFragment's list indices; it decides the page suffix, the visit-time
	 * view and whether filter results are applied.
	 */
	private int mListContent;
	/**
	 * True after a filter run with a non-empty query and false after an empty one; updateRow reads
	 * it to decide on the page suffix.
	 */
	private boolean mSearchMode = false;
	/**
	 * Refreshed from the search-behaviour preference on each getFilter call; when true, page text
	 * is searched as well as titles.
	 */
	private boolean mSearchContent;
	private boolean mHarakat;
	private boolean mEnglishTitles;
	private boolean mArUi;
	private Typeface mTypeface;


	// Constructor
	public AzkarListAdapter(Context context) {
		super(context, 0);
		mContext = context;
		mAllAzkar = AzkarUtils.getAzkar(mContext);
		// The harakat preference defaults to true when unset, so Arabic titles keep their
		// diacritics unless the user turns them off.
		mHarakat = PreferenceManager.getDefaultSharedPreferences(mContext)
				.getBoolean(mContext.getString(R.string.pref_key_harakat), true);
		mEnglishTitles = TextUtils.isEnglishTitles(mContext);
		mTypeface = TextUtils.getCustomFont(context, mEnglishTitles);
		mArUi = Utils.isArabic(mContext);
	}

	public void updateListContent(int listContent){
		mBookmarkLinks = AzkarUtils.getBookmarkLinks(mContext);
		switch (listContent){
			case AzkarListFragment.BOOKMARKS_LIST_INDEX:
				mLinks = mBookmarkLinks;
				mListContent = AzkarListFragment.BOOKMARKS_LIST_INDEX;
				break;
			case AzkarListFragment.RECENT_LIST_INDEX:
				mLinks = AzkarUtils.getHistoryLinks(mContext);
				mListContent = AzkarListFragment.RECENT_LIST_INDEX;
				break;
			case AzkarListFragment.ALL_LIST_INDEX:
			// Any unrecognised index falls back to the all-azkar list, and mListContent records
			// ALL_LIST_INDEX instead of the value passed in.
			default:
				mLinks = AzkarUtils.getAzkarLinks(mContext);
				mListContent = AzkarListFragment.ALL_LIST_INDEX;
				break;
		}
		notifyDataSetChanged();
	}

	@SuppressLint("RtlHardcoded")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		if (row == null) {
			// Row is null: Create a new row view, and a view holder for it
			row = LayoutInflater.from(mContext).inflate(R.layout.azkar_list_item, parent, false);
			ImageView bookmarkIndicator = ((ImageView) row.findViewById(R.id.bookmark_indicator));
			TextView extraTv = ((TextView) row.findViewById(R.id.tv_extra_info));
			holder = new ViewHolder((TextView) row.findViewById(R.id.tv_title), bookmarkIndicator, extraTv);
			// Storing the holder as the row's tag lets recycled rows skip the findViewById
			// lookups.
			row.setTag(holder);
		} else {
			// Row is not null: reuse the recycled row view and its view holder
			holder = (ViewHolder) row.getTag();
		}

		updateRow(holder, position);

		return row;
	}


	private void updateRow(ViewHolder holder, int position){
		// position indexes mLinks directly; the link's zkr index is then resolved to the full Zkr
		// for its title, id and page count.
		PageLink link = (PageLink) mLinks.get(position);
		Zkr zkr = AzkarUtils.getZkr(mContext, link);

		String title;

		if(mEnglishTitles){
			title = zkr.getTitleEn();
		} else {
			if(mHarakat){
				title = zkr.getTitle();
			} else {
				title = TextUtils.simplifyArabicText(zkr.getTitle(), false);
			}
		}

		// The page suffix appears only on the bookmarks list or in a content search, and only for
		// a Zkr with more than one page; for example, a bookmark on page index 2 of a three-page
		// Zkr with id "5" gives "5- title (3)" before digit conversion, and id "0" gets no number
		// prefix.
		boolean moreThanOnePage = ((mListContent == AzkarListFragment.BOOKMARKS_LIST_INDEX ||
				(mSearchMode && mSearchContent)) && zkr.getContents().size() > 1);

		holder.titleView.setText(
				TextUtils.convertDigits(mContext,
						(!zkr.getId().equals("0") ? zkr.getId() + "- " : "") +
						title +
						(moreThanOnePage ? " (" + Integer.toString(link.getPageIndex()+1) + ")" : "")));

		// Bookmark
		boolean bookmarked = false;
		// Links are matched on zkr index alone, so a Zkr shows as bookmarked if any of its pages
		// is bookmarked.
		for(Object l : mBookmarkLinks){
			if(((PageLink) l).getZkrIndex() == link.getZkrIndex()){
				bookmarked = true;
				break;
			}
		}
		holder.bookmark.setVisibility(bookmarked ? View.VISIBLE : View.GONE);
		holder.extraInfoView.setVisibility(mListContent == AzkarListFragment.RECENT_LIST_INDEX? View.VISIBLE : View.GONE);

		holder.titleView.setTypeface(mTypeface);

		if(mListContent == AzkarListFragment.RECENT_LIST_INDEX){
			// The cast assumes the recents list holds PageLinkHistory items; only that list
			// reaches this branch.
			PageLinkHistory linkHistory = ((PageLinkHistory) link);
			holder.extraInfoView.setText(linkHistory.getFormattedVisitTime(mContext));
		}

		// Rtl handling
		RelativeLayout.LayoutParams bookmarkLayoutParams = (RelativeLayout.LayoutParams) holder.bookmark.getLayoutParams();
		RelativeLayout.LayoutParams extraInfoLayoutParams = (RelativeLayout.LayoutParams) holder.extraInfoView.getLayoutParams();

		int paddingDimen;

		// grid_4 padding is used when the UI language and the title language differ (Arabic UI
		// with English titles, or non-Arabic UI with Arabic titles), grid_3 when they match.
		if(mArUi && mEnglishTitles || !mArUi && !mEnglishTitles){
			paddingDimen = R.dimen.grid_4;
		} else {
			paddingDimen = R.dimen.grid_3;
		}

		// English titles put the indicators on the right, Arabic titles on the left
		if(mEnglishTitles){
			// Each branch clears the opposite alignment rule before setting its own, because a
			// recycled row keeps the rules from its last use and would otherwise hold both left
			// and right alignment.
			bookmarkLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			bookmarkLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			holder.bookmark.setPadding(0, 0, mContext.getResources().getDimensionPixelSize(paddingDimen), 0);

			extraInfoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			extraInfoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		} else {
			bookmarkLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			bookmarkLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			holder.bookmark.setPadding(mContext.getResources().getDimensionPixelSize(paddingDimen), 0, 0, 0);

			extraInfoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			extraInfoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		}

		// The rules were changed in place on existing layout params, so a new layout pass is
		// requested for them to take effect.
		holder.bookmark.requestLayout();
		holder.extraInfoView.requestLayout();
	}

	// Should be called in onResume
	public void updateItemsLook() {
		// Rereads the same title preferences as the constructor so rows reflect changes made while
		// the screen was away; mArUi is not reread.
		mHarakat = PreferenceManager.getDefaultSharedPreferences(mContext)
				.getBoolean(mContext.getString(R.string.pref_key_harakat), true);
		mEnglishTitles = TextUtils.isEnglishTitles(mContext);
		mTypeface = TextUtils.getCustomFont(mContext, mEnglishTitles);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mLinks == null ? 0 : mLinks.size();
	}

	@Override
	public PageLink getItem(int position) {
		return (PageLink) mLinks.get(position);
	}

	@Override
	public Filter getFilter() {
		// The preference is stored as a string; "1", which is also the default, turns on content
		// search, and parsing it on each call applies a change to the next query.
		mSearchContent = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext)
				.getString(mContext.getString(R.string.pref_key_search_behavior), "1")) == 1;
		if(mAzkarFilter == null){
			mAzkarFilter = new AzkarFilter();
		}
		return mAzkarFilter;
	}

	private class AzkarFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults filterResults = new FilterResults();
			// A null or empty query restores the complete all-azkar link list and leaves search
			// mode.
			if(constraint != null && constraint.length() != 0) {
				// Perform filtering
				List<Object> resultList = new ArrayList<>();
				for (Zkr zkr : mAllAzkar) {
					String zkrTitle = TextUtils.getZkrTitle(zkr, mContext, true);
					String searchQuery = mEnglishTitles ? constraint.toString() :
							TextUtils.simplifyArabicTextForSearch(constraint.toString());

					// Replace any double spaces with single spaces
					// This shouldn't be needed for English titles, but just in case...
					while (searchQuery.contains("  ")) {
						searchQuery = TextUtils.replaceString(searchQuery, "  ", " ");
					}

					// English titles are compared without case, e.g. "morning" finds "Morning azkar"
					if (zkrTitle.toLowerCase(Locale.ENGLISH).contains(searchQuery.toLowerCase(Locale.ENGLISH))) {
						// A title match links to page 0; a content match links to the first page
						// containing the query, and the break keeps at most one result per Zkr,
						// e.g. a match on page index 1 yields PageLink(index, 1).
						resultList.add(new PageLink(zkr.getIndex(), 0));
					} else if (mSearchContent) {
						for (Content content : zkr.getContents()) {
							if (content.getSearchText().contains(searchQuery)) {
								resultList.add(new PageLink(zkr.getIndex(), zkr.getContents().indexOf(content)));
								break;
							}
						}
					}
				}
				filterResults.values = resultList;
				filterResults.count = resultList.size();

				// Set during filtering so updateRow can show page numbers for content matches.
				mSearchMode = true;
			} else {
				filterResults.values = AzkarUtils.getAzkarLinks(mContext);
				filterResults.count = AzkarUtils.getAzkarLinks(mContext).size();

				mSearchMode = false;
			}

			return filterResults;
		}


		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Results belong to the all-azkar list only, so a search view collapsing on bookmarks
			// or recents leaves their list in place.
			if (mListContent != AzkarListFragment.ALL_LIST_INDEX)
				return;
			// results.values is cast back to the Object list that performFiltering built.
			mLinks = (List<Object>) results.values;
			notifyDataSetChanged();
		}
	}

	private static class ViewHolder {
		public TextView titleView;
		public ImageView bookmark;
		public TextView extraInfoView;

		public ViewHolder(TextView title, ImageView bookmark, TextView extraInfo) {
			this.titleView = title;
			this.bookmark = bookmark;
			extraInfoView = extraInfo;
		}
	}
}
