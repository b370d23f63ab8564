// Stand-in for the Tencent ASR SDK's file ("flash") recognizer. No cloud service is reached and no
// words are recognized: it reads the WAV file and answers with what it measures (its length and
// voiced stretches) and the options that were asked for; an unreadable file answers no response and
// the error.
package com.tencent.cloud.qcloudasrsdk.filerecognize;

import com.alibaba.fastjson.JSONObject;
import com.tencent.aai.audio.data.VoiceDetector;
import com.tencent.cloud.qcloudasrsdk.filerecognize.param.QCloudFlashRecognitionParams;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class QCloudFlashRecognizer {
    private QCloudFlashRecognizerListener callback;

    public QCloudFlashRecognizer(String appid, String secretId, String secretKey, String token) {
    }

    public void setCallback(QCloudFlashRecognizerListener callback) {
        this.callback = callback;
    }

    /**
     * Runs on the caller's thread, and the callback fires before this returns; the SDK answers
     * later, after its network request.
     */
    public void recognize(QCloudFlashRecognitionParams params) {
        JSONObject response;
        try {
            response = measure(Files.readAllBytes(Paths.get((String) params.values.get("path"))));
        } catch (IOException | RuntimeException e) {
            callback.recognizeResult(this, null, e);
            return;
        }
        response.putAll(params.values);
        response.remove("path");
        response.put("code", 0);
        response.put("message", "success");
        callback.recognizeResult(this, response.toJSONString(), null);
    }

    /** Reads a PCM WAV file's first channel and measures it. */
    private static JSONObject measure(byte[] wav) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 12 || !new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                || !new String(wav, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
            throw new IOException("not a WAV file");
        }
        int channels = 0, rate = 0, bits = 0;
        for (int at = 12; at + 8 <= wav.length; at += 8 + in.getInt(at + 4) + (in.getInt(at + 4) & 1)) {
            String id = new String(wav, at, 4, StandardCharsets.US_ASCII);
            if (id.equals("fmt ")) {
                channels = in.getShort(at + 10);
                rate = in.getInt(at + 12);
                bits = in.getShort(at + 22);
            } else if (id.equals("data") && channels > 0) {
                int step = channels * bits / 8;
                int count = Math.min(in.getInt(at + 4), wav.length - at - 8) / step;
                short[] samples = new short[count];
                for (int i = 0; i < count; i++) {
                    int p = at + 8 + i * step;
                    samples[i] = bits == 8 ? (short) (((wav[p] & 0xff) - 128) << 8) : in.getShort(p);
                }
                VoiceDetector detector = new VoiceDetector(rate);
                detector.feed(samples, count);
                detector.finish();
                return detector.summary();
            }
        }
        throw new IOException("no PCM data in the WAV file");
    }
}
