/* Replacement of the app's backend (not available): written from what the app sends and parses. */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sessions and chat (PatientManagerActivity, MessageActivity, PatientFragment,
 * GroupDiagnoseActivity, ChatFragment, ChatOnlyFragment, GroupDiagnoseChatFragment,
 * CloseChatDialog, AddGroupDiagnoseActivity, PushService). Sessions are the DiagnoseModel records
 * of table "sessions": _id, sessionid, sessionType (chitchat|shortcut|proficient|consultation),
 * status ("close" ends a one-to-one session; consultations use consultation_ready|
 * consultation_talking|consultation_close), createTime (epoch ms text), version, familyId,
 * users [{uid}], initMessage [{type, content, time, des}], foreman, consultationPorject, result.
 * The app keeps no history from the server: each message is stored and pushed (PushServer).
 */
public class SessionEndpoints implements Endpoints {
    private static final int PAGE = 10;

    @Override
    public void register(DoctorServer server) {
        Store store = server.store;

        // a doctor's chat with a patient: reuses the open one of the pair; answers the sessionid
        server.register("/iface/token/message/create", r -> {
            String patient = r.need("patientId");
            String type = r.p("sessionType") == null ? "chitchat" : r.p("sessionType");
            if (store.find("users", "uid", patient) == null) {
                throw new ApiError("患者不存在");
            }
            return Store.str(open(store, type, r.uid, patient), "sessionid");
        });

        server.register("/iface/token/message/session", r -> session(store, r.need("sessionid")));

        // type=oneToOne: the doctor's question sessions (not chitchat, which has no opening
        // message); no type: the consultations the doctor belongs to. Newest first.
        server.register("/iface/token/message/session/list", r -> {
            boolean oneToOne = "oneToOne".equals(r.p("type"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject s : store.table("sessions")) {
                if (Store.uids(s).contains(r.uid)
                        && (oneToOne ? question(s) : "consultation".equals(Store.str(s, "sessionType")))) {
                    found.add(s);
                }
            }
            return Store.page(Store.newestFirst(found, "createTime"), r.p("page"), PAGE);
        });

        // one message from any member (a patient sends with the patient's token); pushed as
        // <sessionType>_talk to the other members, never back to the sender
        server.register("/iface/token/message/push", r -> {
            JsonObject s = session(store, r.need("sessionid"));
            String status = Store.str(s, "status");
            if ("close".equals(status) || "consultation_close".equals(status)) {
                throw new ApiError(DoctorServer.CLOSED, "会话已关闭");
            }
            JsonObject m = message(store, Store.str(s, "sessionType") + "_talk", Store.str(s, "sessionid"), r.uid,
                    r.need("type"), r.need("content"));
            for (String field : new String[]{"url", "img", "time"}) {
                if (r.p(field) != null) {
                    m.getAsJsonObject("content").addProperty(field, r.p(field));
                }
            }
            List<String> to = Store.uids(s);
            to.remove(r.uid);
            server.push.deliver(m, to);
            return Store.str(m, "_id");
        });

        // messageids: the pushed _ids the app has received (PushService.messageRead)
        server.register("/iface/token/message/read", r -> {
            for (String id : r.need("messageids").split(",")) {
                server.push.read(id.trim(), r.uid);
            }
            return "";
        });

        server.register("/iface/token/message/shortcut/close", r -> {
            JsonObject s = session(store, r.need("sessionid"));
            s.addProperty("status", "close");
            return "会话已结束";
        });

        // the foreman ends a consultation with its result; the other members get consultation_close
        server.register("/iface/token/message/consultation/close", r -> {
            JsonObject s = session(store, r.need("sessionid"));
            s.addProperty("status", "consultation_close");
            s.addProperty("result", r.p("result") == null ? "" : r.p("result"));
            List<String> to = Store.uids(s);
            to.remove(r.uid);
            server.push.deliver(message(store, "consultation_close", Store.str(s, "sessionid"), "manager", null, null), to);
            return "会诊已结束";
        });

        // a family member (PatientModel) by uuid, from table "families" (rows also carry userId)
        server.register("/iface/token/user/family/get", r -> {
            JsonObject member = store.find("families", "uuid", r.need("uuid"));
            if (member == null) {
                throw new ApiError("家庭成员不存在");
            }
            return member;
        });
    }

    private static JsonObject session(Store store, String sessionid) throws ApiError {
        JsonObject s = store.find("sessions", "sessionid", sessionid);
        if (s == null) {
            throw new ApiError("会话不存在");
        }
        return s;
    }

    /** A push message record (MessageContainerModel); with a content {type, content} when contentType is given. */
    static JsonObject message(Store store, String type, String sessionid, String send, String contentType, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        m.addProperty("_id", "m" + store.nextId());
        m.addProperty("sessionid", sessionid == null ? Store.str(m, "_id") : sessionid);
        m.addProperty("send", send);
        m.addProperty("time", DoctorServer.now());
        m.addProperty("createTime", Store.str(m, "time"));
        if (contentType != null) {
            JsonObject content = new JsonObject();
            content.addProperty("type", contentType);
            content.addProperty("content", text);
            m.add("content", content);
        }
        return m;
    }

    /** A one-to-one question session: neither a consultation nor a chitchat (which has no opening message). */
    static boolean question(JsonObject s) {
        String type = Store.str(s, "sessionType");
        return !"consultation".equals(type) && !"chitchat".equals(type);
    }

    /** The open session of this type between a doctor and a patient, made when there is none. */
    static JsonObject open(Store store, String type, String doctor, String patient) {
        for (JsonObject s : store.where("sessions", "sessionType", type)) {
            if (!"close".equals(Store.str(s, "status")) && Store.uids(s).contains(doctor) && Store.uids(s).contains(patient)) {
                return s;
            }
        }
        String id = "s" + store.nextId();
        JsonObject s = new JsonObject();
        s.addProperty("_id", id);
        s.addProperty("sessionid", id);
        s.addProperty("sessionType", type);
        s.addProperty("status", "talking");
        s.addProperty("createTime", DoctorServer.now());
        s.addProperty("version", 0);
        s.addProperty("familyId", "");
        s.add("users", Store.users(Arrays.asList(doctor, patient)));
        s.add("initMessage", new JsonArray());
        s.addProperty("foreman", "");
        s.addProperty("consultationPorject", "");
        store.table("sessions").add(s);
        return s;
    }
}
