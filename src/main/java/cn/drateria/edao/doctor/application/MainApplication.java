package cn.drateria.edao.doctor.application;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import cn.drateria.edao.doctor.db.UserInfoKeeper;
import cn.drateria.edao.doctor.model.BaseUserModel;
import cn.drateria.edao.doctor.model.UserAccountModel;
import cn.drateria.edao.doctor.model.UserInfoModel;
import cn.drateria.edao.doctor.service.PushService;

import com.nigel.library.widget.dialog.UpdateModel;

/**
 * Holds the signed-in doctor (account, profile and detail, loaded from UserInfoKeeper on first
 * use and saved there when set) and the state shared between screens.
 */
public class MainApplication extends Application {

    /** Set by PushService once it runs. */
    public static boolean serviceRun;

    private UserAccountModel accountModel;
    private UserInfoModel userInfoModel;
    private BaseUserModel baseUserModel;
    /** The stored token the three copies above belong to. */
    private String copiesToken;
    /** The chat session open on screen. */
    private String seesion;
    private UpdateModel updateModel;
    /** Change in today's schedule count since the home screen last read it. */
    private int newSchCount;

    @Override
    public void onCreate() {
        super.onCreate();
        // A doctor still signed in from before gets the push connection without logging in.
        if (!TextUtils.isEmpty(getAccount().getToken()) && !serviceRun) {
            startService(new Intent(this, PushService.class));
        }
    }

    /**
     * Once the stored token is no longer that of the copies (a logout cleared it, or another doctor
     * logged in), takes the stored account and drops the profiles, so that they are read again.
     */
    private void forgetOtherDoctor() {
        UserAccountModel stored = new UserInfoKeeper(this).readAccount();
        if (!stored.getToken().equals(copiesToken)) {
            accountModel = stored;
            userInfoModel = null;
            baseUserModel = null;
            copiesToken = stored.getToken();
        }
    }

    public UserAccountModel getAccount() {
        forgetOtherDoctor();
        return accountModel;
    }

    /**
     * The caller saves the account to UserInfoKeeper itself.
     */
    public void setAccountModel(UserAccountModel accountModel) {
        this.accountModel = accountModel;
    }

    public UserInfoModel getUserInfoModel() {
        forgetOtherDoctor();
        if (userInfoModel == null) {
            userInfoModel = new UserInfoKeeper(this).readUserModel();
        }
        return userInfoModel;
    }

    public void setUserInfoModel(UserInfoModel userInfoModel) {
        this.userInfoModel = userInfoModel;
        new UserInfoKeeper(this).saveUser(userInfoModel);
    }

    public BaseUserModel getBaseUserModel() {
        forgetOtherDoctor();
        if (baseUserModel == null) {
            baseUserModel = new UserInfoKeeper(this).readBaseUserModel();
        }
        return baseUserModel;
    }

    public void setBaseUserModel(BaseUserModel baseUserModel) {
        this.baseUserModel = baseUserModel;
        new UserInfoKeeper(this).saveBaseUser(baseUserModel);
    }

    public String getSeesion() {
        return seesion;
    }

    public void setSeesion(String seesion) {
        this.seesion = seesion;
    }

    public UpdateModel getUpdateModel() {
        return updateModel;
    }

    public void setUpdateModel(UpdateModel updateModel) {
        this.updateModel = updateModel;
    }

    public int getNewSchCount() {
        return newSchCount;
    }

    public void setNewSchCount(int newSchCount) {
        this.newSchCount = newSchCount;
    }

    public void addNewSchCount() {
        newSchCount++;
    }

    public void subSchCount() {
        newSchCount--;
    }
}
