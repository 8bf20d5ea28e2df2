/*
 * Lets the user enter a WeChat ID and sends it to the server's weixin bind endpoint in a POST
 * request. onCreate inflates the layout, injects wechatName and wires the commit button. When a
 * PayWayModel arrives under the "model" extra, onCreate also fills the field from it. commit
 * rejects an empty entry; otherwise it sends the ID with type 1 and the account token, and the
 * spotsDialog is shown while the request runs. On a successful reply the returned uuid goes into a
 * fresh model, which is handed back to the caller with RESULT_OK before the activity finishes.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.PayWayModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AddWechatActivity extends ParentActivity {

    /**
     * Filled by ButterKnife.inject in onCreate through the generated view injector; it is null
     * until then.
     */
    EditText wechatName;

    private PayWayModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat);

        // Must run after setContentView, since the injector looks up wechatName in the inflated
        // layout and fails if it is missing.
        ButterKnife.inject(this);
        initTop(this);

        getTitleText().setText("我的微信");

        getCommitBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });

        model = (PayWayModel) getIntent().getSerializableExtra("model");

        if (model != null) {
            wechatName.setText(model.getWeixinId());
        }

    }

    private void commit() {
        String name = wechatName.getText().toString();

        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "请填写完整信息", Toast.LENGTH_LONG).show();
        } else {
            // A new model replaces any one passed in, so the result carries only this ID, type 1
            // and the uuid from the reply.
            model = new PayWayModel();
            model.setWeixinId(name);
            model.setType(1);
            RequestInfo info = new RequestInfo();
            info.url = "https://api.example:3000/iface/token/pay/weixin/bind";
            info.headers.put("token", mainApplication.getAccount().getToken());
            info.params.put("weixinId", name);
            info.params.put("type", "1");

            httpTools.post(info, new HttpCallback() {
                @Override
                public void onStart() {
                    spotsDialog.show();
                }

                @Override
                public void onLoading(long count, long current) {

                }

                @Override
                public void onFinish() {
                    spotsDialog.cancel();
                }

                @Override
                public void onResult(String result) {
                    LogUtil.error(result);

                    try {
                        // json[0] holds the status checked by isOK and json[1] the data, which on
                        // success must be an object with a uuid; a missing uuid or malformed data
                        // throws JSONException and ends in the failure toast.
                        String json[] = ParentActivity.parseJsonContent(result);
                        if (BaseSimpleConstants.isOK(json[0])) {
                            ToolsUtil.makeToast(AddWechatActivity.this, "设置成功");
                            JSONObject o = new JSONObject(json[1]);
                            Intent it = new Intent();
                            String uuid = o.getString("uuid");
                            model.setUuid(uuid);
                            it.putExtra("model", model);
                            setResult(RESULT_OK, it);
                            finish();
                        } else {
                            ToolsUtil.makeToast(AddWechatActivity.this, "设置失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToolsUtil.makeToast(AddWechatActivity.this, "设置失败");
                    }

                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onError(Exception e) {
                    LogUtil.error(e.getMessage());
                    ToolsUtil.makeToast(AddWechatActivity.this, "设置失败");
                }
            });
        }

    }

}
