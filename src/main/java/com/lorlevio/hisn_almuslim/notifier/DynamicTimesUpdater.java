/*
 * Broadcast receiver that, on any broadcast it receives, has NotifierUtils recompute the dynamic
 * notification times.
 */
package com.lorlevio.hisn_almuslim.notifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DynamicTimesUpdater extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotifierUtils.updateDynamicTimes(context);
    }
}
