// Part of the Tencent ASR SDK stand-in: finds voiced stretches in 16-bit samples. A 20 ms frame is
// voiced when its RMS reaches 100; a stretch ends after 500 ms of unvoiced frames.
package com.tencent.aai.audio.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class VoiceDetector {
    private static final int FRAME_MS = 20;
    private static final int GAP_FRAMES = 500 / FRAME_MS;
    private static final double VOICED_POWER = 100 * 100;

    private final int frameSamples;
    private double power;
    private int count;
    private long frames;
    private long voiceStart = -1;
    private long lastVoice = -1;
    private final JSONArray segments = new JSONArray();

    public VoiceDetector(int sampleRate) {
        frameSamples = sampleRate * FRAME_MS / 1000;
    }

    /** Takes the next samples and returns the stretches that they close. */
    public List<JSONObject> feed(short[] samples, int length) {
        List<JSONObject> closed = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            power += (double) samples[i] * samples[i];
            if (++count < frameSamples) {
                continue;
            }
            if (power / count >= VOICED_POWER) {
                if (voiceStart < 0) {
                    voiceStart = frames;
                }
                lastVoice = frames;
            } else if (voiceStart >= 0 && frames - lastVoice >= GAP_FRAMES) {
                closed.add(close());
            }
            power = 0;
            count = 0;
            frames++;
        }
        return closed;
    }

    /** Closes a stretch that is still open at the end of the audio; null when there is none. */
    public JSONObject finish() {
        return voiceStart < 0 ? null : close();
    }

    private JSONObject close() {
        JSONObject segment = new JSONObject();
        segment.put("index", segments.size());
        segment.put("start_time", voiceStart * FRAME_MS);
        segment.put("end_time", (lastVoice + 1) * FRAME_MS);
        segments.add(segment);
        voiceStart = -1;
        return segment;
    }

    /** How long the audio has been unvoiced, from its start or from the last voiced frame. */
    public long silenceMs() {
        return (frames - lastVoice - 1) * FRAME_MS;
    }

    public JSONObject summary() {
        JSONObject summary = new JSONObject();
        summary.put("audio_duration", frames * FRAME_MS);
        summary.put("segment_list", segments);
        return summary;
    }

    /** The samples' RMS level in dB of 16-bit steps, 0 for silence. */
    public static int level(short[] samples, int length) {
        double sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (double) samples[i] * samples[i];
        }
        double rms = Math.sqrt(sum / Math.max(1, length));
        return rms > 1 ? (int) (20 * Math.log10(rms)) : 0;
    }
}
