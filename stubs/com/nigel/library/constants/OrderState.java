/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.constants;

/**
 * Order (paid consultation) states as the server sends them in the order's int "status":
 * 1 SETTLT_ORDER settled, 2 ASK_REFUND the patient asked for a refund, 3 DOCTOR_REFUND the doctor
 * agreed and refunded, 4 DOCTOR_REFUND_DIS the doctor refused the refund, 5 MANAGER_REFUND refunded
 * by the platform. Any other code (the server uses 0) is a paid order not yet settled.
 */
public enum OrderState {
    SETTLT_ORDER(1), ASK_REFUND(2), DOCTOR_REFUND(3), DOCTOR_REFUND_DIS(4), MANAGER_REFUND(5);

    private final int code;

    OrderState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
