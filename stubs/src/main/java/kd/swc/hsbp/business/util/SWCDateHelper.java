// Stand-in for the payroll library's date helper: month bounds and whole days.
package kd.swc.hsbp.business.util;

import java.util.Calendar;
import java.util.Date;

public final class SWCDateHelper {
    private SWCDateHelper() {
    }

    /** The last day of the date's month, at the start of the day. */
    public static Date lastDateOfMonth(Date date) {
        Calendar c = day(date);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    /** The first day of the date's month, at the start of the day. */
    public static Date firstDayOfMonth(Date date) {
        Calendar c = day(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** The date rounded to its whole day: the time of day is dropped. */
    public static Date ceil(Date date) {
        return day(date).getTime();
    }

    private static Calendar day(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
