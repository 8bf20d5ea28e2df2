/* Replacement of the app's backend (not available): written from what the app sends and parses. */
package server;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Accounts (LoginActivity, RegisterActivity, ChangPassWordActivity, MainWorkFragment,
 * UserBaseManagerActivity, SetingActivity) and the public profile /iface/user. Users are the
 * records of table "users": uid, role (doctor|patient), account (mobile), password, token,
 * nickName, realName, portrait, offlineMax, systemMessage. SMS codes are table "sms" {mobile, code}.
 */
public class AccountEndpoints implements Endpoints {
    private final Random random = new Random();

    @Override
    public void register(DoctorServer server) {
        Store store = server.store;

        // login, or register when regist=1 (then smscode is checked); answers {token, uid}
        server.register("/iface/doctor/login", r -> {
            String account = r.need("account");
            String password = r.need("password");
            JsonObject user = store.find("users", "account", account);
            if ("1".equals(r.p("regist"))) {
                if (user != null) {
                    throw new ApiError("该手机号已注册");
                }
                checkSms(store, account, r.p("smscode"));
                user = new JsonObject();
                user.addProperty("uid", "d" + store.nextId());
                user.addProperty("role", "doctor");
                user.addProperty("account", account);
                user.addProperty("password", password);
                store.table("users").add(user);
            } else if (user == null || !"doctor".equals(Store.str(user, "role"))
                    || !password.equals(Store.str(user, "password"))) {
                throw new ApiError("账号或密码错误");
            }
            if (Store.str(user, "token") == null) {
                user.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("token", Store.str(user, "token"));
            answer.addProperty("uid", Store.str(user, "uid"));
            return answer;
        });

        server.register("/iface/sms/random", r -> {
            String mobile = r.need("mobile");
            String code = String.format("%06d", random.nextInt(1000000));
            JsonObject sms = store.find("sms", "mobile", mobile);
            if (sms == null) {
                sms = new JsonObject();
                sms.addProperty("mobile", mobile);
                store.table("sms").add(sms);
            }
            sms.addProperty("code", code);
            // The code is only printed to this server's console and no SMS goes out, though the
            // answer says it was sent; the real backend's reply text suggests it texts the code to
            // the phone.
            System.out.println("[server] SMS code for " + mobile + ": " + code);
            return "验证码已发送";
        });

        // Test hook, not called by the app: the last SMS code sent to a phone.
        server.register("/iface/sms/last", r -> {
            JsonObject sms = store.find("sms", "mobile", r.need("phone"));
            if (sms == null) {
                throw new ApiError("没有发送过验证码");
            }
            return Store.str(sms, "code");
        });

        // forgotten password: account, smscode, newPassword
        server.register("/iface/user/update/password", r -> {
            JsonObject user = store.find("users", "account", r.need("account"));
            if (user == null) {
                throw new ApiError("该手机号未注册");
            }
            checkSms(store, r.need("account"), r.p("smscode"));
            user.addProperty("password", r.need("newPassword"));
            return "密码已重置";
        });

        server.register("/iface/token/user/update/password", r -> {
            JsonObject user = store.find("users", "uid", r.uid);
            if (!r.need("oldPassword").equals(Store.str(user, "password"))) {
                throw new ApiError("原密码错误");
            }
            user.addProperty("password", r.need("newPassword"));
            return "修改成功";
        });

        // BaseUserModel of the home tab; appraisals are table "appraisals" {doctorId, num, ...}
        server.register("/iface/token/user", r -> {
            JsonObject user = store.find("users", "uid", r.uid);
            List<JsonObject> appraisals = store.where("appraisals", "doctorId", r.uid);
            int low = 0;
            for (JsonObject a : appraisals) {
                if (a.get("num").getAsInt() == 1) {
                    low++;
                }
            }
            JsonObject model = new JsonObject();
            model.addProperty("nickName", Store.text(user, "nickName"));
            model.addProperty("portrait", Store.text(user, "portrait"));
            model.addProperty("appraiseCount", appraisals.size());
            model.addProperty("low", low);
            model.addProperty("offlineMax", user.has("offlineMax") ? user.get("offlineMax").getAsInt() : 0);
            return model;
        });

        // partial update: nickName, portrait, systemMessage
        server.register("/iface/token/user/update", r -> {
            JsonObject user = store.find("users", "uid", r.uid);
            for (String field : new String[]{"nickName", "portrait", "systemMessage"}) {
                if (r.p(field) != null) {
                    user.addProperty(field, r.p(field));
                }
            }
            return "修改成功";
        });

        // public profile of any user, read as PatientManagerModel, PatientGroupModel or raw
        server.register("/iface/user", r -> {
            JsonObject user = store.find("users", "uid", r.need("uid"));
            if (user == null) {
                throw new ApiError("用户不存在");
            }
            JsonObject profile = new JsonObject();
            profile.addProperty("uid", Store.str(user, "uid"));
            profile.addProperty("uuid", Store.str(user, "uid"));
            profile.addProperty("nickName", Store.text(user, "nickName"));
            profile.addProperty("nickname", Store.text(user, "nickName"));
            profile.addProperty("realName", Store.text(user, "realName"));
            profile.addProperty("portrait", Store.text(user, "portrait"));
            profile.addProperty("role", Store.str(user, "role"));
            profile.addProperty("status", 1);
            return profile;
        });
    }

    private static void checkSms(Store store, String mobile, String code) throws ApiError {
        JsonObject sms = store.find("sms", "mobile", mobile);
        if (sms == null || code == null || !code.equals(Store.str(sms, "code"))) {
            throw new ApiError("验证码错误");
        }
        store.table("sms").remove(sms);
    }
}
