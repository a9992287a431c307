/*
 * Hosts an android.preference screen inside a support-library fragment. onCreate builds a
 * PreferenceManager through reflection, inflates the XML resource named in the arguments into a
 * PreferenceScreen, and registers itself as the change and click listener of every preference in
 * the tree. onCreateView binds that screen to a plain ListView. Change and click events are passed
 * to the host activity, which onAttach casts to PreferenceListener, and the activity's return
 * values go back to the preference framework. While the fragment is resumed it listens to the
 * default shared preferences and rewrites every summary on any change.
 */
package com.lorlevio.hisn_almuslim;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorlevio.hisn_almuslim.azkarengine.AzkarUtils;
import com.lorlevio.hisn_almuslim.prefs.AzkarListPreference;
import com.lorlevio.hisn_almuslim.prefs.CustomRingtonePreference;
import com.lorlevio.hisn_almuslim.prefs.SeekBarPreference;
import com.lorlevio.hisn_almuslim.prefs.TimePreference;
import com.lorlevio.hisn_almuslim.utils.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Shows one screen of android.preference preferences inside a support fragment. Changes and clicks
 * go to the activity, which must implement PreferenceListener; summaries follow the stored values.
 */
public class BasePreferenceFragment extends Fragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Argument key for the XML resource that newInstance stores and onCreate inflates.
     */
    private static final String KEY_XML_RES_ID = "xml_res_id";

    /**
     * Implemented by the host activity. The value returned by onPreferenceChange decides whether a
     * new value is stored.
     */
    public interface PreferenceListener {
        boolean onPreferenceChange(Preference preference, Object value);

        boolean onPreferenceTreeClick(Preference preference);
    }

    private PreferenceListener mListener;
    private PreferenceScreen mScreen;

    public static BasePreferenceFragment newInstance(int xmlResId) {
        BasePreferenceFragment fragment = new BasePreferenceFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_XML_RES_ID, xmlResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PreferenceListener, or this cast throws ClassCastException.
        mListener = (PreferenceListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A PreferenceManager for an activity, and the inflation into it, are hidden API
        try {
            Constructor<PreferenceManager> constructor =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            PreferenceManager manager = constructor.newInstance(getActivity(), 100);
            // The three hidden members are looked up by name and signature, so the setup depends
            // on them being present on the running platform.
            Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource",
                    Context.class, int.class, PreferenceScreen.class);
            inflate.setAccessible(true);
            mScreen = (PreferenceScreen) inflate.invoke(manager, getActivity(),
                    getArguments().getInt(KEY_XML_RES_ID), null);
            Method setPreferences = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
            setPreferences.setAccessible(true);
            setPreferences.invoke(manager, mScreen);
        } catch (Exception e) {
            // Any reflection failure is rethrown unchecked, so the fragment fails in onCreate
            // instead of running without a screen.
            throw new RuntimeException(e);
        }
        // Listeners are set only after inflation, when the full tree exists.
        setListeners(mScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        // The single screen from onCreate is bound to a new ListView on each onCreateView.
        mScreen.bind(listView);
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(getActivity());
        defaultSP.registerOnSharedPreferenceChangeListener(this);
        // Called once with a null key to refresh every summary, because changes made while the
        // fragment was paused were not heard.
        onSharedPreferenceChanged(defaultSP, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered here to match the registration in onResume, so a paused fragment gets no
        // summary updates.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    public Preference getPreference(String key) {
        // Returns null when no preference in the screen has this key.
        return mScreen.findPreference(key);
    }

    private void setListeners(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            preference.setOnPreferenceChangeListener(this);
            preference.setOnPreferenceClickListener(this);
            // Groups get the listeners too and are then walked recursively, so preferences nested
            // in categories or sub-screens also report here.
            if (preference instanceof PreferenceGroup)
                setListeners((PreferenceGroup) preference);
        }
    }

    // A value may change others (dynamic times change the times), so every summary is renewed
    private void updateSummaries(PreferenceGroup group, SharedPreferences sp) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // Groups get no summary of their own, and preferences without a key are skipped
            // because updateSummary reads values by key.
            if (preference instanceof PreferenceGroup)
                updateSummaries((PreferenceGroup) preference, sp);
            else if (preference.getKey() != null)
                updateSummary(getActivity(), preference, sp, getString(R.string.pref_summary_auto));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Skipped when the fragment has no activity, since updateSummaries needs it for getString
        // and as the context.
        if (getActivity() != null)
            updateSummaries(mScreen, sharedPreferences);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // The activity's answer is returned to the framework, and true lets the new value be
        // saved.
        return mListener.onPreferenceChange(preference, value);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning true marks the click as handled.
        return mListener.onPreferenceTreeClick(preference);
    }

    /**
     * Shows the stored value as the summary. A time that dynamic times set is marked with auto.
     */
    public static void updateSummary(Context context, Preference preference, SharedPreferences sp, String auto) {
        String key = preference.getKey();
        // The branches are tested in order and the first matching type wins; the last branch
        // covers any other preference whose stored value is a String.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(sp.getString(key, null));
            // A stored value that is missing or not among the entry values gives -1, and the
            // summary is then left unchanged.
            if (index >= 0)
                preference.setSummary(listPreference.getEntries()[index]);
        } else if (preference instanceof TimePreference) {
            String time = sp.getString(key, null);
            // With no stored time the summary is left as it is.
            if (time == null)
                return;
            // The auto mark applies only to the morning and evening times, and only while dynamic
            // times is on.
            boolean dynamic = sp.getBoolean(context.getString(R.string.pref_key_dynamic_times), false) &&
                    (key.equals(context.getString(R.string.pref_key_morning_time)) ||
                            key.equals(context.getString(R.string.pref_key_evening_time)));
            preference.setSummary(TextUtils.getReadableTime(context, time) + (dynamic ? " " + auto : ""));
        } else if (preference instanceof SeekBarPreference) {
            // An unset value is shown as 0.
            preference.setSummary(TextUtils.convertDigits(context, Integer.toString(sp.getInt(key, 0)), true));
        } else if (preference instanceof AzkarListPreference) {
            StringBuilder titles = new StringBuilder();
            // The value is a list of zkr indexes separated by |. For "3|7", the titles of azkar 3
            // and 7 are joined by the comma string and a space. Empty pieces, such as the single
            // one from an empty value, are skipped.
            for (String index : sp.getString(key, "").split("\\|")) {
                if (!index.isEmpty())
                    titles.append(titles.length() > 0 ? context.getString(R.string.comma) + " " : "")
                            .append(TextUtils.getZkrTitle(AzkarUtils.getAzkar(context).get(Integer.parseInt(index)), context));
            }
            preference.setSummary(titles.toString());
        } else if (preference instanceof CustomRingtonePreference || sp.getAll().get(key) instanceof String) {
            // An unset value gives null, which clears the summary.
            preference.setSummary(sp.getString(key, null));
        }
    }
}
