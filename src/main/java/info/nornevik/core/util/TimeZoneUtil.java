package info.nornevik.core.util;

import java.util.TimeZone;

public class TimeZoneUtil {

    /**
     * The zone's offset from UTC now, negated, so that (epochMs - offset) / 60000 % 1440 is the
     * minute of the day in that zone.
     */
    public static long getOffset(String timezone) {
        return -TimeZone.getTimeZone(timezone).getOffset(System.currentTimeMillis());
    }
}
