// Stand-in for the Tencent ASR SDK's session settings: silence time-out and volume callback pace.
package com.tencent.aai.model;

public class AudioRecognizeConfiguration {
    public boolean silentDetectTimeOut;
    public int audioFlowSilenceTimeOut;
    public int minVolumeCallbackTime;

    public static class Builder {
        private final AudioRecognizeConfiguration configuration = new AudioRecognizeConfiguration();

        public Builder setSilentDetectTimeOut(boolean silentDetectTimeOut) {
            configuration.silentDetectTimeOut = silentDetectTimeOut;
            return this;
        }

        public Builder audioFlowSilenceTimeOut(int milliseconds) {
            configuration.audioFlowSilenceTimeOut = milliseconds;
            return this;
        }

        public Builder minVolumeCallbackTime(int milliseconds) {
            configuration.minVolumeCallbackTime = milliseconds;
            return this;
        }

        public AudioRecognizeConfiguration build() {
            return configuration;
        }
    }
}
