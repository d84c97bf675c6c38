package me.welretor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.repacked.StringUtils;

public class DateUtils {

    public enum DATE_FORMAT {
        DATE_MONTH_DAY_FORMAT("EEEE, MMMM d"),
        SHORT_DATE_MONTH_DAY_FORMAT("EEE, MMM d"),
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
        SimpleDateFormat dateFormat = new SimpleDateFormat(format.pattern, Locale.getDefault());
        dateFormat.setTimeZone(StringUtils.isNotBlank(timeZoneId) ? TimeZone.getTimeZone(timeZoneId) : TimeZone.getDefault());
        return dateFormat.format(date);
    }
}
