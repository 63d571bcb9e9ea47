package info.nornevik.core.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Day numbers, weekdays and formatted times in a given time zone.
 */
public class DateUtil {

    /** Epoch milliseconds of today's midnight in the time zone. */
    public static long getMidnight(String timezone) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** The day as yyyymmdd, for example 20261217. */
    public static int toDayNumber(Calendar day) {
        return day.get(Calendar.YEAR) * 10000 + (day.get(Calendar.MONTH) + 1) * 100
            + day.get(Calendar.DAY_OF_MONTH);
    }

    /** The weekday as one bit: Sunday 1, Monday 2, Tuesday 4, up to Saturday 64. */
    public static byte getDayOfWeek(Calendar day) {
        return (byte) (1 << (day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
    }

    public static String formatTime(long millis, String timezone, boolean is24Hour) {
        return format(is24Hour ? "HH:mm" : "h:mm a", millis, timezone);
    }

    /** Weekday and time, for departures too far off for a countdown. */
    public static String formatDate(long millis, String timezone) {
        return format("EEE HH:mm", millis, timezone);
    }

    private static String format(String pattern, long millis, String timezone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(timezone));
        return format.format(new Date(millis));
    }
}
