/*
 * Robolectric tests of what ActivityMain does at start-up and from its drawer: a first launch
 * starts ActivityIntro, an older stored version shows the changelog, a due share time shows the
 * share invitation, and drawer entries start the about, feedback and rating intents. Each test
 * seeds the default SharedPreferences, launches through launchMain, finds dialog fragments by tag
 * and reads the preferences back. Every click or launch is followed by draining the main looper,
 * so posted work has run before the checks. AppTestUtils.resetCaches runs in setUp and again
 * before each relaunch inside a test.
 */
package com.lorlevio.hisn_almuslim;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.MailTo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlevio.hisn_almuslim.dialogs.MDFInfo;
import com.lorlevio.hisn_almuslim.dialogs.MDFShareApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroAboutTest {

    /**
     * 48 hours in milliseconds (48 × 3,600,000 = 172,800,000), the delay the share invitation is
     * expected to be put off by; long, so it compares directly with the stored share_dialog_time.
     */
    private static final long H48 = 48L * 3600000;
    private Context ctx;
    private SharedPreferences sp;

    @Before
    public void setUp() {
        AppTestUtils.resetCaches();
        ctx = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * setup() takes the activity through create, start and resume; the idle then runs what those
     * steps posted, so dialog fragments and started intents exist before the caller asserts.
     */
    private ActivityMain launchMain() {
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Null when no fragment carries the tag, which the tests use to assert that a dialog was not
     * shown; a non-dialog fragment under the tag would fail the cast.
     */
    private static DialogFragment dialog(AppCompatActivity a, String tag) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The dialog must be a MaterialDialog for the cast to hold; idling lets the button's callback,
     * which may write preferences or start an activity, finish before the caller checks.
     */
    private static void press(DialogFragment d, DialogAction action) {
        ((MaterialDialog) d.getDialog()).getActionButton(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the drawer action is deferred: at 200 ms nothing may have started, and after 40
     * ms more (240 ms in all) the started intent is returned, or null if none started.
     */
    private Intent navigate(ActivityMain main, int navId) {
        main.findViewById(navId).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull("the action waits for the drawer to close", shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so position 2
     * gives "android:switcher:<id>:2"; that page's tv_header holds its title.
     */
    private String currentIntroTitle(ActivityIntro intro) {
        ViewPager pager = (ViewPager) intro.findViewById(R.id.view_pager);
        Fragment page = intro.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.view_pager + ":" + pager.getCurrentItem());
        return ((TextView) page.getView().findViewById(R.id.tv_header)).getText().toString();
    }

    // End to end: first launch -> intro paged through to its end; the app's drawer then leads to
    // about (version, licence, changelog), feedback and rating.
    @Test
    public void firstLaunchIntroThenAboutFeedbackAndRate() {
        // Fresh preferences make this a first launch: the intro starts, no changelog appears, and
        // 12 is stored at once.
        ActivityMain main = launchMain();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityIntro.class.getName(), started.getComponent().getClassName());
        assertNull("no changelog on a first launch", dialog(main, "changelog_dialog"));
        assertEquals(12, sp.getInt("last_launched_version", -1));

        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String[] titles = ctx.getResources().getStringArray(R.array.intro_titles);
        Button next = (Button) intro.findViewById(R.id.btn_next);
        // Page i must show titles[i] and a next button, except the last, whose button reads done;
        // with four titles, i = 3 expects done. Clicking that last button finishes the intro.
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], currentIntroTitle(intro));
            assertEquals(ctx.getString(i == titles.length - 1 ? R.string.done : R.string.next), next.getText().toString());
            assertFalse(intro.isFinishing());
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the last page's button closes the intro", intro.isFinishing());

        // About, from the drawer
        Intent about = navigate(main, R.id.nav_about);
        assertEquals(ActivityAbout.class.getName(), about.getComponent().getClassName());
        ActivityAbout aboutActivity = Robolectric.buildActivity(ActivityAbout.class, about).setup().get();
        assertEquals("Version 2.0", ((TextView) aboutActivity.findViewById(R.id.tv_version)).getText().toString());
        aboutActivity.findViewById(R.id.btn_license).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The licence dialog is told apart from the changelog one by its tag and its title.
        DialogFragment license = dialog(aboutActivity, "license_dialog");
        assertTrue(license instanceof MDFInfo);
        assertTrue(license.getDialog().isShowing());
        assertEquals(ctx.getString(R.string.license), ((MaterialDialog) license.getDialog()).getTitleView().getText().toString());
        aboutActivity.findViewById(R.id.btn_changelog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog(aboutActivity, "changelog_dialog").getDialog().isShowing());

        // Feedback: an e-mail chooser
        Intent chooser = navigate(main, R.id.nav_feedback);
        // Feedback wraps an ACTION_SENDTO mailto intent in a chooser; MailTo.parse splits its data
        // into recipient, subject and body.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        MailTo mailTo = MailTo.parse(mail.getDataString());
        assertEquals("feedback@developer.example", mailTo.getTo());
        assertEquals("حصن المسلم (نسخة 2.0)", mailTo.getSubject());
        assertTrue(mailTo.getBody().startsWith("موديل الجهاز: "));

        // Rate: the store page
        Intent rate = navigate(main, R.id.btn_rate_app);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.lorlevio.hisn_almuslim", rate.getDataString());
    }

    // A stored version lower than the manifest's, or an old "updated_to_N" key, is an update:
    // changelog (once), no intro; 11 and lower also re-initialise reminders and open the drawer
    // once; the same version shows neither.
    @Test
    public void versionLogicOnStart() {
        // Stored 11 is below the 12 this start writes, so it counts as an update, and being 11 or
        // lower it also opens the drawer and schedules reminder alarms.
        AppTestUtils.launchedBefore(ctx);
        sp.edit().putInt("last_launched_version", 11).commit();
        ActivityMain main = launchMain();
        assertTrue(dialog(main, "changelog_dialog") instanceof MDFInfo);
        assertTrue(dialog(main, "changelog_dialog").getDialog().isShowing());
        assertNull("no intro after an update", shadowOf(main).getNextStartedActivity());
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        assertFalse("reminders re-initialised",
                shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertEquals(12, sp.getInt("last_launched_version", -1));

        // Next start with the same version: no changelog, no intro, drawer stays closed
        AppTestUtils.resetCaches();
        ActivityMain again = launchMain();
        assertNull(dialog(again, "changelog_dialog"));
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(((DrawerLayout) again.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));

        // Only an old "updated_to_9" key: a previous launch, not a first one
        AppTestUtils.resetCaches();
        // With last_launched_version removed, only the old updated_to_9 flag marks a previous run;
        // the start treats it as an update, drops the flag and writes 12.
        sp.edit().remove("last_launched_version").putBoolean("updated_to_9", true).commit();
        ActivityMain old = launchMain();
        assertNotNull("changelog after an update from 9", dialog(old, "changelog_dialog"));
        assertNull("no intro", shadowOf(old).getNextStartedActivity());
        assertFalse(sp.contains("updated_to_9"));
        assertEquals(12, sp.getInt("last_launched_version", -1));
    }

    // The share invitation: due time in the past shows it once (time set to -1); share sends the
    // store link; "later" postpones 48 h; "never" keeps -1, and -1 never shows it again.
    @Test
    public void shareInvitation() {
        AppTestUtils.launchedBefore(ctx);
        // One second in the past, so the invitation is due on this launch.
        sp.edit().putLong("share_dialog_time", System.currentTimeMillis() - 1000).commit();
        ActivityMain main = launchMain();
        DialogFragment share = dialog(main, "share_app_dialog");
        assertTrue(share instanceof MDFShareApp);
        assertTrue(share.getDialog().isShowing());
        // The time is already -1 while the dialog is up, before any button is pressed.
        assertEquals(-1, sp.getLong("share_dialog_time", 0));
        press(share, DialogAction.POSITIVE);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(
                "play.google.com/store/apps/details?id=com.lorlevio.hisn_almuslim"));

        // "Later": 48 hours ahead
        AppTestUtils.resetCaches();
        // 1 ms after the epoch is long past, so the dialog shows again.
        sp.edit().putLong("share_dialog_time", 1).commit();
        main = launchMain();
        // Read before pressing; with before = T the stored time must lie between T + 172,795,000
        // and T + 172,805,000, a 5 s margin around 48 h.
        long before = System.currentTimeMillis();
        press(dialog(main, "share_app_dialog"), DialogAction.NEUTRAL);
        long t = sp.getLong("share_dialog_time", 0);
        assertTrue("later postpones 48 h, was " + (t - before), t >= before + H48 - 5000 && t <= before + H48 + 5000);
        assertNull(shadowOf(main).getNextStartedActivity());

        // "Never": stays -1, and a later start shows nothing
        AppTestUtils.resetCaches();
        sp.edit().putLong("share_dialog_time", 1).commit();
        main = launchMain();
        // Never keeps the -1 written on showing, and a later launch with -1 shows nothing and
        // leaves it unchanged.
        press(dialog(main, "share_app_dialog"), DialogAction.NEGATIVE);
        assertEquals(-1, sp.getLong("share_dialog_time", 0));
        AppTestUtils.resetCaches();
        assertNull(dialog(launchMain(), "share_app_dialog"));
        assertEquals(-1, sp.getLong("share_dialog_time", 0));

        // No time stored (0): initialised 48 h ahead, nothing shown
        AppTestUtils.resetCaches();
        // A removed key reads as the default 0; that start shows nothing and stores a time 48 h
        // ahead, checked with the same margin.
        sp.edit().remove("share_dialog_time").commit();
        before = System.currentTimeMillis();
        assertNull(dialog(launchMain(), "share_app_dialog"));
        t = sp.getLong("share_dialog_time", 0);
        assertTrue("initialised 48 h ahead, was " + (t - before), t >= before + H48 - 5000 && t <= before + H48 + 5000);
    }
}
