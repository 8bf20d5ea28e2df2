/*
 * Gives the folder for recordings, a recoder subfolder of the base app folder, using the context
 * stored at construction.
 */
package cn.drateria.edao.doctor.constants.keeper;

import android.content.Context;

import java.io.File;

/**
 * Description:录音保存路径
 *
 */

public class RecoderConstants extends BaseKeeperConstants {


    private Context context;

    public RecoderConstants(Context context) {
        this.context = context;
    }

    public String RECODER__PATH() {
        return getBasePathAPP(context)
                + "recoder"+File.separator;
    }


}
