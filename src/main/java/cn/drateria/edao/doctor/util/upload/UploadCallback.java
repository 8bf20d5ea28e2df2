/*
 * Reports an upload's start, byte progress, uploaded key, or failure.
 */
package cn.drateria.edao.doctor.util.upload;

public interface UploadCallback {
    void start();
    void progress(long current, long total);
    void success(String filename);
    void onError(Exception e);
}
