/*
 * Transcribes an audio file by pushing its bytes into a continuous speech recognizer on a new
 * thread, sending each recognized phrase to the JS callback with code "0" and keeping the callback
 * alive. The "languages" option gives the candidate languages for automatic detection. The worker
 * thread feeds the file into a push stream and closes it. It then blocks on a per-call semaphore
 * that the canceled handler releases, stops recognition, closes the SDK objects and sends a final
 * code "2" message. Any exception during setup or reading is reported once with code "1" and the
 * exception message.
 */
package com.example.uniplugin_azure;

import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

public class AzureFromFileModule extends UniModule {

    private static String SpeechKey = "YOUR_SPEECH_KEY";
    private static String SpeechRegion = "eastus";

    public static int REQUEST_CODE = 1000;
    /**
     * Static, so one cached pool is shared by every instance of the module; in this class only
     * setOnTaskCompletedListener submits to it.
     */
    private static ExecutorService s_executorService = Executors.newCachedThreadPool();

    String TAG = "TestModule";

    /**
     * The method returns at once after starting its own thread; JS gets everything through the
     * callback. The options read are "filePath" and the "languages" array.
     */
    @UniJSMethod(uiThread = false)
    public void recognizeFromFile(final JSONObject options, final UniJSCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One semaphore per call, so overlapping calls each wait on their own.
                Semaphore stopRecognitionSemaphore = new Semaphore(0);
                try {
                    Log.e(TAG, "recognizeWithPushStream--"+options);
                    // A null path makes the FileInputStream constructor throw, which the catch
                    // below turns into a code "1" reply.
                    String filePath = options.getString("filePath");
                    SpeechConfig speechConfig = SpeechConfig.fromSubscription(SpeechKey, SpeechRegion);
                    InputStream inputStream = new FileInputStream(filePath);
                    PushAudioInputStream pushStream = AudioInputStream.createPushStream();
                    AudioConfig audioConfig = AudioConfig.fromStreamInput(pushStream);

                    // The array is turned back into JSON text and reparsed to get a List<String>.
                    // If "languages" is absent, getJSONArray yields null, the toJSONString call
                    // throws, and the catch reports code "1".
                    List<String> list = JSONObject.parseArray(options.getJSONArray("languages").toJSONString(), String.class);
                    AutoDetectSourceLanguageConfig autoDetectSourceLanguageConfig = AutoDetectSourceLanguageConfig.fromLanguages(list);
                    SpeechRecognizer recognizer = new SpeechRecognizer(speechConfig, autoDetectSourceLanguageConfig, audioConfig);


                    {
                        // Subscribes to events.
                        recognizer.recognizing.addEventListener((s, e) -> {
                            System.out.println("RECOGNIZING: Text=" + e.getResult().getText());
                        });
                        recognizer.recognized.addEventListener((s, e) -> {
                            if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {
                                System.out.println("RECOGNIZED: Text=" + e.getResult().getText());
                                JSONObject result = new JSONObject();
                                result.put("code", "0");
                                result.put("message", e.getResult().getText());
                                callback.invokeAndKeepAlive(result);
                            } else if (e.getResult().getReason() == ResultReason.NoMatch) {
                                System.out.println("NOMATCH: Speech could not be recognized.");
                            }
                        });
                        recognizer.canceled.addEventListener((s, e) -> {
                            System.out.println("CANCELED: Reason=" + e.getReason());
                            if (e.getReason() == CancellationReason.Error) {
                                System.out.println("CANCELED: ErrorCode=" + e.getErrorCode());
                                System.out.println("CANCELED: ErrorDetails=" + e.getErrorDetails());
                                System.out.println("CANCELED: Did you update the subscription info?");
                            }
                            JSONObject result = new JSONObject();
                            result.put("code", "1");
                            result.put("message", e.getErrorDetails());
                            // Code "1" comes for every cancellation, including the end of stream,
                            // so JS sees code "1" before the code "2" "end" message; keep-alive
                            // leaves the callback for that message.
                            callback.invokeAndKeepAlive(result);
                            // Releasing a permit lets the acquire after the read loop return. That
                            // acquire needs only one permit, so a second cancellation changes
                            // nothing.
                            stopRecognitionSemaphore.release();
                        });
                        recognizer.sessionStarted.addEventListener((s, e) -> {
                            System.out.println("\n    Session started event.");
                        });
                        recognizer.sessionStopped.addEventListener((s, e) -> {
                            System.out.println("\n    Session stopped event.");
                        });
                        // Starts continuous recognition. Uses StopContinuousRecognitionAsync() to stop recognition.
                        recognizer.startContinuousRecognitionAsync().get();
                    }
                    // The file is read in 4096-byte chunks. For a 10000-byte file the reads may
                    // return 4096, 4096 and 1808. Full chunks are written as they are, and the
                    // last one is copied into a 1808-byte array, because write sends the whole
                    // array it is given.
                    byte[] buffer = new byte[4096];
                    while (true) {
                        int len = inputStream.read(buffer);
                        if (len == -1) {
                            break;
                        } else if (len == buffer.length) {
                            pushStream.write(buffer);
                        } else {
                            pushStream.write(Arrays.copyOfRange(buffer, 0, len));
                        }
                    }
                    // Closing the push stream marks the end of the audio. Without it the
                    // recognizer would wait for more bytes and the acquire below would never
                    // return.
                    pushStream.close();
                    inputStream.close();

                    // Waits until the canceled event signals the end of the stream
                    stopRecognitionSemaphore.acquire();
                    // This runs only after the canceled handler has fired, so it is not reached
                    // while audio is still being processed.
                    recognizer.stopContinuousRecognitionAsync().get();

                    speechConfig.close();
                    audioConfig.close();
                    recognizer.close();
                    JSONObject result = new JSONObject();
                    result.put("code", "2");
                    result.put("message", "end");
                    // Plain invoke rather than keep-alive, because this is the last message of a
                    // successful run.
                    callback.invoke(result);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    JSONObject result = new JSONObject();
                    result.put("code", "1");
                    result.put("message", e.getMessage());
                    callback.invoke(result);
                }
            }
        }).start();
    }

    private interface OnTaskCompletedListener<T> { //调用者需实现此接口以提供回调函数
        void onCompleted(T result);
    }

    /**
     * Submits a task that blocks a pool thread on task.get() and then passes the result to the
     * listener. Returning null makes the lambda a Callable, so the checked exceptions from get()
     * compile. Such exceptions end up in the Future that submit returns, which this method does
     * not keep.
     */
    private <T> void setOnTaskCompletedListener(Future<T> task, final OnTaskCompletedListener<T> listener) {
        s_executorService.submit(() -> {         //通过一个受管理的线程处理Future对象
            T result = task.get();             //一直等待Future结束
            listener.onCompleted(result);      //执行用户的代码
            return null;
        });
    }


    //定义一个测试方法，用于uniJS中直接调用，使用return返回结果
    @UniJSMethod(uiThread = false)//添加@UniJSMethod注释的方法才能被调用,false表示不在UI线程中调用
    public String testSyncFunc() {
        return "success";
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only results for REQUEST_CODE that carry a "respond" extra, which it just logs;
        // every other result goes to the superclass.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            Log.e(TAG, "原生页面返回----" + data.getStringExtra("respond"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
