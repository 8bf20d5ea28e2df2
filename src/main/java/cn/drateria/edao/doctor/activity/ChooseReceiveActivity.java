/*
 * Shows the doctor's two ways to receive payment, WeChat and bank, and lets one of them be made
 * the active one. onCreate binds the views, attaches a click handler to each row's check control,
 * and runs `query`, which loads the bound methods into `wxModel` and `ylModel`. Clicking a row, or
 * returning from another screen with a new model, calls `set`. On success, `set` marks the chosen
 * model checked and the other unchecked. Both rows are always redrawn from these two shared
 * fields.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.constants.PayType;
import cn.drateria.edao.doctor.model.PayWayModel;
import cn.drateria.edao.doctor.view.PayItem;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;

import java.util.List;

import org.json.JSONException;

/**
 * 选择收款方式
 */
public class ChooseReceiveActivity extends ParentActivity {
    /**
     * Filled by `ButterKnife.inject` in onCreate, so both are null before that call.
     */
    PayItem wxPay;
    PayItem ylPay;
    private int checkItem = -1;
    /**
     * Holds the loaded method of each kind, or null when none is bound; `getIschecked() != 0`
     * marks the active one.
     */
    private PayWayModel wxModel = null, ylModel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_receive);
        ButterKnife.inject(this);

        initTop(this);
        getTitleText().setText("收款方式");
        // A choice is saved as soon as it is clicked, so the top-bar commit button is hidden.
        getCommitBtn().setVisibility(View.GONE);

        init();

        query();
    }

    private void init() {
        wxPay.setPayType(PayType.wechat);
        // Only each row's check control, not the whole row, triggers the choice.
        wxPay.getPayCheck().setOnClickListener(buildClick(PayType.wechat));
        ylPay.setPayType(PayType.bank);
        ylPay.getPayCheck().setOnClickListener(buildClick(PayType.bank));

    }

    /**
     * The listener reads `wxModel` and `ylModel` at click time, not when it is built, so it sees
     * models that `query` loaded later.
     */
    private View.OnClickListener buildClick(final PayType payType) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.error("onclick");
                if (payType == PayType.wechat) {
                    // 尚未绑定该收款方式时没有可设置的记录
                    if (wxModel != null) {
                        set(wxModel.getUuid(), PayType.wechat);
                    }
                } else if (payType == PayType.bank) {
                    if (ylModel != null) {
                        set(ylModel.getUuid(), PayType.bank);
                    }
                }
                LogUtil.error("onclick4");
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Results are matched by comparing `requestCode` with the `PayType`'s code, and the model
        // is read from the "model" extra. The new model becomes active unless the other method is
        // already checked. For example, with `ylModel` checked (1), a new WeChat model is only
        // displayed; with `ylModel` null or 0, it is sent to `set`.
        if (resultCode == RESULT_OK && requestCode == PayType.wechat.getCode()) {
            wxModel = (PayWayModel) data.getSerializableExtra("model");

            if (ylModel != null && ylModel.getIschecked() != 0) {
                wxPay.setPayModel(wxModel);
            } else {
                set(wxModel.getUuid(), PayType.wechat);
            }
        } else if (resultCode == RESULT_OK && requestCode == PayType.bank.getCode()) {
            ylModel = (PayWayModel) data.getSerializableExtra("model");
            if (wxModel != null && wxModel.getIschecked() != 0) {
                ylPay.setPayModel(ylModel);
            } else {
                set(ylModel.getUuid(), PayType.bank);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void query() {
        RequestInfo requestInfo = new RequestInfo();
        // The response is read as a list of `PayWayModel` covering both kinds.
        requestInfo.url = "https://api.clinic.example:3000/iface/token/pay/weixin/bind/query";
        requestInfo.headers.put("token", mainApplication.getAccount().getToken());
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
            public void onResult(String string) {
                LogUtil.error(string);
                try {
                    String[] strings = ParentActivity.parseJsonContent(string);
                    if (BaseSimpleConstants.isOK(strings[0])) {
                        List<PayWayModel> list = gson.fromJson(strings[1], new TypeToken<List<PayWayModel>>() {
                        }.getType());
                        boolean hasWX = false, hasYL = false;
                        for (PayWayModel model : list) {
                            // Type 1 fills the WeChat row and type 2 the bank row; other types are
                            // ignored, and a later entry of the same type replaces an earlier one.
                            if (model.getType() == 1) {
                                wxModel = model;
                                wxPay.setPayModel(wxModel);
                                hasWX = true;
                            } else if (model.getType() == 2) {
                                ylModel = model;
                                ylPay.setPayModel(ylModel);
                                hasYL = true;
                            }
                        }
                        // A kind absent from the response still gets `setPayModel`, with the
                        // field's current value, which is null unless an earlier step filled it.
                        if (!hasWX) {
                            wxPay.setPayModel(wxModel);
                        }
                        if (!hasYL) {
                            ylPay.setPayModel(ylModel);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error(e.getMessage());
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onLoading(long count, long current) {

            }
        });

    }

    /**
     * Posts the chosen method's uuid with type "1" for WeChat and "2" otherwise, matching the type
     * codes read in `query`. Local checked flags change only after an OK response: the chosen
     * model becomes 1, the other becomes 0 if loaded, and both rows are redrawn. A rejected or
     * failed request leaves the display as it was.
     */
    private void set(String uuid, final PayType payType) {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.clinic.example:3000/iface/token/pay/weixin/setProceeds";
        requestInfo.headers.put("token", mainApplication.getAccount().getToken());
        requestInfo.params.put("uuid", uuid);
        requestInfo.params.put("type", payType == PayType.wechat ? "1" : "2");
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
            public void onResult(String string) {
                LogUtil.error(string);
                try {
                    String[] strings = ParentActivity.parseJsonContent(string);
                    if (BaseSimpleConstants.isOK(strings[0])) {
                        if (payType == PayType.wechat) {
                            wxModel.setIschecked(1);
                            wxPay.setPayModel(wxModel);
                            if (ylModel != null) {
                                ylModel.setIschecked(0);
                                ylPay.setPayModel(ylModel);
                            }
                        } else if (payType == PayType.bank) {
                            ylModel.setIschecked(1);
                            ylPay.setPayModel(ylModel);
                            if (wxModel != null) {
                                wxModel.setIschecked(0);
                                wxPay.setPayModel(wxModel);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error(e.getMessage());
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onLoading(long count, long current) {

            }
        });
    }
}
