/*
 * Pins the date arithmetic behind growth charts, journal and chat labels, schedule days, review
 * times and patient ages. It calls DateTimeUtil, StandardDataContainer, DateFormatUtil and
 * PatientModel with fixed inputs or inputs relative to now. The relative inputs come from ago and
 * secondsAgo, which read the current clock, so those cases hold on whatever day the tests run.
 */
package cn.drateria.edao.doctor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.nigel.library.util.DateFormatUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import cn.drateria.edao.doctor.constants.StandardDataContainer;
import cn.drateria.edao.doctor.model.PatientModel;

/** The date rules of the growth curves, journals, chat labels, schedules, reviews and ages. */
@RunWith(RobolectricTestRunner.class)
public class DateRulesTest {

    /**
     * Moves back by amount units of the given Calendar field. A negative amount moves forward, as
     * the tomorrow case in pastDaysAndTimeAgo uses.
     */
    private static Date ago(int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, -amount);
        return calendar.getTime();
    }

    /** The server's text of the moment the given seconds ago. */
    private static String secondsAgo(long seconds) {
        // Formatted in the default time zone to the second. A negative count gives a moment in the
        // future.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - seconds * 1000));
    }

    /** A growth record's age in whole months picks the standard range and label of its row. */
    @Test
    public void growthRecordMonthPicksItsStandard() throws Exception {
        // Whole months are counted by day of month. From 12 May 2023 to 11 Aug 2024 is 14 because
        // the 12th is not yet reached; to 12 Aug it is 15.
        assertEquals(14, DateTimeUtil.getMonthSpace("2023-05-12", "2024-08-11"));
        assertEquals(15, DateTimeUtil.getMonthSpace("2023-05-12", "2024-08-12"));
        // At month ends, 31 Dec to 31 Jan counts 1 even with a time part. 31 Jan to 28 Feb counts
        // 0 because day 28 is before day 31. An end date before the start gives a negative count.
        assertEquals(1, DateTimeUtil.getMonthSpace("2023-12-31", "2024-01-31 08:00:00"));
        assertEquals(0, DateTimeUtil.getMonthSpace("2023-01-31", "2023-02-28"));
        assertEquals(-1, DateTimeUtil.getMonthSpace("2023-05-12", "2023-04-20"));

        assertEquals("45.4~53.7cm", StandardDataContainer.getHightstandard(0));
        assertEquals("71.0~83.0cm", StandardDataContainer.getHightstandard(14));
        assertEquals("10.8~18.3kg", StandardDataContainer.getWeightstandard(36));
        assertEquals("41.2~47.5cm", StandardDataContainer.getHeadCilcumstandard(9));
        // The standards stop at month 36. Month 37 and month -1 give an empty string rather than
        // failing.
        assertEquals("", StandardDataContainer.getHightstandard(37));
        assertEquals("", StandardDataContainer.getWeightstandard(-1));
        // Labels split into years and months, and the months part is dropped when it is 0: 14
        // gives 1岁2个月, 24 gives 2岁.
        assertEquals("5个月", StandardDataContainer.getMonth(5));
        assertEquals("1岁2个月", StandardDataContainer.getMonth(14));
        assertEquals("2岁", StandardDataContainer.getMonth(24));
    }

    /** Journal records group by day; chat and journal rows show their times. */
    @Test
    public void journalDaysAndTimeLabels() {
        Date morning = DateTimeUtil.StrToDate("2025-06-02 07:40:00");
        assertEquals("2025-06-02 星期一", DateTimeUtil.getCurrentDateandWeek(morning));
        assertEquals("2025-06-02 07:40", DateTimeUtil.getCurrentDateTime1(morning));
        assertEquals("07:40", DateTimeUtil.getCurrentTime(morning));
        assertEquals("2025-06-02", DateTimeUtil.getCurrentDate1(morning));
        // StrToDate needs the time part: a date-only string gives null.
        assertNull(DateTimeUtil.StrToDate("2025-06-02"));

        // isToday compares calendar days, not 24-hour spans. 23:59:59 the same day is true,
        // midnight the next day is false, and the same day and month a year earlier is false.
        assertTrue(DateTimeUtil.isToday(morning, DateTimeUtil.StrToDate("2025-06-02 23:59:59")));
        assertFalse(DateTimeUtil.isToday(morning, DateTimeUtil.StrToDate("2025-06-03 00:00:00")));
        assertFalse(DateTimeUtil.isToday(morning, DateTimeUtil.StrToDate("2024-06-03 07:40:00")));
    }

    /** Schedules grey out past days only; reviews tell how long ago they were written. */
    @Test
    public void pastDaysAndTimeAgo() throws Exception {
        Date today = DateFormatUtil.parseStringToDate(DateFormatUtil.formatDateToString(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
        // Only days before today count as past. One second before today's midnight is true, while
        // today itself, tomorrow and an hour into today with the one-argument form are all false.
        assertTrue(DateFormatUtil.compareDateMinDay(today, new Date(today.getTime() - 1000)));
        assertFalse(DateFormatUtil.compareDateMinDay(today, today));
        assertFalse(DateFormatUtil.compareDateMinDay(today, ago(Calendar.DAY_OF_MONTH, -1)));
        assertFalse(DateFormatUtil.compareDateMinDay(new Date(today.getTime() + 3600000)));

        // Within a minute, and ten minutes in the future, the label is 刚刚. Then come minutes,
        // hours and days ago, and at 40 days the label is the yyyy-MM-dd part of the given text.
        assertEquals("刚刚", DateFormatUtil.getApartNow(secondsAgo(30)));
        assertEquals("刚刚", DateFormatUtil.getApartNow(secondsAgo(-600)));
        assertEquals("5分钟前", DateFormatUtil.getApartNow(secondsAgo(5 * 60)));
        assertEquals("3小时前", DateFormatUtil.getApartNow(secondsAgo(3 * 3600)));
        // 60 s past two days still reads 2天前, so the day count is rounded down.
        assertEquals("2天前", DateFormatUtil.getApartNow(secondsAgo(2 * 86400 + 60)));
        String old = secondsAgo(40 * 86400);
        assertEquals(old.substring(0, 10), DateFormatUtil.getApartNow(old));
    }

    /**
     * Builds a PatientModel from JSON with a stored age of 35岁 and the given type and birthday,
     * and returns its display age.
     */
    private static String age(String type, String birthday) {
        return new Gson().fromJson("{\"type\":\"" + type + "\",\"age\":\"35岁\",\"birthday\":\"" + birthday + "\"}",
                PatientModel.class).getShowAge();
    }

    /** An infant's age is counted from its birthday; other family members show their stored age. */
    @Test
    public void infantAgeFromBirthday() {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("1岁3个月", age("infant", day.format(ago(Calendar.MONTH, 15))));
        assertEquals("2岁", age("infant", day.format(ago(Calendar.MONTH, 24))));
        assertEquals("4个月", age("infant", day.format(ago(Calendar.MONTH, 4))));
        assertEquals("10天", age("infant", day.format(ago(Calendar.DAY_OF_MONTH, 10))));
        // A birthday in another format is returned as given rather than converted to an age.
        assertEquals("2023/05/12", age("infant", "2023/05/12"));
        // For a youth the stored age is shown and the birthday is not used.
        assertEquals("35岁", age("youth", "1990-04-18"));
    }
}
