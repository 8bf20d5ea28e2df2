/*
 * Lets the doctor pick patients from a list grouped by initial letter and hands the picks back to
 * the caller. onCreate builds the adapter over `list` while `listRelitive` is still empty, then
 * `getData` fetches the patient relations and keeps the active ones. `sort` then turns them into
 * header strings followed by their `PatientManagerModel` rows, which replace the contents of
 * `list` before the adapter is notified. The side bar scrolls to a header's position, and the
 * commit button returns the adapter's selected models as the "list" extra with `RESULT_OK`.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.ChoosePatientAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.PatientManagerModel;
import cn.drateria.edao.doctor.view.LetterSort.LetterSideBar;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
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

/**
 * 选择患者
 */
public class ChoosePatientActivity extends ParentActivity{

    /**
     * Holds the patients from the last successful response whose status is nonzero; `sort`
     * rewrites each one's filter name and reorders this list in place.
     */
    private List<PatientManagerModel> listRelitive=new ArrayList<>();
    private ChoosePatientAdapter adapter;
    private ListView listView;
    /**
     * Shared with the adapter and mixes String section headers ("A" to "Z" or "#") with
     * `PatientManagerModel` rows; it is cleared and refilled in place before
     * `notifyDataSetChanged`.
     */
    private List<Object> list=new ArrayList<>();
    /**
     * Becomes false when the first request starts, so the loading dialog is shown at most once per
     * activity instance.
     */
    private boolean isFrist=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_choose);

        initTop(this);

        getTitleText().setText("选择患者");
        getCommitBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever the adapter reports as selected is returned, even when nothing is
                // selected; the caller reads it from the "list" extra.
                ArrayList<PatientManagerModel> list=adapter.getSelectModel();
                Intent intent=new Intent();
                intent.putParcelableArrayListExtra("list",list);
                setResult(RESULT_OK,intent);

                ScreenManager.getScreenManager().popActivity(ChoosePatientActivity.this);
            }
        });

        listView=(ListView)findViewById(R.id.mypatient_list);
        LetterSideBar sideBar = (LetterSideBar) findViewById(R.id.sidebar);
        sideBar.setTextView((TextView) findViewById(R.id.mypatient_choose_text));
        // `listRelitive` is still empty at this point, so this adds nothing; the real rows arrive
        // in `getData`.
        list.addAll(sort(listRelitive));
        adapter=new ChoosePatientAdapter(list,this);
        listView.setAdapter(adapter);
        //监听右侧字母栏触摸的字母，跳到对应的位置
        sideBar.setOnTouchingLetterChangedListener(new LetterSideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(final String s) {
                // Only the first character of the touched letter is looked up; a result of -1 is
                // treated as no such section, and the list does not scroll.
                int pos = adapter.getPositionForSection(s.charAt(0));
                if (pos != -1) {
                    listView.setSelection(pos);
                }
            }
        });

        getData();
    }

    /**
     * Gives each model a filter name of initials from `converterToFirstSpell`, sorts the models on
     * it, then emits a header whenever the upper-cased first initial starts a new group: letters
     * head their own group, and any other first character falls under "#". For sorted filter names
     * "wxm", "wy", "zs" the result is "W", m1, m2, "Z", m3.
     */
    private List<Object> sort(List<PatientManagerModel> patientModelsFrist) {

        long oldTime = System.currentTimeMillis();
        for (PatientManagerModel patientModel : patientModelsFrist) {
            patientModel.setFilterName(converterToFirstSpell(patientModel.getShowName()));
        }

        // Sorts the caller's list in place; `Collections.sort` is stable, so models with equal
        // filter names keep their existing relative order.
        Collections.sort(patientModelsFrist, new CollatorComparator());

        List<Object> lists = new ArrayList<>();
        String tempStr = null;
        String matchString = "^[A-Za-z]$";
        for (PatientManagerModel patientModel : patientModelsFrist) {
            String fristChar = String.valueOf(patientModel.getFilterName().charAt(0)).toUpperCase();
            // The first model always opens a group, either its letter or "#".
            if (tempStr == null) {
                if (!fristChar.matches(matchString)) {
                    tempStr = "#";
                } else {
                    tempStr = fristChar;
                }
                lists.add(tempStr);
            } else if (fristChar.matches(matchString)) {
                if (!fristChar.equals(tempStr)) {
                    tempStr = fristChar;
                    lists.add(tempStr);
                }
            } else {
                // A non-letter start adds "#" only when the current header is not already "#", so
                // consecutive non-letter names share one header.
                if (!tempStr.equals("#")) {
                    tempStr = "#";
                    lists.add(tempStr);
                }
            }

            lists.add(patientModel);
        }

        long newTime = System.currentTimeMillis();
        LogUtil.error("排序耗时：" + (newTime - oldTime));

        return lists;
    }

    /**
     * Orders models by collation keys of their filter names, using one default-locale `Collator`
     * per comparator instance.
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
     * Maps each char to one output char. Chars above 128 become the first letter of their first
     * lowercase, toneless pinyin reading, so "王小明" gives "wxm". Chars up to 128 are kept as they
     * are, as is a char with no pinyin reading. If the output format is rejected, that char is
     * dropped and the error is only logged.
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

    //获取数据
    private void getData(){
        RequestInfo info=new RequestInfo();
        info.url= "https://api.clinic.example:3000/iface/token/user/relation";
        // The account token goes in a header; the request carries no body parameters.
        info.headers.put("token",mainApplication.getAccount().getToken());
        httpTools.post(info, new HttpCallback() {

            @Override
            public void onStart() {
                if(isFrist) {
                    isFrist=false;
                    spotsDialog.show();
                }
            }

            @Override
            public void onFinish() {
                // Cancels the dialog after every request, even when `onStart` did not show it.
                spotsDialog.cancel();
            }

            @Override
            public void onResult(String string) {
                LogUtil.error("onResult:"+string);
                try {
                    // Element 0 is checked as the status code, and element 1 is parsed as the
                    // patient array.
                    String[]strs=parseJsonContent(string);
                    if(BaseSimpleConstants.isOK(strs[0])){
                        List<PatientManagerModel> lists=gson.fromJson(strs[1],new TypeToken<List<PatientManagerModel>>(){}.getType());
                        // Each successful response replaces the previous patients. Only models
                        // with a nonzero status are kept, each inserted at the front, so their
                        // order is reversed before sorting.
                        listRelitive.clear();
                        for(int i=0;i<lists.size();i++){
                            PatientManagerModel managerModel= lists.get(i);
                            if(managerModel.getStatus()!=0){
                                listRelitive.add(0,managerModel);
                            }
                        }
                        // A non-OK status skips this, leaving the displayed list as it was.
                        list.clear();
                        list.addAll(sort(listRelitive));
                        adapter.notifyDataSetChanged();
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

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to Umeng page tracking; `onPause` ends the same page name, so each
        // start is paired with an end.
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
