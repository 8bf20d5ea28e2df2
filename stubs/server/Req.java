/* Replacement of the app's backend (not available): written from what the app sends and parses. */
package server;

import java.util.Map;

/** One API request: query and form parameters merged. */
public class Req {
    public final String method;
    private final Map<String, String> params;
    /** The user whose token header is known, else null. */
    public final String uid;

    public Req(String method, Map<String, String> params, String uid) {
        this.method = method;
        this.params = params;
        this.uid = uid;
    }

    public String p(String name) {
        return params.get(name);
    }

    /** A parameter the route cannot do without. */
    public String need(String name) throws ApiError {
        String v = params.get(name);
        if (v == null || v.isEmpty()) {
            throw new ApiError("缺少参数" + name);
        }
        return v;
    }
}
