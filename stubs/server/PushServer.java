/* Replacement of the app's backend (not available): written from what the app sends and parses. */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The push socket (the app's service/PushService): UTF-8 text lines. On connect the server sends
 * {"type":"S0000"}, which makes the client send its login line
 * {"code":"login","token":..,"longitude":..,"latitude":..}; the answer is {"type":"login"} and every
 * message still waiting for that user follows. A heartbeat line "xt" is answered with "xt".
 * Messages are records of the "messages" table; their "unread" array lists the uids that have not
 * yet reported them through /iface/token/message/read, and those get them again at each login.
 */
public class PushServer extends IoHandlerAdapter {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** The app's line decoder drops lines of 1024 bytes or more. */
    private static final int MAX_LINE = 1000;

    private final Store store;
    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
    private final Map<String, List<IoSession>> online = new HashMap<>();

    PushServer(Store store, int port) throws IOException {
        this.store = store;
        acceptor.setReuseAddress(true);
        acceptor.getFilterChain().addLast("codec",
                new ProtocolCodecFilter(new TextLineCodecFactory(StandardCharsets.UTF_8)));
        acceptor.setHandler(this);
        acceptor.bind(new InetSocketAddress(port));
    }

    void stop() {
        // Unbinding waits for the sessions it closes, and one that a client opened meanwhile kept it
        // waiting for good: stop accepting first, then close what is left.
        acceptor.setCloseOnDeactivation(false);
        acceptor.unbind();
        for (IoSession session : acceptor.getManagedSessions().values()) {
            session.closeNow();
        }
        acceptor.dispose(true);
    }

    @Override
    public void sessionOpened(IoSession session) {
        session.write("{\"type\":\"" + DoctorServer.OK + "\"}");
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        String line = message.toString().trim();
        if (line.equals("xt")) {
            session.write("xt");
            return;
        }
        JsonObject in;
        try {
            in = JsonParser.parseString(line).getAsJsonObject();
        } catch (RuntimeException e) {
            System.out.println("[push] not JSON: " + line);
            return;
        }
        if (!"login".equals(Store.str(in, "code"))) {
            return;
        }
        synchronized (store) {
            JsonObject user = store.find("users", "token", Store.str(in, "token"));
            if (user == null) {
                System.out.println("[push] login with an unknown token");
                return;
            }
            String uid = Store.str(user, "uid");
            unbind(session);
            session.setAttribute("uid", uid);
            online.computeIfAbsent(uid, k -> new ArrayList<>()).add(session);
            user.add("longitude", in.get("longitude"));
            user.add("latitude", in.get("latitude"));
            System.out.println("[push] " + uid + " online at " + in.get("latitude") + "," + in.get("longitude"));
            session.write("{\"type\":\"login\"}");
            for (JsonObject m : store.table("messages")) {
                if (m.getAsJsonArray("unread").contains(new JsonPrimitive(uid))) {
                    session.write(line(m));
                }
            }
        }
    }

    @Override
    public void sessionClosed(IoSession session) {
        synchronized (store) {
            unbind(session);
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        System.out.println("[push] " + cause);
    }

    private void unbind(IoSession session) {
        Object uid = session.getAttribute("uid");
        if (uid != null && online.containsKey(uid)) {
            online.get(uid).remove(session);
        }
    }

    /** Stores a message and sends it to every listed uid that is logged in (caller holds the store). */
    public void deliver(JsonObject m, List<String> to) {
        JsonArray unread = new JsonArray();
        for (String uid : to) {
            unread.add(uid);
        }
        m.add("unread", unread);
        store.table("messages").add(m);
        String line = line(m);
        for (String uid : to) {
            for (IoSession s : online.getOrDefault(uid, new ArrayList<IoSession>())) {
                s.write(line);
            }
        }
    }

    /** Marks a message as reported by uid (caller holds the store). */
    public void read(String messageId, String uid) {
        JsonObject m = store.find("messages", "_id", messageId);
        if (m != null) {
            m.getAsJsonArray("unread").remove(new JsonPrimitive(uid));
        }
    }

    /** The line sent for a message: without the server's own fields, long text cut to fit. */
    private static String line(JsonObject stored) {
        JsonObject m = stored.deepCopy();
        m.remove("unread");
        String s = GSON.toJson(m);
        JsonObject c = m.has("content") && m.get("content").isJsonObject() ? m.getAsJsonObject("content") : null;
        while (s.getBytes(StandardCharsets.UTF_8).length > MAX_LINE && c != null
                && Store.str(c, "content") != null && !Store.str(c, "content").isEmpty()) {
            String text = Store.str(c, "content");
            c.addProperty("content", text.substring(0, text.length() * 3 / 4));
            s = GSON.toJson(m);
        }
        return s;
    }
}
