/*
 * Builds and posts a notification from the extras of a broadcast whose keys are defined in
 * NotifierUtils. The extras give an id, title, message, icon, ringtone and an optional array of
 * zkr indices. For the morning, evening, sleeping and repeating ids, the stored title and message
 * are replaced by strings from the app's resources. When indices are present, tapping the
 * notification opens ActivityMain on one of them chosen at random.
 */
package com.lorlevio.hisn_almuslim.notifier;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.lorlevio.hisn_almuslim.ActivityMain;
import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.utils.Utils;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        int notificationId = bundle.getInt(NotifierUtils.KEY_ID);
        CharSequence title = bundle.getCharSequence(NotifierUtils.KEY_TITLE);
        CharSequence message = bundle.getCharSequence(NotifierUtils.KEY_MESSAGE);
        int iconResId = bundle.getInt(NotifierUtils.KEY_ICON_RES_ID);
        int[] zkrIndices = bundle.getIntArray(NotifierUtils.KEY_ZKR_INDICES);
        // The ringtone arrives as a string and is parsed into the Uri used as the notification
        // sound.
        Uri defaultRingtoneUri = Uri.parse(bundle.getString(NotifierUtils.KEY_RINGTONE_URI_STRING));

        // This runs before the getString calls below, so those lookups use the locale that Utils
        // sets on the resources.
        Utils.updateResourceLocale(context);

        // Ids not listed here keep the title and message taken from the extras.
        switch (notificationId) {
            case NotifierUtils.ID_MORNING:
                title = context.getString(R.string.notif_title_morning);
                message = context.getString(R.string.notif_message_morning);
                break;
            case NotifierUtils.ID_EVENING:
                title = context.getString(R.string.notif_title_evening);
                message = context.getString(R.string.notif_message_evening);
                break;
            case NotifierUtils.ID_SLEEPING:
                title = context.getString(R.string.notif_title_sleeping);
                message = context.getString(R.string.notif_message_sleeping);
                break;
            case NotifierUtils.ID_REPEATING:
                String[] titles = context.getResources().getStringArray(R.array.notif_titles_repeatable);
                // Math.random() is in [0, 1), so the scaled and truncated value is always a valid
                // index; with 5 titles a draw of 0.93 gives 4.4, which becomes index 4. The
                // message then tells the user whether a tap opens a random zkr or only dismisses.
                title = titles[(int)(Math.random() * titles.length)];
                if (zkrIndices == null || zkrIndices.length < 1)
                    message = context.getString(R.string.notif_message_repeat_click_to_dismiss);
                else
                    message = context.getString(R.string.notif_message_repeat_show_random);
                break;
        }

        SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(context);
        NotificationManager man = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(iconResId)
                .setContentTitle(title)
                .setContentText(message)
                .setSound(defaultRingtoneUri)
                .setAutoCancel(true);
        // The accent color is applied only from Lollipop on. It comes from the toolbar color
        // preference, or from the app color when that preference is unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setColor(defaultSP.getInt(
                context.getString(R.string.pref_key_toolbar_color), ContextCompat.getColor(context, R.color.appcolor)));

        if (zkrIndices != null && zkrIndices.length > 0) {
            // The zkr is drawn the same way as the title. The notification id is also the
            // PendingIntent request code, and FLAG_UPDATE_CURRENT replaces the extras of an
            // existing intent with that code, so the newly drawn index is the one that opens.
            int selectedZkrIndex = zkrIndices[(int)(Math.random() * zkrIndices.length)];
            Intent activityLaunchIntent = new Intent(context, ActivityMain.class);
            activityLaunchIntent.putExtra(ActivityMain.KEY_ZKR_INDEX, selectedZkrIndex);
            activityLaunchIntent.putExtra(ActivityMain.KEY_LAUNCHED_FROM_NOTIFICATION, true);
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, activityLaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // Posting with the same id replaces the earlier notification of that kind instead of
        // adding a second one.
        man.notify(notificationId, builder.build());
    }
}
