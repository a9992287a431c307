/*
 * Main screen of the app, wiring a navigation drawer, an azkar list fragment and, on wide layouts,
 * a content fragment that shows a zkr in place. In single-pane mode a picked zkr opens in
 * ActivityContent instead. onCreate also migrates default preferences based on the version code
 * stored from the previous launch. It then decides whether to show the intro, the changelog or the
 * share prompt. Zkr selections arrive from list clicks, notification intents and restored state,
 * and all of them go through showZkr. The location setup flow chains a yes/no message dialog into
 * a location dialog, routed by fragment tag in onDialogButtonClick.
 */
package com.lorlevio.hisn_almuslim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.lorlevio.hisn_almuslim.azkarengine.AzkarUtils;
import com.lorlevio.hisn_almuslim.azkarengine.PageLink;
import com.lorlevio.hisn_almuslim.azkarengine.Zkr;
import com.lorlevio.hisn_almuslim.components.NavigationItem;
import com.lorlevio.hisn_almuslim.dialogs.BaseDialogFragment;
import com.lorlevio.hisn_almuslim.dialogs.MDFLocation;
import com.lorlevio.hisn_almuslim.dialogs.MDFMessage;
import com.lorlevio.hisn_almuslim.dialogs.MDFShareApp;
import com.lorlevio.hisn_almuslim.notifier.NotifierUtils;
import com.lorlevio.hisn_almuslim.prefs.LocationPreference;
import com.lorlevio.hisn_almuslim.utils.Utils;

import java.util.Calendar;
import java.util.Set;

/**
 * Acts as listener for its own dialogs, the drawer fragment and the list fragment. mDualPane is
 * fixed at creation and decides, in several methods, whether the content fragment or a separate
 * activity handles a zkr.
 */
public class ActivityMain extends ActivityBase
        implements BaseDialogFragment.DialogFragmentListener, NavigationDrawerFragment.NavigationDrawerListener,
        AzkarListFragment.AzkarListListener {

    private static final String PREF_KEY_REMINDERS_INITIALIZED = "reminders_initialized";
    private static final String PREF_KEY_VERSION = "last_launched_version";
    /**
     * Holds epoch milliseconds for when the share prompt is due. 0 means no record yet and -1
     * means never show it again.
     */
    private static final String PREF_KEY_SHARE_DIALOG_TIME = "share_dialog_time";
    public static final String PREF_KEY_LOCATION_NOTIFIED = "location__notified";

    public static final String KEY_LAUNCHED_FROM_NOTIFICATION = "launched_from_notification";
    /**
     * Serves both as the notification intent extra and as the saved-instance-state key for
     * mSelectedZkrIndex.
     */
    public static final String KEY_ZKR_INDEX = "selected_zkr_index";

    /**
     * Dialog tags let a dialog restored by the fragment manager be found again in onCreate, and
     * they select the branch in onDialogButtonClick.
     */
    public static final String TAG_MESSAGE_DIALOG = "message_dialog";
    public static final String TAG_LOCATION_DIALOG = "location_dialog";

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private AzkarListFragment mAzkarListFragment;
    private ContentFragment mContentFragment;
    private DrawerLayout mDrawerLayout;

    /**
     * -1 means nothing has been shown yet; onRestoreInstanceState maps it to the first zkr in
     * dual-pane mode.
     */
    private int mSelectedZkrIndex = -1;
    private boolean mDualPane;
    /**
     * Re-read in each onResume so a change made in settings applies on return, before any volume
     * key is handled.
     */
    private boolean mVolumeNavigation;
    /**
     * Kept in a field so a location dialog restored after recreation gets this activity as its
     * listener again.
     */
    private MDFLocation mLocationDialog;

    @Override
    public boolean hasDrawer() {
        return true;
    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences
        PreferenceManager.setDefaultValues(this, R.xml.preference_appearance, false);
        PreferenceManager.setDefaultValues(this, R.xml.preference_notifications, false);
        PreferenceManager.setDefaultValues(this, R.xml.preference_reading, false);
        PreferenceManager.setDefaultValues(this, R.xml.preference_miscellaneous, false);

        // The dual_pane resource boolean picks the layout here and guards every content-fragment
        // path below.
        mDualPane = getResources().getBoolean(R.bool.dual_pane);

        setContentView(!mDualPane ? R.layout.activity_main_single_pane : R.layout.activity_main_dual_pane);

        FragmentManager fm = getSupportFragmentManager();

        mNavigationDrawerFragment = (NavigationDrawerFragment) fm.findFragmentById(R.id.frag_navigation_drawer);
        mAzkarListFragment = (AzkarListFragment) fm.findFragmentById(R.id.frag_list);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        /* Obtain fragments instances */
        mContentFragment = (ContentFragment) fm.findFragmentById(R.id.frag_content);

        /* Toolbar */
        setSupportActionBar(getToolbar());
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_hamburger);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The title follows the list fragment's current content index, 0, 1 or 2; see
        // updateToolbarTitle.
        updateToolbarTitle(getListContent());

        /* Navigation drawer */
        mNavigationDrawerFragment.setup(mDrawerLayout);
        // Shadows are set for both edges so the drawer casts one whichever side it opens from.
        mDrawerLayout.setDrawerShadow(R.drawable.shadow_vertical_ltr, Gravity.LEFT);
        mDrawerLayout.setDrawerShadow(R.drawable.shadow_vertical_rtl, Gravity.RIGHT);

        /* Obtain selected zikr index */
        if (savedInstanceState != null)
            mSelectedZkrIndex = savedInstanceState.getInt(KEY_ZKR_INDEX);

        /* Process notification intent and show its passed zkr, if any */
        final boolean notifyIntentSucProcessed = processNotificationIntent(getIntent());

        /* If no notification intent was processed on a fresh start in dual pane mode, show the first zkr */
        if (!notifyIntentSucProcessed && savedInstanceState == null && mDualPane) showZkr(AzkarUtils.getAzkar(this).get(0));

        /* Get preferences and their editor */
        SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor gathers every migration edit below; they are applied together further down.
        SharedPreferences.Editor editor = defaultSP.edit();

        /* Remove 'Location' navigation item if notified before */
        if (defaultSP.getBoolean(PREF_KEY_LOCATION_NOTIFIED, false))
            mNavigationDrawerFragment.removeNavigation(R.id.nav_location);

        /* Get prev version and save current version */
        int lastVersion = defaultSP.getInt(PREF_KEY_VERSION, -1);
        int currentVersion = -1;
        try {
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        editor.putInt(PREF_KEY_VERSION, currentVersion);

        // Clear preferences if necessary
        if (defaultSP.contains("WHATS_NEW_1.1")) {
            editor.clear();
            Toast.makeText(this, R.string.note_clear_preference, Toast.LENGTH_LONG).show();
        } else {
            Set<String> keys = defaultSP.getAll().keySet();
            for (String k : keys) {
                if (k.contains("updated_to_")) {
                    editor.remove(k);
                    // Keys of the form "updated_to_N" hold their version digit at index 11, right
                    // after the 11-character prefix; subtracting '0' turns it into its number,
                    // so "updated_to_9" gives 9. Only one digit is read, and such a key may still
                    // raise lastVersion so the user is not treated as a first launch.
                    int v = k.charAt(11) - '0';
                    if (v > lastVersion) lastVersion = v;
                }
                // The legacy "first_launch" key is dropped. First launch is now derived from the
                // stored version alone.
                if (k.equals("first_launch")) editor.remove(k);
            }
        }

        // True only when no version was stored and no updated_to_ key raised lastVersion above -1.
        boolean firstLaunch = lastVersion == -1;
        boolean remindersInitialized = defaultSP.getBoolean(PREF_KEY_REMINDERS_INITIALIZED, false);

        boolean colorChanged = false;

        // Handles the users with a version code of 7 or lower
        if (lastVersion <= 7 && !firstLaunch) {
            Log.d(ActivityMain.class.getSimpleName(), "Taking action for last-version-7");

            // Fix the azkar state left by older versions
            AzkarUtils.fixAzkarState(this);

            // Refresh the list fragment
            if (mAzkarListFragment != null)
                mAzkarListFragment.notifyDataSetChanged();

            // Flush azkar preferences file
            getSharedPreferences("azkar_preferences", Context.MODE_PRIVATE).edit().clear().apply();

            // Flush notification preferences from the main preferences file
            if (defaultSP.contains("last_reminders_update")) editor.remove("last_reminders_update");
            if (defaultSP.contains("latitude")) editor.remove("latitude");
            if (defaultSP.contains("longitude")) editor.remove("longitude");
            if (defaultSP.contains("morning_time_offset")) editor.remove("morning_time_offset");
            if (defaultSP.contains("evening_time_offset")) editor.remove("evening_time_offset");

            // Replace old color with the new color
            int OLD_DEFAULT_VAL = ContextCompat.getColor(this, R.color.blue);
            int color = defaultSP.getInt(getString(R.string.pref_key_toolbar_color), OLD_DEFAULT_VAL);

            // Change color
            if (color == OLD_DEFAULT_VAL) {
                colorChanged = true;
                editor.putInt(getString(R.string.pref_key_toolbar_color), ContextCompat.getColor(this, R.color.appcolor));
            }

            // Reminders were flushed
            remindersInitialized = false;
        }
        /* Users with a version code of 11 or lower need to re-initialize the reminders */
        if (lastVersion <= 11 && !firstLaunch) remindersInitialized = false;

        // Example: stored 11 and current 12 show the changelog; a first launch never does.
        if (currentVersion > lastVersion && !firstLaunch) Utils.showChangelogDialog(this);

        // Initialize intents for notifications
        if (!remindersInitialized) {
            NotifierUtils.initializeNotifications(this);
            editor.putBoolean(PREF_KEY_REMINDERS_INITIALIZED, true);
        }

        // Show tutorial activity if this is the first launch
        if (firstLaunch) {
            Intent introIntent = new Intent(this, ActivityIntro.class);
            startActivity(introIntent);
        }

        // Apply changes done so far to shared preferences
        editor.apply();

        // Recreate activity if color has been changed
        if (colorChanged) recreate();

        // Check share dialog time
        long shareDialogTime = defaultSP.getLong(PREF_KEY_SHARE_DIALOG_TIME, 0);
        // No record found, initialize share promo
        if (shareDialogTime == 0)
            postponeShareDialog();
            // Alarm fired, show the share dialog
        else if (shareDialogTime != -1 && shareDialogTime < Calendar.getInstance().getTimeInMillis())
            showShareDialog();

        // Show drawer on first launch after updating from version 11 or lower
        if (lastVersion <= 11 && !firstLaunch) mDrawerLayout.openDrawer(Gravity.START);

        /* Set listener to the message dialog if there's still one shown */
        MDFMessage mdfMessageShown = (MDFMessage) getSupportFragmentManager().findFragmentByTag(TAG_MESSAGE_DIALOG);
        if (mdfMessageShown != null)
            mdfMessageShown.setDialogFragmentListener(this);

        /* Set listener to the location dialog if there's still one shown */
        mLocationDialog = (MDFLocation) getSupportFragmentManager().findFragmentByTag(TAG_LOCATION_DIALOG);
        if (mLocationDialog != null)
            mLocationDialog.setDialogFragmentListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Defaults to true when the user never set the option.
        mVolumeNavigation = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_key_volume_buttons_navigation), true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /* Detect pressing of the volume buttons in order to block them */
        return mVolumeNavigation && mDualPane &&
                (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        // Volume down turns to the next page and volume up to the previous one, acting on key
        // release.
        if (mVolumeNavigation && mDualPane) {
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

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles a notification intent that reaches the running activity. setIntent makes
        // getIntent return this newer intent afterwards.
        super.onNewIntent(intent);

        /* Open the selected zkr */
        processNotificationIntent(intent);

        /* Replace current activity intent */
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the shown zkr across recreation; onCreate and onRestoreInstanceState read it back.
        outState.putInt(KEY_ZKR_INDEX, mSelectedZkrIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Runs after onCreate, so the dual-pane content shown there is replaced by the saved zkr.
        super.onRestoreInstanceState(savedInstanceState);

        // Show the selected zkr, or the first one, in dual pane mode
        if (mDualPane) {
            if (mSelectedZkrIndex == -1) mSelectedZkrIndex = 0;

            showZkr(AzkarUtils.getAzkar(this).get(mSelectedZkrIndex));
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the activity when the drawer is already
        // closed.
        if (mDrawerLayout.isDrawerOpen(Gravity.START))
            mDrawerLayout.closeDrawer(Gravity.START);
        else super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Show drawer if home button clicked
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(Gravity.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNavItemSelected(NavigationItem ni) {
        // List content indices are 0 for all, 1 for bookmarked and 2 for history, the same mapping
        // updateToolbarTitle uses.
        int navId = ni.getId();

        Handler handler = new Handler();
        switch (navId) {
            case R.id.nav_all_azkar:
                mAzkarListFragment.setListContent(0);
                break;
            case R.id.nav_bookmarked_azkar:
                mAzkarListFragment.setListContent(1);
                break;
            case R.id.nav_history:
                mAzkarListFragment.setListContent(2);
                break;
            case R.id.nav_location:
                // The prompt cannot be cancelled, so the user must answer yes or no, which
                // onDialogButtonClick handles.
                MDFMessage messageDialog = MDFMessage.newInstance(getString(R.string.setup_location_message), getString(R.string.dialog_positive_text_yes), getString(R.string.dialog_negative_text_no));
                messageDialog.setCancelable(false);
                messageDialog.show(getSupportFragmentManager(), TAG_MESSAGE_DIALOG);
                messageDialog.setDialogFragmentListener(this);

                // The item is removed and the flag saved, so the prompt appears only once;
                // onCreate hides the item on later launches.
                mNavigationDrawerFragment.removeNavigation(ni);

                SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(this);
                defaultSP.edit().putBoolean(PREF_KEY_LOCATION_NOTIFIED, true).apply();
                break;
            case R.id.nav_settings:
                // The posted runnables run 230 ms later, after the closeDrawer call at the end of
                // this method has started.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent settingsIntent = new Intent(ActivityMain.this, ActivitySettings.class);
                        startActivity(settingsIntent);
                    }
                }, 230); // 230ms
                break;
            case R.id.nav_about:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent aboutIntent = new Intent(ActivityMain.this, ActivityAbout.class);
                        startActivity(aboutIntent);
                    }
                }, 230); // 230 ms
                break;
            case R.id.nav_feedback:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.contactDeveloper(ActivityMain.this, true);
                    }
                }, 230); // 230 ms
                break;
            case R.id.btn_rate_app:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.gotoPlayStore(ActivityMain.this);
                    }
                }, 230); // 230 ms
                break;
            default:
                break;
        }

        // Close drawer and update toolbar title
        mDrawerLayout.closeDrawer(Gravity.START);
        updateToolbarTitle(getListContent());
    }

    /**
     * Indices other than 0 to 2 leave title at 0, and the current title is kept.
     */
    private void updateToolbarTitle(int navItemIndex) {
        int title = 0;
        if (navItemIndex == 0)
            title = R.string.all_azkar;
        else if (navItemIndex == 1)
            title = R.string.bookmarked_azkar;
        else if (navItemIndex == 2)
            title = R.string.history;
        if (title != 0) getSupportActionBar().setTitle(title);
    }

    @Override
    public void onDrawerOpened() {
        // Do nothing
    }

    @Override
    public void onDrawerClosed() {
        // Do nothing
    }

    @Override
    public void onAzkarListItemClick(PageLink link) {
        // The link supplies both the zkr index and the page to open at.
        showZkr(link.getZkrIndex(), link.getPageIndex());
    }

    @Override
    public void onDialogDismiss(BaseDialogFragment dialog, String tag) {
        // Do nothing
    }

    @Override
    public void onDialogButtonClick(BaseDialogFragment dialog, String tag, DialogAction button) {
        // Yes on the message dialog opens the location dialog; no on either dialog shows a hint to
        // use settings instead.
        if (tag.equals(TAG_MESSAGE_DIALOG)) {
            if (button == DialogAction.POSITIVE) {
                mLocationDialog = MDFLocation.newInstance();
                mLocationDialog.setCancelable(false);
                mLocationDialog.show(getSupportFragmentManager(), TAG_LOCATION_DIALOG);
                mLocationDialog.setDialogFragmentListener(this);
            } else if (button == DialogAction.NEGATIVE)
                Toast.makeText(this, R.string.setup_from_settings, Toast.LENGTH_SHORT).show();
        } else if (tag.equals(TAG_LOCATION_DIALOG)) {
            if (button == DialogAction.POSITIVE) {
                double lat = ((MDFLocation) dialog).getLatitude();
                double lng = ((MDFLocation) dialog).getLongitude();

                // Nothing is saved when the dialog returns coordinates that LocationPreference
                // treats as unset.
                if (!LocationPreference.isNotSet(lat, lng)) {
                    SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(this);
                    defaultSP
                            .edit()
                            .putBoolean(getString(R.string.pref_key_dynamic_times), true)
                            .putString(getString(R.string.pref_key_location), LocationPreference.generateValue(lat, lng))
                            .apply();

                    // After the location is saved, the updater time is scheduled and the dynamic
                    // times are then recomputed.
                    NotifierUtils.setDynamicTimesUpdaterTime(this);
                    NotifierUtils.updateDynamicTimes(this);
                }
            } else if (button == DialogAction.NEGATIVE)
                Toast.makeText(this, R.string.setup_from_settings, Toast.LENGTH_SHORT).show();
        }
    }

    private void showZkr(Zkr zkr) {
        // Opens the zkr at its first page, index 0.
        this.showZkr(zkr, 0);
    }

    private void showZkr(Zkr zkr, int page) {
        // The index is recorded and added to history before display, whichever pane mode is used.
        mSelectedZkrIndex = zkr.getIndex();
        AzkarUtils.addHistoryLink(this, mSelectedZkrIndex);

        if (mDualPane) {
            // Dual pane updates the content fragment in place. Single pane passes the zkr_index
            // and page_index extras to ActivityContent.
            mContentFragment.updateZkr(zkr, page);
            // The history list was reordered; its rows follow it
            notifyDataSetChanged();
        } else {
            // Launch content activity to show the specified content
            Intent contentIntent = new Intent(this, ActivityContent.class);
            contentIntent.putExtra("zkr_index", mSelectedZkrIndex);
            contentIntent.putExtra("page_index", page);
            startActivity(contentIntent);
        }
    }

    private void showZkr(int zkrIndex) {
        this.showZkr(zkrIndex, 0);
    }

    private void showZkr(int zkrIndex, int pageIndex) {
        // Index-based callers resolve the Zkr from the full azkar list.
        showZkr(AzkarUtils.getAzkar(this).get(zkrIndex), pageIndex);
    }

    public void notifyDataSetChanged() {
        // Reload zkr lists, bookmarked and history
        mAzkarListFragment.notifyDataSetChanged();
    }

    public void updateBookmarkState(boolean bookmarked) {
        // Reflect bookmark state on the content
        mContentFragment.updateBookmarkState(bookmarked, false);
    }

    public int getListContent() {
        // Return the current value of the list fragment
        return mAzkarListFragment.getListContent();
    }

    private boolean processNotificationIntent(Intent intent) {
        // Removing the flag makes a later call on the same Intent object return false, so the zkr
        // is not reopened from it.
        if (intent.getExtras() != null) {
            final boolean started = intent.getExtras().getBoolean(KEY_LAUNCHED_FROM_NOTIFICATION, false);
            if (started) {
                int zkrIndex = intent.getExtras().getInt(KEY_ZKR_INDEX, -1);
                // An index of -1 means the notification named no zkr; the method still returns
                // true in that case.
                if (zkrIndex != -1) showZkr(AzkarUtils.getAzkar(this).get(zkrIndex));
                intent.removeExtra(KEY_LAUNCHED_FROM_NOTIFICATION);
                return true;
            }
        }
        return false;
    }

    /**
     * -1 is written before the dialog shows, so the check in onCreate never shows it again.
     */
    private void showShareDialog() {
        // Set time to 'never' to prevent showing the alert more than once
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit().putLong(PREF_KEY_SHARE_DIALOG_TIME, -1).apply();

        MDFShareApp dialog = new MDFShareApp();
        dialog.show(getSupportFragmentManager(), "share_app_dialog");
    }

    public void postponeShareDialog() {
        // 3600000 ms is one hour, so the prompt is due 48 hours, or 172,800,000 ms, after now.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit().putLong(PREF_KEY_SHARE_DIALOG_TIME, Calendar.getInstance().getTimeInMillis() + (3600000L * 48)).apply();
    }
}
