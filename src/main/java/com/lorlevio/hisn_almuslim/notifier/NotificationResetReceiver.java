package com.lorlevio.hisn_almuslim.notifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot: on boot the enabled reminders are set again. NotifierUtils
 * disables this receiver while the reminders are switched off.
 */
public class NotificationResetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions reaching this receiver are ignored, and only the boot broadcast sets the
        // reminders again.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            NotifierUtils.enableAll(context);
    }
}
