package cn.drateria.edao.doctor.constants;

/**
 * Receiving account kinds. The code is PayWayModel.type on the server and also the request code
 * of the screen that binds the account.
 */
public enum PayType {
    wechat(1), bank(2);

    private final int code;

    PayType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
