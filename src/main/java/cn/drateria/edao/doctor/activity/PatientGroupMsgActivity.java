/*
 * Lists the doctor's related patients, grouped under letter headers by the initials of their
 * names. getData posts to the server and splits the parsed relations by status. It then calls
 * notifyData, which rebuilds the shared list through sort and refreshes the adapter. The side bar
 * jumps to the first row of a touched letter. The commit button collects the checked rows into a
 * PatientGroupDialog. Pull-to-refresh simply calls getData again.
 */
package cn.drateria.edao.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.PatientGroupMsgAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.dialog.PatientGroupDialog;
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

public class PatientGroupMsgActivity extends ParentActivity implements PullToRefreshBase.OnRefreshListener {
    private PullToRefreshListView pullToRefresh;
    private ListView listView;
    /**
     * Holds relations whose status is neither 0 nor -1. Only this list is sorted into the visible
     * rows.
     */
    private List<PatientManagerModel> listRelitive = new ArrayList<>();
    /**
     * Holds relations with status 0. They are kept apart and are not added to the displayed list.
     */
    private List<PatientManagerModel> listWill = new ArrayList<>();
    /**
     * A mixed list of String section headers and PatientManagerModel rows. The same instance is
     * given to the adapter and is cleared and refilled in place by notifyData.
     */
    private List<Object> list = new ArrayList<>();
    private PatientGroupMsgAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_manager);
        initTop(this);
        getTitleText().setText("患者管理");
        getImageBtn().setVisibility(View.GONE);
        getCommitBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PatientGroupDialog dialog = new PatientGroupDialog(PatientGroupMsgActivity.this);
                // Positions in checked match positions in list one to one. Each checked entry is
                // cast to PatientManagerModel, so only model rows may be checked, never header
                // strings.
                boolean[] checked = adapter.getIsCheck();
                List<PatientManagerModel> listTemp = new ArrayList<PatientManagerModel>();
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) {
                        PatientManagerModel patientManagerModel = (PatientManagerModel) list.get(i);
                        listTemp.add(patientManagerModel);
                    }
                }
                dialog.build(listTemp);
            }
        });

        pullToRefresh = (PullToRefreshListView) findViewById(R.id.mypatient_list);
        pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefresh.setOnRefreshListener(this);
        listView = pullToRefresh.getRefreshableView();
        LetterSideBar sideBar = (LetterSideBar) findViewById(R.id.sidebar);
        sideBar.setTextView((TextView) findViewById(R.id.mypatient_choose_text));
        // listRelitive is still empty here, so the list starts empty. Real rows arrive when
        // getData's response calls notifyData.
        list.addAll(sort(listRelitive));
        adapter = new PatientGroupMsgAdapter(list, this);
        listView.setAdapter(adapter);
        sideBar.setOnTouchingLetterChangedListener(new LetterSideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int pos = adapter.getPositionForSection(s.charAt(0));
                // -1 means no section starts with that letter. The header view count is added
                // because ListView positions include the pull-to-refresh header.
                if (pos != -1) {
                    listView.setSelection(pos + listView.getHeaderViewsCount());
                }
            }
        });
        getData();
    }

    /**
     * Sorts the given list in place and returns a new list with a header before each group.
     * Example: filter names "ls", "lw", "zs" become ["L", ls, lw, "Z", zs]. Names starting with a
     * non-letter fall under "#". A new "#" header is added only when the current header is not
     * already "#".
     */
    private List<Object> sort(List<PatientManagerModel> patientModelsFrist) {
        long oldTime = System.currentTimeMillis();
        for (PatientManagerModel patientModel : patientModelsFrist) {
            // The filter name is recomputed on every sort, so it always follows the current show
            // name. An empty show name would make charAt(0) below fail.
            patientModel.setFilterName(converterToFirstSpell(patientModel.getShowName()));
        }
        // Collections.sort is stable, so models with equal filter names keep their incoming order.
        Collections.sort(patientModelsFrist, new CollatorComparator());
        List<Object> lists = new ArrayList<Object>();
        String tempStr = null;
        String matchString = "^[A-Za-z]$";

        for (PatientManagerModel patientModel : patientModelsFrist) {
            // The first character is upper-cased and tested against the pattern for a single ASCII
            // letter. Anything else, such as a digit, counts as "#".
            String fristChar = String.valueOf(patientModel.getFilterName().charAt(0)).toUpperCase();
            if (tempStr == null) {
                if (!fristChar.matches(matchString)) {
                    tempStr = "#";
                } else {
                    tempStr = fristChar;
                }
                lists.add(tempStr);
            } else {
                if (fristChar.matches(matchString)) {
                    if (!fristChar.equals(tempStr)) {
                        tempStr = fristChar;
                        lists.add(tempStr);
                    }
                } else {
                    if (!tempStr.equals("#")) {
                        tempStr = "#";
                        lists.add(tempStr);
                    }
                }
            }
            lists.add(patientModel);
        }
        long newTime = System.currentTimeMillis();
        // Logs how long the sort took, in milliseconds.
        LogUtil.error("排序耗时：" + (newTime - oldTime));
        return lists;
    }

    private void notifyData() {
        // Clearing and refilling the same list instance, then calling notifyDataSetChanged, keeps
        // the adapter's data in step with list.
        list.clear();
        list.addAll(sort(listRelitive));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        getData();
    }

    /**
     * 获取汉字首字母
     */
    public static String converterToFirstSpell(String chines) {
        // Characters with a code above 128 are looked up in pinyin4j, and only the first letter of
        // the first reading is kept. For example, "张三" gives "zs". Characters with no reading are
        // kept as they are. Characters whose lookup throws are dropped, and all other characters
        // pass through unchanged.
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

    public class CollatorComparator implements Comparator<PatientManagerModel> {

        /**
         * The Collator uses the default locale and is created once for each comparator instance.
         * compare builds two collation keys on every call.
         */
        Collator collator = Collator.getInstance();

        @Override
        public int compare(PatientManagerModel lhs, PatientManagerModel rhs) {
            CollationKey o1 = collator.getCollationKey(lhs.getFilterName());
            CollationKey o2 = collator.getCollationKey(rhs.getFilterName());
            return o1.compareTo(o2);
        }

    }

    private void getData() {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://doctor-api.example:3000/iface/token/user/relation";
        // The request carries no parameters; the server finds the doctor from the token header
        // alone.
        requestInfo.headers.put("token", mainApplication.getAccount().getToken());
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(String result) {
                LogUtil.error("onResult:" + result);
                try {
                    String[] strs = parseJsonContent(result);
                    if (BaseSimpleConstants.isOK(strs[0])) {
                        List<PatientManagerModel> lists = gson.fromJson(strs[1], new TypeToken<List<PatientManagerModel>>() {
                        }.getType());
                        listRelitive.clear();
                        listWill.clear();
                        for (int i = 0; i < lists.size(); i++) {
                            PatientManagerModel managerModel = lists.get(i);
                            // Status -1 is dropped, 0 goes to listWill, and any other value goes
                            // to listRelitive. add(0, …) puts each entry at the front, so the
                            // server's order is reversed. For listRelitive this only affects
                            // models that tie in the later sort.
                            if (managerModel.getStatus() != -1) {
                                if (managerModel.getStatus() == 0) {
                                    listWill.add(0, managerModel);
                                } else {
                                    listRelitive.add(0, managerModel);
                                }
                            }
                        }
                        // The view is rebuilt only on an OK code. Otherwise the previous rows stay
                        // as they were.
                        notifyData();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoading(long count, long current) {

            }

            @Override
            public void onFinish() {
                // Ends the pull-to-refresh indicator when the request finishes.
                pullToRefresh.onRefreshComplete();
            }

            @Override
            public void onError(Exception error) {
                LogUtil.error("onError:" + error.getMessage());
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking uses the class name, and onPageEnd in onPause closes the pair.
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));//统计页面
        MobclickAgent.onResume(this); //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onPause(this);
    }

}
