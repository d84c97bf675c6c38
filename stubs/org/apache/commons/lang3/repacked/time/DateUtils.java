// Stand-in for the repackaged copy of commons-lang3 that the app was built with: hands each call
// on to org.apache.commons.lang3.time.DateUtils.
package org.apache.commons.lang3.repacked.time;

import java.util.Date;

public class DateUtils {

    public static Date truncate(Date date, int field) {
        return org.apache.commons.lang3.time.DateUtils.truncate(date, field);
    }

    public static Date ceiling(Date date, int field) {
        return org.apache.commons.lang3.time.DateUtils.ceiling(date, field);
    }

    public static Date addMilliseconds(Date date, int amount) {
        return org.apache.commons.lang3.time.DateUtils.addMilliseconds(date, amount);
    }
}
