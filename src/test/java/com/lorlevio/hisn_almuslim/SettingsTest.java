/*
 * Robolectric tests of ActivitySettings: its header of four screens, the summaries and enabled
 * states of their preferences, the values stored in the default SharedPreferences, and the
 * activity rebuilds caused by colour and language changes. setUp clears cached state and calls
 * launchedBefore. open() must run before any helper that reads the settings field. screen() idles
 * the main looper and flushes fragment transactions, then returns the fragment in the primary
 * container. As a result, pref, row, click and choose act on the screen shown now, including after
 * a recreate. Some tests also open ActivityContent to check that a setting reaches the reader.
 */
package com.lorlevio.hisn_almuslim;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlevio.hisn_almuslim.azkarengine.AzkarUtils;
import com.lorlevio.hisn_almuslim.azkarengine.Zkr;
import com.lorlevio.hisn_almuslim.components.ColorCirclesGrid;
import com.lorlevio.hisn_almuslim.components.TintSeekbar;
import com.lorlevio.hisn_almuslim.dialogs.BaseDialogFragment;
import com.lorlevio.hisn_almuslim.utils.TextUtils;
import com.lorlevio.hisn_almuslim.utils.ThemeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context ctx;
    private SharedPreferences sp;
    /**
     * Controller for the activity under test. Both recreate() and rebuilds triggered by the app
     * replace its activity, so the tests fetch settings.get() again instead of keeping an old
     * instance.
     */
    private ActivityController<ActivitySettings> settings;

    @Before
    public void setUp() {
        AppTestUtils.resetCaches();
        ctx = RuntimeEnvironment.getApplication();
        AppTestUtils.launchedBefore(ctx);
        sp = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    private static void idle() {
        // Runs only tasks that are already due, without advancing the shadow clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivitySettings open() {
        settings = Robolectric.buildActivity(ActivitySettings.class).setup();
        idle();
        return settings.get();
    }

    private BasePreferenceFragment screen() {
        idle();
        // Flushes pending transactions so that a screen just opened or popped is the one found in
        // the container.
        settings.get().getSupportFragmentManager().executePendingTransactions();
        Fragment f = settings.get().getSupportFragmentManager().findFragmentById(R.id.primary_container);
        return (BasePreferenceFragment) f;
    }

    private Preference pref(String key) {
        return screen().getPreference(key);
    }

    // Position of a preference's row in the shown screen's list
    private int row(ListView list, String key) {
        // Guards that the fragment's root view is the standard preference list.
        assertEquals(android.R.id.list, list.getId());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == pref(key))
                return i;
        throw new AssertionError("no row for " + key);
    }

    // Clicks the row of a preference, as a touch would
    private void click(String key) {
        ListView list = (ListView) screen().getView();
        int i = row(list, key);
        list.performItemClick(null, i, i);
        idle();
    }

    // Picks a value in a ListPreference's dialog
    private void choose(String key, String value) {
        // The index is looked up before the click so that it refers to the entries the dialog will
        // list.
        int index = ((ListPreference) pref(key)).findIndexOfValue(value);
        click(key);
        // ListPreference shows a platform AlertDialog, so it is reached as the latest shadowed
        // dialog rather than by a fragment tag.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
        idle();
    }

    private MaterialDialog dialog(String tag) {
        BaseDialogFragment f = (BaseDialogFragment) settings.get().getSupportFragmentManager().findFragmentByTag(tag);
        return (MaterialDialog) f.getDialog();
    }

    private void home() {
        // Home pops one screen off the back stack, or finishes the activity when the header is
        // showing.
        shadowOf(settings.get()).clickMenuItem(android.R.id.home);
        idle();
    }

    @Test
    public void screensOpenFromHeaderWithSummariesAndHomeReturns() {
        ActivitySettings a = open();
        ListView header = (ListView) screen().getView();
        // The header lists four rows, one per sub-screen.
        assertEquals(4, header.getAdapter().getCount());
        // Each array starts with the key of a header row, followed by keys that must exist on that
        // row's screen.
        String[][] screens = {
                {"appearance", "toolbar_color", "background_color", "ui_language", "force_ltr", "titles_language",
                        "use_arabic_digits", "decoration_enable", "font"},
                {"reading", "harakat", "footnotes", "text_size", "enable_counter", "counter_style", "counter_position",
                        "tap_effect", "vibration", "vibration_intensity", "show_remaining_count", "auto_next",
                        "azkar_auto_next", "navigation_buttons", "keep_screen_on", "volume_buttons_navigation"},
                {"notifications", "master_enable"},
                {"miscellaneous", "starting_list", "search_behavior", "ignore_share_dialog", "include_app_link",
                        "include_footnotes"}};
        // Expected default summaries for the keys that have one. azkar_auto_next lists the titles
        // of azkar 27 and 28 joined by ", ".
        Map<String, String> summaries = new HashMap<>();
        summaries.put("background_color", "White");
        summaries.put("ui_language", "Device language");
        summaries.put("font", "Device font");
        summaries.put("counter_style", "Counter button");
        summaries.put("vibration_intensity", "100");
        summaries.put("azkar_auto_next", title(27) + ", " + title(28));
        summaries.put("search_behavior", a.getResources().getStringArray(R.array.search_behavior_entries)[1]);
        for (String[] keys : screens) {
            click(keys[0]);
            // Each sub-screen adds exactly one back-stack entry on top of the header.
            assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
            for (int i = 1; i < keys.length; i++) {
                assertNotNull(keys[i], pref(keys[i]));
                if (summaries.containsKey(keys[i]))
                    assertEquals(summaries.get(keys[i]), pref(keys[i]).getSummary());
            }
            home();
            assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
            assertNotNull(pref("appearance"));
        }
        // Home on the header closes the settings
        assertFalse(a.isFinishing());
        home();
        assertTrue(a.isFinishing());
    }

    private String title(int index) {
        return TextUtils.getZkrTitle(AzkarUtils.getAzkar(ctx).get(index), ctx);
    }

    @Test
    public void coloursRebuildTheScreens() {
        // The second entry of the toolbar palette, which is the colour picked below.
        int blue = ctx.getResources().getIntArray(R.array.toolbar_colors)[1];
        ActivitySettings a = open();
        click("appearance");
        click("toolbar_color");
        MaterialDialog picker = dialog("toolbar_color");
        ((ColorCirclesGrid) picker.getCustomView()).setSelectedColorByIndex(1);
        picker.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(blue, sp.getInt("toolbar_color", 0));
        // Saving a colour recreates the activity, so the old instance must differ from the current
        // one.
        assertNotSame(a, settings.get());
        a = settings.get();
        assertEquals(blue, ((ColorDrawable) a.getToolbar().getBackground()).getColor());
        assertEquals(blue, ThemeUtils.getThemeAttr(a, R.attr.colorPrimary));
        // The rebuilt activity is still on the appearance screen
        assertNotNull(pref("toolbar_color"));
        // A tap between the rows of circles of the picker, which shows blue, changes nothing
        click("toolbar_color");
        picker = dialog("toolbar_color");
        ColorCirclesGrid grid = (ColorCirclesGrid) picker.getCustomView();
        // x is the grid's centre. y = 2r + spacing / 2 lies below the first row of circles, in the
        // middle of the gap before the second row, so the touch hits no circle.
        float x = grid.getWidth() / 2f, y = grid.getCircleRadius() * 2 + grid.getCirclesSpacing() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        picker.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(blue, sp.getInt("toolbar_color", 0));
        a = settings.get();

        // The background colour is stored as a string index into background_colors, and changing
        // it also rebuilds the activity.
        choose("background_color", "2");
        assertEquals("2", sp.getString("background_color", null));
        assertNotSame(a, settings.get());
        int grey = ctx.getResources().getIntArray(R.array.background_colors)[2];
        assertEquals(grey, ((ColorDrawable) settings.get().getWindow().getDecorView().getBackground()).getColor());

        // The reader's counter button takes the toolbar colour too
        ActivityContent content = Robolectric.buildActivity(ActivityContent.class,
                new Intent(ctx, ActivityContent.class).putExtra("zkr_index", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View counter = content.findViewById(R.id.fab_counter);
        // The counter button's background is tinted with the toolbar colour in MULTIPLY mode.
        assertEquals(new PorterDuffColorFilter(blue, PorterDuff.Mode.MULTIPLY), counter.getBackground().getColorFilter());
    }

    @Test
    public void colourGridGivenItsColoursInCodeMeasuresAndDrawsThem() {
        ColorCirclesGrid grid = new ColorCirclesGrid(ctx, null);
        grid.setColorListPrimary(ctx.getResources().getIntArray(R.array.toolbar_colors));
        grid.setSelectedColorByIndex(1);
        grid.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Three circles per row, rounded up: e.g. 7 colours give (7 + 2) / 3 = 3 rows.
        int rows = (grid.getColorListPrimary().length + 2) / 3, r = grid.getCircleRadius();
        // The height is one diameter per row plus one spacing between rows. For example, 3 rows of
        // radius 20 with spacing 10 give 120 + 20 = 140.
        assertEquals(rows * 2 * r + (rows - 1) * grid.getCirclesSpacing(), grid.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(grid.getMeasuredWidth(), grid.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        // Drawing only has to complete without throwing.
        grid.draw(new Canvas(bitmap));
    }

    @Test
    public void arabicGivesArabicStringsRightToLeftAndForcedLtrOnlyWithArabic() {
        open();
        click("appearance");
        // Choosing Arabic rebuilds the activity with Arabic titles and a right-to-left toolbar.
        choose("ui_language", "ar");
        ActivitySettings a = settings.get();
        assertEquals("الإعدادات", a.getSupportActionBar().getTitle());
        assertEquals("لون شريط الأدوات", pref("toolbar_color").getTitle());
        assertEquals(View.LAYOUT_DIRECTION_RTL, a.getToolbar().getLayoutDirection());

        // force_ltr flips the layout to left-to-right while the strings stay Arabic.
        click("force_ltr");
        assertTrue(sp.getBoolean("force_ltr", false));
        a = settings.get();
        assertEquals("الإعدادات", a.getSupportActionBar().getTitle());
        assertEquals(View.LAYOUT_DIRECTION_LTR, a.getToolbar().getLayoutDirection());

        // Forcing left-to-right leaves another right-to-left language alone
        Locale device = Locale.getDefault();
        try {
            // With a Persian device locale and the UI following the device, the toolbar stays
            // right-to-left. The finally block restores the JVM locale for later tests.
            Locale.setDefault(new Locale("fa"));
            choose("ui_language", "device");
            assertEquals(View.LAYOUT_DIRECTION_RTL, settings.get().getToolbar().getLayoutDirection());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void tapEffectIsEnabledOnlyWithACountingStyle() {
        open();
        click("reading");
        // The default counter style "0" leaves tap_effect disabled. Style "1" enables it, and
        // going back to "0" disables it again.
        assertFalse(pref("tap_effect").isEnabled());
        choose("counter_style", "1");
        assertTrue(pref("tap_effect").isEnabled());
        choose("counter_style", "0");
        assertFalse(pref("tap_effect").isEnabled());
        assertEquals("0", sp.getString("counter_style", null));
        // A stored counting style enables it when the screen opens
        sp.edit().putString("counter_style", "2").commit();
        home();
        click("reading");
        assertTrue(pref("tap_effect").isEnabled());
    }

    @Test
    public void autoNextAzkarAndVibrationIntensityAreStored() {
        open();
        click("reading");
        click("azkar_auto_next");
        MaterialDialog list = dialog("azkar_auto_next");
        ListView rows = list.getListView();
        // The stored azkar come first and are unticked here, then a third one is ticked
        for (int i = 0; i < 3; i++)
            rows.getAdapter().getView(i, null, rows).performClick();
        // The zkr in the third row becomes the only stored index, written as its number alone.
        int picked = ((Zkr) rows.getAdapter().getItem(2)).getIndex();
        list.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(String.valueOf(picked), sp.getString("azkar_auto_next", null));
        assertEquals(title(picked), pref("azkar_auto_next").getSummary());

        ListView prefs = (ListView) screen().getView();
        View seekRow = prefs.getAdapter().getView(row(prefs, "vibration_intensity"), null, prefs);
        SeekBar bar = (SeekBar) seekRow.findViewById(R.id.seekbar);
        assertTrue(bar instanceof TintSeekbar);
        // setProgress alone stores nothing. The listener's onStopTrackingTouch, reached by
        // reflection, stores the value as a released drag would.
        bar.setProgress(40);
        ((SeekBar.OnSeekBarChangeListener) ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener"))
                .onStopTrackingTouch(bar);
        idle();
        assertEquals(40, sp.getInt("vibration_intensity", 0));
        assertEquals("40", pref("vibration_intensity").getSummary());
    }

    @Test
    public void dialogsAndEnabledStatesSurviveARotation() {
        open();
        click("appearance");
        click("toolbar_color");
        // The picker is open during the recreate. It is restored under the same tag, and its
        // positive button still saves the chosen colour.
        settings.recreate();
        MaterialDialog picker = dialog("toolbar_color");
        ((ColorCirclesGrid) picker.getCustomView()).setSelectedColorByIndex(2);
        picker.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(ctx.getResources().getIntArray(R.array.toolbar_colors)[2], sp.getInt("toolbar_color", 0));

        home();
        click("reading");
        click("azkar_auto_next");
        // The multi-choice list survives a recreate in the same way, and unticking the first
        // default leaves only "28".
        settings.recreate();
        MaterialDialog list = dialog("azkar_auto_next");
        list.getListView().getAdapter().getView(0, null, list.getListView()).performClick(); // unticks 27
        list.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("28", sp.getString("azkar_auto_next", null));
        assertFalse(pref("tap_effect").isEnabled()); // counting style "0"

        // Without dynamic times the sun's settings stay disabled
        home();
        click("notifications");
        settings.recreate();
        assertFalse(pref("sunrise_offset").isEnabled());
        assertFalse(pref("location").isEnabled());
    }

    @Test
    public void chosenFontIsUsedForThePageText() {
        open();
        click("appearance");
        // Fonts are stored by their asset file name, and the reader loads them from the fonts/
        // folder.
        choose("font", "DejaVuSans.ttf");
        assertEquals("DejaVuSans.ttf", sp.getString("font", null));
        ActivityContent content = Robolectric.buildActivity(ActivityContent.class,
                new Intent(ctx, ActivityContent.class).putExtra("zkr_index", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Typeface tf = ((TextView) content.findViewById(R.id.tv_text)).getTypeface();
        assertEquals("fonts/DejaVuSans.ttf", shadowOf(tf).getFontDescription().getFamilyName());
    }

    @Test
    public void summaryFollowsEachPreferenceType() {
        // Arabic UI, dynamic times on and a morning time of 17:05 are stored before the screen
        // opens.
        sp.edit().putString("ui_language", "ar").putBoolean("dynamic_times", true)
                .putString("morning_time", "1705").putString("dynamic_times_info", "info").commit();
        open();
        click("notifications");
        // Times read in twelve hours, in Arabic digits under the Arabic UI, auto only for dynamic ones
        assertEquals("٥:٠٥ م (تلقائي)", pref("morning_time").getSummary());
        // sleeping_time has no stored value, so its default of 22:00 shows in twelve-hour form.
        assertEquals("١٠:٠٠ م", pref("sleeping_time").getSummary());
        assertEquals("٤٥", pref("sunrise_offset").getSummary());
        assertEquals("info", pref("dynamic_times_info").getSummary());
        // The switch preference gets no summary.
        assertNull(pref("master_enable").getSummary());
        // Arabic digits are the western ones, kept as they are
        sp.edit().putBoolean("use_arabic_digits", true).commit();
        // Summaries are computed on each read, so the stored change shows without reopening the
        // screen.
        assertEquals("5:05 م (تلقائي)", pref("morning_time").getSummary());
        assertEquals("45", pref("sunrise_offset").getSummary());

        home();
        click("reading");
        CharSequence position = pref("counter_position").getSummary();
        // Storing "9" leaves the counter_position summary as it was, and an empty azkar_auto_next
        // gives an empty summary.
        sp.edit().putString("counter_position", "9").putString("azkar_auto_next", "").commit();
        assertEquals(position, pref("counter_position").getSummary());
        assertEquals("", pref("azkar_auto_next").getSummary());
    }
}
