/*
 * Reads and writes bookmarks, tags and visit history through SQL on the helper's database. Each
 * data method calls open() first, so callers never open it themselves, while close() closes the
 * helper's database. getMe hands out one shared instance built from the first context it receives.
 * Bookmark and history rows come back as PageLink and PageLinkHistory objects in a List<Object>.
 */
package com.lorlevio.hisn_almuslim.azkarengine;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AzkarDataSource {
    private static final String TAG = AzkarDataSource.class.getSimpleName();
    /**
     * Set once by getMe; contexts passed on later calls are ignored.
     */
    private static AzkarDataSource sDataSource;
    private SQLiteDatabase mDatabase;
    private AzkarDBHelper mHelper;

    public AzkarDataSource(Context context) {
        mHelper = new AzkarDBHelper(context);
    }

    public static AzkarDataSource getMe(Context context) {
        if (sDataSource == null) {
            sDataSource = new AzkarDataSource(context);
        }
        return sDataSource;
    }

    public void open() {
        // The first call runs the helper's onCreate or onUpgrade; later calls return the already
        // open database.
        mDatabase = mHelper.getWritableDatabase();
    }

    public void close() {
        mHelper.close();
        Log.i(TAG, AzkarDBHelper.DATABASE_NAME + " closed.");
    }

    public void addBookmark(int zkrIndex, int pageIndex) {
        open();
        String query = "INSERT INTO bookmarks (zkr_index, page_index) "
                + "VALUES (" + zkrIndex + ", " + pageIndex + ");";
        // Adding a pair that already exists breaks the primary key; the exception is logged
        // instead of thrown, so a repeated add leaves the table unchanged.
        try  {
            mDatabase.execSQL(query);
            Log.i(TAG, "zkr " + zkrIndex + " at " + pageIndex +
                    " is added to bookmarks");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void removeBookmark(int zkrIndex, int pageIndex) {
        open();
        String query = "DELETE FROM bookmarks "
                + "WHERE zkr_index=" + zkrIndex
                + " AND page_index=" + pageIndex;
        mDatabase.execSQL(query);
        Log.i(TAG, "zkr " + zkrIndex + " at " + pageIndex +
                " is removed from bookmarks");
    }

    public static final String[] GET_BOOKMARKS_COLUMNS = new String[]{
        "zkr_index", "page_index"
    };

    public List<Object> getBookmarks() {
        open();
        // Rows come back sorted by zkr_index ascending, and AzkarUtils keeps its cached list in
        // this same order when it inserts.
        Cursor cursor = mDatabase.query("bookmarks",
                GET_BOOKMARKS_COLUMNS, null, null, null, null, "zkr_index");

        List<Object> result = new ArrayList<>();

        // An empty table yields an empty list, not null.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                PageLink info = new PageLink();
                info.setZkrIndex(cursor.getInt(cursor.getColumnIndex("zkr_index")));
                info.setPageIndex(cursor.getInt(cursor.getColumnIndex("page_index")));
                result.add(info);
            }
        }

        cursor.close();
        return result;
    }

    public void addTag(String tag, int zkrIndex) {
        open();
        String query = "INSERT INTO tags (tag_name, zkr_index) "
                + "VALUES (?, ?)";
        // The tag name is passed as a bound argument, not concatenated into the SQL.
        mDatabase.execSQL(query, new Object[]{tag, zkrIndex});
        Log.d(TAG, "tag " + tag + " is added for " + zkrIndex);
    }

    public void removeTag(int tagId) {
        open();
        String query = "DELETE FROM tags "
                + "WHERE t_id=" + tagId;
        mDatabase.execSQL(query);
        Log.d(TAG, "tag " + tagId + " is removed");
    }

    public void addToHistory(int zkrIndex) {
        open();
        String query = "INSERT INTO history (zkr_index) "
                + "values (" + zkrIndex + ");";
        mDatabase.execSQL(query);
        Log.d(TAG, "zkr " + zkrIndex + " is added to history");
    }

    public void clearHistory() {
        open();
        mDatabase.execSQL("DELETE FROM history;");
        Log.d(TAG, "history table is cleared");
    }

    public int getHistoryVisitCount(int zkrIndex) {
        open();
        int result = 0;
        // COUNT(*) always returns exactly one row, which holds 0 when the zkr was never visited.
        Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) AS vc "
                + "FROM history WHERE zkr_index=" + zkrIndex, null);
        if (cursor.moveToNext()) {
            result = cursor.getInt(cursor.getColumnIndex("vc"));
        }

        cursor.close();
        return result;
    }

    /**
     * strftime('%s', ...) turns the stored timestamp into Unix seconds, which is read back as an
     * int.
     */
    public static final String[] GET_HISTORY_COLUMNS = new String[]{
        "zkr_index", "strftime('%s', visit_time) as vt"
    };

    public List<Object> getHistoryInfo() {
        open();
        // Grouping by zkr_index gives one row per zkr, ordered newest first by vt.
        Cursor cursor = mDatabase.query("history", GET_HISTORY_COLUMNS,
                null, null, "zkr_index", null, "vt DESC");

        List<Object> result = new ArrayList<>();

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                PageLinkHistory recent = new PageLinkHistory();
                recent.setZkrIndex(cursor.getInt(cursor.getColumnIndex("zkr_index")));
                // setVisitTime takes seconds and stores milliseconds.
                recent.setVisitTime(cursor.getInt(cursor.getColumnIndex("vt")));
                result.add(recent);
            }
        }

        cursor.close();
        return result;
    }
}
