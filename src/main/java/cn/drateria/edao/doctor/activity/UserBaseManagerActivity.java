/*
 * Lets the doctor edit a profile made of nickname, portrait, sex, birthday and email, plus
 * specialty and description on a separate edit screen. onCreate fills the views from the
 * application's cached base and detail models, and row taps open pickers or focus an edit field;
 * picked values are held in fields until the commit button is pressed. Commit checks name and
 * portrait, then runs addBaseData for nickname and portrait and addData for sex, birthday and
 * email, each posting only when something changed. Each path sets its own completion flag, and
 * overData returns both models and closes the screen once both flags are true. If a portrait
 * upload is still running, addBaseData waits and the upload's success callback runs it again.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.dialog.SexSelectDialog;
import cn.drateria.edao.doctor.model.BaseUserModel;
import cn.drateria.edao.doctor.model.UserInfoModel;
import cn.drateria.edao.doctor.util.upload.UpdataEntity;
import cn.drateria.edao.doctor.util.upload.UploadCallback;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.DateFormatUtil;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.dialog.DateDialog;
import com.nigel.library.widget.dialog.TakePhotoDialog;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;

/**
 * @ClassName: UserBaseManagerActivity
 * @Description: 修改资料界面
 */
public class UserBaseManagerActivity extends ParentActivity implements View.OnClickListener {

    private Intent intent;
    private EditText nameEdit, mailEdit;
    private TextView sexView, birthdayView;
    private ImageView icon;

    /**
     * Both models come from the application cache. They are edited in place, written back to the
     * application after a successful request, and returned to the caller by overData.
     */
    private BaseUserModel baseUserModel;
    private UserInfoModel userInfoModel;

    /**
     * Detail string from DateDialog. It stays null until a date is picked, and addData sends it
     * only when it is non-empty and differs from the cached birthday.
     */
    private String birthDay = null;
    /**
     * -1 means no sex was picked on this screen; SexSelectDialog supplies 0 for 女 and any other
     * value for 男.
     */
    private int sex = -1;
    /**
     * Key returned by a successful portrait upload; it stays null until one succeeds.
     */
    private String iconKey = null;
    /**
     * True from the upload's start callback until its success or error callback.
     */
    private boolean isUpdate = false;
    /**
     * Completion flags for the two save paths; overData only closes the screen when both are true.
     */
    private boolean baseOK = false, detailOk = false;
    /**
     * Set when commit is pressed while an upload is running, so the upload's success callback
     * knows to rerun addBaseData.
     */
    private boolean isWait = false;
    /**
     * Held as a field so onActivityResult can forward camera or gallery results to the dialog that
     * started them.
     */
    private TakePhotoDialog photoDialog;
    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_base_manager);
        initTop(this);
        getTitleText().setText("修改资料");
        intent = getIntent();
        baseUserModel = mainApplication.getBaseUserModel();
        userInfoModel = mainApplication.getUserInfoModel();
        getCommitBtn().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each check passes if either the edit field or the cached model has a value. For
                // example, a cleared name field with a cached nickname "A" passes, and addBaseData
                // then sends "A" unchanged.
                String name = nameEdit.getEditableText().toString();
                if (TextUtils.isEmpty(name) && TextUtils.isEmpty(baseUserModel.getNickName())) {
                    ToolsUtil.makeToast(UserBaseManagerActivity.this, "姓名不能为空");
                } else if (TextUtils.isEmpty(iconKey) && TextUtils.isEmpty(baseUserModel.getPortrait())) {
                    ToolsUtil.makeToast(UserBaseManagerActivity.this, "头像不能为空");
                } else {
                    // The progress dialog is shown before both saves start and is cancelled by
                    // overData, by a failed request's onFinish, or by an upload error.
                    spotsDialog.show();
                    // Both saves start together, and their results may arrive in either order;
                    // overData's two-flag check lets the later one finish the screen.
                    addBaseData();
                    addData();
                }
            }
        });
        // The commit listener above reads nameEdit only when tapped, so assigning the views after
        // attaching it still works.
        nameEdit = (EditText) findViewById(R.id.name);
        sexView = (TextView) findViewById(R.id.sex);
        icon = (ImageView) findViewById(R.id.icon);
        birthdayView = (TextView) findViewById(R.id.birthday);
        mailEdit = (EditText) findViewById(R.id.mail);
        findViewById(R.id.name_layout).setOnClickListener(this);
        findViewById(R.id.sex_layout).setOnClickListener(this);
        findViewById(R.id.icon_layout).setOnClickListener(this);
        findViewById(R.id.birth_layout).setOnClickListener(this);
        findViewById(R.id.mail_layout).setOnClickListener(this);
        findViewById(R.id.goodAt_layout).setOnClickListener(this);
        findViewById(R.id.msg_layout).setOnClickListener(this);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        setDataInView();
    }

    private void setDataInView() {

        if (TextUtils.isEmpty(baseUserModel.getNickName())) {
            nameEdit.setHint("点击设置");
        } else {
            nameEdit.setText(baseUserModel.getNickName());
        }

        // The sex is stored as the string "0" or "1"; an empty value or any other value shows the
        // prompt instead.
        if (TextUtils.isEmpty(userInfoModel.getSex())) {
            sexView.setText("点击设置");
        } else if (userInfoModel.getSex().equals("0")) {
            sexView.setText("女");
        } else if (userInfoModel.getSex().equals("1")) {
            sexView.setText("男");
        } else {
            sexView.setText("点击设置");
        }
        // The portrait URL is the stored key appended to a fixed prefix, with a default avatar as
        // placeholder.
        bitmapTools.display(icon, "http://photos.example/" + baseUserModel.getPortrait(), R.mipmap.img_default_avata);
        if (TextUtils.isEmpty(userInfoModel.getBirthday())) {
            birthdayView.setText("点击设置");
        } else {
            try {
                // The full date-time pattern is tried first, then date only, and then the raw
                // string is shown. For example, "1980-05-06" fails the first parse and the second
                // turns it into 1980年05月06日.
                Date date = DateFormatUtil.parseStringToDate(userInfoModel.getBirthday(), "yyyy-MM-dd HH:mm:ss");
                String birth = DateFormatUtil.formatDateToString(date, "yyyy年MM月dd日");
                birthdayView.setText(birth);
            } catch (ParseException e) {
                try {
                    Date date = DateFormatUtil.parseStringToDate(userInfoModel.getBirthday(), "yyyy-MM-dd");
                    String birth = DateFormatUtil.formatDateToString(date, "yyyy年MM月dd日");
                    birthdayView.setText(birth);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                    birthdayView.setText(userInfoModel.getBirthday());
                }

            }
        }
        if (TextUtils.isEmpty(userInfoModel.getEmail())) {
            mailEdit.setHint("点击设置");
        } else {
            mailEdit.setText(userInfoModel.getEmail());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.name_layout:
                nameEdit.requestFocus();
                // Focusing the field and forcing the soft keyboard makes the whole row act as the
                // tap target for editing.
                inputMethodManager.showSoftInput(nameEdit, InputMethodManager.SHOW_FORCED);
                break;
            case R.id.sex_layout:
                final SexSelectDialog selectDialog = new SexSelectDialog(this);
                selectDialog.build(new SexSelectDialog.SexSelectCallback() {
                    @Override
                    public void sexSelect(int sex) {
                        // The choice is only stored here; addData sends it on commit if it differs
                        // from the cached sex.
                        UserBaseManagerActivity.this.sex = sex;
                        if (sex == 0) {
                            sexView.setText("女");
                        } else {
                            sexView.setText("男");
                        }
                    }
                });
                break;
            case R.id.icon_layout:
                // A new dialog replaces the field on each tap, so onActivityResult forwards
                // results to the latest one.
                photoDialog = new TakePhotoDialog(this);
                photoDialog.setCallback(new TakePhotoDialog.TakePhotoCallback() {
                    @Override
                    public void setShowViewCallBack(Drawable drawable, String path) {
                        // The preview is shown at once, before the upload finishes; the new key
                        // only reaches the server after success.
                        icon.setImageDrawable(drawable);
                        UpdataEntity updataEntity = new UpdataEntity(httpTools, new UploadCallback() {
                            @Override
                            public void start() {
                                isUpdate = true;
                            }

                            @Override
                            public void progress(long cur, long count) {
                                // The percentage is computed in float and then truncated, so cur
                                // 512 of count 2048 gives 25.
                                final int pro = (int) (cur * 100.0F / count);
                                LogUtil.error("pro:" + pro);
                                // The title is updated through runOnUiThread so the view is
                                // changed on the main thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The title is only updated while the dialog is showing,
                                        // which means commit has been pressed.
                                        if (spotsDialog.isShowing())
                                            spotsDialog.getTitleTextView().setText("这个在上传头像：" + pro + "%");
                                    }
                                });
                            }

                            @Override
                            public void success(String key) {
                                LogUtil.error("上传成功：" + key);
                                // The key is stored first so a waiting addBaseData, rerun on the
                                // UI thread just below, sends the new portrait.
                                iconKey = key;
                                isUpdate = false;
                                if (isWait) {
                                    isWait = false;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            addBaseData();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                LogUtil.error(e.getMessage());
                                // Clearing the flags and cancelling the dialog abandons a waiting
                                // commit; iconKey keeps any earlier successful key.
                                isWait = false;
                                isUpdate = false;
                                ToolsUtil.makeToast(UserBaseManagerActivity.this, "头像设置失败，请重新选择");
                                spotsDialog.cancel();
                            }
                        });
                        // The upload sends the account token and the "portrait" category with the
                        // file path.
                        updataEntity.updata(path, mainApplication.getAccount().getToken(), "portrait");
                    }
                });
                photoDialog.buildSettingDialog();
                break;
            case R.id.birth_layout:
                final DateDialog dateDialog = new DateDialog(this);
                dateDialog.setCallback(new DateDialog.SelectTimeCallback() {
                    @Override
                    public void select(String s, String detail) {
                        birthDay = detail;
                        birthdayView.setText(s);

                    }
                });
                // The picker range runs from the current time back to the same moment one hundred
                // years earlier, since YEAR is lowered by 100.
                Calendar mincal = Calendar.getInstance();
                int year = mincal.get(Calendar.YEAR);
                mincal.set(Calendar.YEAR, year - 100);
                dateDialog.newDateView(System.currentTimeMillis(), mincal.getTimeInMillis());
                break;
            case R.id.mail_layout:
                mailEdit.requestFocus();
                inputMethodManager.showSoftInput(mailEdit, InputMethodManager.SHOW_FORCED);
                break;
            case R.id.goodAt_layout:
                // Type 0 with request 3001 edits the specialty, and type 1 with request 3002 edits
                // the description; each passes the current text in the "string" extra.
                Intent intent = new Intent(this, UserMangerEditActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("string", userInfoModel.getSpecialize());
                startActivityForResult(intent, 3001);
                break;
            case R.id.msg_layout:
                Intent msg = new Intent(this, UserMangerEditActivity.class);
                msg.putExtra("type", 1);
                msg.putExtra("string", userInfoModel.getDes());
                startActivityForResult(msg, 3002);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every result goes to the photo dialog first, so camera and gallery results reach it
        // before the edit-screen codes are checked.
        if (photoDialog != null)
            photoDialog.result(requestCode, resultCode, data);
        // Edited text only updates the local model. It is not posted by addData, but it reaches
        // the caller through overData's result intent.
        if (resultCode == RESULT_OK && requestCode == 3001) {
            userInfoModel.setSpecialize(data.getStringExtra("string"));
        } else if (resultCode == RESULT_OK && requestCode == 3002) {
            userInfoModel.setDes(data.getStringExtra("string"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void overData() {
        // Called by both save paths and after their requests; nothing happens until both flags are
        // set. The screen then returns the models and is popped through ScreenManager.
        if (baseOK && detailOk) {
            spotsDialog.cancel();
            Intent intent = new Intent();
            intent.putExtra("baseModel", baseUserModel);
            intent.putExtra("model", userInfoModel);
            LogUtil.error("返回了");
            setResult(RESULT_OK, intent);
            ScreenManager.getScreenManager().popActivity(this);
        }
    }

    /**
     * 更新用户名和头像
     */
    private void addBaseData() {
        // During an upload the request is deferred: isWait makes the upload's success callback
        // call this method again.
        if (isUpdate) {
            isWait = true;
            spotsDialog.getTitleTextView().setText("正在上传...");
        } else {
            spotsDialog.getTitleTextView().setText(R.string.progress__wait_title);
            boolean changed = false;
            RequestInfo baseInfo = new RequestInfo();
            baseInfo.url = "https://api.example:3000/iface/token/user/update";
            // Both fields are always sent, with the cached value when unchanged; changed only
            // decides whether a request is needed.
            if (!TextUtils.isEmpty(iconKey) && !iconKey.equals(baseUserModel.getPortrait())) {
                changed = true;
                baseInfo.params.put("portrait", iconKey);
            } else {
                baseInfo.params.put("portrait", baseUserModel.getPortrait());
            }
            String name = nameEdit.getEditableText().toString();
            if (!TextUtils.isEmpty(name) && !name.equals(baseUserModel.getNickName())) {
                changed = true;
                baseInfo.params.put("nickName", name);
            } else {
                baseInfo.params.put("nickName", baseUserModel.getNickName());
            }
            // With nothing changed, the base part counts as done immediately and overData may
            // finish if the detail part is also done.
            if (!changed) {
                baseOK = true;
                overData();
            } else {
                baseOK = false;
                // The account token goes in a header for the token-protected update endpoint.
                baseInfo.headers.put("token", mainApplication.getAccount().getToken());
                httpTools.post(baseInfo, new HttpCallback() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFinish() {

                        // onFinish runs after the result or error; an unsuccessful request cancels
                        // the dialog, and the screen stays open.
                        if (baseOK) {
                            overData();
                        } else {
                            spotsDialog.cancel();
                        }
                    }

                    @Override
                    public void onResult(String s) {

                        LogUtil.error("onResult:" + s);
                        try {
                            String str[] = parseJsonContent(s);
                            if (BaseSimpleConstants.isOK(str[0])) {
                                baseOK = true;
                                // After success, the values that were sent are copied into the
                                // model and the application cache.
                                baseUserModel.setPortrait(baseInfo.params.get("portrait"));
                                baseUserModel.setNickName(baseInfo.params.get("nickName"));
                                mainApplication.setBaseUserModel(baseUserModel);
                                ToolsUtil.makeToast(UserBaseManagerActivity.this, "设置成功");
                            } else {
                                ToolsUtil.makeToast(UserBaseManagerActivity.this, str[1]);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToolsUtil.makeToast(UserBaseManagerActivity.this, "解析错误，设置失败");
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        LogUtil.error("onError:" + e.getMessage());
                        ToolsUtil.makeToast(UserBaseManagerActivity.this, "解析错误，请稍后重试");
                    }

                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onLoading(long count, long current) {

                    }

                });
            }
        }
    }

    private void addData() {
        // Unlike addBaseData, only changed fields go into the request.
        boolean changed = false;
        RequestInfo info = new RequestInfo();
        info.url = "https://api.example:3000/iface/token/doctor/expand/save";

        // A picked sex equal to the cached one is skipped; for example, sex 1 against a cached "1"
        // adds nothing.
        if (sex != -1 && !String.valueOf(sex).equals(userInfoModel.getSex())) {
            changed = true;
            info.params.put("sex", String.valueOf(sex));
        }

        if (!TextUtils.isEmpty(birthDay) && !birthDay.equals(userInfoModel.getBirthday())) {
            changed = true;
            info.params.put("birthday", birthDay);
        }


        String email = mailEdit.getEditableText().toString();
        if (!TextUtils.isEmpty(email) && !email.equals(userInfoModel.getEmail())) {
            changed = true;
            info.params.put("email", email);
        }

        // With no changed field, the detail part is marked done without a request.
        if (!changed) {
            detailOk = true;
            overData();
        } else {
            detailOk = false;
            info.headers.put("token", mainApplication.getAccount().getToken());
            httpTools.post(info, new HttpCallback() {

                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {
                    // Only a success leads to overData; otherwise the dialog is cancelled so the
                    // user can retry.
                    if (detailOk) {
                        overData();
                    } else {
                        spotsDialog.cancel();
                    }
                }

                @Override
                public void onResult(String s) {

                    LogUtil.error("onResult:" + s);
                    try {
                        String str[] = parseJsonContent(s);
                        if (BaseSimpleConstants.isOK(str[0])) {
                            detailOk = true;
                            // Only the fields actually posted are copied back, so unchanged cached
                            // values stay as they were.
                            if (info.params.containsKey("sex")) userInfoModel.setSex(info.params.get("sex"));
                            if (info.params.containsKey("birthday")) userInfoModel.setBirthday(info.params.get("birthday"));
                            if (info.params.containsKey("email")) userInfoModel.setEmail(info.params.get("email"));
                            ToolsUtil.makeToast(UserBaseManagerActivity.this, "设置成功");
                            mainApplication.setUserInfoModel(userInfoModel);
                        } else {
                            ToolsUtil.makeToast(UserBaseManagerActivity.this, str[1]);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToolsUtil.makeToast(UserBaseManagerActivity.this, "解析错误，设置失败");
                    }
                }

                @Override
                public void onError(Exception e) {
                    LogUtil.error("onError:" + e.getMessage());
                    ToolsUtil.makeToast(UserBaseManagerActivity.this, "解析错误，请稍后重试");
                }

                @Override
                public void onCancelled() {

                }

                @Override
                public void onLoading(long count, long current) {

                }

            });
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Page tracking starts here and is paired with the end call in onPause.
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass())); //统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onPause(this);
    }


}
