package com.lorlevio.hisn_almuslim;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.lorlevio.hisn_almuslim.azkarengine.Content;

import java.util.List;

/*
 * This is what's the viewpager needs to display pages.
 * An adapter is responsible for providing views to the viewpager and removing them when they are
 * out of screen.
 * We also provide a mPagesList SparseArray so we can access pages outside the viewpager.
 */
class AzkarViewPagerAdapter extends FragmentStatePagerAdapter {

	// Properties
	private List<Content> mContentList;
	private SparseArray<PageFragment> mPagesList;

	public AzkarViewPagerAdapter(FragmentManager fm, List<Content> contentList) {
		super(fm);
		mContentList = contentList;
		mPagesList = new SparseArray<>();
	}

	/* Adapter Methods */

	@Override
	public Fragment getItem(int position) {

		// The list is arranged with the assumption we're going to display it in an RTL fashion.
		// So we need to change position to match that. This doesn't affect the list, just the way we get from it.
		int rtlPosition = getRightToLeftPagePosition(position);

		Content content = mContentList.get(rtlPosition);

		return PageFragment.newInstance(content.getText(), content.getFootnote(), content.getCount(), rtlPosition);
	}

	@Override
	public int getCount() {
		return mContentList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object fragment = super.instantiateItem(container, position);
		// The map is keyed by pager position, not by content index.
		mPagesList.put(position, (PageFragment) fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// Removed on destroy, so the map holds only fragments currently instantiated by the pager.
		mPagesList.remove(position);
	}

	/* Public Methods */

	public int getRightToLeftPagePosition(int ltrPosition){
		return getCount() - ltrPosition - 1;
	}

	// Returns the active fragments in the viewpager, keyed by position
	public SparseArray<PageFragment> getActiveFragment() {
		return mPagesList;
	}
}
