/*
 * Base for the app's activities. onCreate sets the resource locale and then applies the theme that
 * matches the stored toolbar colour, both before the superclass creates the activity. After that
 * it sets the window background from a stored index. Subclasses call super.onCreate before
 * setContentView so that these settings reach their layouts, and they call getToolbar once their
 * layout contains a view with the id toolbar.
 */
package com.lorlevio.hisn_almuslim;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.lorlevio.hisn_almuslim.utils.Utils;

/**
 * Applies the UI language, the toolbar colour and the background colour from the settings before
 * any content is shown. The toolbar colour picks the theme whose colorPrimary it is.
 */
public abstract class ActivityBase extends AppCompatActivity {

    /**
     * Returns false here; a subclass can override it to return true.
     */
    public boolean hasDrawer() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.updateResourceLocale(this);

        SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(this);
        int toolbarColor = defaultSP.getInt(getString(R.string.pref_key_toolbar_color),
                ContextCompat.getColor(this, R.color.appcolor));
        int[] colors = getResources().getIntArray(R.array.toolbar_colors);
        TypedArray themes = getResources().obtainTypedArray(R.array.toolbar_themes);
        // Each entry of toolbar_colors is compared with the stored colour, and the theme at the
        // same index in toolbar_themes is applied, so the two arrays must be in the same order. If
        // no colour matches, no style is added and the current theme stays.
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == toolbarColor) {
                getTheme().applyStyle(themes.getResourceId(i, R.style.AppTheme), true);
                break;
            }
        }
        themes.recycle();

        // The style is applied before this call so that the theme is in place while the superclass
        // sets up the activity.
        super.onCreate(savedInstanceState);

        // The stored value is a string that holds an index into background_colors: the default "0"
        // picks the first colour, and "2" would pick the third.
        int background = Integer.parseInt(defaultSP.getString(getString(R.string.pref_key_background_color), "0"));
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getIntArray(R.array.background_colors)[background]));
    }

    public Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }
}
