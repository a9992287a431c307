/*
 * Holds one reminder's schedule and display data: id, title, message, time of day, repeat
 * interval, zkr index list, enabled flag, icon key, ringtone URI string and AlarmManager alarm
 * type. The time of day is a single minute-of-day count, and the hour and minute getters and
 * setters derive from it through the static helpers. The constructors default to an enabled RTC
 * alarm repeating daily at 00:00 with no indices and the system default ringtone.
 */
package com.lorlevio.hisn_almuslim.notifier;

import android.app.AlarmManager;
import android.provider.Settings;

import com.lorlevio.hisn_almuslim.R;

public class ZkrNotification {

    public static final String ICON_MORNING = "morning";
    public static final String ICON_EVENING = "evening";
    public static final String ICON_SLEEPING = "sleeping";
    public static final String ICON_GENERAL = "general";

    private int mId;
    private CharSequence mTitle;
    private CharSequence mMessage;
    /**
     * Minutes since midnight; setDayMinutes keeps it below 1440, but setHours and setMinutes do
     * not wrap it.
     */
    private int mDayMinutes;
    private long mInterval;
    private int[] mZkrIndices;
    private boolean mEnabled;
    private String mIcon;
    private String mRingtoneUriString;
    private int mAlarmType;

    /**
     * Unknown keys fall back to the general icon; a null key throws NullPointerException because a
     * String switch dereferences its argument.
     */
    public static int getIconResId(String icon) {
        switch (icon) {
            case ICON_MORNING:
                return R.drawable.ic_stat_notify_morning;
            case ICON_EVENING:
                return R.drawable.ic_stat_notify_evening;
            case ICON_SLEEPING:
                return R.drawable.ic_stat_notify_sleeping;
            case ICON_GENERAL:
            default:
                return R.drawable.ic_stat_notify_general;
        }
    }

    /**
     * Wraps past midnight: h = 24, m = 10 gives 1450 % 1440 = 10, i.e. 00:10.
     */
    public static int getDayMinutes(int h, int m) {
        return (h * 60 + m) % 1440;
    }

    public static int getHours(int dayMinutes) {
        return dayMinutes / 60;
    }

    public static int getMinutes(int dayMinutes) {
        return dayMinutes % 60;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public CharSequence getMessage() {
        return mMessage;
    }

    public int getDayMinutes() {
        return mDayMinutes;
    }

    public int getHours() {
        return getHours(getDayMinutes());
    }

    public int getMinutes() {
        return getMinutes(getDayMinutes());
    }

    public long getInterval() {
        return mInterval;
    }

    public int[] getZkrIndices() {
        return mZkrIndices;
    }

    public int getId() {
        return mId;
    }

    public String getIcon() {
        return mIcon;
    }

    public int getIconResId() {
        return getIconResId(getIcon());
    }

    public String getRingtoneUriString() {
        return mRingtoneUriString;
    }

    public int getAlarmType() {
        return mAlarmType;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
    }

    public void setDayMinutes(int dayMinutes) {
        mDayMinutes = dayMinutes % 1440;
    }

    /**
     * Keeps the current minutes: at 07:45 (465), setHours(5) gives 300 + 45 = 345, i.e. 05:45.
     */
    public void setHours(int h) {
        mDayMinutes = h * 60 + getMinutes(mDayMinutes);
    }

    /**
     * Minutes of 60 or more carry into the hour: at 05:00, setMinutes(75) gives 375, i.e. 06:15.
     */
    public void setMinutes(int m) {
        mDayMinutes = getHours(mDayMinutes) * 60 + m;
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public void setZkrIndices(int[] zkrIndices) {
        mZkrIndices = zkrIndices;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public void setRingtoneUriString(String ringtoneUriString) {
        mRingtoneUriString = ringtoneUriString;
    }

    public void setAlarmType(int alarmType) {
        mAlarmType = alarmType;
    }

    /**
     * Takes a boxed Boolean, so passing null throws NullPointerException on unboxing.
     */
    public void setEnabled(Boolean enabled) {
        mEnabled = enabled;
    }

    public ZkrNotification(int id, String icon) {
        this(id, "", "", icon);
    }

    public ZkrNotification(int id, CharSequence title, CharSequence message, String icon) {
        mId = id;
        mTitle = title;
        mMessage = message;
        mIcon = icon;
        mAlarmType = AlarmManager.RTC;
        mDayMinutes = 0;
        mInterval = AlarmManager.INTERVAL_DAY;
        mZkrIndices = null;
        mEnabled = true;
        mRingtoneUriString = Settings.System.DEFAULT_RINGTONE_URI.toString();
    }

    /**
     * Used in setNotification's log line; it prints only the index count, not the indices
     * themselves.
     */
    @Override
    public String toString() {
        return "{"
                + "id: " + mId
                + ", h: " + getHours()
                + ", m: " + getMinutes()
                + ", zkrIndices" + ((mZkrIndices != null) ? ".length: " + mZkrIndices.length : ": null")
                + "}";
    }
}
