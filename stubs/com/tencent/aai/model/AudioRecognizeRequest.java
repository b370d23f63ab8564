// Stand-in for the Tencent ASR SDK's request. No words are produced here, so the word filters and
// number conversion are taken and have nothing to act on.
package com.tencent.aai.model;

import com.tencent.aai.audio.data.AudioRecordDataSource;

public class AudioRecognizeRequest {
    public AudioRecordDataSource dataSource;
    public String engineModelType;
    public int needvad;

    public static class Builder {
        private final AudioRecognizeRequest request = new AudioRecognizeRequest();

        public Builder pcmAudioDataSource(AudioRecordDataSource dataSource) {
            request.dataSource = dataSource;
            return this;
        }

        public Builder setEngineModelType(String engineModelType) {
            request.engineModelType = engineModelType;
            return this;
        }

        public Builder setFilterDirty(int filterDirty) {
            return this;
        }

        public Builder setFilterModal(int filterModal) {
            return this;
        }

        public Builder setFilterPunc(int filterPunc) {
            return this;
        }

        public Builder setConvert_num_mode(int convertNumMode) {
            return this;
        }

        public Builder setNeedvad(int needvad) {
            request.needvad = needvad;
            return this;
        }

        public AudioRecognizeRequest build() {
            return request;
        }
    }
}
