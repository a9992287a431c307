/*
 * Shows one zkr's pages in a right-to-left ViewPager and runs its repetition counter, bookmarks,
 * sharing and text options. updateZkr must run first, because it sets mCurrentZkr and
 * mPagerAdapter, which the lifecycle methods then use. onResume reads the preferences into fields,
 * and the update methods use those fields to show the counter, title and menu state for the
 * selected page. When the adapter has not yet created the page fragments, the page and text
 * updates post themselves on mHandler and try again 50 ms later. Taps on the counter, or on the
 * pager in fullscreen styles, decrement the page count, can move on to the next page and vibrate.
 */
package com.lorlevio.hisn_almuslim;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.lorlevio.hisn_almuslim.azkarengine.AzkarUtils;
import com.lorlevio.hisn_almuslim.azkarengine.PageLink;
import com.lorlevio.hisn_almuslim.azkarengine.Zkr;
import com.lorlevio.hisn_almuslim.components.ClickableViewPager;
import com.lorlevio.hisn_almuslim.components.CountToast;
import com.lorlevio.hisn_almuslim.components.CounterButton;
import com.lorlevio.hisn_almuslim.components.PagerIndicator;
import com.lorlevio.hisn_almuslim.components.TouchFeedback;
import com.lorlevio.hisn_almuslim.dialogs.BaseDialogFragment;
import com.lorlevio.hisn_almuslim.dialogs.MDFShareDialog;
import com.lorlevio.hisn_almuslim.dialogs.MDFTextSize;
import com.lorlevio.hisn_almuslim.utils.TextUtils;
import com.lorlevio.hisn_almuslim.utils.ThemeUtils;
import com.lorlevio.hisn_almuslim.utils.Utils;

/**
 * Acts as its own pager listener, click listener for the buttons and pager, and listener for the
 * text size and share dialogs.
 */
@SuppressWarnings("deprecation")
public class ContentFragment extends Fragment implements ViewPager.OnPageChangeListener,
		View.OnClickListener, BaseDialogFragment.DialogFragmentListener {

	private static final String TEXT_SIZE_DIALOG_TAG = "content_fragment_text_size_dialog";
	private static final String SHARE_DIALOG_TAG = "content_fragment_share_dialog";
	public static final long VIBRATION_TIME = 100;
	
	/**
	 * Used as a literal preference key, not a string resource, and read by both the menu and
	 * updateTextLook.
	 */
	public static final String KEY_SHOW_LESS = "show_less_content";

	private ClickableViewPager mPager;
	private AzkarViewPagerAdapter mPagerAdapter;
	private MenuItem mKeepScreenOnMenuItem, mBookmarkMenuItem, mUnbookmarkMenuItem, mResetMenuItem;
	private PagerIndicator mIndicator;
	private TextView mTitleTv;
	/**
	 * Holds the title's layout padding in dual pane, so updateZkr adds the indicator height to
	 * this base and the padding does not grow on each call.
	 */
	private int mTitlePaddingBottom;
	private ImageButton mNextBtn, mPrevBtn;
	private CounterButton mCounter;
	private CountToast mCountToast;
	private ImageView mDecoView;
	private TouchFeedback mTouchFeedback;
	/**
	 * mResetFlag carries the reset argument into the delayed retry of updatePageProperties.
	 * mTouchFeedbackShown keeps the tap hint to one showing per counting style.
	 */
	private boolean mAlwaysOn, mDualPane, mEnableCounters, mResetFlag,
	                 mFullscreenCounter, mVibrateCounter, mAutoNext, mTapEffect, mTouchFeedbackShown,
	                 mShowRemainingCount;
	private Zkr mCurrentZkr;
	private Handler mHandler;
	private Runnable mUpdateCounterDelay, mUpdateActivePagesDelay, mTouchFeedbackLauncher;
	private String mCountingStyle;
	private MDFTextSize mTextSizeDialog;
	private MDFShareDialog mShareDialog;
	/**
	 * mPageInitialCount and mPageCount mirror the selected page's counts. mCurrentPageIndex is the
	 * page fragment's own index, used for bookmarks and isShowing.
	 */
	private int mPageInitialCount, mPageCount, mCurrentPageIndex, mVibrateValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Created in onCreate, so its callbacks run on the thread that created the fragment.
		// onPause removes the pending retries.
		mHandler = new Handler();
		mUpdateCounterDelay = new Runnable() {
			@Override
			public void run() {
				// Reads the current pager item when it runs rather than when it was posted, so a
				// page change in the meantime is picked up.
				updatePageProperties(mPager.getCurrentItem(), mResetFlag);
			}
		};
		mUpdateActivePagesDelay = new Runnable() {
			@Override
			public void run() {
				// Passes only nulls, so the retry reads every text setting from preferences and
				// also refreshes the title.
				updateTextLook(false, null, null, null, null);
			}
		};
		mTouchFeedbackLauncher = new Runnable() {
			@Override
			public void run() {
				// mTapEffect is checked when the runnable runs, since onResume sets it after the
				// hint may already be scheduled.
				if (mTouchFeedback != null && mTapEffect)
					mTouchFeedback.showCircle(1400);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		mDualPane = getResources().getBoolean(R.bool.dual_pane);
		// The dual_pane resource picks the layout. In dual pane the fragment draws its own title,
		// otherwise the hosting activity shows it.
		View root = inflater.inflate(mDualPane ? R.layout.fragment_content_dual_pane
				: R.layout.fragment_content_single_pane, container, false);
		mPager = (ClickableViewPager) root.findViewById(R.id.view_pager);
		mTouchFeedback = (TouchFeedback) root.findViewById(R.id.touch_overlay_feedback);
		mTitleTv = (TextView) root.findViewById(R.id.tv_title);
		mIndicator = (PagerIndicator) root.findViewById(R.id.indicator);
		mNextBtn = (ImageButton) root.findViewById(R.id.btn_next);
		mPrevBtn = (ImageButton) root.findViewById(R.id.btn_prev);
		mCounter = (CounterButton) root.findViewById(R.id.fab_counter);
		mCountToast = (CountToast) root.findViewById(R.id.count_toast);
		mDecoView = (ImageView) root.findViewById(R.id.window_deco);
		mNextBtn.setOnClickListener(this);
		mPrevBtn.setOnClickListener(this);
		mCounter.setOnClickListener(this);
		// Set here, but updateCountingRelatedViews later sets or clears the pager's click listener
		// depending on the counting style and count.
		mPager.setOnClickListener(this);
		mPager.setOnTouchUpPositionListener(new ClickableViewPager.OnTouchUpPositionListener() {
			@Override
			public void onTouchAt(int x, int y) {
				if (mTapEffect) {
					// The touch y is relative to the pager, so the pager's top is added before
					// drawing the circle in the overlay.
					mTouchFeedback.showCircle(x, mPager.getTop() + y, 800);
				}
			}
		});
		mIndicator.setViewPager(mPager);
		mPager.addOnPageChangeListener(this);
		if (mDualPane)
			mTitlePaddingBottom = mTitleTv.getPaddingBottom();
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean newDecoEnable = defaultSP.getBoolean(getString(R.string.pref_key_decoration_enable), true);
		// The position is stored as a string preference, so a value that is not a number makes
		// parseInt throw.
		int counterPosition = Integer.parseInt(defaultSP.getString(getString(R.string.pref_key_counter_position), "0"));
		String countingStyle = defaultSP.getString(getString(R.string.pref_key_counter_style), "0");
		// A change of counting style clears the shown flag, so the hint for the new style plays
		// once.
		if (mCountingStyle == null || !mCountingStyle.equals(countingStyle))
			mTouchFeedbackShown = false;
		mCountingStyle = countingStyle;
		mEnableCounters = defaultSP.getBoolean(getString(R.string.pref_key_enable_counter), true);
		// Style "0" counts only on the counter button. Any other style also counts taps on the
		// page itself.
		mFullscreenCounter = !mCountingStyle.equals("0");
		mVibrateCounter = defaultSP.getBoolean(getString(R.string.pref_key_vibration), true);
		// An intensity percentage, default 100, that vibrate turns into milliseconds.
		mVibrateValue = defaultSP.getInt(getActivity().getResources().getString(R.string.pref_key_vibration_intensity), 100);
		// Uses mCurrentZkr when auto-next is on, so updateZkr must have run before the first
		// onResume.
		checkAutoNext();
		mShowRemainingCount = defaultSP.getBoolean(getString(R.string.pref_key_show_remaining_count), true);
		mCounter.setPosition(counterPosition);
		// Click method of the pager depends on the counting style
		mPager.setClickMethod(mCountingStyle.equals("1") ? ClickableViewPager.SINGLE_TAP : ClickableViewPager.DOUBLE_TAP);

		mAlwaysOn = defaultSP.getBoolean(getString(R.string.pref_key_keep_screen_on), false);
		// Passing false applies the window flag without writing the value that was just read back
		// to preferences.
		updateScreenOnComponents(false);
		updateTextLook(false, null, null, null, null);
		// Resets only pages not yet decremented, so a count in progress survives leaving and
		// returning to the screen.
		updatePageProperties(mPager.getCurrentItem(), false);
		updateMultiPagesComponents();
		if (getView() != null) {
			ThemeUtils.updateDecorationViewVisibility(getActivity(), mDecoView, newDecoEnable);
		}

		// A dialog still held by the fragment manager under its tag gets this fragment as its
		// listener again, so its buttons keep reaching onDialogButtonClick.
		mTextSizeDialog = (MDFTextSize) getFragmentManager().findFragmentByTag(TEXT_SIZE_DIALOG_TAG);
		if (mTextSizeDialog != null)
			mTextSizeDialog.setDialogFragmentListener(this);

		mShareDialog = (MDFShareDialog) getFragmentManager().findFragmentByTag(SHARE_DIALOG_TAG);
		if (mShareDialog != null)
			mShareDialog.setDialogFragmentListener(this);

		mTapEffect = defaultSP.getBoolean(getString(R.string.pref_key_tap_effect), true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pending page retries are dropped; onResume makes the same updates again.
		mHandler.removeCallbacks(mUpdateCounterDelay);
		mHandler.removeCallbacks(mUpdateActivePagesDelay);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_content, menu);
		// The menu items are kept so that later state changes can update them. Until then,
		// updateBookmarkState and the reset visibility checks skip them.
		mKeepScreenOnMenuItem = menu.findItem(R.id.menu_keep_screen_on);
		mKeepScreenOnMenuItem.setChecked(mAlwaysOn);
		MenuItem item = menu.findItem(R.id.menu_show_less_content);
		item.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(KEY_SHOW_LESS, false));
		mResetMenuItem = menu.findItem(R.id.menu_counter_reset);
		mBookmarkMenuItem = menu.findItem(R.id.menu_bookmark);
		mUnbookmarkMenuItem = menu.findItem(R.id.menu_unbookmark);
		// Reset is shown only when the selected page has a count to reset.
		mResetMenuItem.setVisible(mPageInitialCount > 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().onBackPressed();
				break;
			case R.id.menu_keep_screen_on:
				mAlwaysOn = !mAlwaysOn;
				updateScreenOnComponents(true);
				break;
			case R.id.menu_show_less_content:
				SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// The toggled value is saved first, then passed explicitly so it does not depend
				// on the saved value.
				boolean showLess = !defaultSP.getBoolean(KEY_SHOW_LESS, false);
				defaultSP.edit().putBoolean(KEY_SHOW_LESS, showLess).apply();
				item.setChecked(showLess);
				updateTextLook(false, null, null, null, showLess);
				break;
			case R.id.menu_bookmark:
				// A bookmark is the pair of zkr index and page index, the same pair
				// updatePageProperties searches for.
				AzkarUtils.addBookmarkLink(getActivity(), mCurrentZkr.getIndex(), mCurrentPageIndex);
				updateBookmarkState(true, true);
				break;
			case R.id.menu_unbookmark:
				AzkarUtils.removeBookmarkLink(getActivity(), mCurrentZkr.getIndex(), mCurrentPageIndex);
				updateBookmarkState(false, true);
				break;
			case R.id.menu_counter_reset:
				// Passing true restores the selected page's count even if it was already
				// decremented.
				updatePageProperties(mPager.getCurrentItem(), true);
				break;
			case R.id.menu_share:
				showShareDialog(false);
				break;
			case R.id.menu_copy:
				showShareDialog(true);
				break;
			case R.id.menu_text_size:
				showTextSizeDialog();
				break;
			case R.id.menu_settings:
				Intent settingsIntent = new Intent(getActivity(), ActivitySettings.class);
				startActivity(settingsIntent);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Shows exactly one of bookmark and unbookmark. notify adds a toast and, in dual pane, asks
	 * the main activity to refresh its data.
	 */
	public void updateBookmarkState(boolean bookmarked, boolean notify) {
		// The menu may not exist yet. updatePageProperties calls this again once it is created.
		if (mBookmarkMenuItem == null || mUnbookmarkMenuItem == null)
			return;
		mBookmarkMenuItem.setVisible(!bookmarked);
		mUnbookmarkMenuItem.setVisible(bookmarked);
		if (notify) {
			Toast.makeText(getActivity(), bookmarked ? R.string.added_to_bookmarks_list_message :
					R.string.removed_from_bookmarks_list_message, Toast.LENGTH_SHORT).show();
			if (mDualPane) {
				((ActivityMain) getActivity()).notifyDataSetChanged();
			}
		}
	}

	private void updateScreenOnComponents(boolean savePreference) {
		if (mKeepScreenOnMenuItem != null)
			mKeepScreenOnMenuItem.setChecked(mAlwaysOn);

		if (mAlwaysOn)
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Only a menu toggle persists the value. onResume only applies what it read.
		if (savePreference) {
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(
					getString(R.string.pref_key_keep_screen_on), mAlwaysOn).apply();
		}
	}

	/**
	 * Swaps the pager to a new adapter for the zkr's contents and resets the selected page's
	 * count.
	 */
	public void updateZkr(Zkr zkr, int page) {
		mCurrentZkr = zkr;
		String title = TextUtils.getZkrTitle(mCurrentZkr, getActivity());
		if (mDualPane) {
			mTitleTv.setText(title);
		} else {
			((ActivityContent) getActivity()).updateTitle(title, null);
		}
		mPagerAdapter = new AzkarViewPagerAdapter(getChildFragmentManager(), zkr.getContents());
		mPager.setAdapter(mPagerAdapter);
		// Out-of-range pages fall back to the first page. For example, page 5 of a 3-page zkr, or
		// page -1, both become 0.
		int safePage = (page >= zkr.getContents().size() || page < 0) ? 0 : page;
		// Pages are counted in reading order, but the pager runs right to left, so the page is
		// converted to a pager item.
		mPager.setCurrentItem(mPagerAdapter.getRightToLeftPagePosition(safePage));
		mIndicator.updateCount();
		updateMultiPagesComponents();
		if (mDualPane) {
			// Bottom padding is the saved base plus the indicator height when the indicator is
			// visible, so the title clears it.
			mTitleTv.setPadding(mTitleTv.getPaddingLeft(), mTitleTv.getPaddingTop(),
					mTitleTv.getPaddingRight(), mTitlePaddingBottom + (mIndicator.getVisibility() == View.VISIBLE ?
							mIndicator.getHeightInPixels() : 0));
		}
		// Auto-next depends on the current zkr index, so it is checked again after the zkr
		// changes, before the page properties use it.
		checkAutoNext();
		updatePageProperties(mPager.getCurrentItem(), true);
	}

	/**
	 * True only if a zkr is set and both its index and the selected page's index match.
	 */
	public boolean isShowing(int zkrIndex, int pageIndex) {
		return mCurrentZkr != null && mCurrentZkr.getIndex() == zkrIndex && mCurrentPageIndex == pageIndex;
	}

	public void updateZkr(int zkrIndex, int pageIndex) {
		// zkrIndex must be a valid position in the list from AzkarUtils.getAzkar.
		updateZkr(AzkarUtils.getAzkar(getActivity()).get(zkrIndex), pageIndex);
	}

	/**
	 * Each null argument is read from its preference. onlySize skips the title font and title text
	 * update.
	 */
	public void updateTextLook(boolean onlySize, Integer percentage, Boolean showHarakat,
	                           Boolean showFootnote, Boolean showLessContent) {
		// No page fragments exist yet, so one pending retry replaces any earlier one and runs 50
		// ms later.
		if (mPagerAdapter.getActiveFragment().size() <= 0) {
			mHandler.removeCallbacks(mUpdateActivePagesDelay);
			mHandler.postDelayed(mUpdateActivePagesDelay, 50);
			return;
		} else if (getActivity() == null)
			return;
		SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (percentage == null)
			percentage = defaultSP.getInt(getString(R.string.pref_key_text_size), 100);
		if (showHarakat == null)
			showHarakat = defaultSP.getBoolean(getString(R.string.pref_key_harakat), true);
		if (showFootnote == null)
			showFootnote = defaultSP.getBoolean(getString(R.string.pref_key_footnotes), true);
		if (showLessContent == null)
			showLessContent = defaultSP.getBoolean(KEY_SHOW_LESS, false);

		// Active fragments sit in a sparse array keyed by pager position, so the loop goes by
		// index and reads each key.
		for (int index = 0; index < mPagerAdapter.getActiveFragment().size(); index++) {
			int key = mPagerAdapter.getActiveFragment().keyAt(index);
			// get the object by the key.
			PageFragment pf = mPagerAdapter.getActiveFragment().get(key);
			pf.updateTextLook(onlySize, percentage, showHarakat, showFootnote, showLessContent);
		}
		if (!onlySize) {
			Typeface tf = TextUtils.getCustomFont(getActivity(), TextUtils.isEnglishTitles(getActivity()));
			String title = TextUtils.getZkrTitle(mCurrentZkr, getActivity());
			if (mDualPane) {
				mTitleTv.setTypeface(tf);
				mTitleTv.setText(title);
			} else if (getActivity() instanceof ActivityContent) {
				((ActivityContent) getActivity()).updateTitle(title, tf);
			}
		}
	}

	private void updateMultiPagesComponents() {
		// The indicator shows only for more than one page. The arrow buttons also need the
		// navigation preference, which defaults to off.
		int visibility = mPagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE;
		mIndicator.setVisibility(visibility);
		if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.pref_key_navigation_buttons), false)) {
			mNextBtn.setVisibility(View.GONE);
			mPrevBtn.setVisibility(View.GONE);
		} else {
			mNextBtn.setVisibility(visibility);
			mPrevBtn.setVisibility(visibility);
		}
	}

	/**
	 * Auto-next applies only if the preference is on and the current zkr's index is in a
	 * "|"-separated list. For example, "27|28" turns it on for zkr 28 and off for zkr 5. An empty
	 * list turns it off.
	 */
	private void checkAutoNext() {
		mAutoNext = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean(getActivity().getResources().getString(R.string.pref_key_auto_next), true);
		if (!mAutoNext)
			return;
		String indicesStr = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString(getString(R.string.pref_key_azkar_auto_next), "27|28");
		if (indicesStr.isEmpty()) {
			mAutoNext = false;
			return;
		}
		mAutoNext = false;
		String[] indicesArray = indicesStr.split("\\|");
		for (String indStr : indicesArray) {
			// Each entry is parsed as an integer, so a non-numeric entry throws.
			if (Integer.parseInt(indStr) == mCurrentZkr.getIndex()) {
				mAutoNext = true;
				break;
			}
		}
	}

	/**
	 * position is a pager item. If its fragment is not created yet, the reset request is saved in
	 * mResetFlag and the call is retried 50 ms later.
	 */
	private void updatePageProperties(int position, boolean resetPageCount) {
		if (mPagerAdapter.getActiveFragment().size() > 0) {
			PageFragment pf = mPagerAdapter.getActiveFragment().get(position);
			if (pf == null) {
				mResetFlag = resetPageCount;
				mHandler.removeCallbacks(mUpdateCounterDelay);
				mHandler.postDelayed(mUpdateCounterDelay, 50);
				return;
			}
			// A page is reset when asked, or when it was never decremented. A page left partly
			// counted keeps its count when the user swipes back to it.
			boolean reset = resetPageCount || !pf.isDecremented();
			// Set from both auto-next and having more than one page.
			pf.setForceOneCount(mAutoNext && mPagerAdapter.getCount() > 1);
			if (reset)
				pf.resetCount();
			mPageInitialCount = pf.getInitialCount();
			mPageCount = pf.getCount();
			updateCountingRelatedViews();

			mCurrentPageIndex = pf.getIndex();
			boolean isBookmarked = false;
			// Scans all bookmarks and stops at the first that matches both the page and the zkr.
			for (Object link : AzkarUtils.getBookmarkLinks(getActivity())) {
				if (((PageLink) link).getPageIndex() == mCurrentPageIndex &&
						((PageLink) link).getZkrIndex() == mCurrentZkr.getIndex()) {
					isBookmarked = true;
					break;
				}
			}
			updateBookmarkState(isBookmarked, false);
		} else {
			mHandler.removeCallbacks(mUpdateCounterDelay);
			mHandler.postDelayed(mUpdateCounterDelay, 50);
		}
	}

	public void updateCountingRelatedViews() {
		// The counter button is clickable only in button-only style. In fullscreen styles the
		// pager takes the taps instead.
		mCounter.setClickable(!mFullscreenCounter);
		if (mEnableCounters && mPageInitialCount > 0) {
			showTouchFeedback();
			if (mResetMenuItem != null)
				mResetMenuItem.setVisible(true);
			// In fullscreen styles the pager counts only while the count is above zero, so taps on
			// a finished page do nothing.
			if (mFullscreenCounter && mPageCount > 0) {
				mPager.setOnClickListener(this);
			} else {
				mPager.setOnClickListener(null);
			}

			// In fullscreen styles the counter stays visible at zero. In button style it hides
			// once the count reaches zero.
			if (mFullscreenCounter || mPageCount > 0)
				mCounter.setVisibility(View.VISIBLE);
			else {
				mCounter.setVisibility(View.GONE);
			}
		} else {
			if (mResetMenuItem != null)
				mResetMenuItem.setVisible(false);
			mPager.setOnClickListener(null);
			mCounter.setVisibility(View.GONE);
		}
		if (mCounter.getVisibility() == View.VISIBLE) {
			mCounter.updateCount(mPageCount);
		}
		PageFragment pf = mPagerAdapter.getActiveFragment().get(mPager.getCurrentItem());
		// The page gets extra bottom padding while the counter is visible, so its text can scroll
		// clear of the counter.
		pf.setExtraPaddingBottom(mCounter.getVisibility() == View.VISIBLE, mCounter.getHeightForPadding());
	}

	private void showShareDialog(boolean copyNotShare) {
		boolean multiPage = mCurrentZkr.getContents().size() > 1;
		SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean ignoreShareDialog = defaultSP.getBoolean(getString(R.string.pref_key_ignore_share_dialog), false);
		boolean includeLink = defaultSP.getBoolean(getString(R.string.pref_key_include_app_link), true);
		boolean includeFootnotes = defaultSP.getBoolean(getString(R.string.pref_key_include_footnotes), false);
		int pageIndex = mPagerAdapter.getRightToLeftPagePosition(mPager.getCurrentItem());
		// Skipping the dialog is allowed only for a single-page zkr. With several pages, the
		// dialog always opens to let the user pick the scope.
		if (!ignoreShareDialog || multiPage) {
			mShareDialog = (MDFShareDialog) getFragmentManager().findFragmentByTag(SHARE_DIALOG_TAG);
			if (mShareDialog == null) {
				// Type flags: 1 = copy, 2 = share, 4 = allow ignoring the dialog
				mShareDialog = MDFShareDialog.newInstance((copyNotShare ? 1
						: 2) | (ignoreShareDialog ? 0 : 4),
						multiPage, includeFootnotes, includeLink);
			}
			mShareDialog.setDialogFragmentListener(this);
			mShareDialog.show(getFragmentManager(), SHARE_DIALOG_TAG);
		} else {
			if (copyNotShare) {
				Utils.copyText(getActivity(), TextUtils.getShareText(getActivity(), mCurrentZkr, includeLink,
						includeFootnotes, pageIndex));
			} else {
				// This branch is reached only for a single page, so index 0 is that page.
				startActivity(Utils.getAzkarShareIntent(getActivity(), mCurrentZkr, includeLink, includeFootnotes, 0));
			}
		}
	}

	private void showTextSizeDialog() {
		mTextSizeDialog = (MDFTextSize) getFragmentManager().findFragmentByTag(TEXT_SIZE_DIALOG_TAG);
		if (mTextSizeDialog == null) {
			SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Limits come from integer resources, and the starting value is the saved text size,
			// default 100.
			mTextSizeDialog = MDFTextSize.newInstance(getResources().getInteger(R.integer.text_size_percentage_min),
					getResources().getInteger(R.integer.text_size_percentage_max),
					defaultSP.getInt(getString(R.string.pref_key_text_size), 100));
			mTextSizeDialog.setDialogFragmentListener(this);
		}
		mTextSizeDialog.show(getFragmentManager(), TEXT_SIZE_DIALOG_TAG);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		mIndicator.onPageSelected(position);
		// Passing false keeps partial counts when the user swipes between pages.
		updatePageProperties(position, false);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mIndicator.onPageScrollStateChanged(state);
	}

	@Override
	public void onClick(View v) {
		if (v == mNextBtn) {
			// NEXT, dude!
			mPager.setCurrentItem((mPager.getCurrentItem() > 0 ? mPager.getCurrentItem() - 1 : 0), true);
		} else if (v == mPrevBtn) {
			// PREVious, dude!
			mPager.setCurrentItem((mPager.getCurrentItem() < mPagerAdapter.getCount() - 1 ? mPager.getCurrentItem() + 1 :
					mPagerAdapter.getCount() - 1), true);
		} else if (v == mCounter || v == mPager) {
			// DECREMENT, dude!
			PageFragment pf = mPagerAdapter.getActiveFragment().get(mPager.getCurrentItem());
			// decrementCount returns the page's new count, which the toast, the auto-next check
			// and the counter all use.
			mPageCount = pf.decrementCount();
			if (mShowRemainingCount) {
				mCountToast.show(mPageCount);
			}

			boolean vibrateTwice = false;

			// Moves on when the count reaches zero, unless this is already the last page in
			// reading order, which is item 0.
			if (mAutoNext && mPageCount == 0 && mPager.getCurrentItem() > 0) {
				mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
				vibrateTwice = true;
				// Refetched because setCurrentItem changed the current item. The animation plays
				// only if the new page still has a count.
				pf = mPagerAdapter.getActiveFragment().get(mPager.getCurrentItem());
				if (pf.getCount() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.counter_button_done);
					mCounter.startAnimation(anim);
				}
			}
			// Runs after any page change, so the counter and pager listener reflect the page now
			// shown.
			updateCountingRelatedViews();
			vibrate(vibrateTwice);
		}
	}

	@Override
	public void onDialogDismiss(BaseDialogFragment dialog, String tag) {

	}

	@Override
	public void onDialogButtonClick(BaseDialogFragment dialog, String tag, DialogAction button) {
		// All branches write into this one editor, and apply at the end saves them together.
		SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		if (dialog == mTextSizeDialog && button == DialogAction.POSITIVE) {
			int newValue = mTextSizeDialog.getCurrentValue();
			prefEditor.putInt(getString(R.string.pref_key_text_size), newValue);
			// Only the size changed, so the title and the other settings keep their values from
			// preferences.
			updateTextLook(true, newValue, null, null, null);
		} else if (dialog == mShareDialog && button == DialogAction.POSITIVE) {
			boolean[] values = mShareDialog.getValues();
			// -1 shares all pages
			int pageIndex = values[0] ? -1 :
					mPagerAdapter.getRightToLeftPagePosition(mPager.getCurrentItem());
			System.out.println("page index: " + pageIndex + " values[0]: " + values[0]);
			// Flag 1 was set for copy in showShareDialog. Otherwise the dialog was opened for
			// sharing.
			if (mShareDialog.isTypeOf(1)) {
				Utils.copyText(getActivity(), TextUtils.getShareText(getActivity(), mCurrentZkr,
						values[2], values[1], pageIndex));
			} else {
				startActivity(Utils.getAzkarShareIntent(getActivity(), mCurrentZkr,
						values[2], values[1], pageIndex));
			}
			// Flag 4 marks a dialog opened while skipping was allowed. Only then are the choices
			// saved as the new defaults.
			if (mShareDialog.isTypeOf(4)) {
				prefEditor.putBoolean(getString(R.string.pref_key_include_app_link), values[2]);
				prefEditor.putBoolean(getString(R.string.pref_key_include_footnotes), values[1]);
				prefEditor.putBoolean(getString(R.string.pref_key_ignore_share_dialog), values[3]);
			}
		}
		prefEditor.apply();
	}

	// The pager is laid out right to left, so the next page in reading order is the lower item
	public void nextPage() {
		if (mPager.getCurrentItem() > 0)
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
	}

	public void prevPage() {
		// Moves to the higher pager item without animation and stays put on the last item.
		if (mPager.getCurrentItem() < mPagerAdapter.getCount() - 1)
			mPager.setCurrentItem(mPager.getCurrentItem() + 1);
	}

	public void vibrate() {
		vibrate(false);
	}

	public void vibrate(boolean twice) {
		if (mVibrateCounter) {
			Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			// The intensity is a percentage of 100 ms. For example, 60 gives 60 ms.
			int time = (int)(((float)mVibrateValue/100.0f)*100);
			if (twice) {
				// The compound assignment truncates to int: 60 ms becomes 102 ms. The pattern
				// starts at once, buzzes, pauses 66 ms, buzzes again and does not repeat (-1).
				time *= 1.7;
				vib.vibrate(new long[] {0, time, 66, time}, -1);
			} else {
				vib.vibrate(time);
			}
		}
	}

	private void showTouchFeedback() {
		// Style "1" schedules one hint circle after 500 ms and style "2" two circles at 500 and
		// 950 ms. Style "0" schedules none, yet still sets the flag.
		if (!mTouchFeedbackShown) {
			if (mCountingStyle.equals("1")) {
				// Single circle
				mHandler.postDelayed(mTouchFeedbackLauncher, 500);
			} else if (mCountingStyle.equals("2")) {
				// Two circles
				mHandler.postDelayed(mTouchFeedbackLauncher, 500);
				mHandler.postDelayed(mTouchFeedbackLauncher, 950);
			}
			mTouchFeedbackShown = true;
		}
	}
}
