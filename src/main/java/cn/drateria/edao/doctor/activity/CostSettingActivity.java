/*
 * Shows the doctor's service settings screen. On creation it fetches the doctor's fee list with
 * the account token and writes the online-type fee into the money label. A tap on the
 * image-and-text row opens the image-and-text fee screen for a result. The loading dialog is shown
 * when the request starts and dismissed when it finishes.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.constants.CostType;
import cn.drateria.edao.doctor.model.CostModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;

import java.util.List;

import org.json.JSONException;

/**
 * 费用设置
 */
public class CostSettingActivity extends ParentActivity
{
    /**
     * Filled only by costSearch after a successful response. It keeps its layout text if the
     * request fails or no online entry comes back.
     */
    private TextView moneyText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cost_setting);
        initTop(this);

        getTitleText().setText("服务设置");
        getCommitBtn().setVisibility(View.GONE);

        findViewById(R.id.imageAndText).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(CostSettingActivity.this, CostSetImageAndTextActivity.class);
                startActivityForResult(intent, 1001);
            }
        });

        // Bound before costSearch is started, so the result callback has a view to write into.
        moneyText = (TextView) findViewById(R.id.money);

        costSearch();
    }

    /**
     * Sends a GET with the account token as a header. parseJsonContent splits the reply into a
     * status at index 0 and a payload at index 1. Only an OK status leads to parsing the payload
     * as a CostModel list; any other status leaves the screen unchanged.
     */
    private void costSearch()
    {
        RequestInfo info = new RequestInfo();
        info.url = "https://api.example:3000/iface/token/doctor/pay_money";
        info.headers.put("token", mainApplication.getAccount().getToken());
        httpTools.get(info, new HttpCallback()
        {
            @Override
            public void onStart()
            {
                spotsDialog.show();
            }

            @Override
            public void onFinish()
            {
                spotsDialog.dismiss();
            }

            @Override
            public void onResult(String string)
            {
                LogUtil.error("onResult:" + string);
                try
                {
                    String[] strings = parseJsonContent(string);
                    if (BaseSimpleConstants.isOK(strings[0]))
                    {
                        List<CostModel> list = gson.fromJson(strings[1], new TypeToken<List<CostModel>>()
                        {

                        }.getType());
                        // Only entries whose type equals the name of CostType.online are shown. If
                        // several match, the last one in the list wins, because each match
                        // overwrites the label.
                        for (CostModel costModel : list)
                        {
                            if (CostType.online.name().equals(costModel.getType()))
                            {
                                moneyText.setText(costModel.getMoney());
                            }
                        }
                    }
                } catch (JSONException e)
                {
                    // A malformed reply is only logged, and the label keeps its previous text.
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled()
            {

            }

            @Override
            public void onLoading(long count, long current)
            {

            }

            @Override
            public void onError(Exception e)
            {
                LogUtil.error("onError:" + e.getMessage());
            }
        });
    }
}
