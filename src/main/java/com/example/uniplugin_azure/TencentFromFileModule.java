/*
 * Runs one whole-file recognition on a new thread, using the credentials, file path and engine
 * model type from options, and forwards the SDK's reply to the JS callback. A successful reply is
 * passed on as the parsed response JSON. An SDK error or a thrown exception becomes {"code": -1,
 * "message": ...}. stopRealtimeTencent stops recognition on aaiClient, on its own thread, only
 * when that field is set.
 */
package com.example.uniplugin_azure;

import com.alibaba.fastjson.JSONObject;
import com.tencent.aai.AAIClient;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizer;
import com.tencent.cloud.qcloudasrsdk.filerecognize.param.QCloudFlashRecognitionParams;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.FileInputStream;
import java.io.InputStream;

public class TencentFromFileModule extends UniModule {
    public static int REQUEST_CODE = 1000;
    String TAG = "TestModule";
    public AAIClient aaiClient;

    @UniJSMethod(uiThread = false)
    public void stopRealtimeTencent() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (aaiClient != null) {
                    aaiClient.stopAudioRecognize();
                }
            }
        }).start();
    }

    /**
     * Reads the option keys "appid", "secretId", "secretKey", "token", "filePath" and "language";
     * a missing key is passed on as null.
     */
    @UniJSMethod(uiThread = false)
    public void recognizeFromFile(final JSONObject options, final UniJSCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    QCloudFlashRecognizer recognizer = new QCloudFlashRecognizer(
                            options.getString("appid"),
                            options.getString("secretId"),
                            options.getString("secretKey"),
                            options.getString("token")
                        );

                    // The whole response string is parsed as JSON and passed to JS, or the SDK's
                    // error when it reports one; keep-alive lets the callback be reused for later
                    // calls.
                    recognizer.setCallback((recognizer1, response, error) -> {
                        System.out.println("RECOGNIZING: Text=" + response);
                        // For example, an error whose message is "timeout" is sent as {"code": -1,
                        // "message": "timeout"}, with the code as a number, unlike the string
                        // codes the other modules use.
                        JSONObject jsonObject = error == null ? JSONObject.parseObject(response) : failure(error);
                        callback.invokeAndKeepAlive(jsonObject);
                    });

                    String filePath = options.getString("filePath");
                    InputStream inputStream = new FileInputStream(filePath);
                    System.out.println("filePath: " + filePath);
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    inputStream.close();
                    // The call starts from the SDK's default parameters and overrides them;
                    // setPath hands the file to the recognizer by path.
                    QCloudFlashRecognitionParams params = (QCloudFlashRecognitionParams) QCloudFlashRecognitionParams.defaultRequestParams();
                    params.setPath(filePath);
                    // The format is fixed to "wav" whatever the file's extension, and the
                    // "language" option is used as the engine model type.
                    params.setVoiceFormat("wav");
                    params.setEngineModelType(options.getString("language"));
                    params.setFilterDirty(0);
                    params.setFilterModal(0);
                    params.setFilterPunc(0);
                    params.setConvertNumMode(1);
                    params.setSpeakerDiarization(0);
                    params.setFirstChannelOnly(0);
                    params.setWordInfo(0);
                    params.setCustomizationID("");
                    params.setHotwordID("");

                    // Results reach JS only through the callback registered above, not through a
                    // return value.
                    recognizer.recognize(params);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    // Plain invoke, unlike the keep-alive used in the SDK callback, so this
                    // failure reply is the last message for this callback.
                    callback.invoke(failure(e));
                }
            }
        }).start();
    }

    /** The answer for a failed recognition: code -1 and the error's message. */
    private static JSONObject failure(Exception e) {
        JSONObject result = new JSONObject();
        result.put("code", -1);
        result.put("message", e.getMessage());
        return result;
    }
}
