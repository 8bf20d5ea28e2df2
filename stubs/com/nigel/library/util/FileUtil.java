/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.util;

import android.content.Context;
import android.os.Environment;

import com.nigel.library.exception.FileDeleteException;

import java.io.File;

public class FileUtil {

    /**
     * The base folder for the app's files, without a trailing separator: the external storage when
     * it is mounted and writable, otherwise the app's private files folder.
     */
    public static String getPath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File external = Environment.getExternalStorageDirectory();
            if (external != null && external.canWrite()) {
                return external.getAbsolutePath();
            }
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /** Deletes everything inside the folder (the folder itself stays); a missing folder is fine. */
    public static void delAllFile(String dir) throws FileDeleteException {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                delAllFile(file.getAbsolutePath());
            }
            if (!file.delete()) {
                throw new FileDeleteException("cannot delete " + file.getAbsolutePath());
            }
        }
    }
}
