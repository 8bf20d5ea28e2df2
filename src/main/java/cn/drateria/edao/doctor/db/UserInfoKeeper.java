/*
 * Keeps account credentials, two user models and two display flags in the private shared
 * preferences file userinfo_doctor. The models are stored as Gson JSON strings and rebuilt on
 * read, so a missing entry gives a new empty model rather than null. Most writes use commit, which
 * writes synchronously and reports success, and several methods log that result; clear uses apply
 * instead.
 */
package cn.drateria.edao.doctor.db;

import android.content.Context;
import android.content.SharedPreferences;

import cn.drateria.edao.doctor.model.BaseUserModel;
import cn.drateria.edao.doctor.model.UserAccountModel;
import cn.drateria.edao.doctor.model.UserInfoModel;

import com.google.gson.Gson;
import com.nigel.library.util.LogUtil;

public class UserInfoKeeper {

    private SharedPreferences sharedPreferences;

    public UserInfoKeeper(Context context) {
        sharedPreferences = context.getSharedPreferences("userinfo_doctor", Context.MODE_PRIVATE);
    }

    /**
     * 保存账户信息
     */
    public void saveAccount(UserAccountModel model) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("token", model.getToken());
        editor.putString("uid", model.getUid());
        // commit returns whether the write reached storage; the result is only logged, never
        // returned.
        LogUtil.error("account save complete：" + editor.commit());
    }


    public void saveBaseUser(BaseUserModel model) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String temp = new Gson().toJson(model);
        editor.putString("baseUserModel", temp);
        LogUtil.error("BaseUserModel save complete：" + editor.commit());
    }

    public BaseUserModel readBaseUserModel() {
        String user = sharedPreferences.getString("baseUserModel", "");
        // With no stored entry, fromJson yields null for the default value, which the next line
        // replaces with a new BaseUserModel.
        BaseUserModel model = new Gson().fromJson(user, BaseUserModel.class);
        return (model == null) ? new BaseUserModel() : model;
    }


    /**
     * 存储用户信息方法
     */
    public void saveUser(UserInfoModel model) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String temp = new Gson().toJson(model);
        editor.putString("userModel", temp);
        LogUtil.error("userModel save complete：" + editor.commit());
    }

    /**
     * 读取用户信息 Model
     */
    public UserInfoModel readUserModel() {
        String user = sharedPreferences.getString("userModel", "");
        // Same null fallback as readBaseUserModel, so callers always get a UserInfoModel.
        UserInfoModel model = new Gson().fromJson(user, UserInfoModel.class);
        return (model == null) ? new UserInfoModel() : model;
    }

    /**
     * 获取账户信息方法
     */
    public UserAccountModel readAccount() {
        // Missing keys read as empty strings, never null, so a model is returned even when nothing
        // was saved.
        UserAccountModel model = new UserAccountModel();
        model.setToken(sharedPreferences.getString("token", ""));
        model.setUid(sharedPreferences.getString("uid", ""));
        LogUtil.error("uid:" + sharedPreferences.getString("uid", ""));
        return model;
    }

    /**
     * 系统消息红点显示
     */
    public void saveSystemMsg(boolean isShow) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("systemMsg",
                isShow);
        editor.commit();
    }

    public boolean readSystemMsg() {
        // Defaults to true, so the red dot shows until false is saved.
        return sharedPreferences.getBoolean("systemMsg", true);
    }

    /**
     * 公告显示
     */
    public void saveNotice(boolean isShow) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("noticeShows", isShow);
        editor.commit();
    }

    public boolean readNotice() {
        // Defaults to false, so the notice stays hidden until true is saved.
        return sharedPreferences.getBoolean("noticeShows", false);
    }


    public void clear() {
        // Removes every key in this file, flags included, so readSystemMsg returns true and
        // readNotice false afterwards; apply writes in the background.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }
}
