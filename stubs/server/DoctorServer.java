/* Replacement of the app's backend (not available): written from what the app sends and parses. */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The doctor app's server: the JSON API under /iface/ (envelope {"code","content"}, HTTP 200),
 * the update file /update/doctor.json, the upload target (POST / multipart) and the uploaded files
 * (GET /key) over HTTPS on the API port (key and certificate from the PKCS12 file of the setting
 * edao.keystore, default target/server.p12, which the build makes); the same handler also listens
 * over plain HTTP on the file port (system property edao.filePort, default 80, the port of the
 * app's file and upload host names) when it can be bound; the push socket on its own port. Data: the file given to start. Routes come from the
 * Endpoints classes listed in ENDPOINTS.
 */
public class DoctorServer {
    public static final String OK = "S0000";
    public static final String TIMEOUT = "E0001";
    public static final String TAKEN = "E0002";
    public static final String CLOSED = "E0014";
    public static final String FAIL = "E9999";
    /** Password of the key file that the build makes (pom.xml, server-certificate). */
    private static final char[] KEYSTORE_PASSWORD = "edao-server".toCharArray();

    /** The routes of each area; a new area adds its class here. */
    private static final Endpoints[] ENDPOINTS = {new AccountEndpoints(), new SessionEndpoints(), new PatientEndpoints(), new ProfileEndpoints(), new IncomeEndpoints(), new WorkEndpoints()};

    public final Store store;
    public final PushServer push;
    private final Map<String, Route> routes = new HashMap<>();
    private final List<HttpServer> http = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Starts the server on its ports (HTTPS 3000, push 3001) with the data file of the setting edao.data. */
    public static void main(String[] args) throws Exception {
        start(3000, 3001, System.getProperty("edao.data", "stubs/server-data.json"));
    }

    public static DoctorServer start(int httpPort, int pushPort, String dataFile) throws Exception {
        return new DoctorServer(httpPort, pushPort, dataFile);
    }

    private DoctorServer(int httpPort, int pushPort, String dataFile) throws Exception {
        store = new Store(dataFile);
        // Here the upload form holds only a key and a success status, and the multipart POST to /
        // on this same server keeps the bytes in the store's files, so no outside storage service
        // takes part.
        register("/iface/token/security/aliyun", this::uploadForm);
        for (Endpoints e : ENDPOINTS) {
            e.register(this);
        }
        push = new PushServer(store, pushPort);
        listen(httpPort, true);
        int filePort = Integer.parseInt(System.getProperty("edao.filePort", "80"));
        if (filePort != httpPort) {
            try {
                listen(filePort, false);
            } catch (IOException e) {
                System.out.println("[server] file port " + filePort + " not bound: " + e);
            }
        }
        System.out.println("[server] HTTPS " + httpPort + ", push " + pushPort + ", data " + dataFile
                + ", " + routes.size() + " routes");
    }

    public void stop() {
        for (HttpServer s : http) {
            s.stop(0);
        }
        push.stop();
        executor.shutdownNow();
    }

    /** Adds (or replaces) the route of an API path. */
    public void register(String path, Route route) {
        routes.put(path, route);
    }

    public static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    private void listen(int port, boolean tls) throws Exception {
        HttpServer s;
        if (tls) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("edao.keystore", "target/server.p12"))) {
                keys.load(in, KEYSTORE_PASSWORD);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            s = https;
        } else {
            s = HttpServer.create(new InetSocketAddress(port), 0);
        }
        s.createContext("/", this::exchange);
        s.setExecutor(executor);
        s.start();
        http.add(s);
    }

    private void exchange(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            byte[] body = x.getRequestBody().readAllBytes();
            if (path.startsWith("/iface/")) {
                api(x, path, body);
            } else if (path.equals("/update/doctor.json")) {
                synchronized (store) {
                    List<JsonObject> update = store.table("update");
                    send(x, 200, "application/json; charset=utf-8", PushServer.GSON.toJson(
                            update.isEmpty() ? new JsonObject() : update.get(0)).getBytes(StandardCharsets.UTF_8));
                }
            } else if (x.getRequestMethod().equals("POST") && path.equals("/")) {
                upload(x, body);
            } else {
                byte[] file;
                synchronized (store) {
                    file = store.files.get(path.substring(1));
                }
                if (file == null) {
                    send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(x, 200, fileType(path), file);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    private void api(HttpExchange x, String path, byte[] body) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        form(x.getRequestURI().getRawQuery(), params);
        String type = x.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.contains("urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), params);
        }
        JsonObject answer = new JsonObject();
        synchronized (store) {
            JsonObject user = store.find("users", "token", x.getRequestHeaders().getFirst("token"));
            Req r = new Req(x.getRequestMethod(), params, user == null ? null : Store.str(user, "uid"));
            Route route = routes.get(path);
            try {
                if (path.startsWith("/iface/token/") && r.uid == null) {
                    throw new ApiError(TIMEOUT, "登录已过期，请重新登录");
                }
                if (route == null) {
                    throw new ApiError("接口不存在");
                }
                Object content = route.handle(r);
                answer.addProperty("code", OK);
                answer.add("content", content == null ? new JsonPrimitive("")
                        : content instanceof JsonElement ? (JsonElement) content
                        : content instanceof String ? new JsonPrimitive((String) content)
                        : PushServer.GSON.toJsonTree(content));
            } catch (ApiError e) {
                answer.addProperty("code", e.code);
                answer.addProperty("content", e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer.addProperty("code", FAIL);
                answer.addProperty("content", "服务器错误");
            }
        }
        System.out.println("[server] " + x.getRequestMethod() + " " + path + " " + params + " -> "
                + answer.get("code").getAsString());
        send(x, 200, "application/json; charset=utf-8", PushServer.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void form(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * The upload target (util/upload/UpdataEntity): multipart form with the fields given by
     * /iface/token/security/aliyun and the binary part "file"; the bytes are kept under the "key"
     * field and the answer's status is the "success_action_status" field.
     */
    private void upload(HttpExchange x, byte[] body) throws IOException {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!m.find()) {
            send(x, 400, "text/plain", "multipart expected".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] boundary = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length + 2;
            int next = indexOf(body, boundary, start);
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"")
                    .matcher(new String(body, start, head - start, StandardCharsets.UTF_8));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, head + 4, next - 2));
            }
            at = next;
        }
        if (parts.get("key") == null || parts.get("file") == null) {
            send(x, 400, "text/plain", "key and file expected".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String key = new String(parts.get("key"), StandardCharsets.UTF_8);
        synchronized (store) {
            store.files.put(key, parts.get("file"));
        }
        byte[] status = parts.get("success_action_status");
        System.out.println("[server] upload " + key + " (" + parts.get("file").length + " bytes)");
        send(x, status == null ? 200 : Integer.parseInt(new String(status, StandardCharsets.UTF_8)),
                "application/json; charset=utf-8", ("{\"key\":\"" + key + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The form fields of one upload (read by util/upload/UpdataEntity): "key" names the file the app
     * keeps and sends on (ASCII, as the app's multipart text parts are Latin-1), and
     * "success_action_status" is the status the upload target answers on success.
     */
    private Object uploadForm(Req r) throws ApiError {
        String name = r.need("filename");
        String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "");
        String type = r.p("type") == null ? "file" : r.p("type").replaceAll("[^A-Za-z0-9_]", "");
        JsonObject form = new JsonObject();
        form.addProperty("key", type + "/" + r.uid + "_" + store.nextId() + ext);
        form.addProperty("success_action_status", "201");
        return form;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String fileType(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".png") ? "image/png" : p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg"
                : p.endsWith(".amr") ? "audio/amr" : "application/octet-stream";
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
    }
}
