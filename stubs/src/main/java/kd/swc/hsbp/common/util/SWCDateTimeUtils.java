// Stand-in for the payroll library's date helpers.
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class SWCDateTimeUtils {
    private SWCDateTimeUtils() {
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
