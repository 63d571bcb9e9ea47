package info.nornevik.core.util;

import java.util.Locale;

public class TimeUtils {

    /** Formats minutes from midnight as a clock time; 1500 gives 01:00 and -2 gives 23:58. */
    public static String formatTime(int minutes, boolean is24Hour) {
        int hour = (minutes % 1440 + 1440) % 1440 / 60;
        int minute = (minutes % 60 + 60) % 60;
        if (is24Hour) {
            return String.format(Locale.US, "%02d:%02d", hour, minute);
        }
        return String.format(Locale.US, "%d:%02d %s", hour % 12 == 0 ? 12 : hour % 12, minute,
            hour < 12 ? "am" : "pm");
    }
}
