/* Replacement of the app's backend (not available): written from what the app sends and parses. */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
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
                if (rel.get("status").getAsInt() != -1) {
                    list.add(patient(store, Store.str(rel, "userId"), rel));
                }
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
                answer.addProperty(field, note == null ? "" : Store.text(note, field));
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
        for (String[] route : new String[][]{{"blood_sugar", "bloodSugar"}, {"blood_pressure", "bloodPressure"}}) {
            server.register("/iface/token/family/" + route[0], r -> Store.paged(Store.newestFirst(
                    store.where(route[1], "familyId", r.need("familyId")), "recordTime"), r.p("page"), RECORD_PAGE));
        }

        // growth (List<ChildGrowInfo>), newest first: the curves walk it backwards
        server.register("/iface/token/family/growth", r -> Store.newestFirst(store.where("growth", "familyId", r.need("familyId")), "recordTime"));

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
                server.push.deliver(SessionEndpoints.message(store, "chitchat_talk", Store.str(s, "sessionid"), r.uid,
                        r.need("type"), r.need("content")), Collections.singletonList(patient));
            }
            return "已发送给" + patients.size() + "位患者";
        });

        // open questions asked near the doctor's position, newest first
        server.register("/iface/token/message/shortcut/list", r -> {
            double lat = Double.parseDouble(r.need("latitude"));
            double lng = Double.parseDouble(r.need("longitude"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject s : store.where("sessions", "sessionType", "shortcut", "status", "wait")) {
                if (s.has("latitude")
                        && km(lat, lng, s.get("latitude").getAsDouble(), s.get("longitude").getAsDouble()) <= NEARBY_KM) {
                    found.add(s);
                }
            }
            return Store.newestFirst(found, "createTime");
        });

        // the first doctor takes a question; later ones get E0002
        server.register("/iface/token/message/shortcut", r -> {
            JsonObject s = store.find("sessions", "sessionid", r.need("sessionid"), "sessionType", "shortcut");
            if (s == null) {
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
        JsonObject rel = store.find("relations", "doctorId", doctor, "userId", patient);
        if (rel == null) {
            throw new ApiError("该患者不在您的患者列表中");
        }
        return rel;
    }

    /** PatientManagerModel: a patient's names and portrait with the doctor's relation (status 0 when none). */
    static JsonObject patient(Store store, String uid, JsonObject rel) {
        JsonObject user = store.find("users", "uid", uid);
        JsonObject m = new JsonObject();
        m.addProperty("uid", uid);
        m.addProperty("nickname", Store.text(user, "nickName"));
        m.addProperty("nickName", Store.text(user, "nickName"));
        m.addProperty("realName", Store.text(user, "realName"));
        m.addProperty("portrait", Store.text(user, "portrait"));
        m.addProperty("status", rel == null ? 0 : rel.get("status").getAsInt());
        m.addProperty("docDes", Store.text(rel, "docDes"));
        m.addProperty("userDes", Store.text(rel, "userDes"));
        return m;
    }

    /** The doctor's note row of a family member; made when create is set, else null if none. */
    private static JsonObject note(Store store, String doctor, String familyId, boolean create) {
        JsonObject n = store.find("patientNotes", "doctorId", doctor, "familyId", familyId);
        if (n != null || !create) {
            return n;
        }
        n = new JsonObject();
        n.addProperty("doctorId", doctor);
        n.addProperty("familyId", familyId);
        store.table("patientNotes").add(n);
        return n;
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
