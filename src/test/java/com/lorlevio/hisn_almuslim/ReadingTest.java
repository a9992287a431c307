/*
 * Robolectric tests of reading a zkr in ActivityContent, or in ActivityMain's content pane on
 * large landscape screens: paging, the counter and auto-next, bookmarks, copy and share, text
 * size, keep-screen-on, shortened content, footnotes and volume keys. Each test seeds the default
 * preferences, opens a reader through start or main, and drives it through tap, menu, volume and
 * positive, each ending in idle so delayed work has run. Results are read through page, which
 * turns the right-to-left pager item into a reading-order index, pageView, which finds that page's
 * child PageFragment, and the vibrator, clipboard, toasts and ActivityMain's lists.
 */
package com.lorlevio.hisn_almuslim;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlevio.hisn_almuslim.azkarengine.AzkarUtils;
import com.lorlevio.hisn_almuslim.azkarengine.PageLink;
import com.lorlevio.hisn_almuslim.components.ClickableViewPager;
import com.lorlevio.hisn_almuslim.utils.TextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Reading a zkr opened from the list: pages, counter, bookmark, share, text size. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    /**
     * Both the copy and share menu actions show their options dialog under this tag.
     */
    private static final String SHARE_TAG = "content_fragment_share_dialog";
    private Application app;
    private SharedPreferences sp;

    @Before
    public void setUp() {
        AppTestUtils.resetCaches();
        app = RuntimeEnvironment.getApplication();
        // Every ActivityMain in these tests starts as a later launch, not a first one.
        AppTestUtils.launchedBefore(app);
        sp = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void opensMultiPageZkrFromListAndCountsAndTurnsPages() {
        // Shows the previous and next buttons tapped below.
        sp.edit().putBoolean("navigation_buttons", true).commit();
        ActivityMain main = main();
        click(main, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityContent.class.getName(), intent.getComponent().getClassName());
        // Row 1 opens zkr 1 at page 0.
        assertEquals(1, intent.getIntExtra("zkr_index", -1));
        assertEquals(0, intent.getIntExtra("page_index", -1));
        ActivityContent a = open(ActivityContent.class, intent);
        assertEquals("Waking up", text(a.findViewById(R.id.toolbar_title)));
        assertEquals(0, page(a));
        assertTrue(pageText(a).startsWith("الحَمْدُ لله الذي أحيانا"));
        assertTrue(text(pageView(a, R.id.tv_footnote)).contains("يقال"));

        TextView counter = a.findViewById(R.id.fab_counter), toast = a.findViewById(R.id.count_toast);
        // Page 0 of zkr 1 counts 3: each tap lowers it by one, shows "N left" and vibrates 100 ms.
        assertEquals("3", text(counter));
        for (String c : new String[]{"2", "1"}) {
            tap(counter);
            assertEquals(c, text(counter));
            assertEquals(c + " left", text(toast));
            assertEquals(100, vibrator().getMilliseconds());
        }
        // The third tap reaches zero: the toast says Done and the button hides until the reset
        // menu restores 3.
        tap(counter);
        assertEquals("Done", text(toast));
        assertEquals(View.GONE, counter.getVisibility()); // the button leaves, the toast says Done
        menu(a, R.id.menu_counter_reset);
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertEquals("3", text(counter));

        tap(a.findViewById(R.id.btn_next));
        assertEquals(1, page(a));
        assertTrue(pageText(a).contains("روحي"));
        // Each page has its own count; page 1 counts 1.
        assertEquals("1", text(counter));
        // Volume down turns forward one page, like the next button.
        volume(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(2, page(a));
        tap(a.findViewById(R.id.btn_prev));
        assertEquals(1, page(a));
        // shown opens a new ActivityMain on the history list; its first link is zkr 1.
        assertEquals(1, ((PageLink) shown(R.id.nav_history).getItem(0)).getZkrIndex());
    }

    @Test
    public void fullscreenCounterShowsDoneAndAutoNextMovesOnlyForListedAzkar() {
        // Style "1" counts taps on the pager and keeps the counter visible showing Done.
        sp.edit().putString("counter_style", "1").commit();
        ActivityContent a = start(1, 0);
        TextView counter = a.findViewById(R.id.fab_counter);
        for (int i = 0; i < 3; i++)
            tap(a.findViewById(R.id.view_pager));
        assertEquals("Done", text(counter));
        assertEquals(View.VISIBLE, counter.getVisibility());
        // The default auto-next list is "27|28", so zkr 1 stays on page 0.
        assertEquals(0, page(a)); // zkr 1 is not in the default "27|28"

        sp.edit().putString("counter_style", "0").commit();
        // Zkr 27 is listed: one tap ends page 0, the pager turns to page 1 and the counter
        // restarts at its count of 3.
        a = start(27, 0);
        tap(a.findViewById(R.id.fab_counter));
        assertEquals(1, page(a));
        assertEquals("3", text(a.findViewById(R.id.fab_counter)));
        // The finishing vibration: no delay, 170 ms on, 66 ms off, 170 ms on.
        assertArrayEquals(new long[]{0, 170, 66, 170}, vibrator().getPattern());

        // With zkr 1 listed, four taps are 3 for page 0 and 1 for page 1, ending on page 2.
        sp.edit().putString("azkar_auto_next", "5|1").commit();
        a = start(1, 0);
        counter = a.findViewById(R.id.fab_counter);
        for (int i = 0; i < 4; i++)
            tap(counter);
        assertEquals(2, page(a));
        assertEquals("1", text(counter)); // a page without a count counts once
        tap(counter);
        assertEquals(2, page(a)); // the last page stays

        // With auto_next off, even a listed zkr stays on its page.
        sp.edit().putBoolean("auto_next", false).commit();
        a = start(27, 0);
        tap(a.findViewById(R.id.fab_counter));
        assertEquals(0, page(a));
    }

    @Test
    public void quickDoubleTapsOnThePageEachCount() {
        // (no tap effect: its animation frames move Robolectric's clock on)
        sp.edit().putString("counter_style", "2").putBoolean("tap_effect", false).commit();
        ActivityContent a = start(22, 0);
        ClickableViewPager pager = a.findViewById(R.id.view_pager);
        // Four double taps: a tap every 150 ms
        for (int i = 0; i < 8; i++) {
            long t = SystemClock.uptimeMillis();
            pager.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            pager.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
        assertEquals("96", text(a.findViewById(R.id.fab_counter)));
    }

    @Test
    public void pageRetriesStopWhenTheReaderIsLeftBeforeItsPagesExist() {
        // Never shown, so the pager makes no pages and the fragment retries every 50 ms
        Robolectric.buildActivity(ActivityContent.class, new Intent(app, ActivityContent.class)
                .putExtra("zkr_index", 1)).create().start().resume().pause().stop().destroy();
        idle();
        // Duration.ZERO means no task is left scheduled on the main looper after destruction.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void bookmarkFromMenuIsListedAndKept() {
        ActivityContent a = start(1, 0);
        // Moves to page 1, so the bookmark records page 1.
        volume(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        menu(a, R.id.menu_bookmark);
        assertEquals("Added to bookmarks", ShadowToast.getTextOfLatestToast());

        // Cleared caches make shown read the bookmark back from storage.
        AppTestUtils.resetCaches(); // as after a restart: read back from the database
        PageLink link = (PageLink) shown(R.id.nav_bookmarked_azkar).getItem(0);
        assertEquals(1, link.getZkrIndex());
        assertEquals(1, link.getPageIndex());

        // Opening the bookmarked page again offers unbookmark, which empties the list.
        menu(start(1, 1), R.id.menu_unbookmark);
        assertEquals("Removed from bookmarks", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shown(R.id.nav_bookmarked_azkar).getCount());
    }

    @Test
    public void copyAndShareThroughDialogOrStraightAway() {
        // Opens at page 2; the dialog's defaults copy exactly getShareText for page 2 with the
        // flags given.
        ActivityContent a = start(1, 2);
        menu(a, R.id.menu_copy);
        positive(a);
        String copied = clipboard();
        assertEquals(TextUtils.getShareText(app, AzkarUtils.getAzkar(app).get(1), true, false, 2), copied);
        // Words from pages 0 and 1 (checked in opensMultiPage…) must not be in the copy.
        assertTrue(copied.contains("يمسح") && !copied.contains("أحيانا") && !copied.contains("روحي"));

        menu(a, R.id.menu_share);
        Dialog d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(SHARE_TAG)).getDialog();
        ((CheckBox) d.findViewById(R.id.cb_all_pages)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.cb_footnotes)).setChecked(true);
        positive(a);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String all = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(all.contains("أحيانا") && all.contains("روحي") && all.contains("يمسح"));
        assertTrue(all.contains("[١]") && all.contains("يقال"));
        assertFalse(all.contains("null")); // pages 2 and 3 have no footnote

        // a one-page zkr skips the dialog once it is set to be ignored, a multi-page one does not
        sp.edit().putBoolean("ignore_share_dialog", true).commit();
        a = start(2, 0);
        menu(a, R.id.menu_copy);
        assertNull(a.getSupportFragmentManager().findFragmentByTag(SHARE_TAG));
        assertTrue(clipboard().contains("كساني"));
        menu(a, R.id.menu_share);
        send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("كساني"));
        a = start(1, 0);
        menu(a, R.id.menu_copy);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag(SHARE_TAG));
    }

    @Test
    public void textSizeAndKeepScreenOnFromMenuAreAppliedAndKept() {
        ActivityContent a = start(1, 0);
        menu(a, R.id.menu_text_size);
        Dialog d = ((DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("content_fragment_text_size_dialog")).getDialog();
        ((SeekBar) d.findViewById(R.id.seekbar)).setProgress(100); // min 50 + 100
        positive(a);
        assertEquals(150, sp.getInt("text_size", 100));
        // The expected pixel size uses the same computeTextSize as the app, from 150 and the
        // default dimension.
        float size = TextUtils.computeTextSize(150, app.getResources().getDimensionPixelSize(R.dimen.default_text_size));
        assertEquals(size, ((TextView) pageView(a, R.id.tv_text)).getTextSize(), 0.01);
        menu(a, R.id.menu_keep_screen_on);

        // A new reader on another zkr keeps the stored size and the keep-screen-on window flag.
        a = start(2, 0);
        assertEquals(size, ((TextView) pageView(a, R.id.tv_text)).getTextSize(), 0.01);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void lessContentKeepsMarkedSegmentsAndHiddenFootnotesDropMarks() {
        // Full content on page 0 of zkr 1 includes the footnote mark.
        assertTrue(pageText(start(1, 0)).contains("(١)"));
        ActivityContent a = start(1, 1);
        // Shortened content keeps only the marked segment and hides the footnote view.
        menu(a, R.id.menu_show_less_content);
        assertEquals("«الحمد لله الذي ردّ عليّ روحي وأذن لي بذكره» ", pageText(a));
        assertEquals(View.GONE, pageView(a, R.id.tv_footnote).getVisibility());
        // The setting is stored, so a new reader on zkr 8 opens shortened.
        assertEquals("أشهد أن لا إله إلا الله وحده لا شريك له ", pageText(start(8, 1)));
        a = start(27, 1);
        assertEquals("{قُلْ هُوَ اللَّهُ أَحَدٌ} ", pageText(a));
        // The same menu item turns shortened content off again, giving back the full text with its
        // opening words.
        menu(a, R.id.menu_show_less_content);
        assertTrue(pageText(a).startsWith("يقرأ: {"));

        // With footnotes off the text ends without a mark and the footnote view hides.
        sp.edit().putBoolean("footnotes", false).commit();
        a = start(1, 0);
        assertTrue(pageText(a).endsWith("وإليه نرجع ."));
        assertEquals(View.GONE, pageView(a, R.id.tv_footnote).getVisibility());
    }

    @Test
    public void pageOutOfRangeOpensFirstPageAndVolumeKeysFollowTheSetting() {
        // Page 7 is beyond zkr 1's three pages, so it opens page 0; -1 below does the same.
        ActivityContent a = start(1, 7);
        assertEquals(0, page(a));
        // Volume up on the first page stays put; three downs stop at the last page, 2.
        volume(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0, page(a));
        for (int i = 0; i < 3; i++)
            volume(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(2, page(a));
        assertEquals(0, page(start(1, -1)));

        sp.edit().putBoolean("volume_buttons_navigation", false).putBoolean("navigation_buttons", true).commit();
        a = start(1, 0);
        // With volume navigation off the key event goes unhandled and the page does not move.
        assertFalse(volume(a, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, page(a));
        a = start(2, 0);
        // Zkr 2 has one page, so the indicator and next button stay hidden even with
        // navigation_buttons on.
        assertEquals(View.GONE, a.findViewById(R.id.indicator).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_next).getVisibility());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void opensInTheContentPaneOnLargeLandscapeScreens() {
        ActivityMain main = main();
        click(main, 1);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Waking up", text(frag(main).getView().findViewById(R.id.tv_title)));
        assertEquals(0, page(main));
        volume(main, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(1, page(main));
        // Reading in the pane still records history.
        assertEquals(1, ((PageLink) AzkarUtils.getHistoryLinks(app).get(0)).getZkrIndex());

        // Auto-next of zkr 27 does not reach the first page of zkr 5, which has no count
        click(main, 27);
        click(main, 5);
        assertEquals(View.GONE, main.findViewById(R.id.fab_counter).getVisibility());
    }

    private static ActivityMain main() {
        return open(ActivityMain.class, null);
    }

    /**
     * The page index is passed as given; the reader handles out-of-range values.
     */
    private ActivityContent start(int zkr, int page) {
        return open(ActivityContent.class, new Intent(app, ActivityContent.class)
                .putExtra("zkr_index", zkr).putExtra("page_index", page));
    }

    private static <T extends Activity> T open(Class<T> c, Intent intent) {
        // setup() runs the lifecycle to resume; idle then runs delayed page and menu work.
        T a = Robolectric.buildActivity(c, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Each call opens a new ActivityMain and returns its list's adapter after tapping the drawer
     * entry.
     */
    private static ListAdapter shown(int navId) {
        ActivityMain m = main();
        tap(m.findViewById(navId));
        return ((ListView) m.findViewById(R.id.list)).getAdapter();
    }

    private static void click(FragmentActivity a, int row) {
        ListView list = a.findViewById(R.id.list);
        // The row's position doubles as its id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    private static void tap(View v) {
        v.performClick();
        idle();
    }

    private static void menu(FragmentActivity a, int id) {
        // performIdentifierAction returns false for a missing or unhandled item, so the assertion
        // catches a menu that lacks it.
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        idle();
    }

    private static void positive(FragmentActivity a) {
        // Presses the positive button of every dialog fragment that has a dialog, which must be a
        // MaterialDialog.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null)
                tap(((MaterialDialog) ((DialogFragment) f).getDialog()).getActionButton(DialogAction.POSITIVE));
    }

    private static boolean volume(FragmentActivity a, int key) {
        // Down then up, as a real press; only the up event's handled flag is returned.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        boolean handled = a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        idle();
        return handled;
    }

    private static ContentFragment frag(FragmentActivity a) {
        // The same fragment id serves ActivityContent and ActivityMain's pane.
        return (ContentFragment) a.getSupportFragmentManager().findFragmentById(R.id.frag_content);
    }

    // The page in reading order: the pager is right to left, so page p is item count-1-p
    private static int page(FragmentActivity a) {
        ViewPager pager = frag(a).getView().findViewById(R.id.view_pager);
        // With three pages, item 2 is page 0 and item 0 is page 2.
        return pager.getAdapter().getCount() - 1 - pager.getCurrentItem();
    }

    private static View pageView(FragmentActivity a, int id) {
        // Throws AssertionError when no child PageFragment has the current index.
        for (Fragment f : frag(a).getChildFragmentManager().getFragments())
            if (f instanceof PageFragment && ((PageFragment) f).getIndex() == page(a))
                return f.getView().findViewById(id);
        throw new AssertionError("no fragment for page " + page(a));
    }

    private static String pageText(FragmentActivity a) {
        return text(pageView(a, R.id.tv_text));
    }

    private ShadowVibrator vibrator() {
        // The shadow records the latest vibration's duration and pattern.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first item of the primary clip; fails if nothing was copied.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static void idle() {
        // idleFor moves the clock 200 ms, running delayed tasks such as the page retries due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
