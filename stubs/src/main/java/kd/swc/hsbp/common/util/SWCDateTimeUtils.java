// Stand-in for the payroll library's date and time helper: formatting, parsing and day truncation.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class SWCDateTimeUtils {
    private SWCDateTimeUtils() {
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". */
    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            return null;
        }
        String pattern = text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text.trim());
    }

    /** The same day at 00:00:00.000. */
    public static Date getDateWithoutMinTs(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The date as yyyy-MM-dd HH:mm:ss. */
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    /** The date in the pattern, in the given time zone or the default one when null. */
    public static String format(Date date, String pattern, java.util.TimeZone timeZone) {
        if (date == null) {
            return null;
        }
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern);
        if (timeZone != null) {
            f.setTimeZone(timeZone);
        }
        return f.format(date);
    }

    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /** Whether the first date falls on a later day than the second. */
    public static boolean dayAfter(Date date, Date other) {
        if (date == null || other == null) {
            return false;
        }
        return format(date, "yyyyMMdd").compareTo(format(other, "yyyyMMdd")) > 0;
    }

    /** Parses the text in the pattern. */
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text.trim());
    }

    /** Whether the first date falls on an earlier day than the second. */
    public static boolean dayBefore(Date date, Date other) {
        if (date == null || other == null) {
            return false;
        }
        return format(date, "yyyyMMdd").compareTo(format(other, "yyyyMMdd")) < 0;
    }

    /** The time from start until now, as hours, minutes and seconds (e.g. "1小时2分3秒"). */
    public static String getConsumeTime(Date start) {
        long seconds = start == null ? 0L : Math.max(0L, (System.currentTimeMillis() - start.getTime()) / 1000L);
        long h = seconds / 3600L;
        long m = seconds % 3600L / 60L;
        long s = seconds % 60L;
        return (h > 0 ? h + "小时" : "") + (h > 0 || m > 0 ? m + "分" : "") + s + "秒";
    }
}
