/*
 * Saves ZkrNotification objects to notifications.db through NotificationsDBHelper and reads them
 * back. getMe hands out one shared instance. addNotification and getNotifications each call open
 * themselves, so callers need not, and close shuts the helper's database until the next call
 * reopens it. Saving replaces any earlier rows for the same id in both tables. Loading rebuilds
 * each notification together with its zkr indices, using one extra query per notification.
 */
package com.lorlevio.hisn_almuslim.notifier;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NotificationsDataSource {

    private static NotificationsDataSource sDataSource;

    private static final String TAG = NotificationsDataSource.class.getSimpleName();

    private SQLiteDatabase mDatabase;
    private NotificationsDBHelper mHelper;

    public NotificationsDataSource(Context context) {
        mHelper = new NotificationsDBHelper(context);
    }

    /**
     * The instance is created on the first call with the given context, and later calls ignore
     * their context argument.
     */
    public static NotificationsDataSource getMe(Context context) {
        if (sDataSource == null)
            sDataSource = new NotificationsDataSource(context);
        return sDataSource;
    }

    /**
     * getWritableDatabase creates the file on first use, or upgrades it, through the helper's
     * onCreate and onUpgrade.
     */
    public void open() {
        mDatabase = mHelper.getWritableDatabase();
    }

    public void close() {
        mHelper.close();
        Log.i(TAG, "notifications.db closed.");
    }

    public void addNotification(ZkrNotification zkrNotification) {
        open();

        String query;
        // Deleting first makes this act as a replace: saving id 3 again drops its old indices, so
        // the new array replaces the old one instead of being merged into it.
        query = "DELETE FROM indices WHERE n_id=" + zkrNotification.getId();
        mDatabase.execSQL(query);
        query = "DELETE FROM notifications WHERE n_id=" + zkrNotification.getId();
        mDatabase.execSQL(query);

        query = "INSERT INTO notifications (n_id, title, message, day_minutes, interval, icon, ringtone, alarm_type, enabled) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        // Values are passed as bind arguments, the text fields go in as plain strings, and enabled
        // is stored as 1 or 0 to fit the TINYINT column.
        mDatabase.execSQL(query, new Object[]{
                zkrNotification.getId(),
                String.valueOf(zkrNotification.getTitle()),
                String.valueOf(zkrNotification.getMessage()),
                zkrNotification.getDayMinutes(),
                zkrNotification.getInterval(),
                String.valueOf(zkrNotification.getIcon()),
                String.valueOf(zkrNotification.getRingtoneUriString()),
                zkrNotification.getAlarmType(),
                (zkrNotification.isEnabled() ? 1 : 0)});

        if (zkrNotification.getZkrIndices() != null) {
            // From Jelly Bean on, all indices go in one multi-row INSERT; id 7 with indices {2, 5}
            // builds "INSERT INTO indices (n_id, zkr_index) VALUES (7, 2), (7, 5)". Older versions
            // insert one row per index.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                query = "";
                int notId = zkrNotification.getId();
                for(int i = 0; i < zkrNotification.getZkrIndices().length; i++) {
                    int index = zkrNotification.getZkrIndices()[i];
                    // An empty index array leaves the query empty, and nothing is executed.
                    if (i == 0) query = "INSERT INTO indices (n_id, zkr_index) VALUES (" + notId + ", " + index + ")";
                    else query += ", (" + notId + ", " + index + ")";
                }
                if (!query.isEmpty()) mDatabase.execSQL(query);
            } else {
                int notId = zkrNotification.getId();
                // Each pair goes through SQLiteDatabase.insert, which returns -1 when a row is
                // rejected, such as a pair repeated against the primary key, instead of throwing.
                for (int i = 0; i < zkrNotification.getZkrIndices().length; i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("n_id", notId);
                    cv.put("zkr_index", zkrNotification.getZkrIndices()[i]);
                    mDatabase.insert("indices", null, cv);
                }
            }
        }

        Log.i(TAG, "Notification with the id " + zkrNotification.getId() + " is added to the database");
    }

    public List<ZkrNotification> getNotifications() {
        open();
        List<ZkrNotification> nots = new ArrayList<>();
        String query = "SELECT * FROM notifications";
        // Columns are looked up by name with getColumnIndex, so their order in the table does not
        // affect reading.
        Cursor cursor = mDatabase.rawQuery(query, null);
        while (cursor.moveToNext()) {
            CharSequence title = cursor.getString(cursor.getColumnIndex("title"));
            CharSequence message = cursor.getString(cursor.getColumnIndex("message"));
            int dayMinutes = cursor.getInt(cursor.getColumnIndex("day_minutes"));
            long interval = cursor.getLong(cursor.getColumnIndex("interval"));
            int id = cursor.getInt(cursor.getColumnIndex("n_id"));
            String ringtoneUriString = cursor.getString(cursor.getColumnIndex("ringtone"));
            String icon = cursor.getString(cursor.getColumnIndex("icon"));
            int alarmType = cursor.getInt(cursor.getColumnIndex("alarm_type"));
            boolean enabled = cursor.getInt(cursor.getColumnIndex("enabled")) != 0;

            String indicesQuery = "SELECT zkr_index FROM indices WHERE n_id=" + id;
            Cursor indicesCursor = mDatabase.rawQuery(indicesQuery, null);
            // The array is sized from the row count of the index query, so it holds exactly the
            // rows stored for this id.
            int[] indices = new int[indicesCursor.getCount()];
            int i = 0;
            while (indicesCursor.moveToNext()) {
                indices[i++] = indicesCursor.getInt(indicesCursor.getColumnIndex("zkr_index"));
            }
            indicesCursor.close();

            ZkrNotification not = new ZkrNotification(id, title, message, icon);
            not.setAlarmType(alarmType);
            not.setDayMinutes(dayMinutes);
            not.setInterval(interval);
            not.setRingtoneUriString(ringtoneUriString);
            // An empty set of indices comes back as null. addNotification writes no index rows for
            // either a null or an empty array, so both read back as null.
            not.setZkrIndices(indices.length == 0 ? null : indices);
            not.setEnabled(enabled);

            nots.add(not);
        }

        cursor.close();
        Log.i(TAG, cursor.getCount() + " notifications retrieved from the database");
        return nots;
    }
}
