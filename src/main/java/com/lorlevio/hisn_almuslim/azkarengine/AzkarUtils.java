/*
 * Keeps process-wide caches of the parsed azkar and of the stored bookmarks and history, each
 * loaded lazily on first access. Every bookmark or history change edits the cached list and then
 * writes the same change through AzkarDataSource, so the lists stay in step with the database
 * without being queried again. The lists are static and shared by every caller.
 */
package com.lorlevio.hisn_almuslim.azkarengine;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class AzkarUtils {
    /**
     * sAzkar and sAzkarLinks are always filled together in getAzkar.
     */
    private static List<Zkr> sAzkar;

    private static List<Object> sAzkarLinks;
    private static List<Object> sBookmarkLinks;
    private static List<Object> sHistoryLinks;

    public static List<Zkr> getAzkar(Context context) {
        if (sAzkar == null) {
            AzkarPullParser azkarParser = new AzkarPullParser(context);
            sAzkar = azkarParser.parseAzkar();
            // One link per zkr, each pointing at page 0.
            sAzkarLinks = new ArrayList<>(sAzkar.size());
            for (Zkr zkr : sAzkar) {
                sAzkarLinks.add(new PageLink(zkr.getIndex()));
            }
        }
        return sAzkar;
    }

    public static Zkr getZkr(Context context, PageLink link) {
        // The zkr index doubles as a list position, because the parser numbers entries from 0 in
        // order.
        return getAzkar(context).get(link.getZkrIndex());
    }

    public static List<Object> getAzkarLinks(Context context) {
        if (sAzkarLinks == null) {
            getAzkar(context);
        }
        return sAzkarLinks;
    }

    public static List<Object> getBookmarkLinks(Context context) {
        if (sBookmarkLinks == null) {
            sBookmarkLinks = AzkarDataSource.getMe(context).getBookmarks();
        }
        return sBookmarkLinks;
    }

    public static List<Object> getHistoryLinks(Context context) {
        if (sHistoryLinks == null) {
            sHistoryLinks = AzkarDataSource.getMe(context).getHistoryInfo();
        }
        return sHistoryLinks;
    }

    public static void addBookmarkLink(Context context,
                                       int zkrIndex, int page) {
        // An existing identical bookmark returns early, so the database is not touched.
        for (Object obj : getBookmarkLinks(context)) {
            PageLink link = (PageLink) obj;
            if (link.getZkrIndex() == zkrIndex &&
                    link.getPageIndex() == page) {
                return;
            }
        }

        // Finds the first entry whose zkr index is greater than or equal to the new one, which
        // keeps the list sorted as getBookmarks returns it; with zkr indices 2, 5 and 9 and a new
        // 5, index becomes 1, before the existing 5 whatever its page.
        int index = 0;
        for (Object obj : getBookmarkLinks(context)) {
            PageLink link = (PageLink) obj;
            if (zkrIndex <= link.getZkrIndex()) {
                break;
            }
            index++;
        }

        getBookmarkLinks(context).add(index, new PageLink(zkrIndex, page));
        AzkarDataSource.getMe(context).addBookmark(zkrIndex, page);
    }

    public static void removeBookmarkLink(Context context,
                                          int zkrIndex, int page) {
        for (Object obj : getBookmarkLinks(context)) {
            PageLink link = (PageLink) obj;
            if (link.getZkrIndex() == zkrIndex &&
                    link.getPageIndex() == page) {
                // The loop stops right after the removal, so iteration never continues over the
                // changed list.
                getBookmarkLinks(context).remove(obj);
                break;
            }
        }

        // The database delete runs even when no matching entry was cached.
        AzkarDataSource.getMe(context).removeBookmark(zkrIndex, page);
    }

    public static void updateBookmark(Context context,
                                      int zkrIndex, int page, boolean add) {
        if (add) {
            addBookmarkLink(context, zkrIndex, page);
        } else {
            removeBookmarkLink(context, zkrIndex, page);
        }
    }

    public static void addHistoryLink(Context context, int zkrIndex) {
        // An earlier entry for the same zkr is removed and a new one added at the front, so the
        // list stays newest first with one entry per zkr, like the grouped history query.
        for (Object obj : getHistoryLinks(context)) {
            PageLink link = (PageLink) obj;
            if (link.getZkrIndex() == zkrIndex) {
                getHistoryLinks(context).remove(obj);
                break;
            }
        }

        PageLinkHistory recent = new PageLinkHistory();
        recent.setZkrIndex(zkrIndex);
        // Seconds, because setVisitTime multiplies by 1000.
        recent.setVisitTime(System.currentTimeMillis() / 1000);
        getHistoryLinks(context).add(0, recent);
        AzkarDataSource.getMe(context).addToHistory(zkrIndex);
    }

    public static void removeHistoryLinks(Context context) {
        AzkarDataSource.getMe(context).clearHistory();
        getHistoryLinks(context).clear();
    }

    public static int[] getAzkarIndices(Context context) {
        int[] result = new int[getAzkar(context).size()];
        int i = 0;
        for (Zkr zkr : getAzkar(context)) {
            result[i++] = zkr.getIndex();
        }
        return result;
    }

    /**
     * Iterates sAzkar directly, so getAzkar must have run before this is called.
     */
    public static void fixAzkarState(Context context) {
        SharedPreferences azkarPreference = context.getSharedPreferences
                ("azkar_preferences", Context.MODE_PRIVATE);

        int oldBmIndex = 0;
        for (Zkr z : sAzkar) {
            // old preference keys are offset by one from the zkr position
            boolean oldIsBookmarked = azkarPreference.getBoolean
                    ("starred_zkr" + (oldBmIndex++ - 1), false);
            // Each old bookmark is carried over at page 0; with the offset, the first zkr reads
            // key starred_zkr-1 and the second reads starred_zkr0.
            if (oldIsBookmarked) {
                updateBookmark(context, z.getIndex(), 0, true);
            }
        }
    }
}
