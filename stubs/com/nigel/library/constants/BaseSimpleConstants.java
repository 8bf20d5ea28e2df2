/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.constants;

/**
 * Status codes of the server's JSON envelope {"code": ..., "content": ...}. The replacement server
 * answers with the same codes: "S0000" success, "E0001" token expired or unknown.
 */
public class BaseSimpleConstants {

    public static final String OK = "S0000";

    public static final String TIME_OUT = "E0001";

    public static boolean isOK(String code) {
        return OK.equals(code);
    }

    public static boolean isTimeOut(String code) {
        return TIME_OUT.equals(code);
    }
}
