/*
 * Sets up the about screen after the shared setup in ActivityBase: the toolbar gets an up arrow
 * and a title, the installed version name is put into the version text, and both buttons send
 * clicks to this class's onClick, which opens the licence or changelog dialog through Utils.
 */
package com.lorlevio.hisn_almuslim;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lorlevio.hisn_almuslim.utils.TextUtils;
import com.lorlevio.hisn_almuslim.utils.Utils;

/**
 * The app's name and version, with its licence and changelog.
 */
public class ActivityAbout extends ActivityBase implements View.OnClickListener {

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        setSupportActionBar(getToolbar());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.about);

        // Stays empty if the package lookup fails, so [v] is replaced with nothing and the screen
        // still shows.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.tv_version)).setText(
                TextUtils.convertDigits(this, getString(R.string.version).replace("[v]", versionName), true));

        findViewById(R.id.btn_license).setOnClickListener(this);
        findViewById(R.id.btn_changelog).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons have this listener, so any click that is not on the licence button
        // is treated as the changelog button.
        if (v.getId() == R.id.btn_license)
            Utils.showLicenseDialog(this);
        else
            Utils.showChangelogDialog(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen and returns to whatever screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
