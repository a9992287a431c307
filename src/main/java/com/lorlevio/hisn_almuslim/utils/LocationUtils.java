/*
 * Gets a single location fix and reports it through OnLocationUpdate. requestLocation checks the
 * fine-location permission and starts a LocationTask. In onPreExecute the task registers for GPS
 * and network updates and shows a progress dialog when the context is an ActivityBase. Its
 * background thread only sleeps until mDone is set. A location update, a disabled provider or a
 * user dismissal of the dialog goes through endProcess, which stops updates, closes the dialog,
 * reports any error and sets mDone so the thread returns.
 */
package com.lorlevio.hisn_almuslim.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.lorlevio.hisn_almuslim.ActivityBase;
import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.dialogs.BaseDialogFragment;
import com.lorlevio.hisn_almuslim.dialogs.MDFProgress;

public class LocationUtils {

    /**
     * Without permission the failure reaches the callback synchronously and no task is created;
     * the task checks again before each LocationManager call.
     */
    public static void requestLocation(Context context, OnLocationUpdate callback) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            LocationTask task = new LocationTask(context, callback);

            task.execute();

        } else callback.onLocationFail(ERROR_PERMISSION_NOT_GRANTED);
    }

    private static class LocationTask extends AsyncTask<String, Integer, String> implements
            BaseDialogFragment.DialogFragmentListener, LocationListener {
        private MDFProgress mDialog;
        private OnLocationUpdate mCallback;
        private Context mContext;

        private LocationManager mLocMan;

        /**
         * Lets onDialogDismiss tell endProcess's own dismissal apart from one by the user.
         */
        private boolean mDismissedProgrammatically = false;
        /**
         * volatile because endProcess sets it on the main thread while doInBackground polls it on
         * the worker thread.
         */
        private volatile boolean mDone = false;

        public LocationTask(Context appContext, OnLocationUpdate callback) {
            mContext = appContext;
            mCallback = callback;
            mLocMan = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // Built up front so endProcess can always check isAdded, even when the dialog was
            // never shown; registering the listener routes dismissals to onDialogDismiss.
            mDialog = MDFProgress.newInstance(mContext.getString(R.string.location_progress_text));
            mDialog.setCancelable(false);
            mDialog.setDialogFragmentListener(this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                boolean gpsEnabled = mLocMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = mLocMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // Zero time and distance limits ask for updates as often as the provider gives
                // them; both providers share this listener, so whichever reports first ends the
                // request.
                if (gpsEnabled) mLocMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

                if (networkEnabled) mLocMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);

                // endProcess runs before doInBackground starts, so the loop sees mDone already set
                // and returns at once.
                if (!gpsEnabled && !networkEnabled) {
                    endProcess(ERROR_PROVIDERS_NOT_AVAILABLE);
                } else if (mContext instanceof ActivityBase) {
                    FragmentManager fm = ((ActivityBase) mContext).getSupportFragmentManager();
                    mDialog.show(fm, "progress dialog");
                }
            } else {
                endProcess(ERROR_PERMISSION_NOT_GRANTED);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // keep the task alive until a location arrives or the process is ended
            while (!mDone) {
                try {
                    // Polling every 500 ms means the background thread ends within about half a
                    // second of mDone being set.
                    Thread.sleep(500);
                } catch (Exception e) {
                    Log.e(LocationTask.class.getSimpleName(), e.getMessage());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
        }

        @Override
        public void onDialogDismiss(BaseDialogFragment dialog, String tag) {
            // Set by endProcess just before its own dismissal, so only a user dismissal reports
            // ERROR_USER_DISMISSAL.
            if (mDismissedProgrammatically) return;

            endProcess(ERROR_USER_DISMISSAL);
        }

        @Override
        public void onDialogButtonClick(BaseDialogFragment dialog, String tag, DialogAction button) {}

        @Override
        public void onLocationChanged(Location location) {
            // The coordinates are delivered first; endProcess then runs with ERROR_NOTHING, so no
            // failure follows a success.
            mCallback.onLocationUpdate(location.getLatitude(), location.getLongitude());

            endProcess();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            // Either provider turning off ends the whole request, even if the other is still on.
            endProcess(ERROR_PROVIDERS_NOT_AVAILABLE);
        }

        public void endProcess() {
            endProcess(ERROR_NOTHING);
        }

        public void endProcess(int error) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                mLocMan.removeUpdates(this);
            }

            if (mDialog.isAdded()) {
                // The flag is set first so the resulting onDialogDismiss does not report a user
                // dismissal. The state loss is allowed, so a fix after the activity state is saved
                // still closes the dialog; other errors are only logged.
                mDismissedProgrammatically = true;
                try {
                    mDialog.dismissAllowingStateLoss();
                } catch (Exception e) {
                    Log.e(LocationUtils.class.getSimpleName(), e.getMessage());
                }
            }

            // Error 0 is never sent to onLocationFail; any other code is sent once per endProcess
            // call.
            if (error != ERROR_NOTHING) mCallback.onLocationFail(error);

            mDone = true;
        }
    }

    /**
     * Codes handed to OnLocationUpdate.onLocationFail.
     */
    public static final int
            ERROR_NOTHING = 0,
            ERROR_PERMISSION_NOT_GRANTED = 1,
            ERROR_PROVIDERS_NOT_AVAILABLE = 2,
            ERROR_USER_DISMISSAL = 3;

    public interface OnLocationUpdate {
        void onLocationUpdate(double latitude, double longitude);
        void onLocationFail(int error);
    }
}
