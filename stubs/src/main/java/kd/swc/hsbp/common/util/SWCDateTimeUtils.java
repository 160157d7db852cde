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
        return format(date, pattern, null);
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

    public static Date parseDate(String text, String pattern) throws ParseException {
        return text == null ? null : new SimpleDateFormat(pattern).parse(text.trim());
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

    /** Time elapsed since the start, as "1分5秒" or "800毫秒". */
    public static String getConsumeTime(Date start) {
        long ms = start == null ? 0L : Math.max(0L, System.currentTimeMillis() - start.getTime());
        if (ms < 1000L) {
            return ms + "毫秒";
        }
        long s = ms / 1000L;
        return s < 60L ? s + "秒" : s / 60L + "分" + s % 60L + "秒";
    }

    /** Whether the first date falls on a later day than the second. */
    public static boolean dayAfter(Date date, Date other) {
        if (date == null || other == null) {
            return false;
        }
        return format(date, "yyyyMMdd").compareTo(format(other, "yyyyMMdd")) > 0;
    }

    /** Month of the date, 1 to 12. */
    public static int getMonth(Date date) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        return c.get(java.util.Calendar.MONTH) + 1;
    }

    public static int getYear(Date date) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        return c.get(java.util.Calendar.YEAR);
    }

    /** The date moved by a number of days. */
    public static Date getOffsetDate(Date date, int days) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(date);
        cal.add(java.util.Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /** Whether the first date falls on an earlier day than the second. */
    public static boolean dayBefore(Date date, Date other) {
        if (date == null || other == null) {
            return false;
        }
        return format(date, "yyyyMMdd").compareTo(format(other, "yyyyMMdd")) < 0;
    }

    /** The date moved by a number of days. */
    public static Date addDay(Date date, long days) {
        return getOffsetDate(date, (int) days);
    }

    /** The first day of the date's month, at 00:00:00. */
    public static Date firstDayOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(getDateWithoutMinTs(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** The last day of the date's month, at 00:00:00. */
    public static Date lastDayOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(getDateWithoutMinTs(date));
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }
}
