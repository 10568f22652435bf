// Stand-in for the tax base library's date helpers: parsing, formatting, month arithmetic and the tax limit of a period.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    /** tried in turn when no pattern is given */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", YYYY_MM_DD, "yyyy-MM", "yyyyMMdd"};

    /** A date from text in one of the usual forms; null for blank text. */
    public static Date stringToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String pattern : PATTERNS) {
            Date date = parse(text.trim(), pattern);
            if (date != null) {
                return date;
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    /** A date from text in the given pattern; null for blank text. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        Date date = parse(text.trim(), pattern);
        if (date == null) {
            throw new IllegalArgumentException("not a date in " + pattern + ": " + text);
        }
        return date;
    }

    private static Date parse(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return date != null && position.getIndex() == text.length() ? date : null;
    }

    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The tax limit a period covers: "month", "season", "halfyear" or "year" when it runs from the first
     * day of a month to the last day of a month and spans 1, 3, 6 or 12 months starting on a calendar
     * month, quarter, half year or year; "" for any other period.
     */
    public static String getTaxLimit(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return "";
        }
        Calendar start = calendar(getDayFirst(startDate));
        Calendar end = calendar(getDayFirst(endDate));
        if (start.get(Calendar.DAY_OF_MONTH) != 1
                || end.get(Calendar.DAY_OF_MONTH) != end.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return "";
        }
        int startMonth = start.get(Calendar.MONTH);
        int months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH) - startMonth + 1;
        if (months == 1) {
            return "month";
        }
        if (months == 3 && startMonth % 3 == 0) {
            return "season";
        }
        if (months == 6 && startMonth % 6 == 0) {
            return "halfyear";
        }
        if (months == 12 && startMonth == 0) {
            return "year";
        }
        return "";
    }

    public static Date getFirstDateOfMonth(Date date) {
        Calendar calendar = calendar(getDayFirst(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static Date getLastDateOfMonth(Date date) {
        Calendar calendar = calendar(getDayFirst(date));
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    public static Date addMonth(Date date, int months) {
        Calendar calendar = calendar(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /** The start of the day: 00:00:00.000. */
    public static Date getDayFirst(Date date) {
        Calendar calendar = calendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The end of the day: 23:59:59.999. */
    public static Date getDayLast(Date date) {
        Calendar calendar = calendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
