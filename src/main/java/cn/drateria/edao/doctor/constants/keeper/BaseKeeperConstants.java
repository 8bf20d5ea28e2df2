/*
 * Builds storage paths under edao/doctor inside the directory FileUtil.getPath returns, caching
 * that base path per instance on first use; the app folder and QR code file paths are built from
 * it.
 */
package cn.drateria.edao.doctor.constants.keeper;

import android.content.Context;

import com.nigel.library.util.FileUtil;

import java.io.File;

public class BaseKeeperConstants {
    public String BASE_PATH;

    public String getBasePathUrl(Context context) {
        // Once BASE_PATH is set, the context passed on later calls is not used.
        if (BASE_PATH == null) {
            BASE_PATH = FileUtil.getPath(context)
                    + File.separator
                    + "edao" + File.separator
                    + "doctor" + File.separator;
        }
        return BASE_PATH;
    }
    public String getBasePathAPP(Context context){
        return getBasePathUrl(context)+"app"+File.separator;
    }

    public String QRCode_PATH(Context context){
        return getBasePathUrl(context)+"QRcode"+File.separator+"DoctorCode.jpg";
    }


}
