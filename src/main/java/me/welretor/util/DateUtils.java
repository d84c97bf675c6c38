package me.welretor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class DateUtils {

    public enum DATE_FORMAT {
        DATE_MONTH_DAY_FORMAT("EEEE, MMMM d"),
        SHORT_DATE_MONTH_DAY_FORMAT("EEE, MMM d"),
        /**
         * A 12-hour clock, such as 2:05 PM in an English locale.
         */
        TIME_FORMAT("h:mm a");

        private final String pattern;

        DATE_FORMAT(String pattern) {
            this.pattern = pattern;
        }
    }

    /**
     * Formats the date in the given time zone id, or in the device's zone when the id is blank.
     */
    public static String getDateString(DATE_FORMAT format, Date date, String timeZoneId) {
        // A new format on each call, since SimpleDateFormat is not thread-safe. Day and month
        // names follow the device's locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format.pattern, Locale.getDefault());
        dateFormat.setTimeZone(StringUtils.isNotBlank(timeZoneId) ? TimeZone.getTimeZone(timeZoneId) : TimeZone.getDefault());
        return dateFormat.format(date);
    }

    public static boolean isInPast(Date date) {
        // Compared with the moment of the call, so a date equal to now is not in the past.
        return date.before(new Date());
    }

    /**
     * The days an event runs, in the device's zone: one date, or the first and last.
     */
    public static String getEventPeriod(Date startDate, Date endDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
        String start = dateFormat.format(startDate);
        String end = dateFormat.format(endDate);
        // Compared as formatted text, so two times on the same day give a single date. Otherwise
        // the result is "start - end".
        return start.equals(end) ? start : start + " - " + end;
    }
}
