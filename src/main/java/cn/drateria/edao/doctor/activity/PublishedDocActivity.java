/*
 * Shows the doctor's published articles in a pull-to-refresh list whose header row opens an
 * add-article dialog. onCreate builds the views, fetches the list once with getData, and appends
 * the reply into `list`, which the adapter reads directly. The adapter turns on multi-choice mode
 * through its callback, and that reveals the delete button. Both the back key and the return
 * button leave that mode before they close the screen. Edits returned with request code 1002
 * replace an entry, and articles returned with 1001 are inserted at the top. The `type` extra
 * decides whether a normal tap opens the article or hands it back to the caller.
 */
package cn.drateria.edao.doctor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.PublishDocAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.dialog.AddDocDiaog;
import cn.drateria.edao.doctor.model.DocModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.IntentUtil;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishedDocActivity extends ParentActivity {
    private TextView commitBtn;
    private PullToRefreshListView fastReplayView;
    private ListView listview;
    private PublishDocAdapter adapter;
    private ArrayList<DocModel> list = new ArrayList<DocModel>();
    /**
     * True while delete mode is active; the adapter reads it through the callback, and it is
     * cleared by exitMultiChoiceMode, or by deleteItems once the list is empty.
     */
    private boolean isMultiChoice = false;
    /**
     * Selection kept for the adapter through its callback; -1 means nothing is selected.
     */
    private int selectedPosition = -1;
    /**
     * Page number sent as a string parameter with each fetch.
     */
    private int page = 1;
    /**
     * Holds the add-article dialog so it can be dismissed before a new one is built, or when an
     * added article comes back with code 1001.
     */
    Dialog docDiaog;

    /**
     * 0为打开文章，1为返回选中的文章
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fastreply);
        // `type` defaults to 0 (open the article) when the caller passes no extra.
        initTop(this);
        //初始化接收跳转来的传参
        type = getIntent().getIntExtra("type", 0);

        // In multi-choice mode the return button only leaves that mode, matching onKeyDown;
        // otherwise it pops this activity.
        getreReturnBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (isMultiChoice) {
                    exitMultiChoiceMode();
                } else {
                    ScreenManager.getScreenManager().popActivity(PublishedDocActivity.this);
                }
            }
        });
        getTitleText().setText("发表文章");
        commitBtn = getCommitBtn();
        commitBtn.setText("删除");
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //删除选中的item
                deleteItems();
            }
        });
        // Starts hidden; only the adapter's startMultiChoiceMode callback makes it visible.
        commitBtn.setVisibility(View.GONE);
        fastReplayView = (PullToRefreshListView) findViewById(R.id.fastreplay_list);
        listview = fastReplayView.getRefreshableView();
        View header = View.inflate(this, R.layout.view_fastreplay_add, null);
        // The header is added before setAdapter further down, an order that older ListView
        // versions require.
        listview.addHeaderView(header);
        adapter = new PublishDocAdapter(list, this);
        // The adapter reads and writes the activity's selection and mode flag through this
        // callback instead of holding its own copies.
        adapter.setCallback(new PublishDocAdapter.ChoiceModeCallback() {
            @Override
            public void setSelectedPosition(int arg0) {
                selectedPosition = arg0;
            }

            @Override
            public int getSelectedPosition() {
                return selectedPosition;
            }

            @Override
            public void selectNothing(boolean flag) {
                PublishedDocActivity.this.selectNothing(flag);
            }

            @Override
            public boolean isMultiChoice() {
                return isMultiChoice;
            }

            @Override
            public void startMultiChoiceMode() {
                isMultiChoice = true;
                commitBtn.setVisibility(View.VISIBLE);
                adapter.setCreateIsCheck(true);
                adapter.notifyDataSetChanged();
            }
        });

        adapter.setClickCall(new PublishDocAdapter.ClickCall() {
            @Override
            public void inMultiMode(int pos) {
                // In multi-choice mode a tap opens the title editor; pos is sent along so the 1002
                // result can put the edited model back at the same index.
                Intent intent = new Intent(PublishedDocActivity.this, ReviseDocTitleActivity.class);
                intent.putExtra("pos", pos);
                intent.putExtra("model", list.get(pos));
                startActivityForResult(intent, 1002);
            }

            // With type 0 a tap opens the article's URL in a web page; with type 1 it returns the
            // chosen model with RESULT_OK and closes; any other type does nothing.
            @Override
            public void normalMode(int pos) {
                //正常点击事件
                if (type == 0) {
                    String url = list.get(pos).getUrl();
                    IntentUtil.intentToHtml(PublishedDocActivity.this, url);
                } else if (type == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("model", list.get(pos));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        listview.setAdapter(adapter);

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 弹出添加文章对话框
                if (isMultiChoice) {
                    exitMultiChoiceMode();
                }
                // Any dialog still showing is dismissed and dropped first, so only one add dialog
                // is on screen.
                if (docDiaog != null && docDiaog.isShowing()) {
                    docDiaog.dismiss();
                    docDiaog = null;
                }
                docDiaog=new AddDocDiaog().build(PublishedDocActivity.this);
            }
        });
        //请求网络，获取数据
        getData();
    }

    /**
     * 未选中任何项时禁用删除按钮
     */
    public void selectNothing(boolean flag) {
        // flag true means no item is checked, so delete is disabled until something is checked.
        if (flag) {
            commitBtn.setEnabled(false);
        } else {
            commitBtn.setEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.error("resultcode:" + resultCode + ";" + requestCode);
        // Code 1002 replaces the entry at the returned pos. Code 1001 closes the add dialog and
        // inserts the new article at index 0, so it appears first under the header.
        if (resultCode == RESULT_OK && requestCode == 1002) {
            DocModel docModel = data.getParcelableExtra("model");
            int pos = data.getIntExtra("pos", -1);
            LogUtil.error("docModel:" + docModel.getTitle());
            list.set(pos, docModel);
            adapter.notifyDataSetChanged();
        } else if (resultCode == RESULT_OK && requestCode == 1001) {
            if (docDiaog != null && docDiaog.isShowing()) {
                docDiaog.dismiss();
                docDiaog = null;
            }
            DocModel docModel = data.getParcelableExtra("model");
            LogUtil.error("docModel:" + docModel.getTitle());
            list.add(0, docModel);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Back in multi-choice mode only exits the mode and returns false; every other key gets
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && isMultiChoice) {
            exitMultiChoiceMode();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * 退出多选模式
     */
    private void exitMultiChoiceMode() {
        // Clears the mode, hides delete and resets the selection to -1, then redraws the rows.
        isMultiChoice = false;
        commitBtn.setVisibility(View.GONE);
        selectedPosition = -1;
        adapter.setCreateIsCheck(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * 删除选中的文章
     */
    private void deleteItems() {
        ArrayList<String> deletes = new ArrayList<String>();
        int count = adapter.getCheckedNum();
        int success = 0;
        // Walks the check array from the last index down so each removal leaves lower indexes
        // unshifted. With rows 1 and 3 checked, 3 is removed, then 1. Going upward, removing 1
        // would move the old row 3 to index 2.
        for (int i = adapter.getIsCheck().length - 1; i >= 0; i--) {
            if (adapter.getIsCheck()[i]) {
                success++;
                DocModel m = list.get(i);
                LogUtil.error("m.getUuid():" + m.getUuid());
                deletes.add(m.getUuid());
                list.remove(i);
            }
        }
        // A fresh array sized to the shrunk list keeps the check flags aligned with the remaining
        // rows.
        adapter.setIsCheck(new boolean[list.size()]);
        for (int i = 0; i < adapter.getIsCheck().length; i++) {
            adapter.getIsCheck()[i] = false;
        }
        selectNothing(true);
        adapter.setCheckedNum(0);
        selectedPosition = -1;
        adapter.setCreateIsCheck(true);
        // 当不存在未删除的item时退出多选模式
        if (list.size() == 0) {
            isMultiChoice = false;
            commitBtn.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
        ToolsUtil.makeToast(
                this,
                success == count ? "已成功删除 " + count + " 项" : "删除完成，其中 " + (count - success)
                        + " 项删除失败");
        // Joins the collected uuids with commas, so ["a","b"] becomes "a,b".
        StringBuffer uuids = new StringBuffer();
        for (int i = 0; i < deletes.size(); i++) {
            uuids.append(deletes.get(i));
            if (i != deletes.size() - 1) {
                uuids.append(",");
            }
        }
        // The server delete is sent after the rows are already removed locally; its reply is only
        // logged.
        delData(uuids.toString());
    }

    /**
     * 此方法用于请求网络获取数据
     */
    private void getData() {
        // Posts type "doc", the page number and the account token header; the reply is handled in
        // onResult.
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/definition/doctor";
        requestInfo.params.put("type", "doc");
        requestInfo.params.put("page", page + "");
        requestInfo.headers.put("token", mainApplication.getAccount().getToken());
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onResult(String result) {
                LogUtil.error("onResult:" + result);
                try {
                    // parseJsonContent yields the status at index 0 and the body at index 1. The
                    // body's "result" field is a JSON array that Gson turns into DocModels
                    // appended to the list. A non-OK status adds nothing, and JSON errors are only
                    // printed.
                    String[] strings = parseJsonContent(result);
                    if (BaseSimpleConstants.isOK(strings[0])) {
                        JSONObject object = new JSONObject(strings[1]);
                        String content = object.getString("result");
                        List<DocModel> li = gson.fromJson(content, new TypeToken<List<DocModel>>() {
                        }.getType());
                        list.addAll(li);
                        adapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
            }

            @Override
            public void onLoading(long count, long current) {

            }
        });
    }

    /**
     * Posts the comma-joined uuids as a single "uuid" parameter with the token header.
     */
    private void delData(String uuids) {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/definition/doctor/del";
        LogUtil.error("uuids:" + uuids);
        requestInfo.params.put("uuid", uuids);
        requestInfo.headers.put("token", mainApplication.getAccount().getToken());
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onResult(String result) {
                LogUtil.error("onResult:" + result);

            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
            }

            @Override
            public void onLoading(long count, long current) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking starts here and ends in onPause, keyed by the class name.
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onPause(this);
    }
}
