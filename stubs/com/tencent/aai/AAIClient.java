// Stand-in for the Tencent ASR SDK's real-time client. No cloud service is reached and no words are
// recognized: it reads the microphone on its own thread and reports what it measures (volume,
// voiced segments, the session's length).
package com.tencent.aai;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.tencent.aai.audio.data.AudioRecordDataSource;
import com.tencent.aai.audio.data.VoiceDetector;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.model.AudioRecognizeConfiguration;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.AudioRecognizeResult;

public class AAIClient {
    private volatile boolean running;

    /**
     * The ids and keys are ignored here, while the SDK's client uses them to authenticate its
     * requests to Tencent Cloud.
     */
    public AAIClient(Context context, int appid, int projectId, String secretId, String secretKey, String token) {
    }

    /**
     * onSliceSuccess is never called by this stub; the SDK uses it to report interim results for
     * each speech slice.
     */
    public void startAudioRecognize(AudioRecognizeRequest request, AudioRecognizeResultListener resultListener,
                                    AudioRecognizeStateListener stateListener, AudioRecognizeConfiguration configuration) {
        running = true;
        new Thread(() -> run(request, resultListener, stateListener, configuration), "AAIClient").start();
    }

    public void stopAudioRecognize() {
        running = false;
    }

    private void run(AudioRecognizeRequest request, AudioRecognizeResultListener resultListener,
                     AudioRecognizeStateListener stateListener, AudioRecognizeConfiguration configuration) {
        AudioRecordDataSource source = request.dataSource;
        try {
            source.start();
        } catch (ClientException e) {
            resultListener.onFailure(request, e, null, e.getMessage());
            return;
        }
        stateListener.onStartRecord(request);
        VoiceDetector detector = new VoiceDetector(AudioRecordDataSource.SAMPLE_RATE);
        short[] buffer = new short[AudioRecordDataSource.SAMPLE_RATE / 10];
        long lastVolume = 0;
        while (running) {
            int read = source.read(buffer);
            if (read < 0) {
                resultListener.onFailure(request, new ClientException("microphone read error " + read), null, null);
                break;
            }
            stateListener.onNextAudioData(buffer, read);
            long now = System.nanoTime() / 1000000;
            if (now - lastVolume >= configuration.minVolumeCallbackTime) {
                stateListener.onVoiceVolume(request, VoiceDetector.level(buffer, read));
                lastVolume = now;
            }
            for (JSONObject segment : detector.feed(buffer, read)) {
                segmentSuccess(request, resultListener, segment);
            }
            if (configuration.silentDetectTimeOut && detector.silenceMs() >= configuration.audioFlowSilenceTimeOut) {
                stateListener.onSilentDetectTimeOut();
                break;
            }
        }
        source.stop();
        JSONObject last = detector.finish();
        if (last != null) {
            segmentSuccess(request, resultListener, last);
        }
        stateListener.onStopRecord(request);
        JSONObject summary = detector.summary();
        summary.put("engine_type", request.engineModelType);
        resultListener.onSuccess(request, summary.toJSONString());
    }

    private static void segmentSuccess(AudioRecognizeRequest request, AudioRecognizeResultListener listener, JSONObject segment) {
        if (request.needvad != 1) {
            return;
        }
        long start = segment.getLongValue("start_time");
        String text = "voiced segment " + segment.getIntValue("index") + ": start " + start + " ms, length "
                + (segment.getLongValue("end_time") - start) + " ms";
        listener.onSegmentSuccess(request, new AudioRecognizeResult(text, segment.toJSONString()), segment.getIntValue("index"));
    }
}
