/*
 * Robolectric tests of ActivityMain's list screen as a user drives it: the rows, the drawer's
 * lists with their titles and empty notes, toolbar search, and the starting_list, titles_language,
 * search_behavior and digit settings. The expected all-azkar rows are built from the raw
 * hisn_almuslim resource, so the assertions follow the data. Every test opens the activity through
 * launch, and reads the list through rows, which renders each adapter row and takes its tv_title
 * text. Search results go through filtered, which drains the Filter's worker looper before the
 * main one, and drawer moves go through settle, which draws frames.
 */
package com.lorlevio.hisn_almuslim;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlevio.hisn_almuslim.azkarengine.AzkarUtils;
import com.lorlevio.hisn_almuslim.utils.TextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Context ctx;

    @Before
    public void setUp() {
        AppTestUtils.resetCaches();
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void listDrawerAndSearchWorkAsAUserDrivesThem() throws Exception {
        // Marked as launched before, so the drawer starts closed and no intro interferes.
        AppTestUtils.launchedBefore(ctx);
        ActivityMain a = launch();
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals("All azkar", a.getSupportActionBar().getTitle().toString());

        // Every title of the data, numbered by its id ("0" has no number)
        List<String> expected = new ArrayList<>();
        // useDelimiter("\\A") makes the Scanner return the whole stream as one token; the regex
        // needs id, title and title_en in that order and captures the id and English title. Id "0"
        // gives the bare title, others a prefix, e.g. id 5 with "Drinking water" gives "5-
        // Drinking water". The stream closes with the try block.
        try (InputStream in = a.getResources().openRawResource(R.raw.hisn_almuslim)) {
            Matcher m = Pattern.compile("<zkr id=\"(\\d+)\" title=\"[^\"]*\" title_en=\"([^\"]*)\"")
                    .matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            while (m.find()) expected.add((m.group(1).equals("0") ? "" : m.group(1) + "- ") + m.group(2));
        }
        assertEquals(32, expected.size());
        assertEquals(expected, rows(a));

        // The hamburger opens the drawer; its entries switch the list, the title and the empty note
        Toolbar toolbar = a.getToolbar();
        // The navigation button is the toolbar's ImageButton child; settle is needed because the
        // drawer only moves while frames are drawn.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        settle(a);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        TextView empty = (TextView) a.findViewById(R.id.empty);

        // Bookmarks are empty here, so the empty view shows its note with a top compound drawable
        // (index 1); drawables are compared by constant state, as getDrawable returns new
        // instances.
        a.findViewById(R.id.nav_bookmarked_azkar).performClick();
        settle(a);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals("Bookmarks", a.getSupportActionBar().getTitle().toString());
        assertEquals(0, rows(a).size());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(a.getString(R.string.note_empty_bookmarks), empty.getText().toString());
        assertSame(ContextCompat.getDrawable(a, R.drawable.empty_list_bookmarks).getConstantState(),
                empty.getCompoundDrawables()[1].getConstantState());

        // No settle after this: the drawer is already closed, and the entry becomes selected at
        // once.
        a.findViewById(R.id.nav_history).performClick();
        assertEquals("History", a.getSupportActionBar().getTitle().toString());
        assertEquals(a.getString(R.string.note_empty_history), empty.getText().toString());
        assertSame(ContextCompat.getDrawable(a, R.drawable.empty_list_history).getConstantState(),
                empty.getCompoundDrawables()[1].getConstantState());
        assertTrue(a.findViewById(R.id.nav_history).isSelected());

        // Back on all azkar the full list returns and the empty view hides.
        a.findViewById(R.id.nav_all_azkar).performClick();
        assertEquals("All azkar", a.getSupportActionBar().getTitle().toString());
        assertEquals(expected, rows(a));
        assertEquals(View.GONE, empty.getVisibility());

        // Search: a title word, then a word only in zkr 5's text, with "1" then "0"
        SearchView search = searchView(a);
        // (searching the text too, rows of several pages show the page they link to)
        search.setQuery("water", false);
        // With the default search_behavior the text is searched too, so the row carries its page
        // suffix "(1)".
        assertEquals(List.of("5- Drinking water (1)"), filtered(a));
        // A word found only in zkr 5's text returns the same row.
        search.setQuery("زمزم", false);
        assertEquals(List.of("5- Drinking water (1)"), filtered(a));
        // The setting is read per query, so "0" applies without relaunching; an empty query gives
        // back the full list.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("search_behavior", "0").commit();
        search.setQuery("", false);
        assertEquals(expected, filtered(a));
        search.setQuery("زمزم", false);
        // With titles only, the text-only word finds nothing and the empty note switches to the
        // search-result text.
        assertEquals(0, filtered(a).size());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(a.getString(R.string.note_empty_search_result), empty.getText().toString());
        search.setQuery("Leaving", false);
        // Matches keep the list's order, by id.
        assertEquals(List.of("4- Leaving the home", "7- Leaving the mosque", "18- Leaving the restroom"), filtered(a));
        search.setQuery("morning", false);
        assertEquals(List.of("27- Morning azkar"), filtered(a));

        // A search left open gives way to the history list
        a.findViewById(R.id.nav_history).performClick();
        // Switching to history replaces the search results with the empty history list.
        assertEquals(0, filtered(a).size());
    }

    @Test
    public void realFirstLaunchOpensTheDrawerOnceAndTheSecondOpensClosed() {
        // No launchedBefore here: the real first launch opens the drawer and starts the intro.
        ActivityMain first = launch();
        assertTrue(((DrawerLayout) first.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        Intent intro = shadowOf(first).getNextStartedActivity();
        assertEquals(ActivityIntro.class.getName(), intro.getComponent().getClassName());

        // No reset between launches, so the second sees what the first stored and opens normally
        // with all 32 rows.
        ActivityMain second = launch();
        assertFalse(((DrawerLayout) second.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        assertNull(shadowOf(second).getNextStartedActivity());
        assertEquals("All azkar", second.getSupportActionBar().getTitle().toString());
        assertEquals(32, rows(second).size());
    }

    @Test
    public void startingListSettingOpensOnBookmarksWithTheirPageAndMenu() {
        AppTestUtils.launchedBefore(ctx);
        // "1" opens bookmarks; bookmarks are added before launch so the list has rows to show.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("starting_list", "1").commit();
        AzkarUtils.addBookmarkLink(ctx, 1, 1);
        AzkarUtils.addBookmarkLink(ctx, 26, 0);
        ActivityMain a = launch();

        assertEquals("Bookmarks", a.getSupportActionBar().getTitle().toString());
        assertTrue(a.findViewById(R.id.nav_bookmarked_azkar).isSelected());
        assertFalse(a.findViewById(R.id.nav_all_azkar).isSelected());
        // A page number only for a zkr with several pages
        assertEquals(List.of("1- Waking up (2)", "26- Anger"), rows(a));
        // The bookmarks list hides search and offers add instead.
        assertFalse(menuItem(a, R.id.menu_search).isVisible());
        assertTrue(menuItem(a, R.id.menu_add).isVisible());
    }

    @Test
    public void arabicTitlesAreSearchedNormalisedAndNumberedInArabicDigits() throws Exception {
        AppTestUtils.launchedBefore(ctx);
        // "2" selects Arabic titles and "0" titles-only search; row 1 is id 1, since row 0 is id 0
        // without a number.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("titles_language", "2").putString("search_behavior", "0").commit();
        ActivityMain a = launch();
        assertEquals("١- أذكار الاستيقاظ من النوم", rows(a).get(1));
        assertEquals("٢- دعاء لُبْس الثوب", rows(a).get(2));

        SearchView search = searchView(a);
        // Hamza forms, harakat, doubled and outer spaces in the query are ignored
        search.setQuery("اذكار", false);
        assertEquals(List.of("١- أذكار الاستيقاظ من النوم", "٨- أذكار الوُضوء", "٩- الأذكار بعد السلام من الصلاة",
                "٢٧- أذكار الصباح", "٢٨- أذكار المساء", "٢٩- أذكار النوم"), filtered(a));
        // Harakat, a doubled inner space and outer spaces in the query still match the single
        // title.
        search.setQuery(" أَذْكارُ  الوُضُوء ", false);
        assertEquals(List.of("٨- أذكار الوُضوء"), filtered(a));
        search.setQuery("", false);
        assertEquals(32, filtered(a).size());

        // Digits: Arabic-Indic only in text with Arabic letters, and never with "use_arabic_digits"
        assertEquals("٣١- دعاء ٪", TextUtils.convertDigits(a, "31- دعاء %"));
        assertEquals("31- Anger %", TextUtils.convertDigits(a, "31- Anger %"));
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("use_arabic_digits", true).commit();
        assertEquals("31- دعاء %", TextUtils.convertDigits(a, "31- دعاء %"));
    }

    /**
     * idleFor moves the clock, so the 50 ms delayed wiring runs within the 100 ms; a plain idle
     * would not run delayed work.
     */
    private static ActivityMain launch() {
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The search view is wired 50 ms after the menu is made
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return a;
    }

    // The drawer moves only while drawn: draw frames as Android would
    private static void settle(ActivityMain a) {
        View decor = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    private static List<String> rows(ActivityMain a) {
        ListView list = (ListView) a.findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        // getView with a null convertView inflates a fresh row for each position, so the text read
        // is what the adapter produces now.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_title)).getText().toString());
        return out;
    }

    /**
     * Null when the menu has no item with that id.
     */
    private static MenuItem menuItem(ActivityMain a, int id) {
        return a.getToolbar().getMenu().findItem(id);
    }

    /**
     * Asserts the item is visible, then expands it so its SearchView action view exists.
     */
    private static SearchView searchView(ActivityMain a) {
        MenuItem item = menuItem(a, R.id.menu_search);
        assertTrue(item.isVisible());
        item.expandActionView();
        SearchView view = (SearchView) item.getActionView();
        assertNotNull(view);
        return view;
    }

    // Rows once the adapter's filter thread has run and its results reached the main thread
    private static List<String> filtered(ActivityMain a) throws Exception {
        // android.widget.Filter runs performFiltering on its private mThreadHandler thread and
        // publishes results on the main thread, so that looper is drained first and the main one
        // second; the field stays null until a filter call has run. A renamed field would throw
        // NoSuchFieldException.
        Filter filter = ((AzkarListAdapter) ((ListView) a.findViewById(R.id.list)).getAdapter()).getFilter();
        Field field = Filter.class.getDeclaredField("mThreadHandler");
        field.setAccessible(true);
        Handler worker = (Handler) field.get(filter);
        if (worker != null) shadowOf(worker.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return rows(a);
    }
}
