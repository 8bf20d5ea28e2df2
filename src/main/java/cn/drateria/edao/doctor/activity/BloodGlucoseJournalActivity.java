/*
 * Shows a patient's full blood glucose log as a pull-to-refresh list, paging through the same
 * endpoint the detail screen uses. Pulling down asks for page 1 and, on success, replaces the
 * list; pulling up asks for the next page and appends to it. Each OK reply passes through setData,
 * which tags every reading low, normal or high for its meal state and inserts a header row
 * whenever the date changes, all into the one list the adapter shows. page is the page being
 * requested, loadedPage is the last one that arrived, and onFinish copies loadedPage back into
 * page.
 */
package cn.drateria.edao.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.BloodGlucoseJournalAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.BloodGlucoseRecordInfo;
import cn.drateria.edao.doctor.model.BloodGlucoseRecordModel;
import cn.drateria.edao.doctor.model.PatientModel;
import cn.drateria.edao.doctor.util.DateTimeUtil;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class BloodGlucoseJournalActivity extends ParentActivity {

    private ListView listView;
    private BloodGlucoseJournalAdapter adapter;
    /**
     * The adapter holds this same list, so rows added by setData appear after
     * notifyDataSetChanged. The list mixes header rows (newDay true) with reading rows.
     */
    private List<BloodGlucoseRecordInfo> list = new ArrayList<>();
    /**
     * With page at 1 and loadedPage at 0, the first load asks for page 1.
     */
    private int page = 1;
    private int loadedPage = 0;
    private PatientModel model;
    private PullToRefreshListView refreshListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_glucose_journal);
        model = getIntent().getParcelableExtra("model");
        initTop(this);
        getTitleText().setText("血糖记录日志");
        getCommitBtn().setVisibility(View.GONE);

        refreshListView = (PullToRefreshListView) findViewById(R.id.journal_list);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //下拉刷新
                page = 1;
                getBloodGlucoseData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                //上啦加载更多
                page++;
                // page has just been raised. If this load fails, loadedPage keeps the old number,
                // so when onFinish copies it back the next pull asks for the same page again.
                getBloodGlucoseData();
            }
        });
        listView = refreshListView.getRefreshableView();
        adapter = new BloodGlucoseJournalAdapter(this, list);
        listView.setAdapter(adapter);
        getBloodGlucoseData();
    }


    /**
     * Starts grouping from the last row already in the list, so a page that continues the previous
     * page's last day adds no second header. For example, readings dated D1, D1, D2 become header
     * D1, reading, reading, header D2, reading.
     */
    private void setData(BloodGlucoseRecordModel model) {
        List<BloodGlucoseRecordInfo> tempList = model.getResult();

        Date lastdate = list.isEmpty() ? null : list.get(list.size() - 1).getDate();
        for (int i = 0; i < tempList.size(); i++) {
            BloodGlucoseRecordInfo infoModel = tempList.get(i);
            String sugar = infoModel.getBloodSugar();
            float sugarValue = Float.valueOf(sugar);
            String string = infoModel.getRecodeBloodState();
            Date date = infoModel.getDate();

            // Normal ranges include both ends: 3.9 to 6.0 for "空腹", 4.4 to 8.0 for "饭前", and 4.4
            // to 7.7 for "饭后". Below a range is LOW and above it is HIGH, so 6.05 under "空腹" is
            // HIGH. Readings with any other state get no target set here.
            if (string.equals("空腹")) {
                if (sugarValue >= 3.9 && sugarValue <= 6.0) {
                    infoModel.setTarget(BloodGlucoseRecordInfo.Target.NOMEL);
                } else {
                    infoModel.setTarget(sugarValue < 3.9 ? BloodGlucoseRecordInfo.Target.LOW : BloodGlucoseRecordInfo.Target.HIGH);
                }
            } else if (string.equals("饭前")) {
                if (sugarValue >= 4.4 && sugarValue <= 8.0) {
                    infoModel.setTarget(BloodGlucoseRecordInfo.Target.NOMEL);
                } else {
                    infoModel.setTarget(sugarValue < 4.4 ? BloodGlucoseRecordInfo.Target.LOW : BloodGlucoseRecordInfo.Target.HIGH);
                }
            } else if (string.equals("饭后")) {
                if (sugarValue >= 4.4 && sugarValue <= 7.7) {
                    infoModel.setTarget(BloodGlucoseRecordInfo.Target.NOMEL);
                } else {
                    infoModel.setTarget(sugarValue < 4.4 ? BloodGlucoseRecordInfo.Target.LOW : BloodGlucoseRecordInfo.Target.HIGH);
                }
            }

            // A header row carries only newDay and the reading's date. One goes in before the
            // reading when there is no earlier row, or when DateTimeUtil.isToday(lastdate, date)
            // returns false.
            if (lastdate == null) {
                BloodGlucoseRecordInfo temp = new BloodGlucoseRecordInfo();
                temp.setNewDay(true);
                temp.setDate(date);
                list.add(temp);
                list.add(infoModel);
            } else if (DateTimeUtil.isToday(lastdate, date)) {

                list.add(infoModel);
            } else {
                BloodGlucoseRecordInfo temp = new BloodGlucoseRecordInfo();
                temp.setNewDay(true);
                temp.setDate(date);
                list.add(temp);
                list.add(infoModel);
            }
            // lastdate follows the previous reading, so each comparison is made against the row
            // just before.
            lastdate = date;
        }
    }

    private void getBloodGlucoseData() {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/family/blood_sugar";
        requestInfo.params.put("page", page + "");
        requestInfo.params.put("familyId", model.getUuid());
        requestInfo.headers.put("token", mainApplication.getAccount().getToken());
        httpTools.post(requestInfo, new HttpCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {
                LogUtil.error("BloodGlucoseJournalActivity", "onFinish");
                // If onResult has already set loadedPage, this changes nothing; otherwise page
                // returns to the last page that loaded. onRefreshComplete ends the pull state for
                // either direction.
                page = loadedPage;
                refreshListView.onRefreshComplete();
            }

            @Override
            public void onResult(String response) {
                LogUtil.error("onResult:" + response);
                String[] results;
                try {
                    results = parseJsonContent(response);
                    boolean isOk = BaseSimpleConstants.isOK(results[0]);
                    if (isOk) {
                        BloodGlucoseRecordModel model = gson.fromJson(results[1],
                                BloodGlucoseRecordModel.class);
                        // The list is cleared only for page 1, and only once the reply is OK, so a
                        // failed refresh leaves the old rows on screen.
                        if (page == 1) {
                            list.clear();
                        }
                        setData(model);
                        adapter.notifyDataSetChanged();
                        // Set only after the rows are in, for onFinish to copy back.
                        loadedPage = page;

                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onLoading(long count, long current) {

            }


            @Override
            public void onError(Exception e) {
                // Errors are logged and shown in a toast, and the list stays as it was.
                LogUtil.error("onError:" + e.getMessage());
                ToolsUtil.makeToast(BloodGlucoseJournalActivity.this, "出错了，请稍后重试！");
            }

            @Override
            public void onCancelled() {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(ToolsUtil.getClassName(this.getClass()));
        MobclickAgent.onResume(this);          // 统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(this.getClass()));
        MobclickAgent.onPause(this);
    }
}
