/* Replacement of the app's backend (not available): written from what the app sends and parses. */
package server;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The doctor's profile and certification (UserFragment, SpecialityActivity, AuthDoctorActivity,
 * AuthExportsActivity, UserMangerEditActivity, UserBaseManagerActivity), the area and department
 * pickers (AreaSelectActivity, AreaSelectDetailActivity, UserRefreshListSelectActivity,
 * UserListSelectActivity), the appraisals (UserEvaluationDetailsActivity) and the feedback
 * (FeedBackActivity).
 * The profile (UserInfoModel) is table "doctorInfo": doctorId, authentication (0 none or under
 * review, 2 certified), the saved fields of FIELDS. Areas are table "areas" {uuid, parentId,
 * address} (parentId "" at the top: districts, then their communities); departments are table
 * "departments" {uuid, parentId, name} likewise; appraisals are table "appraisals" {doctorId, uid,
 * num, comment, createTime}; feedback goes to table "ideas".
 * Certification: saving any field of REVIEWED puts the doctor under review; the stand-in reviewer
 * then approves, REVIEW_DELAY_MS later, a profile that has hospital, department and work badge
 * photo, and pushes authentication_doctor to the doctor.
 */
public class ProfileEndpoints implements Endpoints {
    private static final String[] FIELDS = {"sex", "birthday", "email", "hospital", "departmentsId", "jobTitle",
            "specialize", "des", "dissertation", "education", "jobImg", "certificateImg1", "certificateImg2", "areaId"};
    private static final List<String> REVIEWED = Arrays.asList("hospital", "departmentsId", "jobTitle",
            "jobImg", "certificateImg1", "certificateImg2", "areaId");
    private static final int UNDER_REVIEW = 0;
    private static final int CERTIFIED = 2;
    private static final long REVIEW_DELAY_MS = 2000;
    private static final int PAGE = 10;

    private final ScheduledExecutorService reviewer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "reviewer");
        t.setDaemon(true);
        return t;
    });

    @Override
    public void register(DoctorServer server) {
        Store store = server.store;

        // UserInfoModel of doctorId (the app sends its own uid and its token)
        server.register("/iface/doctor/expand", r -> {
            String doctorId = r.need("doctorId");
            if (store.find("users", "uid", doctorId) == null) {
                throw new ApiError("医生不存在");
            }
            JsonObject info = store.find("doctorInfo", "doctorId", doctorId);
            JsonObject model = new JsonObject();
            model.addProperty("authentication", info == null ? 0 : info.get("authentication").getAsInt());
            if (info == null) {
                return model;
            }
            for (String field : FIELDS) {
                if (Store.str(info, field) != null) {
                    model.addProperty(field, Store.str(info, field));
                }
            }
            JsonObject department = store.find("departments", "uuid", Store.str(info, "departmentsId"));
            if (department != null) {
                model.addProperty("departmentsName", Store.str(department, "name"));
            }
            JsonObject area = store.find("areas", "uuid", Store.str(info, "areaId"));
            if (area != null) {
                model.addProperty("areaAddress", Store.str(area, "address"));
                JsonObject parent = store.find("areas", "uuid", Store.str(area, "parentId"));
                model.addProperty("pAreaAddress", parent == null ? "" : Store.str(parent, "address"));
            }
            return model;
        });

        // partial update: only the fields sent change
        server.register("/iface/token/doctor/expand/save", r -> {
            if (r.p("departmentsId") != null && store.find("departments", "uuid", r.p("departmentsId")) == null) {
                throw new ApiError("科室不存在");
            }
            if (r.p("areaId") != null && store.find("areas", "uuid", r.p("areaId")) == null) {
                throw new ApiError("区域不存在");
            }
            JsonObject info = store.find("doctorInfo", "doctorId", r.uid);
            if (info == null) {
                info = new JsonObject();
                info.addProperty("doctorId", r.uid);
                info.addProperty("authentication", 0);
                store.table("doctorInfo").add(info);
            }
            boolean review = false;
            for (String field : FIELDS) {
                if (r.p(field) != null) {
                    info.addProperty(field, r.p(field));
                    review |= REVIEWED.contains(field);
                }
            }
            if (review) {
                long id = store.nextId();
                info.addProperty("authentication", UNDER_REVIEW);
                info.addProperty("review", id);
                review(server, r.uid, id);
                return "提交成功，请等待审核";
            }
            return "保存成功";
        });

        // no parentId: the top areas; parentId: its communities
        server.register("/iface/area", r -> Store.pick(store.where("areas", "parentId",
                r.p("parentId") == null ? "" : r.p("parentId")), "uuid", "address"));

        // the top departments, PAGE a page
        server.register("/iface/hospital/departments",
                r -> Store.pick(Store.page(store.where("departments", "parentId", ""), r.p("page"), PAGE), "uuid", "name"));

        server.register("/iface/hospital/departments/child",
                r -> Store.pick(store.where("departments", "parentId", r.need("parentId")), "uuid", "name"));

        // a doctor's appraisals, newest first, PAGE a page; the author's current name and portrait
        server.register("/iface/doctor/appraise/list", r -> {
            List<JsonObject> rows = Store.newestFirst(store.where("appraisals", "doctorId", r.need("doctorId")), "createTime");
            List<JsonObject> models = new ArrayList<>();
            for (JsonObject a : rows) {
                JsonObject author = store.find("users", "uid", Store.str(a, "uid"));
                JsonObject m = new JsonObject();
                m.addProperty("uid", Store.str(a, "uid"));
                m.addProperty("nickname", Store.text(author, "nickName"));
                m.addProperty("portrait", Store.text(author, "portrait"));
                m.addProperty("comment", Store.text(a, "comment"));
                m.addProperty("num", a.get("num").getAsInt());
                m.addProperty("createTime", Store.text(a, "createTime"));
                models.add(m);
            }
            return Store.paged(models, r.p("page"), PAGE);
        });

        server.register("/iface/token/user/idea", r -> {
            JsonObject idea = new JsonObject();
            idea.addProperty("uuid", "i" + store.nextId());
            idea.addProperty("uid", r.uid);
            idea.addProperty("content", r.need("content"));
            idea.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            store.table("ideas").add(idea);
            return "感谢您的反馈";
        });
    }

    /** The stand-in reviewer: approves the latest submission of a complete profile. */
    private void review(DoctorServer server, String uid, long id) {
        reviewer.schedule(() -> {
            synchronized (server.store) {
                JsonObject info = server.store.find("doctorInfo", "doctorId", uid);
                if (info == null || info.get("review").getAsLong() != id || Store.str(info, "hospital") == null
                        || Store.str(info, "departmentsId") == null || Store.str(info, "jobImg") == null) {
                    return;
                }
                info.addProperty("authentication", CERTIFIED);
                server.push.deliver(SessionEndpoints.message(server.store, "authentication_doctor", null, "manager",
                        "txt", "您的医生认证已通过"), Collections.singletonList(uid));
                System.out.println("[server] certification of " + uid + " approved");
            }
        }, REVIEW_DELAY_MS, TimeUnit.MILLISECONDS);
    }
}
