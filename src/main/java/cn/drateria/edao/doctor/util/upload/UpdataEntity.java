/*
 * Uploads a local file in two steps. First it posts the file name, type and token to a server
 * endpoint to get upload form fields. Then, on a new thread, it sends those fields plus the file
 * as a multipart POST to a storage host. Start, progress, success and failures go to the
 * UploadCallback given at construction. Success is decided by matching the response status to the
 * success_action_status field from the first step.
 */
package cn.drateria.edao.doctor.util.upload;

import cn.drateria.edao.doctor.application.ParentActivity;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.HttpTools;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdataEntity {
    private HttpTools httpTools;
    private UploadCallback uploadCallback;
    private HttpPost httpPost;

    public UpdataEntity(HttpTools httpTools, UploadCallback uploadCallback) {
        this.httpTools = httpTools;
        this.uploadCallback = uploadCallback;
    }

    /**
     * Returns at once, and results arrive through uploadCallback. The path supplies both the
     * requested file name and, later, the file itself. The token travels in a request header.
     */
    public void updata(final String path, String token, String type) {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/security/aliyun";
        requestInfo.headers = new HashMap<>();
        requestInfo.headers.put("token", token);
        requestInfo.params = new HashMap<>();
        requestInfo.params.put("filename", ToolsUtil.getFileNameFromUrl(path));
        requestInfo.params.put("type", type);

        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {
                uploadCallback.start();
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onResult(String result) {
                try {
                    // res[0] is checked as a status code and res[1] is used as the payload. On a
                    // non-OK status, res[1] becomes the exception message.
                    String[] res = ParentActivity.parseJsonContent(result);
                    if (BaseSimpleConstants.isOK(res[0])) {
                        JSONObject json = new JSONObject(res[1]);
                        final HashMap<String, Object> params = new HashMap<String, Object>();
                        // Every field of the returned JSON object is copied as a string, so the
                        // server decides which text parts the upload carries, for example key and
                        // success_action_status.
                        Iterator iterator = json.keys();
                        String key = null;
                        while (iterator.hasNext()) {
                            key = (String) iterator.next();
                            params.put(key, json.getString(key));

                        }
                        // The file is stored as a File object, and upload() tells it apart from
                        // the text fields by type, not by name.
                        params.put("file", new File(path));
                        // The multipart POST blocks, so it runs on a fresh thread. Callbacks
                        // raised by upload() therefore arrive on that thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    upload(params);
                                } catch (NoSuchAlgorithmException | InvalidKeyException | IOException e) {
                                    uploadCallback.onError(e);
                                }
                            }
                        }).start();

                    } else {
                        uploadCallback.onError(new Exception(res[1]));
                    }
                } catch (JSONException e) {
                    uploadCallback.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                uploadCallback.onError(e);
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onLoading(long total, long current) {

            }
        });
    }

    /**
     * Turns each String value into a text part and the File value into the single binary part
     * named file. Two fields are also kept: key is the name reported on success, and
     * success_action_status is the status that counts as success.
     */
    private void upload(HashMap params) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        Set<String> paramsSet = params.keySet();
        File file = null;
        String fileName = "";
        // Stays 0 if no success_action_status field arrives, and no real HTTP status equals 0, so
        // the upload is then reported as an error.
        int states = 0;
        for (String key : paramsSet) {
            Object value = params.get(key);
            if (value instanceof String) {

                if (key.equals("key")) {
                    fileName = (String) value;
                } else if (key.equals("success_action_status")) {
                    states = Integer.parseInt((String) value);
                }
                entityBuilder.addTextBody(key, (String) value);
            } else if (value instanceof File) {
                file = (File) value;
            }
        }

        entityBuilder.addBinaryBody("file", file); //二进制数据类型

        HttpEntity httpEntity = entityBuilder.build();
        // Length is read from the unwrapped entity, so every progress report carries the full body
        // size, for example 5,000 of 120,000 bytes.
        final long totalSize = httpEntity.getContentLength();
        ProgressOutHttpEntity progressHttpEntity = new ProgressOutHttpEntity(httpEntity, new ProgressListener() {

            @Override
            public void transferred(long transferedBytes) {
                LogUtil.error("transferedBytes=" + transferedBytes);

                uploadCallback.progress(transferedBytes, totalSize);
            }
        });


        httpPost =
                new HttpPost(
                        "http://upload.example");
        httpPost.setEntity(progressHttpEntity);



        HttpClient httpClient = new DefaultHttpClient();
        LogUtil.error("开始执行");
        HttpResponse httpResponse = httpClient.execute(httpPost);

        LogUtil.error("执行成功=+" + "httpResponse:" + httpResponse.getStatusLine().getStatusCode());

        // The response body is read only to log it. The outcome below depends on the status code
        // alone.
        InputStream bin = httpResponse.getEntity().getContent();
        InputStreamReader inputStreamReader = new InputStreamReader(bin);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuffer strber = new StringBuffer();
        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
            strber.append(line);
            LogUtil.error(line);
        }
        LogUtil.error(strber.toString());
        // For example, a 201 reply against a success_action_status of 201 calls success with the
        // key, while 200 against 201 raises an IOException carrying the status line.
        if (httpResponse.getStatusLine().getStatusCode() == states)
            uploadCallback.success(fileName);
        else
            uploadCallback.onError(new IOException(httpResponse.getStatusLine().toString()));
    }
}
