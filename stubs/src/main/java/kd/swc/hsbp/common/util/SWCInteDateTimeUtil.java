// Stand-in for the payroll library's integration date helper: dates as "yyyy-MM-dd".
package kd.swc.hsbp.common.util;

import java.util.Date;

public final class SWCInteDateTimeUtil {
    private SWCInteDateTimeUtil() {
    }

    public static String formateDate(Date date) {
        return SWCDateTimeUtils.formatDate(date);
    }
}
