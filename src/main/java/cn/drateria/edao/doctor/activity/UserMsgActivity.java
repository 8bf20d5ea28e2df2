/*
 * Shows one patient account taken from the PatientManagerModel passed as "model": its portrait,
 * its display name and a list of related PatientModel entries fetched by the account's uid.
 * Tapping an entry opens PatientDetailActivity with that uid and the tapped model. The header
 * button opens a PatientManagerDialog built with the session token. This class is registered as
 * the dialog's CallBack, and request() returns RESULT_OK with the launching intent and closes the
 * screen.
 */
package cn.drateria.edao.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.UserMsgAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.dialog.PatientManagerDialog;
import cn.drateria.edao.doctor.model.PatientManagerModel;
import cn.drateria.edao.doctor.model.PatientModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONException;

public class UserMsgActivity extends ParentActivity implements PatientManagerDialog.CallBack {

    private ListView listView;
    private Intent intent;
    private PatientManagerModel model;
    /**
     * Null until getData succeeds; each response replaces it, together with a new adapter, and the
     * click listener indexes into it.
     */
    private List<PatientModel> list;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        // model has to be present, since the portrait, name and uid are all read from it during
        // creation.
        model = intent.getParcelableExtra("model");
        setContentView(R.layout.activity_user_msg);
        initTop(this);
        getTitleText().setText("账号信息");
        getCommitBtn().setText("删除患者");
        getCommitBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the session token and reports back through request() below.
                PatientManagerDialog dialog = new PatientManagerDialog(UserMsgActivity.this, mainApplication.getAccount().getToken());
                dialog.setCallBack(UserMsgActivity.this);
                dialog.build(model,false);
            }
        });
        ImageView imageView= (ImageView) findViewById(R.id.patient_icon);
        String path=model.getPortrait();
        // The stored portrait value is a relative path, joined to the image host before display.
        bitmapTools.display(imageView, "http://img.example/" + path, R.mipmap.img_default_avata);
        TextView name= (TextView) findViewById(R.id.patient_name);
        name.setText(model.getShowName());
        TextView old= (TextView) findViewById(R.id.patient_old);
        // The age field in the shared layout is not used on this screen.
        old.setVisibility(View.GONE);
        listView= (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(UserMsgActivity.this,PatientDetailActivity.class);
                intent.putExtra("uid",model.getUid());
                // position indexes list directly because this plain ListView adds no header rows;
                // rows exist only after getData has filled the list.
                intent.putExtra("model",list.get(position));
                startActivity(intent);
            }
        });
        getData();
    }
    private void getData(){
        RequestInfo requestInfo=new RequestInfo();
        requestInfo.url= "https://api.example:3000/iface/token/user/family";
        LogUtil.error(" model.getUid():"+model.getUid());
        // userId is the account's uid, and the token header is needed for this endpoint under the
        // token path.
        requestInfo.params.put("userId",model.getUid());
        requestInfo.headers.put("token",mainApplication.getAccount().getToken());
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onResult(String result) {
                LogUtil.error("onResult:" + result);
                try {
                    String[] strs = parseJsonContent(result);
                    if (BaseSimpleConstants.isOK(strs[0])) {
                        // Replacing list and setting a new adapter keeps the click listener and
                        // the adapter reading the same list instance.
                        list= gson.fromJson(strs[1],new TypeToken<List<PatientModel>>(){}.getType());
                        listView.setAdapter(new UserMsgAdapter(UserMsgActivity.this,list));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }


            @Override
            public void onCancelled() {

            }

            @Override
            public void onLoading(long count, long current) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(ToolsUtil.getClassName(this.getClass()));
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(this.getClass()));
        MobclickAgent.onPause(this);
    }

    @Override
    public void request() {
        // Called by PatientManagerDialog; it returns RESULT_OK carrying the launching intent and
        // closes this screen.
        setResult(Activity.RESULT_OK, intent);
        ScreenManager.getScreenManager().popActivity(this);
    }
}
