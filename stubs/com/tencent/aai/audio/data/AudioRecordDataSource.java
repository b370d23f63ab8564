// Stand-in for the Tencent ASR SDK's microphone source: android.media.AudioRecord, 16 kHz mono
// 16-bit.
package com.tencent.aai.audio.data;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.tencent.aai.exception.ClientException;

public class AudioRecordDataSource {
    public static final int SAMPLE_RATE = 16000;
    private AudioRecord audioRecord;

    /** The flag asks the SDK to keep the recorded audio; nothing is kept here. */
    public AudioRecordDataSource(boolean isSaveAudioRecordFiles) {
    }

    public void start() throws ClientException {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            stop();
            throw new ClientException("microphone did not start: " + e.getMessage());
        }
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            stop();
            throw new ClientException("microphone did not start");
        }
    }

    public int read(short[] buffer) {
        return audioRecord.read(buffer, 0, buffer.length);
    }

    public void stop() {
        audioRecord.release();
    }
}
