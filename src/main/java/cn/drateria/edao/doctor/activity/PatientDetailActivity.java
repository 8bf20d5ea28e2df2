/*
 * Shows a patient's details by hosting a UserMsgFragment. It reads the "model" parcelable and the
 * "uid" string from the intent and passes them on as the fragment arguments "patientModel" and
 * "uid". The fragment is put into frameParent under the tag "tabs". The title is blank and the
 * commit button is hidden, and resume and pause are reported to analytics.
 */
package cn.drateria.edao.doctor.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.FragmentParentActivity;
import cn.drateria.edao.doctor.fragments.UserMsgFragment;
import cn.drateria.edao.doctor.model.PatientModel;

import com.umeng.analytics.MobclickAgent;

public class PatientDetailActivity extends FragmentParentActivity {
    private PatientModel model;
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_detail);
        initTop(this);
        model = getIntent().getParcelableExtra("model");
        uid = getIntent().getStringExtra("uid");
        getTitleText().setText("");
        getCommitBtn().setVisibility(View.GONE);

        UserMsgFragment msgFragment = new UserMsgFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("patientModel", model);
        bundle.putString("uid", uid);
        msgFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in frameParent before adding this one. commit then
        // schedules the transaction rather than running it at once.
        transaction.replace(R.id.frameParent, msgFragment, "tabs");
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
