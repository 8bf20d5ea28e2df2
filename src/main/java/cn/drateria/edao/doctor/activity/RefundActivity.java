/*
 * Shows a refund request for one order passed in the intent and lets the doctor accept or refuse
 * it. onCreate injects the views, then fills them from the model. Both buttons go through
 * deleteOrder, which posts the order number to one of two endpoints with a progress dialog shown.
 * On an OK status it returns RESULT_OK with type 1 for agreed or 2 for refused and closes; any
 * failure only shows a toast.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.OrderinfoModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.Arith;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RefundActivity extends ParentActivity {
    private Context context = this;
    private OrderinfoModel orderinfoModel;
    TextView orderTime;
    TextView orderPatient;
    TextView orderCost;
    TextView refundText;
    /**
     * HTML templates for the label and value rows; both draw the label gray, and redText draws the
     * value red. Each %s is filled by String.format before Html.fromHtml.
     */
    private String blackText = "<font color= '#4e5f6f'>%s    </font><font color= '#4e5f6f'>%s</font>";
    private String redText = "<font color= '#4e5f6f'>%s    </font><font color= '#fc0f1d'>%s</font>";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund);
        // Injection must follow setContentView so the views exist, and must come before the
        // setText calls below.
        ButterKnife.inject(this);
        initTop(this);
        getCommitBtn().setVisibility(View.GONE);
        getTitleText().setText("退款处理");
        // The order arrives as the serializable "model" extra and must be present, since every
        // line below reads it.
        orderinfoModel = (OrderinfoModel) getIntent().getSerializableExtra("model");
        orderTime.setText(Html.fromHtml(String.format(blackText, "时间", orderinfoModel.getCreate_time())));
        // An empty patient name is shown as an anonymous-user placeholder.
        orderPatient.setText(Html.fromHtml(String.format(blackText, "患者", TextUtils.isEmpty(orderinfoModel.getPatientName()) ? "匿名用户" : orderinfoModel.getPatientName())));
        // cash_fee is divided by 100.0 at scale 2, so 1550 shows as 15.5 with 元 appended.
        orderCost.setText(Html.fromHtml(String.format(redText, "诊金", Arith.div(orderinfoModel.getCash_fee(), 100.0, 2) + "元")));
        refundText.setText(ToolsUtil.isStringNullOrEmpty(orderinfoModel.getDes()) ? "暂无" : orderinfoModel.getDes());
    }


    /**
     * Bound to the agree button by the view injector.
     */
    void agreeOrder() {
        deleteOrder(true);
    }


    void disagreeOrder() {
        deleteOrder(false);
    }

    private void deleteOrder(final boolean agree) {
        RequestInfo requestInfo = new RequestInfo();
        // Agreeing posts to the "sure" endpoint and refusing to "no"; either way the order is
        // identified by out_trade_no, sent as "code".
        requestInfo.url = agree ? "https://api.example:3000/iface/token/pay/weixin/deleteOrder/sure" : "https://api.example:3000/iface/token/pay/weixin/deleteOrder/no";
        requestInfo.headers.put("token", mainApplication.getAccount().getToken());
        requestInfo.params.put("code", orderinfoModel.getOut_trade_no());
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {
                spotsDialog.show();
            }

            @Override
            public void onFinish() {
                spotsDialog.cancel();
            }

            @Override
            public void onResult(String result) {
                LogUtil.error("onResult->" + result);
                try {
                    // The reply is parsed directly, and its "code" field decides between success
                    // and the failure toast.
                    JSONObject object = new JSONObject(result);
                    String statusCode = object.getString("code");
                    if (BaseSimpleConstants.isOK(statusCode)) {
                        ToolsUtil.makeToast(context, "处理成功");
                        Intent intent = new Intent();
                        if (agree) {
                            // Type 1 tells the caller the refund was agreed, and 2 that it was
                            // refused.
                            intent.putExtra("type", 1);
                        } else {
                            intent.putExtra("type", 2);
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        ToolsUtil.makeToast(context, "处理失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply gets the same failure toast as a non-OK status.
                    ToolsUtil.makeToast(context, "处理失败");
                }
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
                ToolsUtil.makeToast(context, "处理失败");
            }

            @Override
            public void onLoading(long count, long current) {
            }
        });
    }
}
