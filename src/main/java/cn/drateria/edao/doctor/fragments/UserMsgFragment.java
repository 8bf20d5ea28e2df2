/*
 * Shows one patient's header (name, age, sex icon, portrait) and buttons that open family,
 * description, diagnosis and health-record screens. The patient model, uid and type come from the
 * fragment arguments read in onCreate. When a model is present, setView fills the header and posts
 * a record query for that patient. The response is handed to a Handler, which shows the blood
 * sugar, blood pressure and growth buttons and their borders for each nonzero count.
 */
package cn.drateria.edao.doctor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.activity.AddDiagnoseActivity;
import cn.drateria.edao.doctor.activity.BloodGlucoseDetailActivity;
import cn.drateria.edao.doctor.activity.BloodPressureDetailActivity;
import cn.drateria.edao.doctor.activity.FamilyListActivity;
import cn.drateria.edao.doctor.activity.GrowthCurveActivity;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.application.ParentFragment;
import cn.drateria.edao.doctor.model.PatientModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.BitmapTools;
import com.android.volley.ext.tools.HttpTools;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMsgFragment extends ParentFragment implements View.OnClickListener {

    private ImageView imageView;
    private TextView name, old;
    private PatientModel patientModel;
    /**
     * Record buttons and their borders; the handler only ever sets them visible and never hides
     * them.
     */
    private View bloodPressure, bloodSuger, grow, bloodSugerBorder, bloodPressureBorder, growBorder;
    /**
     * Passed as uid to the family, description and diagnosis screens.
     */
    private String uid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null, so the fragment has to be created with a Bundle;
        // missing keys give 0 or null.
        type = getArguments().getInt("type", 0);
        patientModel = getArguments().getParcelable("patientModel");
        uid = getArguments().getString("uid");
    }

    private int type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_patient, null);
        imageView = ((ImageView) view.findViewById(R.id.patient_icon));
        name = (TextView) view.findViewById(R.id.patient_name);
        old = (TextView) view.findViewById(R.id.patient_old);
        view.findViewById(R.id.patient_family).setOnClickListener(this);
        view.findViewById(R.id.patient_des).setOnClickListener(this);
        view.findViewById(R.id.patient_diagnose).setOnClickListener(this);

        growBorder = view.findViewById(R.id.patient_grow_border);
        grow = view.findViewById(R.id.patient_grow);
        bloodPressureBorder = view.findViewById(R.id.patient_blood_pressure_border);
        bloodPressure = (view.findViewById(R.id.patient_blood_pressure));
        // All buttons share this fragment's onClick, which dispatches by view id.
        bloodPressure.setOnClickListener(this);
        bloodSugerBorder = view.findViewById(R.id.patient_bloodsuger_border);
        bloodSuger = (view.findViewById(R.id.patient_bloodsuger));
        bloodSuger.setOnClickListener(this);
        view.findViewById(R.id.patient_grow).setOnClickListener(this);
        // Without a model the header stays as inflated; setView needs the views, so it only works
        // once this method has run.
        if (null != patientModel) {
            setView(patientModel);
        }
        return view;
    }

    public void setView(PatientModel patientModel) {
        name.setText(patientModel.getName());
        old.setText(patientModel.getShowAge());
        // Sex 0 shows the female icon; any other value shows the male icon.
        if (patientModel.getSex() == 0) {
            old.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_female, 0, 0, 0);
        } else {
            old.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_male, 0, 0, 0);
        }
        new BitmapTools(getActivity()).display(imageView, "http://files.example/" + patientModel.getPortrait(), R.mipmap.img_default_avata);
        // The patient's uuid is sent as the familyId of the record request.
        getRecode(patientModel.getUuid());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.patient_family: {
                Intent intent = new Intent(getActivity(), FamilyListActivity.class);
                intent.putExtra("uid", uid);
                startActivity(intent);
                break;
            }
            case R.id.patient_des: {
                // Description and diagnosis open the same screen, told apart by type 0 or 1; both
                // show a toast instead while no model exists.
                if (null == patientModel) {
                    ToolsUtil.makeToast(getActivity(), "正在获取您的信息，请稍后...");
                } else {
                    Intent intent = new Intent(getActivity(), AddDiagnoseActivity.class);
                    intent.putExtra("model", patientModel);
                    intent.putExtra("type", 0);
                    intent.putExtra("uid", uid);
                    startActivity(intent);
                }
                break;
            }
            case R.id.patient_diagnose: {
                if (null == patientModel) {
                    ToolsUtil.makeToast(getActivity(), "正在获取您的信息，请稍后...");
                } else {
                    Intent intent = new Intent(getActivity(), AddDiagnoseActivity.class);
                    intent.putExtra("model", patientModel);
                    intent.putExtra("type", 1);
                    intent.putExtra("uid", uid);
                    startActivity(intent);
                }
                break;
            }
            // Each record screen receives the patient model under the key model.
            case R.id.patient_blood_pressure: {
                Intent intent = new Intent(getActivity(), BloodPressureDetailActivity.class);
                intent.putExtra("model", patientModel);
                startActivity(intent);
                break;
            }
            case R.id.patient_bloodsuger: {
                Intent intent = new Intent(getActivity(), BloodGlucoseDetailActivity.class);
                intent.putExtra("model", patientModel);
                startActivity(intent);
                break;
            }
            case R.id.patient_grow: {
                Intent intent = new Intent(getActivity(), GrowthCurveActivity.class);
                intent.putExtra("model", patientModel);
                startActivity(intent);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Posts familyId with the session token; on an OK status the payload string is sent as message
     * 1001 so the views are changed inside the handler. Parse errors are printed and nothing is
     * shown.
     */
    private void getRecode(String familyId) {
        RequestInfo info = new RequestInfo();
        info.url = "https://api.example:3000/iface/token/user/family/record";
        info.params.put("familyId", familyId);
        info.headers.put("token", ((MainApplication) getActivity().getApplication()).getAccount().getToken());
        new HttpTools(getActivity()).post(info, new HttpCallback() {
            @Override
            public void onStart() {
                LogUtil.error("ons");
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onResult(String string) {
                LogUtil.error("onResult:" + string);
                try {
                    String[] strs = ParentActivity.parseJsonContent(string);
                    if (BaseSimpleConstants.isOK(strs[0])) {
                        Message message = new Message();
                        message.what = 1001;
                        message.obj = strs[1];
                        handler.sendMessage(message);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onLoading(long count, long current) {
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
            }
        });
    }

    /**
     * Created when the fragment is constructed, with no explicit Looper, so it runs on the
     * constructing thread's looper.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1001) {
                String obj = (String) msg.obj;
                try {
                    JSONObject jsonObject = new JSONObject(obj);
                    // Each key is read with getInt, so a missing or non-numeric key throws and
                    // skips the checks after it. E.g. sugar 3, pressure 0, growth 0 shows only the
                    // blood sugar button and its border.
                    if (jsonObject.getInt("sugar") != 0) {
                        bloodSuger.setVisibility(View.VISIBLE);
                        bloodSugerBorder.setVisibility(View.VISIBLE);
                    }
                    if (jsonObject.getInt("pressure") != 0) {
                        bloodPressure.setVisibility(View.VISIBLE);
                        bloodPressureBorder.setVisibility(View.VISIBLE);
                    }

                    if (jsonObject.getInt("growth") != 0) {
                        grow.setVisibility(View.VISIBLE);
                        growBorder.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Returning false lets the Handler also call its own handleMessage, which is the
            // default empty one.
            return false;
        }
    });


    @Override
    public void onResume() {
        // Page tracking starts on resume and ends in onPause.
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
    }


}
