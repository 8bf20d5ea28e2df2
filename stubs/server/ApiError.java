/* Replacement of the app's backend (not available): written from what the app sends and parses. */
package server;

/** A failure answered as {"code": code, "content": message}. */
public class ApiError extends Exception {
    public final String code;

    public ApiError(String code, String message) {
        super(message);
        this.code = code;
    }

    public ApiError(String message) {
        this(DoctorServer.FAIL, message);
    }
}
