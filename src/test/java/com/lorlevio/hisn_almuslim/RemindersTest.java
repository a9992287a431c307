/*
 * Robolectric tests of the reminder alarms, notifications and location settings, driving
 * ActivityMain and ActivitySettings as a user would. Results are read back from the shadowed
 * AlarmManager, NotificationManager and toasts and from the default SharedPreferences. setUp
 * clears cached app state and pins the default zone to a fixed offset, which tearDown restores, so
 * expected alarm times can be computed from the real clock. Each UI step is followed by idling the
 * main looper so that posted work, such as dialogs and alarm scheduling, has run before the
 * asserts. assertNextStep checks an alarm against a step grid anchored at a local time today, and
 * sun() gives the expected sunrise and sunset for the dynamic-time tests.
 */
package com.lorlevio.hisn_almuslim;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlevio.hisn_almuslim.notifier.NotificationResetReceiver;
import com.lorlevio.hisn_almuslim.notifier.NotificationsDataSource;
import com.lorlevio.hisn_almuslim.notifier.ZkrNotification;
import com.lorlevio.hisn_almuslim.prefs.LocationPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.TimeZone;

import static com.lorlevio.hisn_almuslim.notifier.NotifierUtils.*;
import static java.lang.Math.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * Millisecond lengths used as expected repeat intervals, e.g. 3 * HOUR = 10,800,000 for the
     * default repeating reminder.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    private Application app;
    private SharedPreferences sp;
    private ShadowAlarmManager alarms;
    /**
     * The zone in force before setUp, put back in tearDown because the default zone is global to
     * the JVM and would otherwise carry over into later tests.
     */
    private TimeZone savedZone;

    @Before
    public void setUp() {
        AppTestUtils.resetCaches();
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The JVM's wall clock is real; a zone without DST keeps the alarm steps exact
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Runs main-looper tasks that are due within the next 100 ms of shadow time, which is enough
     * for short posted delays after a click or broadcast.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Finds a scheduled alarm by its PendingIntent request code and returns the first match. Null
     * means no such alarm is set, which the tests use to prove that a reminder was cancelled.
     */
    private ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            if (shadowOf(a.operation).getRequestCode() == requestCode) return a;
        return null;
    }

    /**
     * Enabled state of the NotificationResetReceiver component, which the master switch turns off
     * and on together with the alarms.
     */
    private int resetReceiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NotificationResetReceiver.class));
    }

    /**
     * Epoch millis of h:m today in the default zone. This time may already be past, so it serves
     * only as the anchor of the step grid.
     */
    private static long today(int h, int m) {
        return LocalDate.now().atTime(h, m).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    // The alarm is at h:m on the grid anchor + k * interval, the first such time after now
    private static void assertNextStep(ScheduledAlarm a, int h, int m, long interval) {
        long now = System.currentTimeMillis();
        assertEquals(interval, a.interval);
        // The distance from the anchor must be a whole number of intervals. For example, at 9:00
        // with DAY and 6:00 the alarm is tomorrow at 6:00, exactly one DAY after the anchor.
        assertEquals(0, (a.triggerAtTime - today(h, m)) % interval);
        // With the line above, this fixes the trigger to the single grid time in (now, now +
        // interval], so both a stale past time and a step too far fail.
        assertTrue(a.triggerAtTime > now && a.triggerAtTime - interval <= now);
    }

    // The app has run before but its reminders are not set yet
    private ActivityMain launchMain() {
        AppTestUtils.launchedBefore(app);
        // Removing this flag makes ActivityMain schedule the reminders on this launch.
        sp.edit().remove("reminders_initialized").commit();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        return main;
    }

    private static ActivitySettings notificationSettings() {
        // With this ACTION_MAIN intent, the tests click reminder keys such as evening_enable on
        // the activity without first opening a sub-screen.
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        return settings;
    }

    private static void clickPreference(FragmentActivity activity, String key) {
        // Searches the list of every BasePreferenceFragment for the row whose Preference has the
        // key, and clicks it with a null view. The test fails if no fragment lists the key.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof BasePreferenceFragment)) continue;
            ListView list = (ListView) f.getView();
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                    list.performItemClick(null, i, i);
                    idle();
                    return;
                }
            }
        }
        fail("No preference " + key);
    }

    private static MaterialDialog dialog(FragmentActivity activity, String tag) {
        // Returns the MaterialDialog of the DialogFragment with this tag, and fails with the tag
        // as the message if no such fragment is added.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return (MaterialDialog) f.getDialog();
    }

    private void assertToast(int message) {
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static void press(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        idle();
    }

    private int storedMinutes(String key) {
        String t = sp.getString(key, null);
        // Converts a stored "HHMM" time to minutes after midnight, e.g. "1705" gives 17 * 60 + 5 =
        // 1025. A missing key throws.
        return Integer.parseInt(t.substring(0, 2)) * 60 + Integer.parseInt(t.substring(2));
    }

    // Sunrise or sunset today in minutes after midnight at GMT+3 (NOAA's approximation)
    private static double sun(double lat, double lng, boolean rise) {
        // g is the fractional year in radians, taken from today's day of year on the JVM clock.
        double g = 2 * PI / 365 * (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 0.5);
        double eqt = 229.18 * (0.000075 + 0.001868 * cos(g) - 0.032077 * sin(g) - 0.014615 * cos(2 * g)
                - 0.040849 * sin(2 * g));
        double decl = 0.006918 - 0.399912 * cos(g) + 0.070257 * sin(g) - 0.006758 * cos(2 * g)
                + 0.000907 * sin(2 * g) - 0.002697 * cos(3 * g) + 0.00148 * sin(3 * g);
        double la = toRadians(lat);
        double ha = toDegrees(acos(cos(toRadians(90.833)) / (cos(la) * cos(decl)) - tan(la) * tan(decl)));
        // 720 is noon in minutes and each degree of longitude shifts the time by 4 minutes. Adding
        // 180 moves from UTC to the GMT+3 zone set in setUp. The hour angle is subtracted for
        // sunrise and added for sunset.
        return 720 - 4 * (lng + (rise ? ha : -ha)) - eqt + 180;
    }

    @Test
    public void firstLaunchSchedulesRemindersAndTheMorningOneOpensItsZkr() throws Exception {
        // Unlike launchMain, nothing here marks the app as launched before, so this is a first
        // start.
        Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        // There is one alarm per reminder: morning at 6:00, evening at 17:00 and sleeping at
        // 22:00, all daily, plus the repeating one every 3 hours from 0:01.
        assertEquals(4, alarms.getScheduledAlarms().size());
        assertNextStep(alarm(ID_MORNING), 6, 0, DAY);
        assertNextStep(alarm(ID_EVENING), 17, 0, DAY);
        assertNextStep(alarm(ID_SLEEPING), 22, 0, DAY);
        assertNextStep(alarm(ID_REPEATING), 0, 1, 3 * HOUR);

        // Sending the alarm's PendingIntent stands in for AlarmManager delivering it. The posted
        // notification is looked up under the alarm's request code as its id.
        alarm(ID_MORNING).operation.send();
        idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(ID_MORNING);
        assertEquals(app.getString(R.string.notif_title_morning), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        shadowOf(app).clearNextStartedActivities();
        // Tapping the notification opens ActivityMain, which must in turn start ActivityContent at
        // the morning reminder's zkr index.
        n.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), tapped.getComponent().getClassName());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, tapped).setup().get();
        Intent content = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityContent.class.getName(), content.getComponent().getClassName());
        assertEquals(27, content.getIntExtra("zkr_index", -1));
    }

    @Test
    public void switchesAndIntervalRescheduleAndABootSetsTheEnabledOnesAgain() {
        launchMain();
        ActivitySettings settings = notificationSettings();

        // Turning the evening switch off cancels its alarm at once.
        clickPreference(settings, "evening_enable");
        assertNull(alarm(ID_EVENING));

        clickPreference(settings, "repeatable_interval");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 2 hours
        idle();
        assertNextStep(alarm(ID_REPEATING), 0, 1, 2 * HOUR);

        // A reboot loses the alarms and the process
        AlarmManager man = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancelling every alarm and clearing the caches models a reboot. The boot broadcast must
        // then reschedule only the enabled reminders and keep the 2-hour interval chosen above.
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) man.cancel(a.operation);
        AppTestUtils.resetCaches();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertNull(alarm(ID_EVENING));
        assertNextStep(alarm(ID_REPEATING), 0, 1, 2 * HOUR);

        // Switching the master switch off cancels every alarm and disables the reset receiver.
        // Switching it on again restores the three enabled alarms, still without the evening one.
        clickPreference(settings, "master_enable");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, resetReceiverState());
        clickPreference(settings, "master_enable");
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertNull(alarm(ID_EVENING));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, resetReceiverState());
    }

    @Test
    public void setNotificationMovesAPastTimeToTheFirstStepAfterNow() {
        // From midnight in steps of a minute: the next minute, however many steps that takes
        ZkrNotification not = new ZkrNotification(5, ZkrNotification.ICON_GENERAL);
        not.setInterval(60000);
        // This is the next whole-minute boundary. In a GMT+3 zone the epoch minute grid coincides
        // with the local grid anchored at midnight.
        long before = System.currentTimeMillis() / 60000 * 60000 + 60000;
        setNotification(app, not);
        long after = System.currentTimeMillis() / 60000 * 60000 + 60000;
        long trigger = alarm(5).triggerAtTime;
        // The clock may cross a minute between the two readings, so either boundary is accepted.
        assertTrue(trigger == before || trigger == after);
    }

    @Test
    public void aReminderWithAnEmptyZkrListIsSavedAsOneWithout() {
        ZkrNotification not = new ZkrNotification(5, ZkrNotification.ICON_GENERAL);
        not.setZkrIndices(new int[0]);
        NotificationsDataSource.getMe(app).addNotification(not);
        ZkrNotification saved = NotificationsDataSource.getMe(app).getNotifications().get(0);
        assertEquals(5, saved.getId());
        // An empty array is stored as no list at all, so reading it back gives null rather than an
        // empty array.
        assertNull(saved.getZkrIndices());
    }

    @Test
    public void countryChosenFromTheDrawerMovesTheTimesToTheSun() throws Exception {
        ActivityMain main = launchMain();
        // The drawer's location item first shows a message dialog, and the location picker appears
        // only after its positive button is pressed.
        click(main.findViewById(R.id.nav_location));
        press(dialog(main, "message_dialog"), DialogAction.POSITIVE);
        MaterialDialog locationDialog = dialog(main, "location_dialog");
        Spinner spinner = (Spinner) locationDialog.getCustomView().findViewById(R.id.spinner);
        int jordan = 0;
        while (!spinner.getAdapter().getItem(jordan).toString().startsWith("(JO)")) jordan++;
        spinner.setSelection(jordan);
        idle();
        press(locationDialog, DialogAction.POSITIVE);

        // Picking a country stores its coordinates and turns dynamic times on.
        assertEquals("31.95, 35.93", sp.getString("location", null));
        assertTrue(sp.getBoolean("dynamic_times", false));
        // Both times are 45 minutes before the computed sunrise or sunset, allowing 3 minutes for
        // this approximation.
        assertEquals(sun(31.95, 35.93, true) - 45, storedMinutes("morning_time"), 3);
        assertEquals(sun(31.95, 35.93, false) - 45, storedMinutes("evening_time"), 3);
        int morning = storedMinutes("morning_time");
        assertNextStep(alarm(ID_MORNING), morning / 60, morning % 60, DAY);
        // Adding the 45 minutes back gives the sunrise shown in the info text. For example, a
        // morning time of 5:00 (300) becomes 345, shown as "sunrise at 5:45 AM".
        int rise = morning + 45;
        assertTrue(sp.getString("dynamic_times_info", "").contains(
                String.format("sunrise at %d:%02d AM", rise / 60, rise % 60)));

        // The updater recomputes with the current offset
        sp.edit().putInt("sunrise_offset", 20).commit();
        // Sending the alarm with request code 1000 runs the recompute. With the offset lowered
        // from 45 to 20, the morning time moves 25 minutes later.
        alarm(1000).operation.send();
        idle();
        assertEquals(morning + 25, storedMinutes("morning_time"));
    }

    @Test
    public void detectingTheLocationReportsEachFailureAndTakesTheFix() {
        sp.edit().putBoolean("dynamic_times", true).commit(); // the location serves dynamic times
        ActivityController<ActivitySettings> controller = Robolectric.buildActivity(ActivitySettings.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        ActivitySettings settings = controller.get();
        FragmentManager fm = settings.getSupportFragmentManager();
        clickPreference(settings, "location");
        // In settings the dialog's tag is "location", unlike the drawer's "location_dialog".
        MaterialDialog locationDialog = dialog(settings, "location");
        TextView detect = (TextView) locationDialog.getCustomView().findViewById(R.id.btn_detect);

        // Without the location permission, detection stops at once with a toast.
        click(detect);
        assertToast(R.string.location_error_permission);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // With the permission granted but both providers off, the providers error is shown
        // instead.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(detect);
        assertToast(R.string.location_error_providers);

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(detect);
        ((DialogFragment) fm.findFragmentByTag("progress dialog")).dismiss();
        idle();
        assertToast(R.string.location_error_dismissed);

        click(detect);
        assertNotNull(fm.findFragmentByTag("progress dialog"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.5);
        fix.setLongitude(39.2);
        // A GPS fix closes the progress dialog and shows the coordinates in the location dialog.
        // They are stored only once its positive button is pressed.
        locations.simulateLocation(fix);
        idle();
        assertNull(fm.findFragmentByTag("progress dialog"));
        assertEquals("Detected location: 21.5, 39.2",
                ((TextView) locationDialog.getCustomView().findViewById(R.id.tv_message)).getText().toString());
        press(locationDialog, DialogAction.POSITIVE);
        assertEquals("21.5, 39.2", sp.getString("location", null));

        // A fix that comes while the screen is stopped closes the progress dialog too
        clickPreference(settings, "location");
        click(dialog(settings, "location").getCustomView().findViewById(R.id.btn_detect));
        // Pause, state save and then stop follow the real lifecycle order, so the fix arrives
        // after the activity's state has been saved.
        controller.pause().saveInstanceState(new Bundle()).stop();
        locations.simulateLocation(fix);
        idle();
        controller.start().resume();
        idle();
        assertNull(fm.findFragmentByTag("progress dialog"));
    }

    @Test
    public void dynamicTimesWithoutALocationAskForOneAndTurnOffIfLeftUnset() {
        ActivitySettings settings = notificationSettings();
        // Turning dynamic times on with no location opens the location dialog, and by then the
        // updater alarm is already scheduled every 3 days.
        clickPreference(settings, "dynamic_times");
        MaterialDialog locationDialog = dialog(settings, "location_dialog");
        assertEquals(3 * DAY, alarm(1000).interval);

        // Cancelling the dialog turns dynamic times back off, explains why in a toast and cancels
        // the updater alarm.
        press(locationDialog, DialogAction.NEGATIVE);
        assertToast(R.string.dynamic_times_requires_location);
        assertFalse(sp.getBoolean("dynamic_times", true));
        assertNull(alarm(1000));
        assertTrue(LocationPreference.isNotSet(sp.getString("location", null)));
    }

    @Test
    public void locationValuesParseAndZeroZeroMeansNotSet() {
        assertEquals(21.5, LocationPreference.getLatitude("21.5, 39.2"), 0);
        assertEquals(39.2, LocationPreference.getLongitude("21.5, 39.2"), 0);
        // Only "0, 0" counts as unset; a location with a zero in just one coordinate is still set.
        assertTrue(LocationPreference.isNotSet("0, 0"));
        assertFalse(LocationPreference.isNotSet("0, 39.2"));
        assertFalse(LocationPreference.isNotSet("21.5, 0"));

        // With no declared default and nothing stored, the location counts as not set
        LocationPreference pref = new LocationPreference(app, Robolectric.buildAttributeSet().build());
        pref.setSummary("21.5, 39.2");
        assertEquals(app.getString(R.string.pref_summary_location_default), pref.getSummary());
    }
}
