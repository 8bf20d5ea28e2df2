package cn.drateria.edao.doctor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting and parsing for lists, chat labels and growth records.
 */
public class DateTimeUtil {

    /**
     * Parses "yyyy-MM-dd HH:mm:ss"; returns null when the text does not parse.
     */
    public static Date StrToDate(String str) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    /** "yyyy-MM-dd" */
    public static String getCurrentDate1(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    /** "yyyy-MM-dd HH:mm", the chat time label. */
    public static String getCurrentDateTime1(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
    }

    /** "yyyy-MM-dd 星期一" */
    public static String getCurrentDateandWeek(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd EEEE", Locale.CHINA).format(date);
    }

    /** "HH:mm" */
    public static String getCurrentTime(Date date) {
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
    }

    /**
     * Whole months from one date to a later one, both "yyyy-MM-dd" (a time part after the date is
     * ignored). A month counts once its day of month is reached: 2015-01-15 to 2015-03-14 is 1.
     */
    public static int getMonthSpace(String from, String to) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Calendar start = Calendar.getInstance();
        start.setTime(format.parse(from));
        Calendar end = Calendar.getInstance();
        end.setTime(format.parse(to));
        int months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
                + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
        if (end.get(Calendar.DAY_OF_MONTH) < start.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        return months;
    }

    /**
     * True when both dates fall on the same calendar day.
     */
    public static boolean isToday(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }
}
