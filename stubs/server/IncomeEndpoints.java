/* Replacement of the app's backend (not available): written from what the app sends and parses. */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Income, refunds, payout accounts and the consultation fee (MyIncomeActivity, RefundActivity,
 * ChooseReceiveActivity, AddWechatActivity, AddBankActivity, CostSetActivity, CostSettingActivity,
 * CostSetImageAndTextActivity). Orders are table "orders" {out_trade_no, doctorId, patientId,
 * cash_fee (fen), status (the codes of com.nigel.library.constants.OrderState; any other code is
 * paid, not yet settled), des (refund reason), create_time}; payout accounts are table "payways"
 * (PayWayModel plus doctorId), one per type (1 WeChat, 2 bank); fees are table "fees" {doctorId,
 * type, money (fen)}.
 */
public class IncomeEndpoints implements Endpoints {
    /** OrderState codes. */
    private static final int SETTLT_ORDER = 1;
    private static final int ASK_REFUND = 2;
    private static final int DOCTOR_REFUND = 3;
    private static final int DOCTOR_REFUND_DIS = 4;
    private static final int PAGE = 10;

    @Override
    public void register(DoctorServer server) {
        Store store = server.store;

        // the doctor's income: the settled orders, in yuan
        server.register("/iface/token/doctor/doctorMoney", r -> {
            long fen = 0;
            for (JsonObject o : store.where("orders", "doctorId", r.uid)) {
                if (o.get("status").getAsInt() == SETTLT_ORDER) {
                    fen += o.get("cash_fee").getAsLong();
                }
            }
            return yuan(fen);
        });

        // OrderinfoModel list, newest first
        server.register("/iface/token/doctor/orderquery", r -> {
            List<JsonObject> rows = Store.newestFirst(store.where("orders", "doctorId", r.uid), "create_time");
            List<JsonObject> models = new ArrayList<>();
            for (JsonObject o : rows) {
                JsonObject patient = store.find("users", "uid", Store.str(o, "patientId"));
                String name = patient == null ? "" : Store.text(patient, "realName").isEmpty() ? Store.text(patient, "nickName") : Store.text(patient, "realName");
                JsonObject m = new JsonObject();
                m.addProperty("out_trade_no", Store.str(o, "out_trade_no"));
                m.addProperty("create_time", Store.str(o, "create_time"));
                m.addProperty("patientName", name);
                m.addProperty("cash_fee", o.get("cash_fee").getAsInt());
                m.addProperty("status", o.get("status").getAsInt());
                m.addProperty("des", Store.text(o, "des"));
                models.add(m);
            }
            return Store.paged(models, r.p("page"), PAGE);
        });

        // the doctor's answer to a patient's refund request; code = out_trade_no
        server.register("/iface/token/pay/weixin/deleteOrder/sure", r -> refund(store, r, DOCTOR_REFUND));
        server.register("/iface/token/pay/weixin/deleteOrder/no", r -> refund(store, r, DOCTOR_REFUND_DIS));

        // adds or replaces the doctor's account of that type; answers {uuid}
        server.register("/iface/token/pay/weixin/bind", r -> {
            String type = r.need("type");
            if (!type.equals("1") && !type.equals("2")) {
                throw new ApiError("未知的收款方式");
            }
            JsonObject way = store.find("payways", "doctorId", r.uid, "type", type);
            if (way == null) {
                way = new JsonObject();
                way.addProperty("uuid", "w" + store.nextId());
                way.addProperty("doctorId", r.uid);
                way.addProperty("type", Integer.parseInt(type));
                way.addProperty("ischecked", 0);
                store.table("payways").add(way);
            }
            if (type.equals("1")) {
                way.addProperty("weixinId", r.need("weixinId"));
            } else {
                for (String field : new String[]{"accountId", "banktype", "bankname", "name"}) {
                    way.addProperty(field, r.need(field));
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("uuid", Store.str(way, "uuid"));
            return answer;
        });

        server.register("/iface/token/pay/weixin/bind/query", r -> {
            JsonArray ways = new JsonArray();
            for (JsonObject w : store.where("payways", "doctorId", r.uid)) {
                JsonObject m = w.deepCopy();
                m.remove("doctorId");
                ways.add(m);
            }
            return ways;
        });

        // makes one account the one paid into
        server.register("/iface/token/pay/weixin/setProceeds", r -> {
            JsonObject way = store.own("payways", r.need("uuid"), r.uid, "收款方式不存在");
            for (JsonObject w : store.where("payways", "doctorId", r.uid)) {
                w.addProperty("ischecked", w == way ? 1 : 0);
            }
            return "设置成功";
        });

        // the online fee: POST answers {money} in fen; GET answers the CostModel list, money in yuan as shown
        server.register("/iface/token/doctor/pay_money", r -> {
            JsonObject fee = store.find("fees", "doctorId", r.uid, "type", "online");
            int fen = fee == null ? 0 : fee.get("money").getAsInt();
            JsonObject m = new JsonObject();
            if (r.method.equals("GET")) {
                m.addProperty("type", "online");
                m.addProperty("money", yuan(fen));
                JsonArray fees = new JsonArray();
                fees.add(m);
                return fees;
            }
            m.addProperty("money", fen);
            return m;
        });

        // money in fen, type "1" (online, the only type)
        server.register("/iface/token/doctor/pay_money/update", r -> {
            if (!"1".equals(r.need("type"))) {
                throw new ApiError("未知的诊金类型");
            }
            int money;
            try {
                money = Integer.parseInt(r.need("money"));
            } catch (NumberFormatException e) {
                throw new ApiError("诊金格式错误");
            }
            if (money < 0) {
                throw new ApiError("诊金格式错误");
            }
            JsonObject fee = store.find("fees", "doctorId", r.uid, "type", "online");
            if (fee == null) {
                fee = new JsonObject();
                fee.addProperty("doctorId", r.uid);
                fee.addProperty("type", "online");
                store.table("fees").add(fee);
            }
            fee.addProperty("money", money);
            return "更新成功";
        });
    }

    private static Object refund(Store store, Req r, int status) throws ApiError {
        JsonObject order = store.find("orders", "out_trade_no", r.need("code"), "doctorId", r.uid);
        if (order == null) {
            throw new ApiError("订单不存在");
        }
        if (order.get("status").getAsInt() != ASK_REFUND) {
            throw new ApiError("该订单没有待处理的退款申请");
        }
        order.addProperty("status", status);
        return "处理成功";
    }

    private static String yuan(long fen) {
        return String.format("%d.%02d", fen / 100, fen % 100);
    }
}
