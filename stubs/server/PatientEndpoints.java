/* Replacement of the app's backend (not available): written from what the app sends and parses. */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Patients, families and health records (PatientManagerActivity, PatientGroupMsgActivity,
 * ChoosePatientActivity, PatientManagerDialog, UserMsgActivity, FamilyListActivity,
 * UserMsgFragment, AddDiagnoseActivity, PatientGroupDialog, MyLocationActivity,
 * NearbyPatientActivity, BloodGlucose*, BloodPressure*, GrowthCurveActivity).
 * Tables: "relations" {doctorId, userId, status (-1 removed, 0 applied, 1 accepted), docDes,
 * userDes}; "families" (PatientModel rows with userId); "patientNotes" {doctorId, uid, familyId,
 * des, diagnose}; "bloodSugar" {familyId, recordTime, state, bloodSugar}; "bloodPressure" {uuid,
 * familyId, systolicBloodPressure, dastolicPressure, heartRate, recordTime}; "growth" {uuid,
 * familyId, stature, weight, headCircumference, chestMeasuremen, recordTime}. Nearby questions are
 * the "sessions" rows of sessionType shortcut with status "wait" (no doctor yet) and the asker's
 * position in latitude/longitude.
 */
public class PatientEndpoints implements Endpoints {
    /** Records per page: the detail charts draw the 20 points of page 1. */
    private static final int RECORD_PAGE = 20;
    /** "附近" (nearby): questions asked within this distance of the doctor. */
    private static final double NEARBY_KM = 10;

    @Override
    public void register(DoctorServer server) {
        Store store = server.store;

        // the doctor's patients (PatientManagerModel); removed ones (-1) are left out, as
        // ChoosePatientActivity would otherwise list them (it only drops applications, status 0)
        server.register("/iface/token/user/relation", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject rel : store.where("relations", "doctorId", r.uid)) {
                if (rel.get("status").getAsInt() == -1) {
                    continue;
                }
                JsonObject user = store.find("users", "uid", Store.str(rel, "userId"));
                JsonObject m = new JsonObject();
                m.addProperty("uid", Store.str(rel, "userId"));
                m.addProperty("nickname", text(user, "nickName"));
                m.addProperty("nickName", text(user, "nickName"));
                m.addProperty("realName", text(user, "realName"));
                m.addProperty("portrait", text(user, "portrait"));
                m.addProperty("status", rel.get("status").getAsInt());
                m.addProperty("docDes", text(rel, "docDes"));
                m.addProperty("userDes", text(rel, "userDes"));
                list.add(m);
            }
            return list;
        });

        server.register("/iface/token/user/relation/ok", r -> {
            JsonObject rel = relation(store, r.uid, r.need("userId"));
            rel.addProperty("status", 1);
            if (r.p("docDes") != null) {
                rel.addProperty("docDes", r.p("docDes"));
            }
            return "添加成功";
        });

        server.register("/iface/token/user/relation/del", r -> {
            relation(store, r.uid, r.need("userId")).addProperty("status", -1);
            return "删除成功";
        });

        // the family members (PatientModel) of a patient account
        server.register("/iface/token/user/family", r -> store.where("families", "userId", r.need("userId")));

        // which health records a family member has (UserMsgFragment shows a section when non-zero)
        server.register("/iface/token/user/family/record", r -> {
            String familyId = r.need("familyId");
            JsonObject counts = new JsonObject();
            counts.addProperty("sugar", store.where("bloodSugar", "familyId", familyId).size());
            counts.addProperty("pressure", store.where("bloodPressure", "familyId", familyId).size());
            counts.addProperty("growth", store.where("growth", "familyId", familyId).size());
            return counts;
        });

        // the doctor's own notes on a family member: condition description and diagnosis record
        for (String field : new String[]{"des", "diagnose"}) {
            server.register("/iface/token/user/relation/" + field, r -> {
                JsonObject note = note(store, r.uid, r.need("familyId"), false);
                JsonObject answer = new JsonObject();
                answer.addProperty(field, note == null ? "" : text(note, field));
                return answer;
            });
            server.register("/iface/token/user/relation/" + field + "/save", r -> {
                String value = r.need(field);
                JsonObject note = note(store, r.uid, r.need("familyId"), true);
                if (r.p("uid") != null) {
                    note.addProperty("uid", r.p("uid"));
                }
                note.addProperty(field, value);
                return "发表成功";
            });
        }

        // blood glucose (BloodGlucoseRecordModel) and blood pressure (BloodPressureRecordModel),
        // newest first, RECORD_PAGE a page
        server.register("/iface/token/family/blood_sugar",
                r -> Store.paged(newestFirst(store.where("bloodSugar", "familyId", r.need("familyId"))), r.p("page"), RECORD_PAGE));
        server.register("/iface/token/family/blood_pressure",
                r -> Store.paged(newestFirst(store.where("bloodPressure", "familyId", r.need("familyId"))), r.p("page"), RECORD_PAGE));

        // growth (List<ChildGrowInfo>), newest first: the curves walk it backwards
        server.register("/iface/token/family/growth", r -> newestFirst(store.where("growth", "familyId", r.need("familyId"))));

        // one text to many patients, each through the doctor's chitchat session with that patient
        server.register("/iface/token/message/push/all", r -> {
            List<String> patients = new ArrayList<>();
            for (String uid : r.need("uids").split(",")) {
                if (store.find("users", "uid", uid.trim()) == null) {
                    throw new ApiError("患者不存在");
                }
                patients.add(uid.trim());
            }
            for (String patient : patients) {
                JsonObject s = SessionEndpoints.open(store, "chitchat", r.uid, patient);
                JsonObject content = new JsonObject();
                content.addProperty("type", r.need("type"));
                content.addProperty("content", r.need("content"));
                JsonObject m = new JsonObject();
                m.addProperty("type", "chitchat_talk");
                m.addProperty("_id", "m" + store.nextId());
                m.addProperty("sessionid", Store.str(s, "sessionid"));
                m.addProperty("send", r.uid);
                m.addProperty("time", DoctorServer.now());
                m.addProperty("createTime", Store.str(m, "time"));
                m.add("content", content);
                List<String> to = new ArrayList<>();
                to.add(patient);
                server.push.deliver(m, to);
            }
            return "已发送给" + patients.size() + "位患者";
        });

        // open questions asked near the doctor's position, newest first
        server.register("/iface/token/message/shortcut/list", r -> {
            double lat = Double.parseDouble(r.need("latitude"));
            double lng = Double.parseDouble(r.need("longitude"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject s : store.where("sessions", "sessionType", "shortcut")) {
                if ("wait".equals(Store.str(s, "status")) && s.has("latitude")
                        && km(lat, lng, s.get("latitude").getAsDouble(), s.get("longitude").getAsDouble()) <= NEARBY_KM) {
                    found.add(s);
                }
            }
            found.sort((a, b) -> Long.compare(Long.parseLong(Store.str(b, "createTime")), Long.parseLong(Store.str(a, "createTime"))));
            return found;
        });

        // the first doctor takes a question; later ones get E0002
        server.register("/iface/token/message/shortcut", r -> {
            JsonObject s = store.find("sessions", "sessionid", r.need("sessionid"));
            if (s == null || !"shortcut".equals(Store.str(s, "sessionType"))) {
                throw new ApiError("问题不存在");
            }
            if (Store.uids(s).contains(r.uid)) {
                return Store.str(s, "sessionid");
            }
            if (!"wait".equals(Store.str(s, "status"))) {
                throw new ApiError(DoctorServer.TAKEN, "问题已被解答");
            }
            JsonObject doctor = new JsonObject();
            doctor.addProperty("uid", r.uid);
            s.getAsJsonArray("users").add(doctor);
            s.addProperty("status", "talking");
            return Store.str(s, "sessionid");
        });
    }

    private static JsonObject relation(Store store, String doctor, String patient) throws ApiError {
        for (JsonObject rel : store.where("relations", "doctorId", doctor)) {
            if (patient.equals(Store.str(rel, "userId"))) {
                return rel;
            }
        }
        throw new ApiError("该患者不在您的患者列表中");
    }

    /** The doctor's note row of a family member; made when create is set, else null if none. */
    private static JsonObject note(Store store, String doctor, String familyId, boolean create) {
        for (JsonObject n : store.where("patientNotes", "doctorId", doctor)) {
            if (familyId.equals(Store.str(n, "familyId"))) {
                return n;
            }
        }
        if (!create) {
            return null;
        }
        JsonObject n = new JsonObject();
        n.addProperty("doctorId", doctor);
        n.addProperty("familyId", familyId);
        store.table("patientNotes").add(n);
        return n;
    }

    /** Records sorted by recordTime, newest first ("yyyy-MM-dd[ HH:mm:ss]" sorts as text). */
    private static List<JsonObject> newestFirst(List<JsonObject> rows) {
        rows.sort((a, b) -> Store.str(b, "recordTime").compareTo(Store.str(a, "recordTime")));
        return rows;
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String text(JsonObject row, String field) {
        String v = row == null ? null : Store.str(row, field);
        return v == null ? "" : v;
    }
}
