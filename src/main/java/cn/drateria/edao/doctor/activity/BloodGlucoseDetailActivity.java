/*
 * Shows one patient's blood glucose summary. The patient arrives as the Parcelable "model" extra.
 * onCreate sizes a pie chart, sets up a line chart with fixed x labels, and then posts a single
 * request for page 1 of the readings. On a successful reply the same record list goes to
 * setPieData, which sorts readings into low, normal or high slices by meal state, and then to
 * setLineData, which plots every reading in sequence. The watch button passes the same patient on
 * to BloodGlucoseJournalActivity, which shows the full paged log.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.BloodGlucoseRecordInfo;
import cn.drateria.edao.doctor.model.BloodGlucoseRecordModel;
import cn.drateria.edao.doctor.model.PatientModel;
import cn.drateria.edao.doctor.view.LineChartParent;
import cn.drateria.edao.doctor.view.hellocharts.model.PieChartData;
import cn.drateria.edao.doctor.view.hellocharts.model.SliceValue;
import cn.drateria.edao.doctor.view.hellocharts.view.PieChartView;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.github.mikephil.charting.data.Entry;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.Arith;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.PhoneMsgUtil;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class BloodGlucoseDetailActivity extends ParentActivity implements View.OnClickListener {

    private LineChartParent lineChartModuleParent;
    private PieChartView pieChart;
    private PatientModel patientModel;
    private int totalMonthCount = 37;
    private int heightLimitCount = 9;

    List<Object> lines = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_glucose_detail);

        initTop(this);

        // The patient must be present under "model". getBloodGlucoseData reads its uuid with no
        // null check, so a missing extra ends in a NullPointerException there.
        patientModel = getIntent().getParcelableExtra("model");

        getTitleText().setText("血糖记录");
        getCommitBtn().setVisibility(View.INVISIBLE);


        pieChart = (PieChartView) findViewById(R.id.pieChart);
        pieChart.setVisibility(View.VISIBLE);
        findViewById(R.id.watch).setOnClickListener(this);
        // Divides the first value from getDPI by 2.5, casts the result to int, and uses it for
        // both width and height so the pie stays square. For example, 1080 gives 432.
        int pieWidth = (int) Arith.div(new PhoneMsgUtil(this).getDPI()[0], 2.5, 0);
        pieChart.getLayoutParams().height = pieWidth;
        pieChart.getLayoutParams().width = pieWidth;


        lineChartModuleParent = (LineChartParent) findViewById(R.id.line_chart);

        lineChartModuleParent.setXTitle("次");

        // The x labels are fixed at 0 to 19, whatever number of readings comes back.
        ArrayList<String> xValues = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            xValues.add(i + "");
        }

        lineChartModuleParent.setXValues(xValues);

        lineChartModuleParent.setYValues(10.0f, 4.0f);

        lineChartModuleParent.initAxis();

        // Runs last, so both charts are set up before the response handler fills them.
        getBloodGlucoseData();

    }

    /**
     * Below 4.4 counts as low for all three meal states. The high cutoff is 6.1 for "空腹", 8.0 for
     * "饭前" and 11.1 for "饭后", and a value equal to a cutoff counts as normal. Records with any
     * other state are left out of every count.
     */
    private void setPieData(List<BloodGlucoseRecordInfo> result) {
        int normalCount = 0;
        int lowCount = 0;
        int highCount = 0;

        for (int i = 0; i < result.size(); i++) {
            BloodGlucoseRecordInfo infoModel = result.get(i);
            String sugar = infoModel.getBloodSugar();
            // A blood sugar string that is not a number makes Float.valueOf throw
            // NumberFormatException, which the JSONException catch in onResult does not handle.
            float sugarValue = Float.valueOf(sugar);
            String string = infoModel.getRecodeBloodState();


            if (string.equals("空腹")) {
                if (sugarValue < 4.4) {
                    lowCount++;
                } else if (sugarValue > 6.1) {
                    highCount++;
                } else {
                    normalCount++;
                }
            } else if (string.equals("饭前")) {
                if (sugarValue < 4.4) {
                    lowCount++;
                } else if (sugarValue > 8.0) {
                    highCount++;
                } else {
                    normalCount++;
                }
            } else if (string.equals("饭后")) {
                if (sugarValue < 4.4) {
                    lowCount++;
                } else if (sugarValue > 11.1) {
                    highCount++;
                } else {
                    normalCount++;
                }
            }

        }
        LogUtil.error("正常" + normalCount + "低" + lowCount + "高" + highCount);
        // With nothing classified (an empty list, or only unknown states), no pie data is set and
        // the pie keeps what it had.
        int total = normalCount + lowCount + highCount;

        if (total != 0) {
            PieChartData pieChartData = new PieChartData();
            List<SliceValue> values = new ArrayList<>();
            // Percentages are integer-divided before rounding, so they can sum to less than 100.
            // For example, 3 normal, 2 high and 2 low out of 7 give 42, 28 and 28.
            values.add(createValue(R.color.pie_purple, Math.round(normalCount * 100 / total), "正常"));
            values.add(createValue(R.color.pie_red, Math.round(highCount * 100 / total), "偏高"));
            values.add(createValue(R.color.pie_yellow, Math.round(lowCount * 100 / total), "偏低"));
            pieChartData.setHasCenterCircle(false);
            pieChartData.setValues(values);


            pieChart.setPieChartData(pieChartData);
        }


    }

    /**
     * Walks the list from last to first, so the last record in the reply is plotted at x index 0.
     * Entry takes the value first and the x index second.
     */
    private void setLineData(List<BloodGlucoseRecordInfo> result) {
        ArrayList<Entry> pointModels = new ArrayList<>();
        int count = 0;
        for (int i = result.size() - 1; i >= 0; i--) {
            BloodGlucoseRecordInfo infoModel = result.get(i);
            String sugar = infoModel.getBloodSugar();
            float sugarValue = Float.valueOf(sugar);
            Entry model = new Entry(sugarValue, count);
            pointModels.add(model);
            count++;
        }
        lineChartModuleParent.createLineDataSet(pointModels, getResources().getColor(R.color.top_tab_bg), true);
        lineChartModuleParent.showChart();
    }


    /**
     * Builds one slice whose value is the whole-number percentage from setPieData, with the colour
     * resolved from a resource id.
     */
    private SliceValue createValue(int color, int value, String lable) {
        SliceValue sliceValue = new SliceValue();
        sliceValue.setColor(getResources().getColor(color));
        sliceValue.setLabel(lable);
        sliceValue.setValue(value);
        sliceValue.setType(0);
        return sliceValue;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Hands over the same patient under the "model" key that BloodGlucoseJournalActivity
            // reads.
            case R.id.watch:
                Intent intent = new Intent(this, BloodGlucoseJournalActivity.class);
                intent.putExtra("model", patientModel);
                startActivity(intent);
                break;
        }
    }


    /**
     * Posts page 1 only, for this patient's uuid, with the account token in a header, so the
     * charts cover that first page alone. parseJsonContent returns a status that isOK checks and a
     * payload that Gson maps to BloodGlucoseRecordModel. On a non-OK status or a JSONException,
     * both charts stay untouched.
     */
    private void getBloodGlucoseData() {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/family/blood_sugar";
        requestInfo.params.put("page", "1");
        requestInfo.params.put("familyId", patientModel.getUuid());
        requestInfo.headers.put("token", mainApplication.getAccount().getToken());
        httpTools.post(requestInfo, new HttpCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onResult(String response) {
                LogUtil.error("BloodPressureRecode", response);
                String[] results;
                try {
                    results = parseJsonContent(response);
                    boolean isOk = BaseSimpleConstants.isOK(results[0]);
                    if (isOk) {
                        BloodGlucoseRecordModel model = gson.fromJson(results[1],
                                BloodGlucoseRecordModel.class);

                        List<BloodGlucoseRecordInfo> result = model.getResult();

                        // setPieData only reads the list, so setLineData gets it unchanged.
                        setPieData(result);

                        setLineData(result);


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
            }

            @Override
            public void onCancelled() {
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Page start/end and resume/pause are paired with onPause, so this screen's analytics
        // session opens and closes together.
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
