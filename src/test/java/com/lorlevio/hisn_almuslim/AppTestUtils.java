package com.lorlevio.hisn_almuslim;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lorlevio.hisn_almuslim.azkarengine.AzkarDataSource;
import com.lorlevio.hisn_almuslim.azkarengine.AzkarUtils;
import com.lorlevio.hisn_almuslim.notifier.NotificationsDataSource;
import com.lorlevio.hisn_almuslim.notifier.NotifierUtils;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields between tests while each test gets a new application: the
 * app's caches are emptied so that no test sees another's database.
 */
public class AppTestUtils {

    public static void resetCaches() {
        // The fields are reached by name, so renaming any of them makes this throw a
        // RuntimeException.
        try {
            for (String name : new String[]{"sAzkar", "sAzkarLinks", "sBookmarkLinks", "sHistoryLinks"})
                clear(AzkarUtils.class, name);
            clear(AzkarDataSource.class, "sDataSource");
            clear(NotificationsDataSource.class, "sDataSource");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Accessible directly, so no reflection is needed.
        NotifierUtils.sNotifications = null;
    }

    private static void clear(Class<?> c, String name) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver sets the static field.
        field.set(null, null);
    }

    // As if the app had run before: no intro, no drawer hint, no changelog, no share invitation yet
    public static void launchedBefore(Context context) {
        // commit writes synchronously, so the values are in place before the activity reads them.
        // Long.MAX_VALUE puts the share dialog time beyond any clock.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("last_launched_version", 12)
                .putBoolean("user_learned_drawer", true)
                .putBoolean("reminders_initialized", true)
                .putLong("share_dialog_time", Long.MAX_VALUE)
                .commit();
    }
}
