/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {

    /** The format of the server's date-time strings, read by getApartNow(String). */
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public static String formatDateToString(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    public static Date parseStringToDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern, Locale.CHINA).parse(text);
    }

    public static String formatMsToString(long ms, String pattern) {
        return formatDateToString(new Date(ms), pattern);
    }

    /** True when date falls on a day before today. */
    public static boolean compareDateMinDay(Date date) {
        return compareDateMinDay(new Date(), date);
    }

    /** True when date falls on a day before the day of now. */
    public static boolean compareDateMinDay(Date now, Date date) {
        return startOfDay(date) < startOfDay(now);
    }

    /** Time from a "yyyy-MM-dd HH:mm:ss" moment until now, e.g. "3分钟前". */
    public static String getApartNow(String time) throws ParseException {
        return getApartNow(parseStringToDate(time, DATE_TIME).getTime());
    }

    /**
     * Time from the moment (epoch ms) until now: "刚刚" under a minute (and for future moments),
     * then "N分钟前", "N小时前", "N天前" up to 30 days, older ones as "yyyy-MM-dd".
     */
    public static String getApartNow(long ms) throws ParseException {
        long apart = System.currentTimeMillis() - ms;
        if (apart < MINUTE) {
            return "刚刚";
        } else if (apart < HOUR) {
            return apart / MINUTE + "分钟前";
        } else if (apart < DAY) {
            return apart / HOUR + "小时前";
        } else if (apart < 30 * DAY) {
            return apart / DAY + "天前";
        }
        return formatMsToString(ms, "yyyy-MM-dd");
    }

    /** Age at now of someone born on birth: "N岁M个月", "M个月" under a year, "N天" under a month. */
    public static String getOld(Date now, Date birth) {
        Calendar from = Calendar.getInstance();
        from.setTime(birth);
        Calendar to = Calendar.getInstance();
        to.setTime(now);
        int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12
                + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
        if (to.get(Calendar.DAY_OF_MONTH) < from.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        if (months <= 0) {
            return Math.max(0, (startOfDay(now) - startOfDay(birth)) / DAY) + "天";
        }
        int years = months / 12;
        months = months % 12;
        if (years == 0) {
            return months + "个月";
        }
        return months == 0 ? years + "岁" : years + "岁" + months + "个月";
    }

    private static long startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
