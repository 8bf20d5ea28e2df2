/*
 * Shows a patient's blood pressure summary. onCreate sizes a square pie chart, sets up a line
 * chart with fixed x labels, and posts one request for page 1 of the readings. A successful reply
 * goes first to setPieData, which sorts each heart rate into slow, normal or fast, tags the record
 * in place, and builds percentage slices labelled with counts. It then goes to setLineData, which
 * plots diastolic and systolic pressure as two series. The watch button hands the patient on to
 * BloodPressureJournalActivity.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.BloodGlucoseRecordInfo;
import cn.drateria.edao.doctor.model.BloodPressureInfo;
import cn.drateria.edao.doctor.model.BloodPressureRecordModel;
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

public class BloodPressureDetailActivity extends ParentActivity implements View.OnClickListener {

    private LineChartParent lineChartParent;
    private PieChartView pieChart;
    private PatientModel patientModel;
    /**
     * The three heart rate tallies start at zero; setPieData adds to them and then reads them back
     * to size and label the slices.
     */
    private int heartRateNomel = 0;
    private int heartRateSlow = 0;
    private int heartRateFast = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_pressure_detail);
        patientModel = getIntent().getParcelableExtra("model");
        initTop(this);
        getTitleText().setText("血压记录");
        getCommitBtn().setVisibility(View.INVISIBLE);


        pieChart = (PieChartView) findViewById(R.id.pieChart);
        pieChart.setVisibility(View.VISIBLE);
        findViewById(R.id.watch).setOnClickListener(this);
        // Divides the first value from getDPI by 2.5, casts the result to int, and uses it for
        // both sides of the pie. For example, 1080 gives 432.
        int pieWidth = (int) Arith.div(new PhoneMsgUtil(this).getDPI()[0], 2.5, 0);
        pieChart.getLayoutParams().height = pieWidth;
        pieChart.getLayoutParams().width = pieWidth;


        lineChartParent = (LineChartParent) findViewById(R.id.line_chart);

        lineChartParent.setXTitle("次");

        // The x labels are fixed at 0 to 19, however many readings arrive.
        ArrayList<String> xValues = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            xValues.add(i + "");
        }

        lineChartParent.setXValues(xValues);

        lineChartParent.setYValues(180.0f, 4.0f);

        lineChartParent.initAxis();

        getBloodPressureData();
    }

    /**
     * A heart rate above 100 is fast (HIGH), below 60 is slow (LOW), and 60 through 100 inclusive
     * is normal. Each record's heartRateTarget is set in place using the glucose Target enum.
     */
    private void setPieData(List<BloodPressureInfo> result) {


        for (int i = 0; i < result.size(); i++) {
            // The heart rate is turned into a string and then parsed as an int, so a value whose
            // string form is not a plain integer, such as 72.0, makes Integer.valueOf throw
            // NumberFormatException.
            String heartRate = result.get(i).getHeartRate()+"";
            int heartRateInt = Integer.valueOf(heartRate);
            if (heartRateInt > 100) {
                heartRateFast++;
                result.get(i).setHeartRateTarget(BloodGlucoseRecordInfo.Target.HIGH);
            } else if (heartRateInt < 60) {
                result.get(i).setHeartRateTarget(BloodGlucoseRecordInfo.Target.LOW);
                heartRateSlow++;
            } else {
                result.get(i).setHeartRateTarget(BloodGlucoseRecordInfo.Target.NOMEL);
                heartRateNomel++;
            }
        }


        // With a total of zero, no pie data is set and the chart stays as it was.
        int total = heartRateFast + heartRateSlow + heartRateNomel;

        if (total != 0) {
            PieChartData pieChartData = new PieChartData();
            List<SliceValue> values = new ArrayList<>();
            // Each label adds the raw count to the word. Slice sizes are truncated percentages, so
            // 5 normal, 1 fast and 1 slow out of 7 give 71, 14 and 14.
            values.add(createValue(R.color.pie_purple, Math.round(heartRateNomel * 100 / total), "正常" + heartRateNomel + "次"));
            values.add(createValue(R.color.pie_red, Math.round(heartRateFast * 100 / total), "过快" + heartRateFast + "次"));
            values.add(createValue(R.color.pie_yellow, Math.round(heartRateSlow * 100 / total), "过慢" + heartRateSlow + "次"));
            pieChartData.setHasCenterCircle(false);
            pieChartData.setValues(values);


            pieChart.setPieChartData(pieChartData);
        }


    }

    /**
     * Reads the list from last to first, so the last record gets x index 0. Both series use the
     * same index for each record, which keeps each diastolic and systolic pair lined up. A
     * pressure string that is not a number makes Float.valueOf throw.
     */
    private void setLineData(List<BloodPressureInfo> result) {
        ArrayList<Entry> dastolicPressurePoints = new ArrayList<>();
        ArrayList<Entry> systolicBloodPressurePoints = new ArrayList<>();
        int count = 0;
        for (int i = result.size() - 1; i >= 0; i--) {
            float dastolicPressure = Float.valueOf(result.get(i).getDastolicPressure());
            Entry entry = new Entry(dastolicPressure, count);
            dastolicPressurePoints.add(entry);

            float systolicBloodPressure = Float.valueOf(result.get(i).getSystolicBloodPressure());
            Entry entry1 = new Entry(systolicBloodPressure, count);
            systolicBloodPressurePoints.add(entry1);
            count++;
        }
        // The diastolic set is added first in green and the systolic set second in another colour;
        // showChart comes only after both are added.
        lineChartParent.createLineDataSet(dastolicPressurePoints, getResources().getColor(R.color.green), true);
        lineChartParent.createLineDataSet(systolicBloodPressurePoints, getResources().getColor(R.color.recoder_not_read), true);
        lineChartParent.showChart();
    }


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
            case R.id.watch:
                // Hands the same patient to the journal under the "model" key.
                Intent intent = new Intent(this, BloodPressureJournalActivity.class);
                intent.putExtra("model", patientModel);
                startActivity(intent);
                break;
        }
    }


    /**
     * Asks only for page 1 of this patient's blood pressure records, with the account token in a
     * header. parseJsonContent returns a status that isOK checks and a payload that Gson maps to
     * BloodPressureRecordModel. A non-OK status or a JSONException leaves both charts as they are.
     */
    private void getBloodPressureData() {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/family/blood_pressure";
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
                        BloodPressureRecordModel model = gson.fromJson(results[1],
                                BloodPressureRecordModel.class);

                        List<BloodPressureInfo> result = model.getResult();

                        // setPieData runs first and writes heartRateTarget onto the same records
                        // that setLineData then plots; the line chart does not read that tag.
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
