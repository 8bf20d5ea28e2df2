/*
 * Lets the user enter or edit a bank card and binds it through a POST request. onCreate injects
 * the views, fills them from a PayWayModel passed as the "model" extra if there is one, and makes
 * the commit button call commit. The bank type is picked in BankListActivity, which click launches
 * and onActivityResult reads back under request code 10001. commit checks all four fields, builds
 * a fresh model and posts it with the account token. On success it returns that model, now
 * carrying the server's uuid, to the caller as RESULT_OK.
 */
package cn.drateria.edao.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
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

public class AddBankActivity extends ParentActivity {


    /**
     * These fields are package-private so the generated AddBankActivity$$ViewInjector can assign
     * them.
     */
    TextView bankName;

    EditText bankFrom;

    EditText name;

    EditText bankCode;

    /**
     * Holds the card being edited. commit replaces it with a new instance before the request, and
     * onResult writes the uuid into that instance.
     */
    private PayWayModel model;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addbank);
        // This comes after setContentView because the injector looks up views in this layout.
        ButterKnife.inject(this);
        initTop(this);
        getTitleText().setText("我的银行卡");
        getCommitBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });
        model = (PayWayModel) getIntent().getSerializableExtra("model");

        // Without the extra, all fields start empty, as for a new card.
        if (model != null) {
            bankName.setText(model.getBanktype());
            bankFrom.setText(model.getBankname());
            name.setText(model.getName());
            bankCode.setText(model.getAccountId());
        }

    }

    void click() {
        Intent intent = new Intent(this, BankListActivity.class);
        // Request code 10001 is matched in onActivityResult to pick up the chosen bank name.
        startActivityForResult(intent, 10001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a cancelled pick, leaves the previous bank name in place.
        if (resultCode == RESULT_OK && requestCode == 10001) {

            String str = data.getStringExtra("bankName");
            bankName.setText(str);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void commit() {
        String strName = bankName.getText().toString();
        String strFrom = bankFrom.getEditableText().toString();
        String strToName = name.getEditableText().toString();
        String strCode = bankCode.getEditableText().toString();

        // All four values are required. For example, an empty card number shows a toast and
        // nothing is sent.
        if (TextUtils.isEmpty(strName) || TextUtils.isEmpty(strFrom) || TextUtils.isEmpty(strToName) || TextUtils.isEmpty(strCode)) {
            Toast.makeText(this, "请填写完整信息", Toast.LENGTH_LONG).show();
            return;
        }
        model = new PayWayModel();
        model.setBanktype(strName);
        model.setBankname(strFrom);
        model.setName(strToName);
        model.setAccountId(strCode);
        // Type 2 matches the "type" parameter posted below.
        model.setType(2);

        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/pay/weixin/bind";
        requestInfo.headers.put("token", mainApplication.getAccount().getToken());
        requestInfo.params.put("accountId", strCode);
        requestInfo.params.put("banktype", strName);
        requestInfo.params.put("bankname", strFrom);
        requestInfo.params.put("name", strToName);
        requestInfo.params.put("type", "2");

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
            public void onResult(String s) {

                LogUtil.error(s);
                try {
                    // parseJsonContent gives a status at index 0 and content at index 1. On
                    // success the content is parsed as an object, and its uuid is copied into the
                    // model.
                    String[] str = ParentActivity.parseJsonContent(s);
                    if (BaseSimpleConstants.isOK(str[0])) {
                        ToolsUtil.makeToast(AddBankActivity.this, "设置成功");
                        Intent intent = new Intent();
                        // A missing uuid throws JSONException, which leads to the failure toast
                        // without setting a result or finishing.
                        JSONObject object = new JSONObject(str[1]);
                        model.setUuid(object.getString("uuid"));
                        intent.putExtra("model", model);
                        AddBankActivity.this.setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        ToolsUtil.makeToast(AddBankActivity.this, "设置失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToolsUtil.makeToast(AddBankActivity.this, "设置失败");
                }

            }

            @Override
            public void onError(Exception e) {
                LogUtil.error(e.getMessage());
                ToolsUtil.makeToast(AddBankActivity.this, "设置失败");
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onLoading(long l, long l1) {

            }
        });

    }

}
