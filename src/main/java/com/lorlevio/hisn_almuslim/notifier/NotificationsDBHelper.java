/*
 * Opens notifications.db and defines its two tables. The notifications table holds one row per
 * notification, keyed by n_id. The indices table links an n_id to zkr indices, and its primary key
 * on the pair means the same pair cannot be stored twice.
 */
package com.lorlevio.hisn_almuslim.notifier;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationsDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "notifications.db";
    public static final int VERSION = 1;

    public static final String CREATE_TABLE_NOTIFICATIONS = "CREATE TABLE notifications (n_id INTEGER PRIMARY KEY, title VARCHAR(100), message VARCHAR(250), day_minutes INTEGER, interval INTEGER, icon VARCHAR(20), ringtone VARCHAR(250), alarm_type INTEGER, enabled TINYINT(1));";
    public static final String CREATE_TABLE_INDICES = "CREATE TABLE indices(n_id INTEGER, zkr_index INTEGER, PRIMARY KEY(n_id, zkr_index));";

    public NotificationsDBHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_NOTIFICATIONS);
        db.execSQL(CREATE_TABLE_INDICES);
    }

    /**
     * An upgrade drops both tables and recreates them empty, so every saved notification is lost
     * whenever VERSION is raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS notifications");
        db.execSQL("DROP TABLE IF EXISTS indices");
        db.execSQL(CREATE_TABLE_NOTIFICATIONS);
        db.execSQL(CREATE_TABLE_INDICES);
    }
}
