// Stand-in for the maker's unpublished common library (kr.soltadex.common): time helpers. Stored
// times are zero-padded 24-hour "yyyy-MM-dd HH:mm:ss" strings compared as text.
package kr.soltadex.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
    public static final String DATETIME_FORMAT_DATE = "yyyy-MM-dd HH:mm:ss";
    public static final String DATETIME_FORMAT_DATE_NO = "yyyyMMddHHmmss";
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /** Now shifted by the given (signed) number of hours: a negative argument gives the past. */
    public static String getBeforeTime(int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return format(calendar.getTime(), DATETIME_FORMAT_DATE);
    }

    public static String getCurrentTimeInString() {
        return getCurrentTimeInString(DATETIME_FORMAT_DATE);
    }

    public static String getCurrentTimeInString(String pattern) {
        return format(new Date(), pattern);
    }

    public static String getTime(long millis) {
        return getTime(millis, DATETIME_FORMAT_DATE);
    }

    public static String getTime(long millis, String pattern) {
        return format(new Date(millis), pattern);
    }

    /** "yyyy-MM-dd" of today plus the given number of days. */
    public static String getTimeAfterDay(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return format(calendar.getTime(), DATE_FORMAT);
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
