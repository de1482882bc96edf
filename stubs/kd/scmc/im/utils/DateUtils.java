// Stand-in for the inventory module's date helpers.
package kd.scmc.im.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * getDayStartTime truncates to midnight in the system zone; addDay and reduceNDay shift by whole
 * 86400-second spans.
 */
public class DateUtils {
    public static Date getDayStartTime(Date date) {
        return toDate(toLocalDate(date));
    }

    public static Date reduceNDay(Date date, int days) {
        return addDay(date, -days);
    }

    public static Date addDay(Date date, int days) {
        return Date.from(date.toInstant().plusSeconds(days * 86400L));
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
