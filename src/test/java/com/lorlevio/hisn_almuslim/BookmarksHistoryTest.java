/*
 * Robolectric tests that start ActivityMain on a chosen list through the "starting_list"
 * preference. They drive it with toolbar actions, list clicks, long presses and dialog buttons,
 * then check the shown rows, the dialogs' contents and the bookmark and history links the app
 * holds. Each test first empties the static caches and marks the app as launched before, so
 * ActivityMain opens straight on its list. After a change, resetCaches is called again so
 * AzkarUtils reloads from the database, which proves the change was stored and not only cached.
 * The helpers idle the main looper after each step, so posted work and fragment transactions
 * finish before any assertion.
 */
package com.lorlevio.hisn_almuslim;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlevio.hisn_almuslim.azkarengine.AzkarUtils;
import com.lorlevio.hisn_almuslim.azkarengine.PageLink;
import com.lorlevio.hisn_almuslim.azkarengine.PageLinkHistory;
import com.lorlevio.hisn_almuslim.dialogs.MDFAddPageToBookmarks;
import com.lorlevio.hisn_almuslim.dialogs.MDFZkrMoreInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bookmarks and history lists with their dialogs (add, unbookmark, clear, more info), driven
 * through ActivityMain. Zkr 1 has 3 pages, 5 has 2, the others 1; titles are English.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksHistoryTest {

    private Application app;

    @Before
    public void setUp() {
        // The caches are cleared before anything touches the application, so no link or data
        // source from an earlier test is reused.
        AppTestUtils.resetCaches();
        app = RuntimeEnvironment.getApplication();
        AppTestUtils.launchedBefore(app);
    }

    @Test
    public void addAndRemoveBookmarksFromTheBookmarksList() {
        // List "1" is where bookmarks are shown and added; here it starts empty.
        ActivityMain a = launch("1");
        assertEquals(0, rows(a).size());

        action(a, R.id.menu_add);
        // Zkr 2 has a single page, so picking it bookmarks it at once, without a page dialog.
        pickInAzkarList(a, "2- Wearing clothes");
        assertEquals(Arrays.asList("2- Wearing clothes"), rows(a));

        action(a, R.id.menu_add);
        // Zkr 1 has three pages, so picking it opens the page dialog.
        pickInAzkarList(a, "1- Waking up");
        MDFAddPageToBookmarks pages = find(a, MDFAddPageToBookmarks.class);
        Spinner spinner = (Spinner) pages.getDialog().findViewById(R.id.spinner);
        // Spinner position 1 reads "Page 2", and it is stored as page index 1.
        assertEquals("Page 2", spinner.getItemAtPosition(1).toString());
        spinner.setSelection(1);
        press(pages, DialogAction.POSITIVE);
        // Rows are ordered by zkr, and a page after the first is shown 1-based in brackets: index
        // 1 shows as "(2)".
        assertEquals(Arrays.asList("1- Waking up (2)", "2- Wearing clothes"), rows(a));

        // Cancel keeps the bookmark, OK removes only the pressed one
        for (DialogAction button : new DialogAction[]{DialogAction.NEGATIVE, DialogAction.POSITIVE}) {
            // Row 1 is "2- Wearing clothes" on both passes; the first pass cancels, and the second
            // confirms its removal.
            longPress(a, 1);
            press(dialog(a, "confirm_unbookmark_dialog"), button);
        }
        assertEquals(Arrays.asList("1- Waking up (2)"), rows(a));
        AppTestUtils.resetCaches();
        // With the caches cleared, "1:1" (zkr 1, page index 1) is read back from the database.
        assertEquals(Arrays.asList("1:1"), links(AzkarUtils.getBookmarkLinks(app)));
    }

    @Test
    public void historyShowsVisitsAndMoreInfoBookmarksAndClearEmptiesIt() {
        // List "0" is the full azkar list, where position n opens zkr n.
        ActivityMain a = launch("0");
        for (int position : new int[]{3, 4, 3}) {
            list(a).performItemClick(null, position, 0);
            // Each click starts another activity to read the zkr, and that visit lands in the
            // history.
            assertNotNull(shadowOf(a).getNextStartedActivity());
        }
        a.findViewById(R.id.nav_history).performClick();
        idle();
        // The visits 3, 4, 3 give one row per zkr, with the most recent visit first.
        assertEquals(Arrays.asList("3- Entering the home", "4- Leaving the home"), rows(a));
        for (int i = 0; i < 2; i++) {
            String time = ((TextView) list(a).getChildAt(i).findViewById(R.id.tv_extra_info)).getText().toString();
            // Visits made just now are labelled "Today" with a 12-hour clock time.
            assertTrue(time, time.matches("Today, \\d{1,2}:\\d\\d [AP]M"));
        }

        // More info of zkr 3, read twice, and its bookmark button
        longPress(a, 0);
        MDFZkrMoreInfo info = find(a, MDFZkrMoreInfo.class);
        // "Read 2 times" counts the two visits to zkr 3.
        assertEquals("Pages: 1\nRead 2 times",
                ((TextView) info.getDialog().findViewById(R.id.tv_message)).getText().toString());
        info.getDialog().findViewById(R.id.btn_add_to_bookmark).performClick();
        idle();
        // The button bookmarks the zkr's first page, index 0.
        assertEquals(Arrays.asList("3:0"), links(AzkarUtils.getBookmarkLinks(app)));
        // Only the row for zkr 3 shows the bookmark indicator.
        assertEquals(View.VISIBLE, list(a).getChildAt(0).findViewById(R.id.bookmark_indicator).getVisibility());
        assertEquals(View.GONE, list(a).getChildAt(1).findViewById(R.id.bookmark_indicator).getVisibility());
        // Opening the info again hides the button, because zkr 3 is now bookmarked.
        longPress(a, 0);
        assertEquals(View.GONE, find(a, MDFZkrMoreInfo.class).getDialog()
                .findViewById(R.id.btn_add_to_bookmark).getVisibility());
        ((MaterialDialog) find(a, MDFZkrMoreInfo.class).getDialog()).dismiss();
        // Idling after the dismiss lets the fragment be removed before the next action.
        idle();

        action(a, R.id.menu_clear);
        // The clear action asks for confirmation, and OK empties the list, shows the empty view
        // and empties the stored history.
        press(dialog(a, "confirm_dialog"), DialogAction.POSITIVE);
        assertEquals(0, rows(a).size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
        AppTestUtils.resetCaches();
        assertEquals(0, AzkarUtils.getHistoryLinks(app).size());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void dualPaneListFollowsTheVisitsAndTheShownPagesBookmark() {
        // The history and a bookmark of zkr 6, page 0, are written through AzkarUtils before
        // launch; the xlarge-land qualifier gives the dual-pane layout.
        for (int zkr : new int[]{3, 4, 6})
            AzkarUtils.addHistoryLink(app, zkr);
        AzkarUtils.addBookmarkLink(app, 6, 0);
        ActivityMain a = launch("2"); // the pane opens on zkr 0, which goes first in the history
        assertEquals(Arrays.asList("Introduction", "6- Entering the mosque", "4- Leaving the home",
                "3- Entering the home"), rows(a));
        // Clicking a row records a visit and can reorder the history, so the row of zkr 6 is
        // looked up again instead of being assumed.
        list(a).performItemClick(null, 3, 3);
        idle();
        int six = rows(a).indexOf("6- Entering the mosque");
        list(a).performItemClick(null, six, six);
        idle();
        View pane = a.getSupportFragmentManager().findFragmentById(R.id.frag_content).getView();
        // The pane's title is the zkr's name without its number prefix.
        assertEquals("Entering the mosque", ((TextView) pane.findViewById(R.id.tv_title)).getText().toString());

        // Removing the shown page's bookmark from the list turns the pane's menu back
        a.findViewById(R.id.nav_bookmarked_azkar).performClick();
        // The shown page is bookmarked, so the toolbar offers unbookmark.
        assertTrue(a.getToolbar().getMenu().findItem(R.id.menu_unbookmark).isVisible());
        // Row 0 is the only bookmark, zkr 6 at page 0, the page the pane is showing.
        longPress(a, 0);
        press(dialog(a, "confirm_unbookmark_dialog"), DialogAction.POSITIVE);
        assertTrue(a.getToolbar().getMenu().findItem(R.id.menu_bookmark).isVisible());
        assertFalse(a.getToolbar().getMenu().findItem(R.id.menu_unbookmark).isVisible());
    }

    @Test
    public void addBookmarkLinkKeepsZkrOrderIgnoresDuplicatesAndMatchesDatabase() {
        // {5, 1} and {1, 2} are each added twice; the five distinct links sort by zkr into 0, 1,
        // 1, 3, 5.
        int[][] adds = {{5, 1}, {1, 2}, {3, 0}, {1, 0}, {5, 1}, {0, 0}, {1, 2}};
        for (int[] add : adds)
            AzkarUtils.addBookmarkLink(app, add[0], add[1]);
        List<String> cached = links(AzkarUtils.getBookmarkLinks(app));
        // Only the zkr order is fixed here; the order of the two pages of zkr 1 is not checked.
        assertEquals(Arrays.asList(0, 1, 1, 3, 5), zkrs(cached));
        AppTestUtils.resetCaches();
        List<String> stored = links(AzkarUtils.getBookmarkLinks(app));
        assertEquals(zkrs(cached), zkrs(stored));
        // The sets compare contents while ignoring the order of pages within one zkr.
        assertEquals(new HashSet<>(cached), new HashSet<>(stored));
    }

    @Test
    public void addDialogsOfferOnlyWhatIsNotBookmarkedYet() {
        // Zkr 1 keeps page index 1 of its three pages free, while zkr 2 (one page) and zkr 5 (two
        // pages) are fully bookmarked.
        for (int[] bm : new int[][]{{1, 0}, {1, 2}, {2, 0}, {5, 0}, {5, 1}})
            AzkarUtils.addBookmarkLink(app, bm[0], bm[1]);
        ActivityMain a = launch("1");
        action(a, R.id.menu_add);
        List<String> offered = new ArrayList<>();
        ListView lv = ((MaterialDialog) dialog(a, "azkar_list_dialog").getDialog()).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            offered.add(((TextView) lv.getAdapter().getView(i, null, lv)).getText().toString());
        // Zkr 1 has a page left; 2 and 5 are fully bookmarked
        assertTrue(offered.toString(), offered.contains("1- Waking up"));
        assertTrue(offered.toString(), !offered.contains("2- Wearing clothes")
                && !offered.contains("5- Drinking water") && offered.contains("3- Entering the home"));

        pickInAzkarList(a, "1- Waking up");
        Spinner spinner = (Spinner) find(a, MDFAddPageToBookmarks.class).getDialog().findViewById(R.id.spinner);
        // Only the free page index 1 is offered, shown as "Page 2".
        assertEquals(1, spinner.getCount());
        assertEquals("Page 2", spinner.getItemAtPosition(0).toString());
    }

    @Test
    public void formattedVisitTimeNamesTheLocalDay() {
        // The default zone is saved and restored in finally, so other tests keep the original
        // zone.
        TimeZone saved = TimeZone.getDefault();
        // At GMT+12, local midnight falls 12 hours away from UTC midnight.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+12:00"));
        try {
            Calendar c = Calendar.getInstance();
            assertTrue(visit(c).startsWith("Today, "));
            c.add(Calendar.DATE, -1);
            assertTrue(visit(c).startsWith("Yesterday, "));
            c.add(Calendar.DATE, -1);
            assertTrue(visit(c).startsWith("Two days ago, "));
            c.add(Calendar.DATE, -3);
            assertTrue(visit(c).startsWith("5 days ago, "));

            c.set(2020, Calendar.MARCH, 5, 21, 7, 0);
            // 21:07 prints as "9:07 PM"; by default the date reads day, month, then year.
            assertEquals("5/ 3/ 2020, 9:07 PM", visit(c));
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_arabic_digits", true).commit();
            // Turning on use_arabic_digits switches the date to year-month-day.
            assertEquals("2020-03-05, 9:07 PM", visit(c));

            // A day starts at local midnight, not at UTC midnight (12 hours apart here)
            long now = System.currentTimeMillis(), utcMidnight = now - now % 86400000L;
            // Before 12:00 UTC it is afternoon locally, so one minute before UTC midnight is still
            // today; later, say 15:00 UTC (03:00 local the next day), one minute after UTC
            // midnight is 12:01 yesterday.
            boolean morning = now - utcMidnight < 12 * 3600000L;
            c.setTimeInMillis(morning ? utcMidnight - 60000 : utcMidnight + 60000);
            String label = visit(c);
            assertTrue(label, label.startsWith(morning ? "Today, " : "Yesterday, "));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    // --- helpers ---

    private ActivityMain launch(String startingList) {
        // commit writes synchronously, so ActivityMain reads the list choice during its creation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("starting_list", startingList).commit();
        // setup runs create, start and resume, leaving the activity visible.
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next 100 ms, so short delayed posts run as
        // well as immediate ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static ListView list(ActivityMain a) {
        return (ListView) a.findViewById(R.id.list);
    }

    // Titles of the rows the list view shows
    private static List<String> rows(ActivityMain a) {
        // The looper is idled first so adapter changes are laid out; only the rows attached as
        // children are counted.
        idle();
        ListView lv = list(a);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++)
            titles.add(((TextView) lv.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        return titles;
    }

    private static void longPress(ActivityMain a, int position) {
        ListView lv = list(a);
        // The listener is called directly with the position as the id, as a real long press on
        // that row would.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(position), position, position);
        idle();
    }

    private static void action(ActivityMain a, int id) {
        // performIdentifierAction returns false when no item with that id handles the action,
        // which fails the test.
        assertTrue(a.getToolbar().getMenu().performIdentifierAction(id, 0));
        idle();
    }

    private static DialogFragment dialog(ActivityMain a, String tag) {
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        // A missing tag fails with the tag as the message.
        assertNotNull(tag, f);
        return f;
    }

    private static <T extends Fragment> T find(ActivityMain a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void press(DialogFragment f, DialogAction which) {
        ((MaterialDialog) f.getDialog()).getActionButton(which).performClick();
        idle();
    }

    private static void pickInAzkarList(ActivityMain a, String title) {
        ListView lv = ((MaterialDialog) dialog(a, "azkar_list_dialog").getDialog()).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // Each row of the list dialog is itself a TextView; getView with a null convertView
            // builds a fresh one to read.
            if (title.equals(((TextView) row).getText().toString())) {
                lv.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(title + " not offered");
    }

    private String visit(Calendar c) {
        PageLinkHistory link = new PageLinkHistory();
        // Visit times are stored in seconds, so the milliseconds are divided by 1000.
        link.setVisitTime(c.getTimeInMillis() / 1000);
        return link.getFormattedVisitTime(app);
    }

    private static List<String> links(List<Object> links) {
        List<String> result = new ArrayList<>();
        for (Object o : links)
            result.add(((PageLink) o).getZkrIndex() + ":" + ((PageLink) o).getPageIndex());
        return result;
    }

    private static List<Integer> zkrs(List<String> links) {
        List<Integer> result = new ArrayList<>();
        // The zkr index is the text before the colon, e.g. "5:1" gives 5.
        for (String l : links) result.add(Integer.parseInt(l.substring(0, l.indexOf(':'))));
        return result;
    }
}
