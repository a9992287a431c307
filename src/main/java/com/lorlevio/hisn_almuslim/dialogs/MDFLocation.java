/*
 * Collects a latitude and longitude either from the LocationsSpinner selection or from a
 * LocationUtils request started by the detect button. Both routes store their result through
 * onLocationSelected, so whichever reports last wins. The caller reads the result with getLatitude
 * and getLongitude. A detected location also rewrites the message text, while a failed detection
 * only shows a toast. A null title or message falls back to the default strings.
 */
package com.lorlevio.hisn_almuslim.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.components.LocationsSpinner;
import com.lorlevio.hisn_almuslim.prefs.LocationPreference;
import com.lorlevio.hisn_almuslim.utils.LocationUtils;

/**
 * Asks for a location: a country from the list, or one detected by the device. The latitude and
 * longitude stay 0, 0 until either is set.
 */
public class MDFLocation extends BaseDialogFragment implements LocationsSpinner.OnLocationSelectedListener,
        LocationUtils.OnLocationUpdate, View.OnClickListener {

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";

    /**
     * Both default to 0 and are always replaced together.
     */
    private double mLatitude, mLongitude;
    private TextView mMessageTv;

    public static MDFLocation newInstance() {
        // A null title and message select the default texts in onCreateDialog.
        return newInstance(null, null);
    }

    public static MDFLocation newInstance(String title, String message) {
        MDFLocation instance = new MDFLocation();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        instance.setArguments(args);
        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(KEY_TITLE);
        String message = getArguments().getString(KEY_MESSAGE);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(title != null ? title : getString(R.string.location_dialog_title))
                .positiveText(R.string.dialog_positive_text_ok)
                .negativeText(R.string.dialog_negative_text_cancel)
                .customView(R.layout.dialog_location, true);
        // The custom view is available only on the built dialog, so its child views are looked up
        // after enhancedBuild.
        MaterialDialog dialog = enhancedBuild(builder);
        View root = dialog.getCustomView();
        mMessageTv = (TextView) root.findViewById(R.id.tv_message);
        mMessageTv.setText(message != null ? message : getString(R.string.location_dialog_message));
        ((LocationsSpinner) root.findViewById(R.id.spinner)).setOnLocationSelectedListener(this);
        root.findViewById(R.id.btn_detect).setOnClickListener(this);
        return dialog;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public void onLocationSelected(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    // Detect button
    @Override
    public void onClick(View v) {
        // The result comes back through onLocationUpdate or onLocationFail.
        LocationUtils.requestLocation(getActivity(), this);
    }

    @Override
    public void onLocationUpdate(double latitude, double longitude) {
        // Stores the detected point the same way as a spinner choice, so getLatitude and
        // getLongitude return it.
        onLocationSelected(latitude, longitude);
        // The [auto] placeholder is replaced with LocationPreference's text for the detected
        // point.
        mMessageTv.setText(getString(R.string.location_detected)
                .replace("[auto]", LocationPreference.generateValue(latitude, longitude)));
    }

    @Override
    public void onLocationFail(int error) {
        int message;
        // Permission and provider errors each have their own message; any other error code is
        // reported as dismissed.
        switch (error) {
            case LocationUtils.ERROR_PERMISSION_NOT_GRANTED:
                message = R.string.location_error_permission;
                break;
            case LocationUtils.ERROR_PROVIDERS_NOT_AVAILABLE:
                message = R.string.location_error_providers;
                break;
            default:
                message = R.string.location_error_dismissed;
                break;
        }
        // Only a toast is shown; the dialog stays open and the stored point is unchanged.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
}
