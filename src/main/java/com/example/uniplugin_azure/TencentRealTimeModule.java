/*
 * Streams microphone audio to a recognition client on a background thread, reporting results to
 * the JS callback and keeping the callback alive for every SDK event. Each finished segment goes
 * to JS with code "0", the final result with code "2", and a failure with code "1" and the fixed
 * message "fail". The client is stored in aaiClient so a later stopRealtimeTencent call can stop
 * it from its own thread. An exception while building the client or request is reported once with
 * code "1" and the exception message.
 */
package com.example.uniplugin_azure;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.tencent.aai.AAIClient;
import com.tencent.aai.audio.data.AudioRecordDataSource;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ServerException;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.model.AudioRecognizeConfiguration;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.AudioRecognizeResult;

import io.dcloud.application.DCLoudApplicationImpl;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class TencentRealTimeModule extends UniModule {
    public static int REQUEST_CODE = 1000;
    String TAG = "TestModule";
    /**
     * Written by recognizeFromRealtime and read by stopRealtimeTencent on different threads. Each
     * start call replaces the previous client.
     */
    public AAIClient aaiClient;

    /**
     * If no recognition was ever started, aaiClient is null and the thread does nothing.
     */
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

    @UniJSMethod(uiThread = false)
    public void recognizeFromRealtime(final JSONObject options, final UniJSCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The client is built with the application context taken from the DCloud
                    // application, not from the module's own instance.
                    Context context = DCLoudApplicationImpl.self().getContext();
                    // getIntValue returns 0 when "appid" is absent, so a missing app id reaches
                    // the SDK as 0 instead of throwing here.
                    aaiClient = new AAIClient(context, options.getIntValue("appid"), 0, options.getString("secretId"), options.getString("secretKey"), options.getString("token"));

                    // The request reads PCM data from the device's audio recorder and uses the
                    // "language" option as the engine model type.
                    AudioRecognizeRequest audioRequest = new AudioRecognizeRequest.Builder()
                            .pcmAudioDataSource(new AudioRecordDataSource(false))
                            .setEngineModelType(options.getString("language"))
                            .setFilterDirty(0)
                            .setFilterModal(0)
                            .setFilterPunc(0)
                            .setConvert_num_mode(1)
                            .setNeedvad(1)
                            .build();

                    AudioRecognizeResultListener audioRecognizeResultListener = new AudioRecognizeResultListener() {
                        @Override
                        public void onSliceSuccess(AudioRecognizeRequest request, AudioRecognizeResult result, int seq) {
                            System.out.println("onSliceSuccess: " + result.getResultJson());
                        }

                        @Override
                        public void onSegmentSuccess(AudioRecognizeRequest request, AudioRecognizeResult result, int seq) {
                            System.out.println("onSegmentSuccess: " + result.getResultJson());
                            JSONObject resultFunc = new JSONObject();
                            resultFunc.put("code", "0");
                            resultFunc.put("message", result.getText());
                            callback.invokeAndKeepAlive(resultFunc);
                        }

                        @Override
                        public void onSuccess(AudioRecognizeRequest request, String result) {
                            System.out.println("onSuccess: " + result);
                            JSONObject resultFunc = new JSONObject();
                            resultFunc.put("code", "2");
                            resultFunc.put("message", result);
                            callback.invokeAndKeepAlive(resultFunc);
                        }

                        @Override
                        public void onFailure(AudioRecognizeRequest request, ClientException clientException, ServerException serverException, String response) {
                            System.out.println("onFailure: ");
                            JSONObject resultFunc = new JSONObject();
                            resultFunc.put("code", "1");
                            resultFunc.put("message", "fail");
                            callback.invokeAndKeepAlive(resultFunc);
                        }
                    };

                    // Turns on silence detection for the session; the numbers are passed to the
                    // SDK unchanged.
                    AudioRecognizeConfiguration audioRecognizeConfiguration =
                            new AudioRecognizeConfiguration.Builder()
                                    .setSilentDetectTimeOut(true)
                                    .audioFlowSilenceTimeOut(3000)
                                    .minVolumeCallbackTime(80)
                                    .build();

                    // Every state callback is empty; the listener is built only because
                    // startAudioRecognize takes one.
                    AudioRecognizeStateListener audioRecognizeStateListener = new AudioRecognizeStateListener() {
                        @Override
                        public void onStartRecord(AudioRecognizeRequest request) {

                        }

                        @Override
                        public void onVoiceVolume(AudioRecognizeRequest request, int volume) {

                        }

                        @Override
                        public void onNextAudioData(short[] audioData, int readBufferLength) {

                        }

                        @Override
                        public void onStopRecord(AudioRecognizeRequest request) {

                        }

                        @Override
                        public void onSilentDetectTimeOut() {

                        }
                    };
                    // From here on, results reach JS only through the listeners passed in this
                    // call.
                    if (aaiClient != null) {
                        aaiClient.startAudioRecognize(audioRequest, audioRecognizeResultListener, audioRecognizeStateListener, audioRecognizeConfiguration);
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    JSONObject resultFunc = new JSONObject();
                    resultFunc.put("code", "1");
                    resultFunc.put("message", e.getMessage());
                    // Plain invoke, so this setup failure is the last message this callback gets
                    // from the call.
                    callback.invoke(resultFunc);
                }
            }
        }).start();
    }
}
