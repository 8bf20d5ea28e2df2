/*
 * Builds the path of the downloaded update package by appending a fixed file name to the base app
 * folder.
 */
package cn.drateria.edao.doctor.constants.keeper;

import android.content.Context;

/**
 * Description:app更新路径
 *
 */

public class APPConstants extends BaseKeeperConstants {


    private Context context;

    public APPConstants(Context context) {
        this.context = context;
    }

    public String APP_DOWNLOAD_PATH() {
        return getBasePathAPP(context)
                + "edao-doctor.apk";
    }


}
