/*
 * Schedules, cancels and rebuilds the app's reminder alarms through AlarmManager, and switches the
 * broadcast receivers that serve them on and off. initializeNotifications reads times, switches,
 * ringtones and the repeat interval from default SharedPreferences, builds four ZkrNotification
 * objects, stores them through NotificationsDataSource, then arms or cancels alarms for the cached
 * list. getNotifications loads the stored list once into a static field, so later lookups and
 * updates change the same shared objects. Each reminder alarm is a broadcast PendingIntent to
 * NotificationReceiver whose request code is the notification id, which is how setNotification and
 * cancelNotification reach the same alarm. A separate alarm with request code 1000 targets
 * DynamicTimesUpdater, and updateDynamicTimes recomputes the morning and evening times from
 * sunrise and sunset.
 */
package com.lorlevio.hisn_almuslim.notifier;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.azkarengine.AzkarUtils;
import com.lorlevio.hisn_almuslim.prefs.LocationPreference;
import com.lorlevio.hisn_almuslim.prefs.TimePreference;
import com.lorlevio.hisn_almuslim.utils.PrayerTimes;
import com.lorlevio.hisn_almuslim.utils.TextUtils;

import java.util.Calendar;
import java.util.List;

public class NotifierUtils {
    private static final String TAG = NotifierUtils.class.getSimpleName();

    /**
     * Ids 0 to 3 double as PendingIntent request codes, so each id owns one alarm slot; they stay
     * clear of the 1000 used by the dynamic-times updater.
     */
    public static final int ID_MORNING = 0;
    public static final int ID_EVENING = ID_MORNING + 1;
    public static final int ID_SLEEPING = ID_MORNING + 2;
    public static final int ID_REPEATING = ID_MORNING + 3;

    /**
     * Extra names under which setNotification copies a notification's fields into the broadcast
     * Intent.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_ICON_RES_ID = "icon_res_id";
    public static final String KEY_ZKR_INDICES = "zkr_indices";
    public static final String KEY_RINGTONE_URI_STRING = "ringtone_uri_string";

    /**
     * Null until getNotifications first runs, then holds the loaded objects; nothing here clears
     * it, so later database changes only show up if callers mutate these same objects.
     */
    public static List<ZkrNotification> sNotifications;

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent with the same id, so
     * calling this again re-arms the alarm with new content instead of adding a second one.
     */
    public static void setNotification(Context context, ZkrNotification zkrNotification) {
        AlarmManager man = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra(KEY_ID, zkrNotification.getId());
        intent.putExtra(KEY_TITLE, zkrNotification.getTitle());
        intent.putExtra(KEY_MESSAGE, zkrNotification.getMessage());
        intent.putExtra(KEY_ICON_RES_ID, zkrNotification.getIconResId());
        intent.putExtra(KEY_ZKR_INDICES, zkrNotification.getZkrIndices());
        intent.putExtra(KEY_RINGTONE_URI_STRING, zkrNotification.getRingtoneUriString());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                zkrNotification.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // actualMillis is taken before the fields are changed, so it stays the real current time
        // while cal becomes today's date at the notification's hour and minute with seconds
        // cleared.
        Calendar cal = Calendar.getInstance();
        long actualMillis = cal.getTimeInMillis();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, zkrNotification.getMinutes());
        cal.set(Calendar.HOUR_OF_DAY, zkrNotification.getHours());

        long finalMillis = cal.getTimeInMillis();

        // Move the first trigger past the current time
        while (actualMillis >= finalMillis) {
            // For example, at 20:30 with a 05:00 target and a one-day interval, one step gives
            // 05:00 tomorrow; the repeating reminder starts at 00:01 and steps hourly, so at 14:20
            // it lands on 15:01. The interval must be positive or this loop never ends.
            finalMillis += zkrNotification.getInterval();
        }

        // Inexact repeating lets the system batch deliveries, so the fire time can drift; the
        // alarm type comes from the notification and defaults to RTC.
        man.setInexactRepeating(zkrNotification.getAlarmType(), finalMillis,
                zkrNotification.getInterval(), pendingIntent);

        // cal is reused only to format the chosen first trigger for the log line.
        cal.setTimeInMillis(finalMillis);
        String logStr = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1)
                + "-" + cal.get(Calendar.DAY_OF_MONTH) + " "
                + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
        Log.i(TAG, "Alarm at " + logStr + " is set for [" + zkrNotification.toString() + "]");
    }

    /**
     * Receivers are disabled before alarms are cancelled; disabled notifications are skipped
     * because updateNotification already cancels an alarm when its notification is disabled.
     */
    public static void cancelAll(Context context) {
        disableComponent(context, NotificationResetReceiver.class);
        disableComponent(context, NotificationReceiver.class);
        unsetDynamicTimesUpdater(context);
        for (ZkrNotification not : getNotifications(context))
            if (not.isEnabled())
                cancelNotification(context, not);
    }

    /**
     * Mirrors cancelAll: receivers are enabled before any alarm is armed, and the dynamic-times
     * updater is scheduled only when that preference is true, which defaults to false.
     */
    public static void enableAll(final Context context) {
        enableComponent(context, NotificationResetReceiver.class);
        enableComponent(context, NotificationReceiver.class);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean dynamicTimes = sp.getBoolean(context.getString(R.string.pref_key_dynamic_times), false);
        if (dynamicTimes)
            setDynamicTimesUpdaterTime(context);
        for (ZkrNotification not : getNotifications(context))
            if (not.isEnabled())
                setNotification(context, not);
    }

    /**
     * DONT_KILL_APP keeps the app's process running while the component state changes.
     */
    public static void enableComponent(Context context, Class<?> componentClass) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, componentClass),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        Log.i(TAG, componentClass.getSimpleName() + " is enabled");
    }

    public static void disableComponent(Context context, Class<?> componentClass) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, componentClass),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        Log.i(TAG, componentClass.getSimpleName() + " is disabled");
    }

    public static void cancelNotification(Context context, ZkrNotification zkrNotification) {
        cancelNotification(context, zkrNotification.getId());
    }

    /**
     * PendingIntent matching ignores extras, so a bare Intent to NotificationReceiver with the
     * same request code matches the one setNotification registered.
     */
    public static void cancelNotification(Context context, int zkrNotificationId) {
        AlarmManager man = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, NotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                zkrNotificationId, intent, 0);
        man.cancel(pendingIntent);
        Log.i(TAG, "Alarm is canceled for [" + zkrNotificationId + "]");
    }

    /**
     * The first call reads from the database; every later call returns the same list object.
     */
    public static List<ZkrNotification> getNotifications(Context context) {
        if (sNotifications == null) {
            NotificationsDataSource db = NotificationsDataSource.getMe(context);
            sNotifications = db.getNotifications();
        }
        return sNotifications;
    }

    /**
     * Linear scan of the cached list; returns null when no id matches, which updateDynamicTimes
     * checks for.
     */
    public static ZkrNotification getNotification(Context context, int id) {
        ZkrNotification notification = null;
        for (ZkrNotification n : getNotifications(context)) {
            if (n.getId() == id) {
                notification = n;
                break;
            }
        }
        return notification;
    }

    /**
     * Arms or cancels the alarm first, then persists the object through addNotification; objects
     * from getNotification are the cached ones, so the cache already reflects the change.
     */
    public static void updateNotification(Context context, ZkrNotification not) {
        if (not.isEnabled())
            setNotification(context, not);
        else
            cancelNotification(context, not);
        NotificationsDataSource.getMe(context).addNotification(not);
    }

    /**
     * Every enable switch defaults to true and every time falls back to a string resource, so a
     * fresh install gets all four reminders.
     */
    public static void initializeNotifications(Context context) {
        SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(context);

        String defaultMorning = context.getString(R.string.morning_default_time);
        String defaultEvening = context.getString(R.string.evening_default_time);
        String defaultSleeping = context.getString(R.string.sleeping_default_time);
        String defaultRepeating = context.getString(R.string.pattern_default_interval); // HOUR

        boolean masterEnabled = defaultSP.getBoolean(
                context.getString(R.string.pref_key_master_enable), true);

        boolean morningEnabled = defaultSP.getBoolean(
                context.getString(R.string.pref_key_morning_enable), true);
        boolean eveningEnabled = defaultSP.getBoolean(
                context.getString(R.string.pref_key_evening_enable), true);
        boolean sleepingEnabled = defaultSP.getBoolean(
                context.getString(R.string.pref_key_sleeping_enable), true);
        boolean repeatingEnabled = defaultSP.getBoolean(
                context.getString(R.string.pref_key_repeatable_enable), true);
        boolean randomAzkar = defaultSP.getBoolean(
                context.getString(R.string.pref_key_repeatable_random_zkr), true);

        String morningTime = defaultSP.getString(
                context.getString(R.string.pref_key_morning_time), defaultMorning);
        String eveningTime = defaultSP.getString(
                context.getString(R.string.pref_key_evening_time), defaultEvening);
        String sleepingTime = defaultSP.getString(
                context.getString(R.string.pref_key_sleeping_time), defaultSleeping);
        String repeatingInterval = defaultSP.getString(
                context.getString(R.string.pref_key_repeatable_interval), defaultRepeating);

        // Ringtones fall back to the system default notification sound, not the default ringtone
        // the ZkrNotification constructor sets.
        String morningRingtone = defaultSP.getString(
                context.getString(R.string.pref_key_morning_ringtone),
                Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        String eveningRingtone = defaultSP.getString(
                context.getString(R.string.pref_key_evening_ringtone),
                Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        String sleepingRingtone = defaultSP.getString(
                context.getString(R.string.pref_key_sleeping_ringtone),
                Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        String repeatingRingtone = defaultSP.getString(
                context.getString(R.string.pref_key_repeatable_ringtone),
                Settings.System.DEFAULT_NOTIFICATION_URI.toString());

        ZkrNotification morningNot = new ZkrNotification(NotifierUtils.ID_MORNING,
                ZkrNotification.ICON_MORNING);
        morningNot.setHours(TimePreference.getHours(morningTime));
        morningNot.setMinutes(TimePreference.getMinutes(morningTime));
        morningNot.setZkrIndices(new int[]{27});
        morningNot.setEnabled(morningEnabled);
        morningNot.setRingtoneUriString(morningRingtone);

        ZkrNotification eveningNot = new ZkrNotification(NotifierUtils.ID_EVENING,
                ZkrNotification.ICON_EVENING);
        eveningNot.setHours(TimePreference.getHours(eveningTime));
        eveningNot.setMinutes(TimePreference.getMinutes(eveningTime));
        eveningNot.setZkrIndices(new int[]{28});
        eveningNot.setEnabled(eveningEnabled);
        eveningNot.setRingtoneUriString(eveningRingtone);

        ZkrNotification sleepingNot = new ZkrNotification(NotifierUtils.ID_SLEEPING,
                ZkrNotification.ICON_SLEEPING);
        sleepingNot.setHours(TimePreference.getHours(sleepingTime));
        sleepingNot.setMinutes(TimePreference.getMinutes(sleepingTime));
        sleepingNot.setZkrIndices(new int[]{29});
        sleepingNot.setEnabled(sleepingEnabled);
        sleepingNot.setRingtoneUriString(sleepingRingtone);

        ZkrNotification repeatNot = new ZkrNotification(NotifierUtils.ID_REPEATING,
                ZkrNotification.ICON_GENERAL);
        // Hours stay 0, so the repeating reminder is anchored at 00:01 and setNotification steps
        // it forward by the interval.
        repeatNot.setMinutes(1);
        // The preference holds hours, possibly fractional: "1.5" becomes 1.5 × 3,600,000 =
        // 5,400,000 ms.
        repeatNot.setInterval((long) (Double.parseDouble(repeatingInterval) * 3600000));
        repeatNot.setEnabled(repeatingEnabled);
        repeatNot.setRingtoneUriString(repeatingRingtone);
        // When random azkar is off, the indices stay null as the constructor left them.
        if (randomAzkar)
            repeatNot.setZkrIndices(AzkarUtils.getAzkarIndices(context));

        NotificationsDataSource ds = NotificationsDataSource.getMe(context);
        ds.addNotification(morningNot);
        ds.addNotification(eveningNot);
        ds.addNotification(sleepingNot);
        ds.addNotification(repeatNot);

        // With the master switch off, cancelAll also disables the receivers and the dynamic-times
        // updater.
        if (masterEnabled) {
            for (ZkrNotification n : getNotifications(context))
                if (n.isEnabled())
                    setNotification(context, n);
        } else {
            cancelAll(context);
        }

        Log.i(TAG, "Notifications initialized successfully");
    }

    /**
     * Rewrites the morning and evening times from today's sunrise and sunset at the stored
     * location, then re-arms those two alarms.
     */
    public static void updateDynamicTimes(Context context) {
        SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored offsets are negated before use: a preference value of 45 is passed to setOffset
        // as -45.
        int sunriseOffset = -1 * defaultSP.getInt(context.getString(R.string.pref_key_sunrise_offset), 45);
        int sunsetOffset = -1 * defaultSP.getInt(context.getString(R.string.pref_key_sunset_offset), 45);
        Calendar now = Calendar.getInstance();
        int dst = defaultSP.getInt(context.getString(R.string.pref_key_dynamic_times_dst), 0);
        // The location preference is parsed by LocationPreference and falls back to "0,0" when
        // unset.
        String location = defaultSP.getString(context.getString(R.string.pref_key_location), "0,0");
        double lat = LocationPreference.getLatitude(location);
        double lng = LocationPreference.getLongitude(location);

        PrayerTimes times = new PrayerTimes();
        times.setDST(dst);
        times.setLocation(lat, lng);
        times.setTimeFormat(PrayerTimes.FORMAT_DIGITS);
        times.calculateTimes(now);
        String sunrise = times.getTime(PrayerTimes.SUNRISE);
        String sunset = times.getTime(PrayerTimes.SUNSET);

        // The info message is built from the first calculation, before any offset is set, so it
        // shows the raw sunrise and sunset.
        String dynamicTimesInfo = context.getString(R.string.dynamic_info_message);
        dynamicTimesInfo = dynamicTimesInfo
                .replace("[sunrise]", TextUtils.getReadableTime(context, sunrise))
                .replace("[sunset]", TextUtils.getReadableTime(context, sunset));

        // Offsets are set only now and the times are calculated again, so the stored reminder
        // times include them while the info text does not.
        times.setOffset(PrayerTimes.SUNRISE, sunriseOffset);
        times.setOffset(PrayerTimes.SUNSET, sunsetOffset);
        times.calculateTimes(now);
        sunrise = times.getTime(PrayerTimes.SUNRISE);
        sunset = times.getTime(PrayerTimes.SUNSET);

        // Writes the offset times into the same keys initializeNotifications reads, so a later
        // re-initialization keeps them.
        defaultSP.edit()
                .putString(context.getString(R.string.pref_key_morning_time), sunrise)
                .putString(context.getString(R.string.pref_key_evening_time), sunset)
                .putString(context.getString(R.string.pref_key_dynamic_times_info), dynamicTimesInfo)
                .apply();

        // These are the cached objects; each one present is mutated, re-armed and saved through
        // updateNotification.
        ZkrNotification morningNot = NotifierUtils.getNotification(context, NotifierUtils.ID_MORNING);
        ZkrNotification eveningNot = NotifierUtils.getNotification(context, NotifierUtils.ID_EVENING);
        if (morningNot != null) {
            morningNot.setHours(times.getHours(PrayerTimes.SUNRISE));
            morningNot.setMinutes(times.getMinutes(PrayerTimes.SUNRISE));
            NotifierUtils.updateNotification(context, morningNot);
        }
        if (eveningNot != null) {
            eveningNot.setHours(times.getHours(PrayerTimes.SUNSET));
            eveningNot.setMinutes(times.getMinutes(PrayerTimes.SUNSET));
            NotifierUtils.updateNotification(context, eveningNot);
        }
    }


    /**
     * The receiver is enabled before the alarm is set so the first broadcast is not dropped.
     */
    public static void setDynamicTimesUpdaterTime(final Context context) {
        enableComponent(context, DynamicTimesUpdater.class);
        AlarmManager man = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // First run is five seconds from now, then every three days (259,200,000 ms, which fits in
        // an int).
        man.setInexactRepeating(
                AlarmManager.RTC,
                Calendar.getInstance().getTimeInMillis() + 5000,
                3 * 24 * 3600 * 1000,
                PendingIntent.getBroadcast(context, 1000, new Intent(context, DynamicTimesUpdater.class), PendingIntent.FLAG_UPDATE_CURRENT)
        );
    }

    /**
     * Rebuilds the same Intent and request code 1000 so cancel matches the scheduled alarm, then
     * disables the receiver.
     */
    public static void unsetDynamicTimesUpdater(final Context context) {
        final AlarmManager man = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(context, DynamicTimesUpdater.class);
        man.cancel(PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        disableComponent(context, DynamicTimesUpdater.class);
    }


}
