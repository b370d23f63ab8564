// Stand-in for the Tencent ASR SDK's recording state listener.
package com.tencent.aai.listener;

import com.tencent.aai.model.AudioRecognizeRequest;

public interface AudioRecognizeStateListener {
    void onStartRecord(AudioRecognizeRequest request);

    void onVoiceVolume(AudioRecognizeRequest request, int volume);

    void onNextAudioData(short[] audioData, int readBufferLength);

    void onStopRecord(AudioRecognizeRequest request);

    void onSilentDetectTimeOut();
}
