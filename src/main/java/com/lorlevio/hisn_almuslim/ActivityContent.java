/*
 * Hosts the ContentFragment from the layout and loads into it the zkr and page named by the intent
 * extras. The action bar's own title is hidden, so updateTitle sets the text and typeface of a
 * separate title view in the toolbar. Each time the activity resumes, it rereads the volume
 * navigation setting, and the key handlers use that setting to turn volume presses into page
 * turns.
 */
package com.lorlevio.hisn_almuslim;

import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Shows one zkr, from the extras zkr_index and page_index, in the single pane layout.
 */
public class ActivityContent extends ActivityBase {

    private ContentFragment mContentFragment;
    private TextView mTitleTv;
    /**
     * Read again in every onResume, so a change made in the settings takes effect on return; it
     * defaults to true.
     */
    private boolean mVolumeNavigation;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        setSupportActionBar(getToolbar());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mTitleTv = (TextView) findViewById(R.id.toolbar_title);

        mContentFragment = (ContentFragment) getSupportFragmentManager().findFragmentById(R.id.frag_content);
        // A missing extra defaults to 0, so the zkr at index 0 opens on its first page.
        mContentFragment.updateZkr(getIntent().getIntExtra("zkr_index", 0), getIntent().getIntExtra("page_index", 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVolumeNavigation = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.pref_key_volume_buttons_navigation), true);
    }

    // The title's typeface is kept when none is given
    public void updateTitle(String title, Typeface tf) {
        mTitleTv.setText(title);
        if (tf != null)
            mTitleTv.setTypeface(tf);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // && binds tighter than ||, so a volume key press is consumed here while navigation is on,
        // and the volume does not change. The page turn itself happens on key up. All other keys
        // go to super.onKeyDown.
        return mVolumeNavigation &&
                (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || super.onKeyDown(keyCode, event);
    }

    // Volume down moves to the next page and volume up to the previous one
    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (mVolumeNavigation) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                mContentFragment.nextPage();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                mContentFragment.prevPage();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
