/*
 * Shows intro pages in a pager, building each page from the same index of intro_titles,
 * intro_contents and HEADERS. A single button moves to the next page. updateButton relabels it
 * "done" on the last page and runs both at start and on every page change. Pressing the button on
 * that page finishes the activity.
 */
package com.lorlevio.hisn_almuslim;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

/**
 * The first launch's tour: a few pages, then the last page's button closes it.
 */
public class ActivityIntro extends ActivityBase implements View.OnClickListener {

    /**
     * getItem indexes this array with the same position as the titles and contents, so it needs at
     * least as many entries as intro_titles.
     */
    private static final int[] HEADERS = {R.drawable.intro_header_1, R.drawable.intro_header_2,
            R.drawable.intro_header_3};

    private ViewPager mPager;
    private Button mNextBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        final String[] titles = getResources().getStringArray(R.array.intro_titles);
        final String[] contents = getResources().getStringArray(R.array.intro_contents);

        mPager = (ViewPager) findViewById(R.id.view_pager);
        mNextBtn = (Button) findViewById(R.id.btn_next);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return IntroPageFragment.newInstance(titles[position], contents[position], HEADERS[position]);
            }

            @Override
            public int getCount() {
                // The page count comes from the titles alone.
                return titles.length;
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButton();
            }
        });
        mNextBtn.setOnClickListener(this);
        // The page listener only fires when the page changes, so the label for the starting page
        // is set here.
        updateButton();
    }

    private boolean isLastPage() {
        // With three titles this is true when the current item is 2.
        return mPager.getCurrentItem() == mPager.getAdapter().getCount() - 1;
    }

    private void updateButton() {
        mNextBtn.setText(isLastPage() ? R.string.done : R.string.next);
    }

    @Override
    public void onClick(View v) {
        // The button finishes the activity on the last page and otherwise moves one page forward.
        if (isLastPage())
            finish();
        else
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
    }
}
