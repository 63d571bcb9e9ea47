package info.nornevik.core.util;

import java.util.Locale;

public class TimeUtils {

    /** Formats minutes from midnight as a clock time; 1500 (past midnight) gives 01:00. */
    public static String formatTime(int minutes, boolean is24Hour) {
        int hour = (minutes / 60) % 24;
        int minute = minutes % 60;
        if (is24Hour) {
            return String.format(Locale.US, "%02d:%02d", hour, minute);
        }
        return String.format(Locale.US, "%d:%02d %s", hour % 12 == 0 ? 12 : hour % 12, minute,
            hour < 12 ? "am" : "pm");
    }
}
