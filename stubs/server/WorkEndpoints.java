/* Replacement of the app's backend (not available): written from what the app sends and parses. */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The workbench (MainWorkFragment counters), schedule (ScheduleActivity, AddScheduleActivity,
 * ScheduleDetailActivity), offline reservations (DiagnoseReservationActivity,
 * DiagnoseReservationSetActivity, DiagnoseTimeActivity), the doctor's definitions
 * (FastReplyActivity, AddFastReplayActivity, PublishedDocActivity, PreviewDocActivity,
 * ReviseDocTitleActivity, DiagnoseTimeActivity, AddCodeActivity) and visit plans
 * (VisitPlanActivity, AddVisitPlanActivity, SelectVisitPlanActivity).
 * Tables: "schedules" {uuid, doctorId, type, title, workTime "yyyy-MM-dd HH:mm:ss", des,
 * users [{uid}]}; "reservations" {uuid, doctorId, uid, bespokeTime "yyyy-MM-dd", moment 1|2|3, comment}:
 * booked by patients (seeded) or by the doctor's extra appointment (definition type
 * registration); a seeded row may give its date relative to the server's start as "dayOffset"
 * (days from today) or "monthOffset" + "day" (that day of a later month);
 * "definitions" {uuid, doctorId, type quice|doc|work, content, title, url, img}: quick replies,
 * articles and the one weekly clinic timetable (content = the app's JSON text of 7 rows
 * {isExist:[am,pm,night]}); "taskTypes" {uuid, doctorId, type (title)} and "taskDetails"
 * {uuid, infoId, content}.
 */
public class WorkEndpoints implements Endpoints {
    /** Reservations and schedules per page. */
    private static final int PAGE = 20;
    /** Definitions and visit plans per page: their screens only load page 1. */
    private static final int LONG_PAGE = 100;

    @Override
    public void register(DoctorServer server) {
        Store store = server.store;
        LocalDate today = LocalDate.now();
        for (JsonObject row : store.table("reservations")) {
            if (row.has("day")) {
                row.addProperty("bespokeTime", today.plusMonths(row.get("monthOffset").getAsInt())
                        .withDayOfMonth(row.get("day").getAsInt()).toString());
            } else if (row.has("dayOffset")) {
                row.addProperty("bespokeTime", today.plusDays(row.get("dayOffset").getAsInt()).toString());
            }
        }

        // home counters: accepted patients, and the doctor's one-to-one question sessions
        server.register("/iface/token/my/relation/count", r -> {
            return String.valueOf(store.where("relations", "doctorId", r.uid, "status", "1").size());
        });

        server.register("/iface/token/my/session/count", r -> {
            int n = 0;
            for (JsonObject s : store.table("sessions")) {
                if (Store.uids(s).contains(r.uid) && SessionEndpoints.question(s)) {
                    n++;
                }
            }
            return String.valueOf(n);
        });

        // schedule: one day (time=yyyy-MM-dd) as ScheduleModel rows by time; count = all of the day
        server.register("/iface/token/user/work/day", r -> {
            String day = r.need("time");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject s : store.where("schedules", "doctorId", r.uid)) {
                if (Store.str(s, "workTime").startsWith(day)) {
                    found.add(s);
                }
            }
            found.sort((a, b) -> Store.str(a, "workTime").compareTo(Store.str(b, "workTime")));
            List<JsonObject> models = new ArrayList<>();
            for (JsonObject s : found) {
                models.add(schedule(store, s));
            }
            return Store.paged(models, r.p("page"), PAGE);
        });

        // schedule: the month (time=yyyy-MM) as ScheduleMonthModel {workTime}, one per entry
        server.register("/iface/token/user/work/month", r -> {
            String month = r.need("time");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject s : store.where("schedules", "doctorId", r.uid)) {
                if (Store.str(s, "workTime").startsWith(month)) {
                    found.add(s);
                }
            }
            return Store.pick(found, "workTime");
        });

        // new entry, or an update of the doctor's own entry when uuid is given; answers the uuid
        server.register("/iface/token/user/work/save", r -> {
            JsonObject s;
            if (r.p("uuid") != null) {
                s = store.own("schedules", r.p("uuid"), r.uid, "日程不存在");
            } else {
                s = new JsonObject();
                s.addProperty("uuid", "w" + store.nextId());
                s.addProperty("doctorId", r.uid);
                s.addProperty("des", "");
                s.add("users", new JsonArray());
                store.table("schedules").add(s);
            }
            s.addProperty("type", r.p("type") == null ? "mywork" : r.p("type"));
            s.addProperty("title", r.need("title"));
            s.addProperty("workTime", r.need("time"));
            if (r.p("des") != null) {
                s.addProperty("des", r.p("des"));
            }
            if (r.p("users") != null) {
                s.add("users", Store.users(Arrays.asList(r.p("users").split(","))));
            }
            return Store.str(s, "uuid");
        });

        server.register("/iface/token/user/work/del", r -> {
            store.table("schedules").remove(store.own("schedules", r.need("uuid"), r.uid, "日程不存在"));
            return "删除成功";
        });

        // reservations of one day (ReservtionDayModel) by moment; count = all of the day
        server.register("/iface/token/work/offline/day", r -> {
            List<JsonObject> found = store.where("reservations", "doctorId", r.uid, "bespokeTime", r.need("time"));
            found.sort((a, b) -> a.get("moment").getAsInt() - b.get("moment").getAsInt());
            List<JsonObject> models = new ArrayList<>();
            for (JsonObject b : found) {
                JsonObject user = store.find("users", "uid", Store.str(b, "uid"));
                JsonObject m = new JsonObject();
                m.addProperty("uid", Store.str(b, "uid"));
                m.addProperty("nickname", Store.text(user, "nickName"));
                m.addProperty("portrait", Store.text(user, "portrait"));
                m.addProperty("bespokeTime", Store.str(b, "bespokeTime"));
                m.addProperty("moment", b.get("moment").getAsInt());
                models.add(m);
            }
            return Store.paged(models, r.p("page"), PAGE);
        });

        // calendar marks of a month (time=yyyy-MM): ReservtionMonthModel {bespokeTime, count} per day
        server.register("/iface/token/work/offline/month", r -> {
            String month = r.need("time");
            Map<String, Integer> days = new TreeMap<>();
            for (JsonObject b : store.where("reservations", "doctorId", r.uid)) {
                String day = Store.str(b, "bespokeTime");
                if (day.startsWith(month)) {
                    days.put(day, days.containsKey(day) ? days.get(day) + 1 : 1);
                }
            }
            JsonArray list = new JsonArray();
            for (Map.Entry<String, Integer> e : days.entrySet()) {
                JsonObject m = new JsonObject();
                m.addProperty("bespokeTime", e.getKey());
                m.addProperty("count", e.getValue());
                list.add(m);
            }
            return list;
        });

        // reservations of one clinic slot (bespokeTime=yyyy-MM-dd, moment): the app parses an int
        server.register("/iface/token/work/count", r -> store.where("reservations", "doctorId", r.uid,
                "bespokeTime", r.need("bespokeTime"), "moment", r.need("moment")).size());

        // daily reservation limit, read back as offlineMax of /iface/token/user
        server.register("/iface/token/user/offline/max", r -> {
            store.find("users", "uid", r.uid).addProperty("offlineMax", Integer.parseInt(r.need("max")));
            return "设置成功";
        });

        // the doctor's definitions of one type, newest first
        server.register("/iface/token/definition/doctor", r -> {
            List<JsonObject> found = store.where("definitions", "doctorId", r.uid, "type", r.need("type"));
            Collections.reverse(found);
            return Store.paged(found, r.p("page"), LONG_PAGE);
        });

        // save a definition (quice: content; doc: title, url, img; work: content, one per doctor)
        // or book an extra appointment (registration: patientId, hospitalizeTime, moment, comment);
        // answers the uuid
        server.register("/iface/token/definition/doctor/save", r -> {
            String type = r.need("type");
            if ("registration".equals(type)) {
                String patient = r.need("patientId");
                if (store.find("users", "uid", patient) == null) {
                    throw new ApiError("患者不存在");
                }
                JsonObject b = new JsonObject();
                b.addProperty("uuid", "r" + store.nextId());
                b.addProperty("doctorId", r.uid);
                b.addProperty("uid", patient);
                b.addProperty("bespokeTime", r.need("hospitalizeTime"));
                b.addProperty("moment", Integer.parseInt(r.need("moment")));
                b.addProperty("comment", r.p("comment") == null ? "" : r.p("comment"));
                store.table("reservations").add(b);
                return Store.str(b, "uuid");
            }
            JsonObject d = null;
            if (r.p("uuid") != null) {
                d = store.own("definitions", r.p("uuid"), r.uid, "内容不存在");
            } else if ("work".equals(type)) {
                d = store.find("definitions", "doctorId", r.uid, "type", "work");
            }
            if (d == null) {
                d = new JsonObject();
                d.addProperty("uuid", "df" + store.nextId());
                d.addProperty("doctorId", r.uid);
                d.addProperty("type", type);
                store.table("definitions").add(d);
            }
            for (String field : new String[]{"content", "title", "url", "img"}) {
                if (r.p(field) != null) {
                    d.addProperty(field, r.p(field));
                }
            }
            return Store.str(d, "uuid");
        });

        server.register("/iface/token/definition/doctor/del", r -> {
            for (String uuid : r.need("uuid").split(",")) {
                store.table("definitions").remove(store.own("definitions", uuid.trim(), r.uid, "内容不存在"));
            }
            return "删除成功";
        });

        // visit plan titles (VisitPlanTitleModel {uuid, type}), newest first
        server.register("/iface/token/task/type", r -> {
            List<JsonObject> found = store.where("taskTypes", "doctorId", r.uid);
            Collections.reverse(found);
            return Store.paged(found, r.p("page"), LONG_PAGE);
        });

        server.register("/iface/token/task/type/save", r -> {
            JsonObject t;
            if (r.p("uuid") != null) {
                t = store.own("taskTypes", r.p("uuid"), r.uid, "随访计划不存在");
            } else {
                t = new JsonObject();
                t.addProperty("uuid", "t" + store.nextId());
                t.addProperty("doctorId", r.uid);
                store.table("taskTypes").add(t);
            }
            t.addProperty("type", r.need("type"));
            return Store.str(t, "uuid");
        });

        // several titles at once, with their items
        server.register("/iface/token/task/type/delete", r -> {
            for (String uuid : r.need("uuid").split(",")) {
                JsonObject t = store.own("taskTypes", uuid.trim(), r.uid, "随访计划不存在");
                store.table("taskTypes").remove(t);
                store.table("taskDetails").removeAll(store.where("taskDetails", "infoId", Store.str(t, "uuid")));
            }
            return "删除成功";
        });

        // the items of a plan (VisitPlanModel {uuid, content}) in the order they were added
        server.register("/iface/token/task/type/detail", r -> {
            store.own("taskTypes", r.need("infoId"), r.uid, "随访计划不存在");
            return Store.paged(store.where("taskDetails", "infoId", r.p("infoId")), r.p("page"), LONG_PAGE);
        });

        server.register("/iface/token/task/type/detail/save", r -> {
            String infoId = r.need("infoId");
            store.own("taskTypes", infoId, r.uid, "随访计划不存在");
            JsonObject d;
            if (r.p("uuid") != null) {
                d = store.find("taskDetails", "uuid", r.p("uuid"), "infoId", infoId);
                if (d == null) {
                    throw new ApiError("随访内容不存在");
                }
            } else {
                d = new JsonObject();
                d.addProperty("uuid", "td" + store.nextId());
                d.addProperty("infoId", infoId);
                store.table("taskDetails").add(d);
            }
            d.addProperty("content", r.need("content"));
            return Store.str(d, "uuid");
        });

        server.register("/iface/token/task/type/detail/delete", r -> {
            JsonObject d = store.find("taskDetails", "uuid", r.need("uuid"));
            if (d == null) {
                throw new ApiError("随访内容不存在");
            }
            store.own("taskTypes", Store.str(d, "infoId"), r.uid, "随访计划不存在");
            store.table("taskDetails").remove(d);
            return "删除成功";
        });
    }

    /** ScheduleModel: the entry with its patients as PatientManagerModel. */
    private static JsonObject schedule(Store store, JsonObject s) {
        JsonArray users = new JsonArray();
        for (String uid : Store.uids(s)) {
            users.add(PatientEndpoints.patient(store, uid, store.find("relations", "doctorId", Store.str(s, "doctorId"), "userId", uid)));
        }
        JsonObject m = new JsonObject();
        m.addProperty("uuid", Store.str(s, "uuid"));
        m.addProperty("title", Store.str(s, "title"));
        m.addProperty("workTime", Store.str(s, "workTime"));
        m.addProperty("des", Store.text(s, "des"));
        m.add("users", users);
        return m;
    }
}
