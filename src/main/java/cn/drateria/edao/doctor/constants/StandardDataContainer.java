package cn.drateria.edao.doctor.constants;

/**
 * Growth standards by age in whole months, 0 to 36 (WHO Child Growth Standards). The callers give
 * only the age, not the sex, so each normal range runs from the girls' -2 SD value to the boys'
 * +2 SD value. Ages outside the table have no standard and give an empty text.
 */
public class StandardDataContainer {

    /** Length/height in cm: girls -2 SD. */
    private static final double[] HEIGHT_LOW = {
            45.4, 49.8, 53.0, 55.6, 57.8, 59.6, 61.2, 62.7, 64.0, 65.3, 66.5, 67.7, 68.9,
            70.0, 71.0, 72.0, 73.0, 74.0, 74.9, 75.8, 76.7, 77.5, 78.4, 79.2, 79.3,
            80.0, 80.8, 81.5, 82.2, 82.9, 83.6, 84.3, 84.9, 85.6, 86.2, 86.8, 87.4};
    /** Length/height in cm: boys +2 SD. */
    private static final double[] HEIGHT_HIGH = {
            53.7, 58.6, 62.4, 65.5, 68.0, 70.1, 71.9, 73.5, 75.0, 76.5, 77.9, 79.2, 80.5,
            81.8, 83.0, 84.2, 85.4, 86.5, 87.7, 88.8, 89.8, 90.9, 91.9, 92.9, 93.2,
            94.2, 95.2, 96.1, 97.0, 97.9, 98.7, 99.6, 100.4, 101.2, 102.0, 102.7, 103.5};

    /** Weight in kg: girls -2 SD. */
    private static final double[] WEIGHT_LOW = {
            2.4, 3.2, 3.9, 4.5, 5.0, 5.4, 5.7, 6.0, 6.3, 6.5, 6.7, 6.9, 7.0,
            7.2, 7.4, 7.6, 7.7, 7.9, 8.1, 8.2, 8.4, 8.6, 8.7, 8.9, 9.0,
            9.2, 9.4, 9.5, 9.7, 9.8, 10.0, 10.1, 10.3, 10.4, 10.5, 10.7, 10.8};
    /** Weight in kg: boys +2 SD. */
    private static final double[] WEIGHT_HIGH = {
            4.4, 5.8, 7.1, 8.0, 8.7, 9.3, 9.8, 10.3, 10.7, 11.0, 11.4, 11.7, 12.0,
            12.3, 12.6, 12.8, 13.1, 13.4, 13.7, 13.9, 14.2, 14.5, 14.7, 15.0, 15.3,
            15.5, 15.8, 16.1, 16.3, 16.6, 16.9, 17.1, 17.4, 17.6, 17.8, 18.1, 18.3};

    /** Head circumference in cm: girls -2 SD. */
    private static final double[] HEAD_LOW = {
            31.5, 34.2, 35.8, 37.1, 38.1, 38.9, 39.6, 40.2, 40.7, 41.2, 41.5, 41.9, 42.2,
            42.4, 42.7, 42.9, 43.1, 43.3, 43.5, 43.6, 43.8, 44.0, 44.1, 44.3, 44.4,
            44.5, 44.6, 44.8, 44.9, 45.0, 45.1, 45.2, 45.3, 45.4, 45.5, 45.6, 45.7};
    /** Head circumference in cm: boys +2 SD. */
    private static final double[] HEAD_HIGH = {
            37.0, 39.6, 41.5, 42.9, 44.0, 45.0, 45.8, 46.4, 47.0, 47.5, 47.9, 48.3, 48.6,
            48.9, 49.2, 49.4, 49.6, 49.8, 50.0, 50.2, 50.4, 50.5, 50.7, 50.8, 51.0,
            51.1, 51.2, 51.4, 51.5, 51.6, 51.6, 51.7, 51.8, 51.9, 52.0, 52.1, 52.2};

    public static String getHightstandard(int month) {
        return range(HEIGHT_LOW, HEIGHT_HIGH, month, "cm");
    }

    public static String getWeightstandard(int month) {
        return range(WEIGHT_LOW, WEIGHT_HIGH, month, "kg");
    }

    public static String getHeadCilcumstandard(int month) {
        return range(HEAD_LOW, HEAD_HIGH, month, "cm");
    }

    /**
     * The age label, e.g. "5个月", "1岁" or "2岁3个月".
     */
    public static String getMonth(int month) {
        if (month < 12) {
            return month + "个月";
        }
        return month / 12 + "岁" + (month % 12 == 0 ? "" : month % 12 + "个月");
    }

    private static String range(double[] low, double[] high, int month, String unit) {
        if (month < 0 || month >= low.length) {
            return "";
        }
        return low[month] + "~" + high[month] + unit;
    }
}
