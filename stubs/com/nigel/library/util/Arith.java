/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.util;

import java.math.BigDecimal;

/** Exact decimal arithmetic on doubles (through BigDecimal), rounding half up. */
public class Arith {

    /** a / b rounded to scale decimal places. */
    public static double div(double a, double b, int scale) {
        return new BigDecimal(Double.toString(a))
                .divide(new BigDecimal(Double.toString(b)), scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static double mul(double a, double b) {
        return new BigDecimal(Double.toString(a)).multiply(new BigDecimal(Double.toString(b))).doubleValue();
    }

    /** v rounded to scale decimal places. */
    public static double round(double v, int scale) {
        return new BigDecimal(Double.toString(v)).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
