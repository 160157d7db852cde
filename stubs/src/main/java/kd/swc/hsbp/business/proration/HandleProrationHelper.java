// Stand-in for the payroll library's proration helper: sets the time of day of a date.
package kd.swc.hsbp.business.proration;

import java.util.Calendar;
import java.util.Date;

public final class HandleProrationHelper {
    private HandleProrationHelper() {
    }

    /** The same day at the given time "HH:mm:ss". */
    public static Date replaceDateTime(Date date, String time) {
        if (date == null) {
            return null;
        }
        String[] parts = time.split(":");
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        c.set(Calendar.SECOND, Integer.parseInt(parts[2]));
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
