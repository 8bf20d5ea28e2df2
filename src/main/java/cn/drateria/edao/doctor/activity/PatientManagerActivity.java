/*
 * Shows the doctor's patients as a pull-to-refresh list grouped under letter headers, with a
 * letter side bar that scrolls to a group. getData posts the account token to the relation
 * endpoint, and onResult splits the returned patients by status, after which notifyData rebuilds
 * the shared list through sort. sort gives each name a pinyin-initials key, orders by that key and
 * puts a header string before each new initial. The adapter reads that mixed list, and its click
 * callback either opens a patient's detail screen for a result or creates a chat session first. A
 * patient sent back from the detail screen is removed and the groups are rebuilt.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.MyPatientAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.PatientManagerModel;
import cn.drateria.edao.doctor.view.LetterSort.LetterSideBar;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONException;

public class PatientManagerActivity extends ParentActivity implements PullToRefreshBase.OnRefreshListener{

    private PullToRefreshListView pullToRefresh;

    private MyPatientAdapter adapter;


    /**
     * Patients whose status is neither -1 nor 0. This is the only list that sort turns into rows
     * for display, and sort also reorders it in place.
     */
    private List<PatientManagerModel> listRelitive=new ArrayList<>();

    /**
     * Patients whose status is 0; it is cleared and refilled on every successful load.
     */
    private List<PatientManagerModel> listWill=new ArrayList<>();

    /**
     * Mixed String headers and PatientManagerModel rows in display order. The adapter holds this
     * same instance, so it is cleared and refilled, never replaced.
     */
    private List<Object> list=new ArrayList<>();
    private ListView listView;


    /**
     * Makes the progress dialog show only on the first load, not on pull-to-refresh reloads.
     */
    private boolean isFrist=true;

    /**
     * Read from the intent extra "type" (0 when absent) and passed unchanged to the adapter.
     */
    private int type;//类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("type", 0);

        setContentView(R.layout.activity_patient_manager);
        initTop(this);
        getTitleText().setText("患者管理");
        getCommitBtn().setVisibility(View.GONE);
        getImageBtn().setImageResource(R.drawable.click_top_addpatient);
        getImageBtn().setVisibility(View.VISIBLE);
        getImageBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PatientManagerActivity.this, AddNewPatientActivity.class));
            }
        });
        pullToRefresh = (PullToRefreshListView) findViewById(R.id.mypatient_list);
        // Refresh is only triggered by pulling down from the top of the list.
        pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefresh.setOnRefreshListener(this);
        listView = pullToRefresh.getRefreshableView();
        LetterSideBar sideBar = (LetterSideBar) findViewById(R.id.sidebar);
        sideBar.setTextView((TextView) findViewById(R.id.mypatient_choose_text));

        // listRelitive is still empty here, so the list starts empty and is filled when getData
        // returns.
        list.addAll(sort(listRelitive));

        adapter=new MyPatientAdapter(list,this,type);
        adapter.setClickBack(new MyPatientAdapter.ClickCallback() {
            @Override
            public void callback(PatientManagerModel patientManagerModel, int type) {
                // This type parameter shadows the field. A value of 0 opens the detail screen
                // under request code 1001, which onActivityResult matches; any other value starts
                // a chat.
                if (type == 0) {
                    Intent intent = new Intent(PatientManagerActivity.this, UserMsgActivity.class);
                    intent.putExtra("model", patientManagerModel);
                    startActivityForResult(intent, 1001);
                }else{//咨询
                    openChat(patientManagerModel);
                }
            }
        });

        listView.setAdapter(adapter);

        sideBar.setOnTouchingLetterChangedListener(new LetterSideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // The adapter returns -1 when no row starts with the touched letter. Header views
                // are added so the selection lands on the data row rather than on the refresh
                // header.
                int pos = adapter.getPositionForSection(s.charAt(0));
                if (pos != -1) {
                    listView.setSelection(pos + listView.getHeaderViewsCount());
                }
            }
        });

        getData();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results for request 1001 are handled, and they match patients by uid with
        // equals.
        if (resultCode==RESULT_OK){
            if (requestCode==1001){
                PatientManagerModel model= (PatientManagerModel) data.getParcelableExtra("model");
                LogUtil.error("选择的患者："+model.getUid());
                for (int i=0;i<listRelitive.size();i++){
                    PatientManagerModel m=listRelitive.get(i);
                    LogUtil.error("遍历患者："+m.getUid());
                    if (m.getUid().equals(model.getUid())){
                        listRelitive.remove(i);
                    }
                }
                list.clear();
                list.addAll(sort(listRelitive));
                adapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For example, the names "张三", "Bob" and "白" get the keys "zs", "Bob" and "b". They sort as b,
     * Bob, zs, and the result is ["B", 白, Bob, "Z", 张三].
     */
    private List<Object> sort(List<PatientManagerModel> patientModelsFrist){
        long oldTime = System.currentTimeMillis();
        for (PatientManagerModel patientModel:patientModelsFrist){
            // The key is written onto the model itself, and CollatorComparator needs it to be set
            // before sorting.
            patientModel.setFilterName(converterToFirstSpell(patientModel.getShowName()));
        }
        // Sorts the caller's list in place, so listRelitive itself ends up in key order.
        Collections.sort(patientModelsFrist,new CollatorComparator());
        List<Object> lists = new ArrayList<>();
        String tempStr = null;
        // Matches exactly one ASCII letter; any other first character is grouped under "#".
        String matchString = "^[A-Za-z]$";
        for(PatientManagerModel patientModel:patientModelsFrist){
            // Upper-casing puts "b…" and "B…" keys under one "B" header.
            String fristChar = String.valueOf(patientModel.getFilterName().charAt(0)).toUpperCase();
            // The first row always gets a header, either its own letter or "#".
            if(tempStr == null){
                if (!fristChar.matches(matchString)) {
                    tempStr = "#";
                } else {
                    tempStr = fristChar;
                }
                lists.add(tempStr);
            }else{
                if (fristChar.matches(matchString)) {
                    if (!fristChar.equals(tempStr)) {
                        tempStr = fristChar;
                        lists.add(tempStr);
                    }
                } else {
                    // Adjacent non-letter keys share one "#" header. A "#" header is added again
                    // only when a letter group came in between.
                    if (!tempStr.equals("#")) {
                        tempStr = "#";
                        lists.add(tempStr);
                    }
                }
            }
            lists.add(patientModel);
        }
        long newTime=System.currentTimeMillis();
        LogUtil.error("排序耗时："+(newTime-oldTime));
        return lists;
    }

    private void notifyData(){
        list.clear();
        list.addAll(sort(listRelitive));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        getData();
    }
    /**
     * Orders patients by filterName using the Collator for the default locale, so the letter order
     * follows that locale's collation rules.
     */
    public class CollatorComparator implements Comparator<PatientManagerModel> {
        Collator collator = Collator.getInstance();

        @Override
        public int compare(PatientManagerModel lhs, PatientManagerModel rhs) {
            CollationKey key1 = collator.getCollationKey(lhs.getFilterName());
            CollationKey key2 = collator.getCollationKey(rhs.getFilterName());
            return key1.compareTo(key2);
        }
    }

    /**
     * Keeps each character at or below 128 as it is. Any higher character is replaced by the first
     * letter of its first lowercase, toneless pinyin reading, or kept when there is no reading.
     * For example, "张三" gives "zs" and "Li明" gives "Lim". If the output format throws, that
     * character is dropped and the error is logged.
     */
    public static String converterToFirstSpell(String chines) {
        String pinyinName = "";
        char[] nameChar = chines.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (int i = 0; i < nameChar.length; i++) {
            if (nameChar[i] > 128) {
                try {
                    String[] strings = PinyinHelper.toHanyuPinyinStringArray(nameChar[i], defaultFormat);
                    if (strings != null) {
                        pinyinName += strings[0].charAt(0);
                    } else {
                        pinyinName += nameChar[i];
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    LogUtil.error(e.getMessage());
                }
            } else {
                pinyinName += nameChar[i];
            }
        }
        return pinyinName;
    }


    /**
     * Loads the patient relations, sending the account token as a header. onFinish closes both the
     * dialog and the refresh indicator, whatever the outcome.
     */
    private void getData(){
        RequestInfo info=new RequestInfo();
        info.url="https://doctor-api.example:3000/iface/token/user/relation";
        info.headers.put("token",mainApplication.getAccount().getToken());
        httpTools.post(info, new HttpCallback() {
            @Override
            public void onStart() {
                if (isFrist){
                    isFrist=false;
                    spotsDialog.show();
                }
            }

            @Override
            public void onFinish() {
                spotsDialog.cancel();
                pullToRefresh.onRefreshComplete();
            }

            @Override
            public void onResult(String string) {
                LogUtil.error("onResult:" + string);
                String[] strs = null;
                try {
                    strs = parseJsonContent(string);
                    // strs[0] is treated as the status code and strs[1] as the JSON array of
                    // patients.
                    if (BaseSimpleConstants.isOK(strs[0])) {
                        List<PatientManagerModel> lists= gson.fromJson(strs[1], new TypeToken<List<PatientManagerModel>>() {
                        }.getType());
                        // Both lists are cleared first so that a refresh replaces the old data
                        // instead of adding to it.
                        listRelitive.clear();
                        listWill.clear();

                        for (int i=0;i<lists.size();i++){
                            PatientManagerModel managerModel=lists.get(i);
                            // Status -1 is skipped, 0 goes to listWill, and any other value goes
                            // to listRelitive. Inserting at index 0 reverses the server order, but
                            // sort reorders listRelitive afterwards anyway.
                            if (managerModel.getStatus()==-1){//不显示的

                            }else if (managerModel.getStatus()==0){//申请
                                listWill.add(0,managerModel);
                            }else{
                                listRelitive.add(0,managerModel);
                            }
                        }

                        //刷新适配器
                        notifyData();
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
            public void onCancelled() {

            }

            @Override
            public void onLoading(long count, long current) {

            }
        });
    }

    /**
     * Asks the server to create a "chitchat" session for the patient's uid. On success it opens
     * the chat screen with the patient and the session payload; otherwise it shows strs[1] as a
     * toast.
     */
    private void openChat(final PatientManagerModel model){
        RequestInfo info=new RequestInfo();
        info.url="https://doctor-api.example:3000/iface/token/message/create";
        LogUtil.error("model.getUid():"+model.getUid());
        info.params.put("patientId",model.getUid());
        info.params.put("sessionType","chitchat");
        info.headers.put("token",mainApplication.getAccount().getToken());
        httpTools.post(info, new HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {
                spotsDialog.cancel();
            }

            @Override
            public void onResult(String string) {
                LogUtil.error(model.getUid()+"；openChat onesult:"+string);
                String[] strs = null;
                try {
                    strs = parseJsonContent(string);
                    if (BaseSimpleConstants.isOK(strs[0])) {
                        Intent intent = new Intent(PatientManagerActivity.this, ChatOnlyActivity.class);
                        intent.putExtra("patientModel",model);
                        intent.putExtra("session", strs[1]);
                        startActivity(intent);
                    }else{
                        ToolsUtil.makeToast(PatientManagerActivity.this, strs[1]);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:"+e.getMessage());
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
        // Page start and resume here pair with page end and pause in onPause, so the time spent on
        // this screen is tracked.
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
