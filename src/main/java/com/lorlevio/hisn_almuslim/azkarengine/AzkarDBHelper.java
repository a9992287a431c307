/*
 * Defines and migrates the SQLite schema for the user's own data: bookmarks keyed by zkr index and
 * page, a timestamped visit history, and tags. onCreate builds the three tables on a fresh
 * install. onUpgrade rebuilds everything from scratch for versions below 4, or moves version 4 to
 * 5 by adding page_index and rebuilding bookmarks with a two-column key while keeping its rows.
 */
package com.lorlevio.hisn_almuslim.azkarengine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AzkarDBHelper extends SQLiteOpenHelper {
    public static final int VERSION = 5;
    public static final String DATABASE_NAME = "azkar.db";

    /**
     * The two-column primary key makes each (zkr_index, page_index) pair unique, so inserting the
     * same pair twice fails with a constraint error.
     */
    public static final String CREATE_TABLE_BOOKMARKS = "CREATE TABLE bookmarks "
            + "(zkr_index INTEGER, page_index INTEGER DEFAULT 0, "
            + "PRIMARY KEY(zkr_index, page_index));";

    public static final String CREATE_TABLE_HISTORY = "CREATE TABLE history "
            + "(h_id INTEGER PRIMARY KEY AUTOINCREMENT, visit_time TIMESTAMP "
            + "DEFAULT CURRENT_TIMESTAMP, zkr_index INT);";

    public static final String CREATE_TABLE_TAGS = "CREATE TABLE tags "
            + "(t_id INTEGER PRIMARY KEY AUTOINCREMENT, tag_name VARCHAR(20), "
            + "zkr_index INT);";

    public AzkarDBHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_BOOKMARKS);
        db.execSQL(CREATE_TABLE_HISTORY);
        db.execSQL(CREATE_TABLE_TAGS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped and recreated here, including ones no longer created, so
        // bookmarks and history from these versions are not kept.
        if (oldVersion < 4) {
            db.execSQL("DROP TABLE IF EXISTS azkar");
            db.execSQL("DROP TABLE IF EXISTS tags");
            db.execSQL("DROP TABLE IF EXISTS content");
            db.execSQL("DROP TABLE IF EXISTS history");
            db.execSQL("DROP TABLE IF EXISTS bookmarks");
            db.execSQL(CREATE_TABLE_BOOKMARKS);
            db.execSQL(CREATE_TABLE_HISTORY);
            db.execSQL(CREATE_TABLE_TAGS);
        }

        if (oldVersion == 4 && newVersion == 5) {
            // SQLite cannot add a primary key through ALTER, so the column is added, the table
            // renamed, the new keyed table created and the rows copied across; old rows get
            // page_index 0 from the column default.
            db.execSQL("ALTER TABLE bookmarks "
                    + "ADD page_index INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE bookmarks "
                    + "RENAME TO bookmarks_old;");
            db.execSQL(CREATE_TABLE_BOOKMARKS);
            db.execSQL("INSERT INTO bookmarks (zkr_index, page_index) "
                    + "SELECT zkr_index, page_index "
                    + "FROM bookmarks_old;"
            );
        }

        Log.i(AzkarDBHelper.class.getSimpleName(), DATABASE_NAME
                + " updated from " + oldVersion + " to " + newVersion);
    }
}
