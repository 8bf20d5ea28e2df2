/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.util;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/** Records voice messages (AMR) with MediaRecorder. */
public class SoundsUtil {

    private MediaRecorder recorder;

    /**
     * Starts recording into path and returns the file's absolute path. A folder (a path ending with
     * the separator, or an existing folder) gets a file "millis.amr" inside it. Missing folders are
     * created. Any failure to start is an IOException.
     */
    public String startRecode(String path) throws IOException {
        stopRecode();
        File file = new File(path);
        if (path.endsWith(File.separator) || file.isDirectory()) {
            file = new File(file, System.currentTimeMillis() + ".amr");
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            mediaRecorder.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        recorder = mediaRecorder;
        return file.getAbsolutePath();
    }

    /** Stops and releases the recorder; does nothing when no recording runs. */
    public void stopRecode() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when nothing was recorded yet (a very short press); the file is unusable then
            LogUtil.error("SoundsUtil", e.getMessage());
        }
        recorder.release();
        recorder = null;
    }
}
