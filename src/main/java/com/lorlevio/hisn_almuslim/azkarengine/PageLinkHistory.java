/*
 * A PageLink that also records when its zkr was visited, stored in milliseconds, together with a
 * formatter that renders this as a relative day or a date followed by the time. Days are compared
 * as whole local day numbers first, and the calendar is then moved to the visit time to read its
 * date and clock fields.
 */
package com.lorlevio.hisn_almuslim.azkarengine;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.utils.TextUtils;

import java.util.Calendar;

public class PageLinkHistory extends PageLink {
    private long mVisitTime;

    public long getVisitTime() {
        return mVisitTime;
    }

    public void setVisitTime(long timeInSeconds) {
        // Callers pass seconds, from strftime or from currentTimeMillis / 1000; an input of 1000
        // is stored as 1000000 ms.
        mVisitTime = timeInSeconds * 1000;
    }

    public String getFormattedVisitTime(Context context) {
        StringBuilder formattedTime = new StringBuilder();

        Calendar visitTime = Calendar.getInstance();

        /* local days, not millis: the time zone offset moves UTC days to local midnight */
        long currentDate = (visitTime.getTimeInMillis() + visitTime.getTimeZone().getOffset(visitTime.getTimeInMillis())) / 86400000;
        // With a +3 h offset, a visit at 22:30 UTC is 01:30 local time, and adding the offset puts
        // it on the next day number, as the wall clock shows.
        long visitDate = (mVisitTime + visitTime.getTimeZone().getOffset(mVisitTime)) / 86400000;

        // Set only after both day numbers are computed, because until here the calendar holds the
        // current time.
        visitTime.setTimeInMillis(mVisitTime);

        /* Fill date section */

        if (currentDate == visitDate) {
            formattedTime.append(context.getString(R.string.today))
                    .append(context.getString(R.string.comma))
                    .append(" ");
        } else if (currentDate - visitDate == 1) {
            formattedTime.append(context.getString(R.string.yesterday))
                    .append(context.getString(R.string.comma))
                    .append(" ");
        } else if (currentDate - visitDate == 2 ) {
            formattedTime.append(context.getString(R.string.two_days_ago))
                    .append(context.getString(R.string.comma))
                    .append(" ");
        } else if (currentDate - visitDate < 7) {
            // The [n] placeholder is replaced by the day difference, from 3 to 6 here, such as 4.
            formattedTime.append(context.getString(R.string.days_ago)
                    .replace("[n]", Long.toString(currentDate - visitDate)))
                    .append(context.getString(R.string.comma))
                    .append(" ");
        } else {
            String strDate;
            // The preference picks between year-month-day with zero padding and day/ month/ year.
            boolean useArabicDigit = PreferenceManager.getDefaultSharedPreferences(context).getBoolean
                    (context.getString(R.string.pref_key_use_arabic_digits), false);
            if (useArabicDigit) {
                strDate = String.format(
                        "%04d-%02d-%02d",
                        visitTime.get(Calendar.YEAR),
                        visitTime.get(Calendar.MONTH) + 1,
                        visitTime.get(Calendar.DATE));
            } else {
                strDate = String.format(
                        "%d/ %d/ %04d",
                        visitTime.get(Calendar.DATE),
                        visitTime.get(Calendar.MONTH) + 1,
                        visitTime.get(Calendar.YEAR));
            }
            // Each branch ends with a comma and a space, and the time follows: hour and minute go
            // to getReadableTime as four digits, so 9:05 becomes 0905. The whole string then
            // passes through convertDigits.
            formattedTime
                    .append(strDate)
                    .append(context.getString(R.string.comma))
                    .append(" ");
        }

        /* Fill time section */

        formattedTime.append(
                TextUtils.getReadableTime(context, String.format("%02d%02d",
                        visitTime.get(Calendar.HOUR_OF_DAY),
                        visitTime.get(Calendar.MINUTE))));

        /* Return result */

        return TextUtils.convertDigits(context, formattedTime.toString());
    }
}
