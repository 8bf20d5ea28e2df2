/*
 * Builds the doctor's profile tab: a header with name, portrait and job title, and a fixed list of
 * eight menu rows that open other screens. onAttach caches the hosting MainActivity and the
 * resources, and both onCreate and the first onCreateView depend on them. The first onCreateView
 * inflates and fills the view once, then starts a POST for the doctor's extended profile. Its
 * result is stored in the shared MainApplication and shown by setDetailData. The certification
 * label in row 0 is redrawn from that model on resume and after editing screens return, and is set
 * directly by a broadcast receiver that lives from onCreate to onDestroy.
 */
package cn.drateria.edao.doctor.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.activity.AboutEdaoActivity;
import cn.drateria.edao.doctor.activity.AddNewPatientActivity;
import cn.drateria.edao.doctor.activity.CostSetActivity;
import cn.drateria.edao.doctor.activity.MainActivity;
import cn.drateria.edao.doctor.activity.MyIncomeActivity;
import cn.drateria.edao.doctor.activity.SetingActivity;
import cn.drateria.edao.doctor.activity.SpecialityActivity;
import cn.drateria.edao.doctor.activity.UserBaseManagerActivity;
import cn.drateria.edao.doctor.activity.UserEvaluationDetailsActivity;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.application.ParentFragment;
import cn.drateria.edao.doctor.model.BaseUserModel;
import cn.drateria.edao.doctor.model.UserInfoModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.BitmapTools;
import com.android.volley.ext.tools.HttpTools;
import com.google.gson.Gson;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.HasScrolllistenerScrollView;
import com.nigel.library.widget.dialog.progress.SpotsDialog;
import com.nigel.library.widget.dialog.shared.ShareDialog;
import com.nigel.library.widget.dialog.shared.ShareModel;
import com.nigel.library.widget.dialog.shared.ShareType;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;

/**
 * @Description: 设置界面（主界面中“用户”界面）
 */
public class UserFragment extends ParentFragment implements View.OnClickListener {
    /**
     * Inflated once and reused each time the framework asks for the view again; see onCreateView.
     */
    private View rootView;
    private MainApplication mainApplication;
    private MainActivity activity;
    /**
     * Icon ids for the menu rows, matched by index with resTextId; the row index also decides the
     * dividers and the click action in initView.
     */
    private Integer[] resImageId;
    private String[] resTextId;
    private View topUser;
    private TextView doctor_name;
    private TextView doctor_position;
    /**
     * Status label inside row 0, assigned only when initView builds that row, so it stays null
     * until then.
     */
    private TextView docApprove;
    private ImageView imageView;
    private Resources resources;
    private AuthSuccessBroadCast broadCast;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity is already set here because onAttach runs before onCreate.
        mainApplication = (MainApplication) activity.getApplication();
        broadCast = new AuthSuccessBroadCast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("auth_success_doc");
        // Registered for the whole fragment lifetime and released in onDestroy; the receiver
        // writes to docApprove directly.
        activity.registerReceiver(broadCast, filter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (broadCast != null) {
            activity.unregisterReceiver(broadCast);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On later calls, e.g. when the fragment comes back from the back stack, the cached view
        // is returned as is, so rows are not added twice and getData is not repeated.
        if (rootView == null) {
            //初始化加载布局
            rootView = inflater.inflate(R.layout.activity_user, null);
            topUser = rootView.findViewById(R.id.topUser);
            doctor_name = (TextView) rootView.findViewById(R.id.doctor_name);
            doctor_position = (TextView) rootView.findViewById(R.id.doctor_position);
            imageView = (ImageView) rootView.findViewById(R.id.doctor_icon);
            topUser.setOnClickListener(this);
            //初始化列表
            HasScrolllistenerScrollView view = (HasScrolllistenerScrollView) rootView.findViewById(R.id.scroll_parent);
            LinearLayout scrollLayout = (LinearLayout) rootView.findViewById(R.id.scroll_layout);
            initData();
            // Loops over the eight icon ids, so the string array from resources needs at least
            // eight entries or resTextId[i] throws.
            for (int i = 0; i < resImageId.length; i++) {
                scrollLayout.addView(initView(i, resImageId[i], resTextId[i]));
            }
            // Name and portrait come from the base model the application already holds; job title
            // and certification wait for getData.
            setBaseData();
            getData();
            activity.notice();
        }
        // A view may have only one parent, so the cached view is detached from its previous
        // container before it is returned for attachment again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The name is only overwritten when non-empty, so an empty nickname keeps the layout's text;
     * the portrait URL is a fixed host plus the stored path, with a default avatar while loading
     * or on failure.
     */
    private void setBaseData() {
        String name = mainApplication.getBaseUserModel().getNickName();
        if (!TextUtils.isEmpty(name)) {
            doctor_name.setText(name);
        }
        new BitmapTools(activity).display(imageView, "http://files.example/" + mainApplication.getBaseUserModel().getPortrait(), R.mipmap.img_default_avata);
    }

    /**
     * Maps authentication 0 to a gray not-certified label and 1 or 2 to a green certified label;
     * any other value leaves the label unchanged. Needs docApprove, which initView sets for row 0.
     */
    private void setDetailData() {
        LogUtil.error("setDetailData:" + mainApplication.getUserInfoModel().getAuthentication());
        String job = mainApplication.getUserInfoModel().getJobTitle();
        if (!TextUtils.isEmpty(job)) {
            doctor_position.setText(job);
        }
        if (mainApplication.getUserInfoModel().getAuthentication() == 0) {
            docApprove.setText("未认证");
            docApprove.setTextColor(resources.getColor(R.color.gray));
        } else if (mainApplication.getUserInfoModel().getAuthentication() == 1) {
            docApprove.setText("已认证");
            docApprove.setTextColor(resources.getColor(R.color.green));
        } else if (mainApplication.getUserInfoModel().getAuthentication() == 2) {
            docApprove.setText("已认证");
            docApprove.setTextColor(resources.getColor(R.color.green));
        }
    }

    private void initData() {
        // Order matters: index 0 is the specialty row that holds the status label, and indexes 1
        // to 7 match the cases of the click switch.
        resImageId = new Integer[]{
                R.mipmap.ic_center_people,
                R.mipmap.ic_center_qcode,
                R.mipmap.ic_center_money,
                R.mipmap.ic_center_service,
                R.mipmap.ic_center_comment,
                R.mipmap.ic_center_invitation,
                R.mipmap.ic_center_set,
                R.mipmap.ic_center_about};
        resTextId = resources.getStringArray(R.array.user_item_title);
    }

    private View initView(final int pos, int resId, String text) {
        View view = View.inflate(activity, R.layout.user_item, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        TextView name = (TextView) view.findViewById(R.id.title);
        imageView.setImageResource(resId);
        name.setText(text);

        View minDivider = view.findViewById(R.id.divider_min);
        View maxDivider = view.findViewById(R.id.divider_max);
        // Rows 1, 3 and 5 show the wide divider, splitting the list into groups; the other rows
        // use the thin one.
        if (pos == 1 || pos == 3 || pos == 5) {
            minDivider.setVisibility(View.GONE);
            maxDivider.setVisibility(View.VISIBLE);
        } else {
            minDivider.setVisibility(View.VISIBLE);
            maxDivider.setVisibility(View.GONE);
        }
        if (pos == 0) {
            docApprove = (TextView) view.findViewById(R.id.msg);
            docApprove.setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.msg).setVisibility(View.GONE);
        }
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Row actions by index: 0 specialty (needs portrait and nickname), 1 add
                        // patient, 2 income and 3 fee settings (both need authentication of at
                        // least 1), 4 evaluations, 5 share, 6 settings, 7 about.
                        switch (pos) {
                            case 0: {
                                BaseUserModel userModel = mainApplication.getBaseUserModel();
                                if (!TextUtils.isEmpty(userModel.getPortrait()) && !TextUtils.isEmpty(userModel.getNickName())) {
                                    Intent intent = new Intent(activity, SpecialityActivity.class);
                                    // Started for result with 4001 so onActivityResult can redraw
                                    // the certification label on return.
                                    startActivityForResult(intent, 4001);
                                } else {
                                    ToolsUtil.makeToast(activity, "请先完善基础信息");
                                }
                                break;
                            }
                            case 1: {
                                Intent intent = new Intent(activity, AddNewPatientActivity.class);
                                intent.putExtra("fromUser", true);
                                startActivity(intent);
                                break;
                            }
                            case 2: {
                                // Authentication 1 or 2 passes; 0 shows a toast instead of opening
                                // the screen.
                                if (mainApplication.getUserInfoModel().getAuthentication() >= 1) {
                                    Intent intent = new Intent(activity, MyIncomeActivity.class);
                                    startActivity(intent);
                                } else {
                                    ToolsUtil.makeToast(getActivity(), "请先进行医生认证");
                                }
                                break;
                            }

                            case 3: {
                                if (mainApplication.getUserInfoModel().getAuthentication() >= 1) {
                                    Intent intent = new Intent(activity, CostSetActivity.class);
                                    startActivity(intent);
                                } else {
                                    ToolsUtil.makeToast(getActivity(), "请先进行医生认证");
                                }
                                break;
                            }
                            case 4: {
                                Intent intent = new Intent(activity, UserEvaluationDetailsActivity.class);
                                startActivity(intent);
                                break;
                            }
                            case 5:
                                ShareDialog shareDialog = new ShareDialog(activity);
                                shareDialog.setShareId("YOUR_QQ_APP_ID", "YOUR_WECHAT_APP_ID");
                                ShareModel shareModel = new ShareModel();
                                shareModel.setShareType(ShareType.webpage);
                                shareModel.setImageUrl("http://assets.example/img/doctor.png");
                                // The title embeds the doctor's current nickname from the base
                                // model.
                                shareModel.setTitle(String.format("我是%s，我在使用【e道健康】", mainApplication.getBaseUserModel().getNickName()));
                                shareModel.setSummary("能帮我理患者、病例、日程，还可以随时发起随访，收集患者反馈,大家都用起来吧。");
                                shareModel.setTargetUrl("http://files.example/apk/doctor.apk");
                                shareModel.setWechatTargetUrl("http://a.app.qq.com/o/simple.jsp?pkgname=cn.drateria.edao.doctor");
                                shareDialog.setShareModel(shareModel);
                                // The share model is fully configured before the dialog is built.
                                shareDialog.buildDialog();
                                break;
                            case 6: {
                                Intent intent = new Intent(activity, SetingActivity.class);
                                startActivity(intent);
                                break;
                            }
                            case 7: {
                                Intent intent = new Intent(activity, AboutEdaoActivity.class);
                                startActivity(intent);
                                break;
                            }

                            default:
                                break;
                        }
                    }
                });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity or this cast throws ClassCastException; resources is
        // cached for initData and the color lookups.
        this.activity = (MainActivity) activity;
        resources = getResources();
    }

    /**
     * Only the header view registers this listener; it opens the base profile editor with request
     * code 3001.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, UserBaseManagerActivity.class);
        startActivityForResult(intent, 3001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.error(resultCode + "------" + requestCode);
        // Canceled results are ignored. 3001 reloads name and portrait; 4001 to 4003 reset the
        // cached authentication to 0 and redraw, so the label then reads not certified.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3001:
                    setBaseData();
                    break;
                case 4001:
                    mainApplication.getUserInfoModel().setAuthentication(0);
                    setDetailData();
                    break;
                case 4002:
                    mainApplication.getUserInfoModel().setAuthentication(0);
                    setDetailData();
                    break;
                case 4003:
                    mainApplication.getUserInfoModel().setAuthentication(0);
                    setDetailData();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the doctor id with the token header. On an OK status the payload is parsed by Gson
     * into a UserInfoModel, which replaces the application-wide model, and the label is redrawn.
     * Parse errors are only printed.
     */
    private void getData() {
        RequestInfo info = new RequestInfo();
        info.url = "https://api.example:3000/iface/doctor/expand";
        info.params.put("doctorId", mainApplication.getAccount().getUid());
        info.headers.put("token", mainApplication.getAccount().getToken());
        new HttpTools(activity).post(info, new HttpCallback() {
            @Override
            public void onStart() {
                // The dialog is kept in the spotsDialog field so onFinish cancels the same
                // instance.
                spotsDialog = new SpotsDialog(activity);
                spotsDialog.show();
            }

            @Override
            public void onFinish() {
                spotsDialog.cancel();
            }

            @Override
            public void onResult(String string) {
                LogUtil.error("onResult:" + string);
                try {
                    String[] strs = ParentActivity.parseJsonContent(string);
                    // Index 0 is checked as the status and index 1 is parsed as the payload.
                    if (BaseSimpleConstants.isOK(strs[0])) {
                        UserInfoModel userInfoModel = new Gson().fromJson(strs[1], UserInfoModel.class);
                        mainApplication.setUserInfoModel(userInfoModel);
                        setDetailData();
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
     * Shared between onStart and onFinish of the request in getData.
     */
    SpotsDialog spotsDialog;

    @Override
    public void onResume() {
        // Redraws from whatever UserInfoModel the application holds now, picking up changes made
        // while another screen was on top.
        setDetailData();
        // Page tracking starts here and ends in onPause, so each visible period is counted.
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
    }

    /**
     * On the auth_success_doc broadcast it marks the label certified in green, but only once row 0
     * exists. It changes the view and not the stored authentication value, so the next
     * setDetailData call shows the model's value again.
     */
    private class AuthSuccessBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (docApprove != null) {
                docApprove.setText("已认证");
                docApprove.setTextColor(resources.getColor(R.color.green));
            }
        }

    }
}
