/*
 * Runs the settings screen, swapping preference screens loaded from XML in and out of one
 * container and reacting to each changed value. Changes to times, enable flags, ringtones, the
 * interval and random azkar are copied into the stored notification records through NotifierUtils:
 * each branch reads the record, edits it and writes it back. Turning on dynamic times with no
 * stored location opens a location dialog, and its button result decides whether dynamic times
 * stay on. Enabled states of related preferences are reapplied whenever a screen is shown or
 * restored, because they are not saved with the screen. The ringtone picker's result reaches the
 * right preference through a key kept across recreation.
 */
package com.lorlevio.hisn_almuslim;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.lorlevio.hisn_almuslim.azkarengine.AzkarUtils;
import com.lorlevio.hisn_almuslim.dialogs.BaseDialogFragment;
import com.lorlevio.hisn_almuslim.dialogs.MDFLocation;
import com.lorlevio.hisn_almuslim.notifier.NotifierUtils;
import com.lorlevio.hisn_almuslim.notifier.ZkrNotification;
import com.lorlevio.hisn_almuslim.prefs.CustomRingtonePreference;
import com.lorlevio.hisn_almuslim.prefs.LocationPreference;
import com.lorlevio.hisn_almuslim.prefs.TimePreference;

import java.util.List;

public class ActivitySettings extends ActivityBase implements
        BasePreferenceFragment.PreferenceListener,
        BaseDialogFragment.DialogFragmentListener {

    /**
     * Request code matched in onActivityResult to tell a ringtone picker result apart from other
     * activity results.
     */
    public static final int REQUEST_CODE_RINGTONE = 0;

    private static final String TAG_LOCATION_DIALOG = "location_dialog";

    private static final String CUSTOM_RINGTONE_PREFERENCE_KEY = "custom_ringtone_preference_key";

    /**
     * Key of the ringtone preference last clicked, kept so the picker's result can be written to
     * that preference; it is saved in the instance state because the activity can be recreated
     * while the picker is open.
     */
    private String mTargetRingPrefKey;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Setup the action bar
        setSupportActionBar(getToolbar());
        // Show the back arrow
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set the title
        getSupportActionBar().setTitle(R.string.settings);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Get the added fragments list
        List<Fragment> fragments = fragmentManager.getFragments();

        // An ACTION_MAIN launch opens straight on the notifications screen instead of the
        // top-level list.
        boolean showNotificationsOnly = getIntent().getAction() != null &&
                getIntent().getAction().equals(Intent.ACTION_MAIN);

        // If there's no added fragment, add the top level fragment
        if (fragments == null || fragments.size() < 1) {
            // The first screen goes in without the back stack, so back from it leaves the activity
            // rather than showing an empty container.
            replaceFragment(showNotificationsOnly?
                    R.xml.preference_notifications : R.xml.preference_header, false);
        } else {
            // Restored screens are inflated again, so their enabled states are applied again
            updateTimePrefsClickability();
            // The tap effect's enabled state depends on the counter style, which is read from the
            // stored preferences here.
            updateTapEffectClickability();
        }

        MDFLocation locationDialog = (MDFLocation)
                getSupportFragmentManager().findFragmentByTag(TAG_LOCATION_DIALOG);
        // A location dialog restored after recreation no longer reports to this activity, so the
        // listener is set again; without it the button result would be lost and dynamic times
        // would stay half set up.
        if (locationDialog != null) {
            locationDialog.setDialogFragmentListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        outState.putString(CUSTOM_RINGTONE_PREFERENCE_KEY, mTargetRingPrefKey);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only called when a saved state exists, and it runs after onCreate, so the key is back
        // before any activity result is delivered.
        mTargetRingPrefKey = savedInstanceState.getString(CUSTOM_RINGTONE_PREFERENCE_KEY);
    }

    // Handle the back arrow click
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like back: it pops the current screen off the back
            // stack, or finishes the activity on the first screen.
            case android.R.id.home:
                // On back pressed
                super.onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    public boolean onPreferenceChange (Preference preference, Object value) {
        // Colour and language changes need the whole activity rebuilt to take effect, so they
        // recreate it.
        if (equality(preference, R.string.pref_key_toolbar_color) ||
                equality(preference, R.string.pref_key_background_color) ||

                // Language
                equality(preference, R.string.pref_key_ui_language) ||
                equality(preference, R.string.pref_key_force_ltr)

                ) {
            recreate();
        }

        // Counter style
        else if (equality(preference, R.string.pref_key_counter_style)) {
            // The value is the new counter style string; "0" disables the tap effect preference
            // and any other value enables it.
            updateTapEffectClickability(!((String) value).equals("0"));
        }

        // Morning time
        else if (equality(preference, R.string.pref_key_morning_time)) {
            // The new value is the time string, split by TimePreference into hours and minutes;
            // the record is read, edited and written back so its other fields stay as they were.
            String storedValue = (String) value;

            ZkrNotification morningZkr = NotifierUtils.getNotification(this, NotifierUtils.ID_MORNING);
            morningZkr.setHours(TimePreference.getHours(storedValue));
            morningZkr.setMinutes(TimePreference.getMinutes(storedValue));
            NotifierUtils.updateNotification(this, morningZkr);
        }

        // Evening time
        else if (equality(preference, R.string.pref_key_evening_time)) {
            String storedValue = (String) value;

            ZkrNotification eveningZkr = NotifierUtils.getNotification(this, NotifierUtils.ID_EVENING);
            eveningZkr.setHours(TimePreference.getHours(storedValue));
            eveningZkr.setMinutes(TimePreference.getMinutes(storedValue));
            NotifierUtils.updateNotification(this, eveningZkr);
        }

        // Sleeping time
        else if (equality(preference, R.string.pref_key_sleeping_time)) {
            String storedValue = (String) value;

            ZkrNotification sleepingZkr = NotifierUtils.getNotification(this, NotifierUtils.ID_SLEEPING);
            sleepingZkr.setHours(TimePreference.getHours(storedValue));
            sleepingZkr.setMinutes(TimePreference.getMinutes(storedValue));
            NotifierUtils.updateNotification(this, sleepingZkr);
        }

        // Repeatable interval
        else if (equality(preference, R.string.pref_key_repeatable_interval)) {
            // The interval is stored in hours as a string, which may be fractional: for example
            // "1.5" becomes 1.5 × 3,600,000 = 5,400,000 ms before the cast to long.
            double storedValue = Double.parseDouble((String) value);

            ZkrNotification repeatableZkr = NotifierUtils.getNotification(this, NotifierUtils.ID_REPEATING);
            // Hours to milliseconds
            repeatableZkr.setInterval((long) (storedValue * (60 * 60 * 1000)));
            NotifierUtils.updateNotification(this, repeatableZkr);
        }

        // Morning enable
        else if (equality(preference, R.string.pref_key_morning_enable)) {
            ZkrNotification morningZkr = NotifierUtils.getNotification(this, NotifierUtils.ID_MORNING);
            morningZkr.setEnabled((Boolean) value);
            NotifierUtils.updateNotification(this, morningZkr);
        }

        // Evening enable
        else if (equality(preference, R.string.pref_key_evening_enable)) {
            ZkrNotification eveningZkr = NotifierUtils.getNotification(this, NotifierUtils.ID_EVENING);
            eveningZkr.setEnabled((Boolean) value);
            NotifierUtils.updateNotification(this, eveningZkr);
        }

        // Sleeping enable
        else if (equality(preference, R.string.pref_key_sleeping_enable)) {
            ZkrNotification sleepingZkr = NotifierUtils.getNotification(this, NotifierUtils.ID_SLEEPING);
            sleepingZkr.setEnabled((Boolean) value);
            NotifierUtils.updateNotification(this, sleepingZkr);
        }

        // Repeatable enable
        else if (equality(preference, R.string.pref_key_repeatable_enable)) {
            ZkrNotification repeatableZkr = NotifierUtils.getNotification(this, NotifierUtils.ID_REPEATING);
            repeatableZkr.setEnabled((Boolean) value);
            NotifierUtils.updateNotification(this, repeatableZkr);
        }

        // Morning ringtone
        else if (equality(preference, R.string.pref_key_morning_ringtone)) {
            ZkrNotification morningZkr = NotifierUtils.getNotification(this, NotifierUtils.ID_MORNING);
            morningZkr.setRingtoneUriString((String) value);
            NotifierUtils.updateNotification(this, morningZkr);
        }

        // Evening ringtone
        else if (equality(preference, R.string.pref_key_evening_ringtone)) {
            ZkrNotification eveningZkr = NotifierUtils.getNotification(this, NotifierUtils.ID_EVENING);
            eveningZkr.setRingtoneUriString((String) value);
            NotifierUtils.updateNotification(this, eveningZkr);
        }

        // Sleeping ringtone
        else if (equality(preference, R.string.pref_key_sleeping_ringtone)) {
            ZkrNotification sleepingZkr = NotifierUtils.getNotification(this, NotifierUtils.ID_SLEEPING);
            sleepingZkr.setRingtoneUriString((String) value);
            NotifierUtils.updateNotification(this, sleepingZkr);
        }

        // Repeatable ringtone
        else if (equality(preference, R.string.pref_key_repeatable_ringtone)) {
            ZkrNotification repeatableZkr = NotifierUtils.getNotification(this, NotifierUtils.ID_REPEATING);
            repeatableZkr.setRingtoneUriString((String) value);
            NotifierUtils.updateNotification(this, repeatableZkr);
        }

        // Repeatable randomize azkar
        else if (equality(preference, R.string.pref_key_repeatable_random_zkr)) {
            // Checked stores the list of azkar indices on the record, unchecked stores null in its
            // place.
            ZkrNotification repeatableZkr = NotifierUtils.getNotification(this, NotifierUtils.ID_REPEATING);
            // On randomize, set the azkar indices. Otherwise, clear them
            repeatableZkr.setZkrIndices(((Boolean) value)? AzkarUtils.getAzkarIndices(this) : null);
            NotifierUtils.updateNotification(this, repeatableZkr);
        }

        // Master enable
        else if (equality(preference, R.string.pref_key_master_enable)) {
            // The master switch acts on all notifications at once through enableAll or cancelAll
            // rather than editing one record.
            if ((Boolean) value) {
                NotifierUtils.enableAll(this);
            } else {
                NotifierUtils.cancelAll(this);
            }
        }

        // Dynamic times
        else if (equality(preference, R.string.pref_key_dynamic_times)) {
            boolean enabled = (Boolean) value;
            SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(this);
            // "0, 0" is the default when no location was ever saved, and isNotSet is the check for
            // an unset location.
            String storedLocation = defaultSP.getString(getString(R.string.pref_key_location), "0, 0");

            if (enabled && LocationPreference.isNotSet(storedLocation)) {
                MDFLocation locationDialog = MDFLocation.newInstance();
                // Not cancelable, so the dialog only ends through a button, and
                // onDialogButtonClick always decides the final dynamic-times state.
                locationDialog.setCancelable(false);
                locationDialog.show(getSupportFragmentManager(), TAG_LOCATION_DIALOG);
                locationDialog.setDialogFragmentListener(this);

            } else if (enabled) {
                // Update the times with the current values
                updateDynamicTime();
            }

            // Update the time preferences clickability
            updateTimePrefsClickability(enabled);

            if (enabled) {
                // The updater is scheduled even while the location dialog is still open; a
                // negative or invalid dialog result unsets it again.
                NotifierUtils.setDynamicTimesUpdaterTime(this);
            } else {
                // Disable dynamic times updater on disabling dynamic times
                NotifierUtils.unsetDynamicTimesUpdater(this);
            }

        } else if (equality(preference, R.string.pref_key_location) ||
                equality(preference, R.string.pref_key_sunrise_offset) ||
                equality(preference, R.string.pref_key_sunset_offset) ||
                equality(preference, R.string.pref_key_dynamic_times_dst)) {
            // Update dynamic times with the new values
            updateDynamicTime();
        }
        // Always true, so every change is accepted and kept, including dynamic times being turned
        // on while its location dialog is still pending.
        return true;
    }


    /**
     * Recomputes the dynamic times, then refreshes the summaries of the morning time, evening time
     * and info preferences using the "auto" text; each lookup is null when its screen is not
     * showing, and those are skipped.
     */
    private void updateDynamicTime () {
        // Update dynamic times
        NotifierUtils.updateDynamicTimes(this);

        // Get morning/evening times preferences
        Preference mtp = getPreference(R.string.pref_key_morning_time);
        Preference etp = getPreference(R.string.pref_key_evening_time);
        Preference info = getPreference(R.string.pref_key_dynamic_times_info);

        String auto = getString(R.string.pref_summary_auto);
        SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(this);

        // Update times summaries
        if (mtp != null) {
            BasePreferenceFragment.updateSummary(this, mtp, defaultSP, auto);
        }
        if (etp != null) {
            BasePreferenceFragment.updateSummary(this, etp, defaultSP, auto);
        }
        if (info != null) {
            BasePreferenceFragment.updateSummary(this, info, defaultSP, auto);
        }
    }


    // Utility method for checking the given preference key
    private boolean equality (Preference pref, int resId) {
        // Compares the preference's key with the string resource, so every branch in the change
        // and click handlers depends on these resource strings matching the keys in the preference
        // XML.
        return pref.getKey().equals(getString(resId));
    }


    /* BasePreferenceFragment.PreferenceListener implementation */

    @Override
    public boolean onPreferenceTreeClick (Preference preference) {
        // True marks the click as handled here; only clicks not matched by any branch return
        // false.
        boolean retValue = true;

        // Handle top level fragment preferences
        if (preference.getKey().equals(getString(R.string.pref_key_appearance))) {
            replaceFragment(R.xml.preference_appearance);

        } else if (preference.getKey().equals(getString(R.string.pref_key_reading))) {
            replaceFragment(R.xml.preference_reading);

        } else if (preference.getKey().equals(getString(R.string.pref_key_notifications))) {
            replaceFragment(R.xml.preference_notifications);

        } else if (preference.getKey().equals(getString(R.string.pref_key_miscellaneous))) {
            replaceFragment(R.xml.preference_miscellaneous);

        }

        // Custom shared preferences
        else if (preference instanceof CustomRingtonePreference) {
            // The ringtone preference is not opened here; only its key is recorded so the picker
            // result can find it.
            mTargetRingPrefKey = preference.getKey();
        }

        else {
            retValue = false;
        }

        return retValue;
    }


    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are ignored.
        if (resultCode == RESULT_OK) {

            // Ringtone
            if (requestCode == REQUEST_CODE_RINGTONE) {
                Uri ringUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                // A null URI, which the picker returns when silent is chosen, leaves the stored
                // ringtone unchanged.
                if (ringUri != null) {
                    CustomRingtonePreference ringPref =
                            (CustomRingtonePreference) getPreference(mTargetRingPrefKey);

                    // Null when the screen holding that preference is no longer among the added
                    // fragments.
                    if (ringPref != null) {
                        ringPref.persistValue(ringUri.toString());
                    }
                }
            }
        }
    }


    // Called after replacing the preference fragment
    private void onPreferenceFragmentChange (int xmlResId) {
        // On notifications preference fragment
        if (xmlResId == R.xml.preference_notifications) {
            // The notifications and reading screens both hold preferences whose enabled state
            // depends on other values, so it is applied as soon as each appears.
            updateTimePrefsClickability();
        }

        // On reading preference fragment
        else if (xmlResId == R.xml.preference_reading) {
            updateTapEffectClickability();
        }
    }


    // Make morning/evening time/sunrise/sunset preferences clickable or not
    // based on whether dynamic times is enabled or disabled
    private void updateTimePrefsClickability () {
        SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(this);

        // Dynamic times count as off when the value was never stored.
        boolean isDynamicTimes = defaultSP.getBoolean(getString(R.string.pref_key_dynamic_times), false);
        updateTimePrefsClickability(isDynamicTimes);
    }

    /**
     * Dynamic times on enables the sunrise and sunset offsets and disables the manual morning and
     * evening times; off does the reverse. Preferences not on the current screen are null and left
     * alone.
     */
    private void updateTimePrefsClickability (boolean dynamicTimes) {
        Preference sunriseOffset = getPreference(R.string.pref_key_sunrise_offset);
        Preference sunsetOffset = getPreference(R.string.pref_key_sunset_offset);

        Preference morningTime = getPreference(R.string.pref_key_morning_time);
        Preference eveningTime = getPreference(R.string.pref_key_evening_time);

        if (sunriseOffset != null) {
            sunriseOffset.setEnabled(dynamicTimes);
        }
        if (sunsetOffset != null) {
            sunsetOffset.setEnabled(dynamicTimes);
        }
        if (morningTime != null) {
            morningTime.setEnabled(!dynamicTimes);
        }
        if (eveningTime != null) {
            eveningTime.setEnabled(!dynamicTimes);
        }
    }


    // Make tap effect preference clickable or not based on counter enabled or disabled
    private void updateTapEffectClickability () {
        SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(this);

        // A counter style never stored defaults to "0", which leaves the tap effect disabled.
        boolean enabled = !defaultSP.getString(getString(R.string.pref_key_counter_style), "0").equals("0");
        updateTapEffectClickability(enabled);
    }

    private void updateTapEffectClickability (boolean enabled) {
        Preference showTapEffectPref = getPreference(R.string.pref_key_tap_effect);

        if (showTapEffectPref != null) {
            showTapEffectPref.setEnabled(enabled);
        }
    }


    private void replaceFragment (Fragment frag, boolean backStack) {
        // Start fragment transaction
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Open animations are used only when going onto the back stack; the close pair applies
        // only when a back stack entry is popped.
        ft.setCustomAnimations(backStack? R.anim.fragment_open_enter : 0,
                backStack? R.anim.fragment_open_exit : 0,
                R.anim.fragment_close_enter, R.anim.fragment_close_exit);

        // Whatever screen is in the container is replaced, so only one preference fragment is
        // shown at a time.
        ft.replace(R.id.primary_container, frag, null);

        if (backStack) {
            ft.addToBackStack(null);
        }

        // Commit the transaction
        ft.commit();
    }

    /**
     * Builds a preference fragment from the XML resource, shows it, then applies the enabled
     * states that screen needs.
     */
    private void replaceFragment (int xmlResId, boolean backStack) {
        BasePreferenceFragment frag = BasePreferenceFragment.newInstance(xmlResId);
        replaceFragment(frag, backStack);
        onPreferenceFragmentChange(xmlResId);
    }

    /**
     * Used for every screen opened from another one, so these always go onto the back stack and
     * back returns to the previous screen.
     */
    private void replaceFragment (int xmlResId) {
        replaceFragment(xmlResId, true);
        onPreferenceFragmentChange(xmlResId);
    }

    private Preference getPreference (int resId) {
        String key = getString(resId);
        return getPreference(key);
    }

    /**
     * Searches every added preference fragment and returns the first preference with the key, or
     * null when none has it.
     */
    private Preference getPreference (String key) {
        // Make sure pending fragment transactions are applied before searching
        getSupportFragmentManager().executePendingTransactions();

        // The list may hold null entries, which is why each element is checked before the
        // instanceof test.
        List<Fragment> frags = getSupportFragmentManager().getFragments();

        if (frags != null) {
            for (Fragment f : frags) {
                if (f != null && f instanceof BasePreferenceFragment) {
                    Preference preference = ((BasePreferenceFragment) f).getPreference(key);
                    if (preference != null) {
                        return preference;
                    }
                }
            }
        }
        return null;
    }


    /* BaseDialogFragment.DialogFragmentListener implementation */

    @Override
    public void onDialogDismiss (BaseDialogFragment dialog, String tag) {
        // Do nothing
    }

    @Override
    public void onDialogButtonClick (BaseDialogFragment dialog,
                                     String tag, DialogAction which) {
        // state stays false unless the positive button was pressed, the location preference is on
        // screen and the chosen coordinates count as set by LocationPreference.
        if (tag.equals(TAG_LOCATION_DIALOG)) {
            boolean state = false;

            if (which == DialogAction.POSITIVE) {
                LocationPreference pref = (LocationPreference)
                        getPreference(R.string.pref_key_location);

                if (pref != null) {
                    double lat = ((MDFLocation) dialog).getLatitude();
                    double lng = ((MDFLocation) dialog).getLongitude();
                    // Update location preference value
                    state = !LocationPreference.isNotSet(lat, lng);
                    if (state) {
                        pref.persistValue(lat, lng);
                    }
                }
            }

            // On success the updater is scheduled and the location is recorded as notified so it
            // is not asked for again; on failure the updater is removed and a toast says a
            // location is required.
            if (state) {
                // Set dynamic times updater
                NotifierUtils.setDynamicTimesUpdaterTime(this);
                // Mark the location as notified
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean(ActivityMain.PREF_KEY_LOCATION_NOTIFIED, true).apply();
            } else {
                // Disable dynamic times (location required)
                NotifierUtils.unsetDynamicTimesUpdater(this);
                Toast.makeText(this, R.string.dynamic_times_requires_location, Toast.LENGTH_SHORT).show();
            }

            // The checkbox is forced to match the result, so dynamic times stay on only with a
            // valid location, and the time preferences' enabled states follow it.
            CheckBoxPreference cbPref = (CheckBoxPreference)
                    getPreference(R.string.pref_key_dynamic_times);
            if (cbPref != null) {
                cbPref.setChecked(state);
            }

            updateTimePrefsClickability(state);
        }
    }
}
