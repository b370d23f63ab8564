// Stand-in for the Tencent ASR SDK's segment result: here it says what was measured, not words.
package com.tencent.aai.model;

public class AudioRecognizeResult {
    private final String text;
    private final String resultJson;

    public AudioRecognizeResult(String text, String resultJson) {
        this.text = text;
        this.resultJson = resultJson;
    }

    public String getText() {
        return text;
    }

    public String getResultJson() {
        return resultJson;
    }
}
