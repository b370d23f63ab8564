/*
 * Checks the Azure and Tencent speech modules through UniHost, with example/tone.wav as both the
 * file input and the paced microphone. Each test gets a new host and microphone, then calls module
 * methods and waits on the recorded answers. Expected codes, messages, durations and segment lists
 * are compared as parsed JSON.
 */
package com.example.uniplugin_azure;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import top.lorlerex.chat.example.HostExample;
import top.lorlerex.chat.example.PacedMicrophone;
import top.lorlerex.chat.example.UniHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** example/tone.wav: 16 kHz mono, tone 0-1000 ms, silence, tone 1800-2600 ms. */
@RunWith(RobolectricTestRunner.class)
public class SpeechModulesTest {
    /**
     * Left without its closing brace so each test can append fields such as filePath before
     * closing it.
     */
    private static final String TENCENT = "{\"appid\":\"1\",\"secretId\":\"i\",\"secretKey\":\"k\",\"token\":\"\",\"language\":\"16k_zh\"";
    /**
     * The two voiced segments match the tone spans given in the class comment.
     */
    private static final String SEGMENTS = "[{\"index\":0,\"start_time\":0,\"end_time\":1000},{\"index\":1,\"start_time\":1800,\"end_time\":2600}]";
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        ShadowAudioRecord.setSourceProvider(new PacedMicrophone(HostExample.wavData(Files.readAllBytes(Paths.get("example/tone.wav")))));
        host = new UniHost();
    }

    @Test
    public void azureAnswersTheSdkCancellationThenEndForEachCall() throws Exception {
        assertEquals("success", host.call("AzureFromFile.testSyncFunc"));
        Object options = JSON.parse("{\"filePath\":\"example/tone.wav\",\"languages\":[\"en-US\",\"zh-CN\"]}");
        host.call("AzureFromFile.recognizeFromFile", options);
        host.waitFor(300);
        // The second call starts while the first waits for its cancellation.
        host.call("AzureFromFile.recognizeFromFile", options);
        // Four answers are expected for the two calls together; the 40 s limit allows for the
        // service attempts failing.
        assertTrue(host.waitUntil(() -> host.answers("AzureFromFile.recognizeFromFile").size() == 4, 40000));
        List<Object> answers = host.answers("AzureFromFile.recognizeFromFile");
        // The first answer is a code "1" failure mentioning the connection, since no service is
        // reachable here.
        assertEquals("1", ((JSONObject) answers.get(0)).getString("code"));
        assertTrue(((JSONObject) answers.get(0)).getString("message").contains("Connection"));
        Object end = JSON.parse("{\"code\":\"2\",\"message\":\"end\"}");
        // Each call ends with exactly one code "2" end answer, and the last answer recorded is one
        // of them.
        assertEquals(2, Collections.frequency(answers, end));
        assertEquals(end, answers.get(3));

        // Cleared so the next assertion sees only the missing-file answer.
        host.answers.clear();
        host.call("AzureFromFile.recognizeFromFile", JSON.parse("{\"filePath\":\"missing.wav\",\"languages\":[\"en-US\"]}"));
        assertTrue(host.waitUntil(() -> !host.answers.isEmpty(), 5000));
        assertEquals(JSON.parse("{\"code\":\"1\",\"message\":\"missing.wav (No such file or directory)\"}"), host.answers.get(0).getValue());
    }

    @Test
    public void azureLogsItsOwnActivityResultOnly() throws Exception {
        // The module is created first because activity results reach only modules that already
        // exist.
        host.module("AzureFromFile");
        host.activityResult(AzureFromFileModule.REQUEST_CODE, 0, JSON.parseObject("{\"respond\":\"done\"}"));
        host.activityResult(AzureFromFileModule.REQUEST_CODE + 1, 0, JSON.parseObject("{\"respond\":\"other\"}"));
        // A result with no respond extra is expected to log nothing, like the one with the other
        // request code.
        host.activityResult(AzureFromFileModule.REQUEST_CODE, 0, new JSONObject());
        assertEquals(1, ShadowLog.getLogsForTag("TestModule").size());
        assertTrue(ShadowLog.getLogsForTag("TestModule").get(0).msg.endsWith("done"));
    }

    @Test
    public void tencentFileAnswersTheMeasuredSpeech() throws Exception {
        host.call("TencentFromFile.recognizeFromFile", JSON.parse(TENCENT + ",\"filePath\":\"example/tone.wav\"}"));
        assertTrue(host.waitUntil(() -> !host.answers("TencentFromFile.recognizeFromFile").isEmpty(), 3000));
        JSONObject answer = (JSONObject) host.answers("TencentFromFile.recognizeFromFile").get(0);
        assertEquals(0, answer.getIntValue("code"));
        // 2600 ms is the end of the last tone, so the measured duration leaves out the trailing
        // silence.
        assertEquals(2600, answer.getIntValue("audio_duration"));
        assertEquals(JSON.parse(SEGMENTS), answer.getJSONArray("segment_list"));
        assertEquals("16k_zh", answer.getString("engine_type"));

        host.answers.clear();
        host.call("TencentFromFile.recognizeFromFile", JSON.parse(TENCENT + ",\"filePath\":\"missing.wav\"}"));
        assertTrue(host.waitUntil(() -> host.answers.size() == 1, 3000));
        // pom.xml exists but is not a WAV file, so it tests the format check rather than the open.
        host.call("TencentFromFile.recognizeFromFile", JSON.parse(TENCENT + ",\"filePath\":\"pom.xml\"}"));
        assertTrue(host.waitUntil(() -> host.answers.size() == 2, 3000));
        assertEquals(List.of(JSON.parse("{\"code\":-1,\"message\":\"missing.wav (No such file or directory)\"}"),
                JSON.parse("{\"code\":-1,\"message\":\"not a WAV file\"}")), host.answers("TencentFromFile.recognizeFromFile"));
    }

    @Test
    public void tencentRealtimeAnswersSegmentsUntilSilenceOrStop() throws Exception {
        // Stops with nothing running must not answer, since the first recorded answer has to be
        // the parse error below.
        host.call("TencentFromFile.stopRealtimeTencent");
        host.call("TencentRealTime.stopRealtimeTencent");
        // The appid "one" makes integer parsing fail, and its message comes back as the code "1"
        // answer.
        host.call("TencentRealTime.recognizeFromRealtime", JSON.parse(TENCENT.replace("\"1\"", "\"one\"") + "}"));
        assertTrue(host.waitUntil(() -> !host.answers.isEmpty(), 3000));
        assertEquals(JSON.parse("{\"code\":\"1\",\"message\":\"For input string: \\\"one\\\"\"}"), host.answers.get(0).getValue());
        host.answers.clear();
        host.call("TencentRealTime.recognizeFromRealtime", JSON.parse(TENCENT + "}"));
        // Three answers are expected: one per voiced segment, then an end answer whose message is
        // itself a JSON string.
        assertTrue(host.waitUntil(() -> host.answers("TencentRealTime.recognizeFromRealtime").size() == 3, 8000));
        List<Object> answers = host.answers("TencentRealTime.recognizeFromRealtime");
        assertEquals(JSON.parse("{\"code\":\"0\",\"message\":\"voiced segment 0: start 0 ms, length 1000 ms\"}"), answers.get(0));
        assertEquals(JSON.parse("{\"code\":\"0\",\"message\":\"voiced segment 1: start 1800 ms, length 800 ms\"}"), answers.get(1));
        JSONObject end = JSON.parseObject(((JSONObject) answers.get(2)).getString("message"));
        assertEquals(JSON.parse(SEGMENTS), end.getJSONArray("segment_list"));
        // 5600 ms is 3000 ms after the last tone ends at 2600, when the recording finished on its
        // own.
        assertEquals(5600, end.getIntValue("audio_duration"));

        host.answers.clear();
        host.call("TencentRealTime.recognizeFromRealtime", JSON.parse(TENCENT + "}"));
        host.waitFor(500);
        // Stopping at about 500 ms falls inside the first tone, so segment 0 has begun but not
        // ended.
        host.call("TencentRealTime.stopRealtimeTencent");
        assertTrue(host.waitUntil(() -> host.answers.size() == 2, 2000));
        assertTrue(((JSONObject) host.answers.get(0).getValue()).getString("message").startsWith("voiced segment 0: start 0 ms"));
        // The stop yields a code "2" answer right after the partial segment.
        assertEquals("2", ((JSONObject) host.answers.get(1).getValue()).getString("code"));
    }
}
