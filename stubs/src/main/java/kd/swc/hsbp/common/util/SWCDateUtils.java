// Stand-in for the payroll library's date helper: the first and last day of a date's month.
package kd.swc.hsbp.common.util;

import java.util.Calendar;
import java.util.Date;

public final class SWCDateUtils {
    private SWCDateUtils() {
    }

    public static Date firstDayOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date lastDayOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }
}
