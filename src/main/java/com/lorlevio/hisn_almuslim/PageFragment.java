/*
 * Displays one zikr text with its footnote and keeps a tap counter for how many times it is to be
 * repeated. The text, footnote, repeat count and index arrive in the argument bundle; onCreateView
 * reads them, restores or resets the counter, then styles the text from shared preferences through
 * updateTextLook. Callers drive the counter with decrementCount, resetCount and setForceOneCount,
 * and can call updateTextLook again when display preferences change. The running count, the
 * force-one flag and the decremented flag survive recreation through onSaveInstanceState.
 */
package com.lorlevio.hisn_almuslim;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlevio.hisn_almuslim.utils.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageFragment extends Fragment {
    private static final String KEY_TEXT = "text";
    private static final String KEY_FOOTNOTE = "footnote";
    private static final String KEY_COUNT = "count";
    private static final String KEY_DECREMENTED = "decremented";
    private static final String KEY_FORCE_ONE = "force_one_count";
    private static final String KEY_INDEX = "index";

    private ViewGroup mContainer;
    private TextView mTextTv;
    private TextView mFootnoteTv;
    // Indicates the current count that can be changed with each tap on the zikr.
    private int mCount;
    // Indicates how many times this zikr should be done.
    private int mInitialCount;
    // Indicates the original padding offset under the text.
    private int mBottomPadding;
    // Index of this zikr.
    private int mIndex;
    // When true, a zikr without a count starts with a count of one.
    private boolean mForceOneCount;
    // True once the count of this page has been decremented.
    private boolean mDecremented;

    /* Create a new instance of PageFragment. */
    public static PageFragment newInstance(String text, String footnote, int count, int index) {
        PageFragment fragment = new PageFragment();

        // Supply text input as an argument.
        Bundle args = new Bundle();
        args.putString(KEY_TEXT, text);
        args.putString(KEY_FOOTNOTE, footnote);
        args.putInt(KEY_COUNT, count);
        args.putInt(KEY_INDEX, index);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_page, container, false);
        mContainer = (ViewGroup) v.findViewById(R.id.container);
        mTextTv = (TextView) v.findViewById(R.id.tv_text);
        mFootnoteTv = (TextView) v.findViewById(R.id.tv_footnote);
        // mInitialCount keeps the argument value as given, 0 included; getInitialCount applies the
        // force-one rule on top of it.
        mIndex = getArguments().getInt(KEY_INDEX);
        mInitialCount = getArguments().getInt(KEY_COUNT);

        // Restore state
        if (savedInstanceState != null) {
            // Restores the saved values so a recreated page keeps its progress instead of starting
            // over.
            mCount = savedInstanceState.getInt(KEY_COUNT);
            mForceOneCount = savedInstanceState.getBoolean(KEY_FORCE_ONE);
            mDecremented = savedInstanceState.getBoolean(KEY_DECREMENTED);
        } else {
            mDecremented = false;
            // On a fresh page mForceOneCount is still false here, so a zikr with count 0 starts at
            // 0 until setForceOneCount and then resetCount are called.
            mCount = getInitialCount();
        }

        // Read before any setExtraPaddingBottom call changes the padding, so it stays the base
        // value that later calls add to.
        mBottomPadding = mContainer.getPaddingBottom();
        // On API level 10 and below both text views are aligned to END explicitly.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            mTextTv.setGravity(Gravity.END);
            mFootnoteTv.setGravity(Gravity.END);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int textSizePercent = sp.getInt(getString(R.string.pref_key_text_size), 100);
        boolean harakat = sp.getBoolean(getString(R.string.pref_key_harakat), true);
        boolean footnote = sp.getBoolean(getString(R.string.pref_key_footnotes), true);
        boolean lessContent = sp.getBoolean(ContentFragment.KEY_SHOW_LESS, false);

        // false means the full look is applied, not only the size.
        updateTextLook(false, textSizePercent, harakat, footnote, lessContent);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_COUNT, mCount);
        outState.putBoolean(KEY_FORCE_ONE, mForceOneCount);
        outState.putBoolean(KEY_DECREMENTED, mDecremented);
        super.onSaveInstanceState(outState);
    }

    public void updateTextLook(boolean onlySize, int textSizePercent, boolean harakat, boolean footnote, boolean lessContent) {
        // With no activity there are no resources to read, so nothing changes.
        if (getActivity() == null)
            return;

        // Calculate the text size.
        int defaultTextSize = getActivity().getResources().getDimensionPixelSize(R.dimen.default_text_size);
        final int textSize = TextUtils.computeTextSize(textSizePercent, defaultTextSize);
        mTextTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Footnote size should be smaller.
        mFootnoteTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 0.88f);
        // Line spacing adds a third of the text size using integer division: a 40 px size gives 13
        // px extra, while the footnote gets 40 × 0.88 = 35.2 px.
        mTextTv.setLineSpacing(textSize / 3, 1);

        // A size-only update leaves font, text filtering and spans as they are.
        if (onlySize)
            return;

        Typeface customFont = TextUtils.getCustomFont(getActivity());
        mTextTv.setTypeface(customFont);
        mFootnoteTv.setTypeface(customFont);
        String text = harakat ? getArguments().getString(KEY_TEXT)
                : TextUtils.simplifyArabicText(getArguments().getString(KEY_TEXT), true);

        if (text == null)
            return;

        // Footnotes show only when enabled and the short view is off; & on two booleans gives the
        // same result as && here.
        final boolean showFootnote = footnote & !lessContent;
        mFootnoteTv.setVisibility(showFootnote ? View.VISIBLE : View.GONE);
        if (showFootnote && getArguments().getString(KEY_FOOTNOTE) != null)
            mFootnoteTv.setText(TextUtils.convertDigits(getActivity(),
                    getArguments().getString(KEY_FOOTNOTE)));

        String textNeeded = text;
        // Short view keeps only segments inside «», {} or (), or between $ and @, each with up to
        // two trailing punctuation or space characters, and drops everything else. "He said «abc»,
        // then (d)." becomes "«abc», (d).".
        if (lessContent) {
            StringBuilder needed = new StringBuilder();
            Pattern pat = Pattern.compile("(«[^»]+»|\\{[^\\}]+\\}|\\([^\\)]+\\)|\\$[^@]+@)[\\.\\?\\s" +
                    "،,!]{0,2}");
            Matcher mat = pat.matcher(textNeeded);
            while (mat.find()) {
                needed.append(mat.group());
            }
            textNeeded = needed.toString();
        }
        // $ and @ only delimit segments for the pattern above, so they are stripped after
        // filtering.
        textNeeded = TextUtils.removeChars(textNeeded, new char[]{'$', '@'});

        final SpannableStringBuilder spToSet;
        if (!showFootnote) {
            // Without footnotes, single-digit markers such as "(3)" are deleted; a two-digit
            // "(12)" stays as plain text.
            spToSet = new SpannableStringBuilder(textNeeded.replaceAll("\\([0-9]\\)", ""));
        } else {
            // Span offsets come from matches in the unconverted textNeeded, so they line up with
            // the converted text only while convertDigits keeps each character in place.
            spToSet = new SpannableStringBuilder(TextUtils.convertDigits(getActivity(), textNeeded));
            Pattern p = Pattern.compile("\\([0-9]\\)");
            Matcher m = p.matcher(textNeeded);
            while (m.find()) {
                int start = m.start();
                int end = m.end();

                SuperscriptSpan span = new SuperscriptSpan();
                RelativeSizeSpan relSpan = new RelativeSizeSpan(.6f);
                // Each marker such as "(2)" is raised and shrunk to 60% so it reads as a footnote
                // reference.
                spToSet.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spToSet.setSpan(relSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        mTextTv.setText(spToSet);

    }

    /* Adds extra space to the text bottom padding so that it won't get its text covered
    by the counter button.
    */
    public void setExtraPaddingBottom(boolean extra, int counterHeightPx) {
        // Pages whose view does not exist are left untouched.
        if (getView() == null)
            return;

        // The extra amount is counter height minus base padding, so with extra true the bottom
        // padding equals counterHeightPx: base 16 and counter 56 give 56. A counter smaller than
        // the base shrinks the padding, and extra false restores the base.
        int paddingDef = counterHeightPx - mBottomPadding;
        mContainer.setPadding(mContainer.getPaddingLeft(), mContainer.getPaddingTop(),
                mContainer.getPaddingRight(),
                mBottomPadding + (extra ? paddingDef : 0));
    }

    public int getIndex() {
        return mIndex;
    }

    public int getCount() {
        return mCount;
    }

    public void resetCount() {
        // The force-one flag in effect at call time decides the count of a zikr without one;
        // mDecremented keeps its value.
        mCount = getInitialCount();
    }

    public int decrementCount() {
        // At zero the counter stays at 0, returns 0 and does not mark the page as decremented.
        if (mCount > 0) {
            mDecremented = true;
            return --mCount;
        }

        return 0;
    }

    public int getInitialCount() {
        // A positive argument count wins; otherwise 1 when forced, else 0. Count 3 gives 3, count
        // 0 with force gives 1, count 0 without force gives 0.
        return mInitialCount > 0 ? mInitialCount : (mForceOneCount ? 1 : 0);
    }

    // When set, a zikr without a count gets an initial count of one.
    public void setForceOneCount(boolean force) {
        mForceOneCount = force;
    }

    /* True if the count of this page has been decremented. */
    public boolean isDecremented() {
        return mDecremented;
    }
}
