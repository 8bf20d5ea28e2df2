/*
 * Edits the doctor's consultation fee. onCreate registers the screen with ScreenManager, binds
 * `cost1` and the complete button, and calls `costSearch`, which loads the current fee into
 * `cost1` in yuan. `click` validates the entry and posts it as a whole number of fen. On an OK
 * code it shows a success toast and pops the screen.
 */
package cn.drateria.edao.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.Arith;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CostSetActivity extends ParentActivity {

    /**
     * Bound by `ButterKnife.inject`; holds the fee in yuan as typed, such as "12.5".
     */
    EditText cost1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cost_set);
        ScreenManager.getScreenManager().pushActivity(this);
        ButterKnife.inject(this);

        initTop(this);

        getTitleText().setText("诊金设置");
        getCommitBtn().setVisibility(View.GONE);

        costSearch();
    }

    /**
     * Called from the complete button. Empty text, or text that `Double.parseDouble` rejects,
     * shows a toast and sends nothing.
     */
    void click() {
        String cost = cost1.getEditableText().toString();
        if (cost.equals("")) {
            ToolsUtil.makeToast(this, "请设置诊金");
            return;
        } else {
            double costDouble;
            try {
                costDouble = Double.parseDouble(cost);
            } catch (NumberFormatException e) {
                ToolsUtil.makeToast(this, "请设置正确的诊金");
                return;
            }

            // For example, "12.5" becomes 1250 and is sent as "1250"; the int cast drops any
            // fraction of a fen, so 12.345 gives 1234.
            RequestInfo requestInfo = new RequestInfo();
            requestInfo.url = "https://api.clinic.example:3000/iface/token/doctor/pay_money/update";
            requestInfo.headers.put("token", mainApplication.getAccount().getToken());
            // 金额以分为单位提交
            requestInfo.params.put("money", (int) Arith.mul(costDouble, 100.0) + "");
            requestInfo.params.put("type", "1");

            httpTools.post(requestInfo, new HttpCallback() {
                @Override
                public void onStart() {
                    spotsDialog.show();
                }

                @Override
                public void onFinish() {
                    spotsDialog.dismiss();
                }

                @Override
                public void onResult(String string) {
                    try {
                        // This response is read directly for its "code" field rather than through
                        // `parseJsonContent`; a non-OK code shows no toast and keeps the screen
                        // open.
                        JSONObject json = new JSONObject(string);
                        String code = json.getString("code");
                        if (BaseSimpleConstants.isOK(code)) {
                            ToolsUtil.makeToast(CostSetActivity.this, "更新成功");
                            ScreenManager.getScreenManager().popActivity(CostSetActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Only malformed JSON reports failure here; network errors reach `onError`
                        // instead.
                        ToolsUtil.makeToast(CostSetActivity.this, "更新失败");
                    }
                }

                @Override
                public void onError(Exception e) {
                    LogUtil.error(e.getMessage());
                    ToolsUtil.makeToast(CostSetActivity.this, "更新失败");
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

    private void costSearch() {
        RequestInfo info = new RequestInfo();
        info.url = "https://api.clinic.example:3000/iface/token/doctor/pay_money";
        info.headers.put("token", mainApplication.getAccount().getToken());
        httpTools.post(info, new HttpCallback() {
            @Override
            public void onStart() {
                spotsDialog.show();
            }

            @Override
            public void onFinish() {
                spotsDialog.dismiss();
            }

            @Override
            public void onResult(String string) {
                try {
                    String[] strings = parseJsonContent(string);
                    if (BaseSimpleConstants.isOK(strings[0])) {
                        // The payload is an object whose "money" is an integer amount in fen,
                        // divided by 100 for display, so 1250 becomes 12.5.
                        JSONObject object = new JSONObject(strings[1]);
                        int money = object.getInt("money");
                        cost1.setText("" + Arith.div(money, 100.0, 2));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed load shows nothing and leaves `cost1` unchanged.
            @Override
            public void onError(Exception e) {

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
