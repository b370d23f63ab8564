/*
 * Tests the RecordAudio module through UniHost with example/tone.wav as the paced microphone. The
 * tests read the recorder library's singleton state, the module's answers, notifications, toasts
 * and the files it writes. Because RecordManager is shared across tests, tearDown stops recording
 * and waits until the state is IDLE again. ProbedMicrophone shadows AudioRecord's native calls for
 * the probe test only, counting starts and releases and failing starts when busy.
 */
package com.quanovex.uni_recordaudio;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.app.NotificationManager;

import com.alibaba.fastjson.JSONObject;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import top.lorlerex.chat.example.HostExample;
import top.lorlerex.chat.example.PacedMicrophone;
import top.lorlerex.chat.example.UniHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordAudioTest {
    /**
     * The answers the module sends on pause and on resume, in the module's own wording.
     */
    private static final Object PAUSED = JSONObject.parseObject("{\"code\":1,\"msg\":\"暂停中\"}");
    private static final Object RESUMED = JSONObject.parseObject("{\"code\":0,\"msg\":\"录音中\",\"soundSize\":0}");
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        byte[] tone = HostExample.wavData(Files.readAllBytes(Paths.get("example/tone.wav")));
        ShadowAudioRecord.setSourceProvider(new PacedMicrophone(tone));
        host = new UniHost();
    }

    @After
    public void tearDown() throws Exception {
        host.call("RecordAudio.stop");
        // Waits for the shared recorder to reach IDLE so the next test starts clean.
        host.waitUntil(() -> RecordManager.getInstance().getState() == RecordHelper.RecordState.IDLE, 3000);
    }

    private void grant() {
        // Granting directly lets start begin recording without a permission request.
        shadowOf(host.application).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private void record(String options, long millis) throws Exception {
        host.call("RecordAudio.start", JSONObject.parseObject(options));
        host.waitFor(millis);
    }

    private ByteBuffer stop() throws Exception {
        host.call("RecordAudio.stop");
        assertTrue(host.waitUntil(() -> !host.answers("RecordAudio.stop").isEmpty(), 3000));
        JSONObject result = (JSONObject) host.answers("RecordAudio.stop").get(0);
        byte[] bytes = Files.readAllBytes(new File(result.getString("filePath")).toPath());
        // The reported fileSize must equal the bytes actually on disk.
        assertEquals(bytes.length, result.getLongValue("fileSize"));
        // Little-endian order matches the WAV header fields read in assertWav.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Checks the 44-byte header: sizes at offsets 4 and 40, channels at 22, rate at 24, byte rate
     * at 28, bits at 34.
     */
    private static void assertWav(ByteBuffer wav, int channels, int rate, int bits) {
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        assertEquals(channels, wav.getShort(22));
        assertEquals(rate, wav.getInt(24));
        assertEquals(rate * channels * bits / 8, wav.getInt(28));
        assertEquals(bits, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4));
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        // At least half a second of audio is required: at 16000 Hz mono 16-bit that is over 16000
        // data bytes.
        assertTrue(wav.capacity() - 44 > rate * channels * bits / 8 / 2);
    }

    @Test
    public void startRecordsAWavFileWithLevelsAndNotification() throws Exception {
        grant();
        record("{\"format\":\"wav\",\"rate\":16000,\"channel\":1,\"showNotification\":true,"
                + "\"notificationName\":\"Recorder\",\"notificationText\":\"Recording\"}", 1000);
        List<Object> levels = host.answers("RecordAudio.start");
        assertFalse(levels.isEmpty());
        assertEquals(0, ((JSONObject) levels.get(0)).getIntValue("code"));
        // The tone starts at 0 ms, so the first level answer is loud; silence would read low.
        assertTrue(((JSONObject) levels.get(0)).getIntValue("soundSize") > 60);
        NotificationManager notifications = host.application.getSystemService(NotificationManager.class);
        // The notification title comes from notificationName.
        assertEquals("Recorder", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
        ByteBuffer wav = stop();
        assertWav(wav, 1, 16000, 16);
        // The fifth 16-bit sample, at byte 52, falls inside the tone and must not be zero.
        assertTrue(wav.getShort(44 + 2 * 4) != 0);
        // Stopping removes the notification.
        assertTrue(host.waitUntil(() -> shadowOf(notifications).getAllNotifications().isEmpty(), 1000));
        JSONObject result = (JSONObject) host.answers("RecordAudio.stop").get(0);
        assertTrue(result.getString("filePath").contains("/RecordAudio/"));
    }

    @Test
    public void permissionIsRequestedAndTheAnswerDecides() throws Exception {
        record("{\"format\":\"wav\"}", 300);
        // Without a grant, start asks with request code 1006.
        assertEquals(1006, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        host.answerPermissions(false);
        host.waitFor(300);
        // A denial shows a toast, sends no start answers and leaves the recorder IDLE.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("麦克风"));
        assertTrue(host.answers("RecordAudio.start").isEmpty());
        assertEquals(RecordHelper.RecordState.IDLE, RecordManager.getInstance().getState());

        record("{\"format\":\"wav\"}", 0);
        // This grant goes through the host, so the module gets the result and then starts
        // recording.
        host.answerPermissions(true);
        assertTrue(host.waitUntil(() -> !host.answers("RecordAudio.start").isEmpty(), 2000));
        host.phoneState("OFFHOOK");
        assertEquals(RecordHelper.RecordState.PAUSE, RecordManager.getInstance().getState());
    }

    @Test
    public void pauseAndResumeOnlyFromTheirStates() throws Exception {
        grant();
        // Resume before any start, a second pause and resume while recording must all be ignored.
        host.call("RecordAudio.resume");
        record("{\"format\":\"wav\"}", 300);
        host.call("RecordAudio.resume");
        host.call("RecordAudio.pause");
        host.call("RecordAudio.pause");
        host.waitFor(300);
        host.call("RecordAudio.resume");
        host.call("RecordAudio.resume");
        List<Object> answers = host.answers("RecordAudio.start");
        int paused = answers.indexOf(PAUSED);
        // Level answers come before the pause, so its index is above zero.
        assertTrue(paused > 0);
        assertEquals(RESUMED, answers.get(paused + 1));
        // Only one pause and one resume answer are recorded, and the resume is the last answer.
        assertEquals(paused + 2, answers.size());
        assertEquals(RecordHelper.RecordState.RECORDING, RecordManager.getInstance().getState());
    }

    @Test
    public void stopGivesTheFileInTheChosenFormatAndTheNextStartANewOne() throws Exception {
        grant();
        host.call("RecordAudio.stop");
        host.waitFor(200);
        // Stop with nothing recording gives no answer.
        assertTrue(host.answers("RecordAudio.stop").isEmpty());

        // The rate is passed as the string "44"; the check below only needs a valid MP3 stream.
        record("{\"format\":\"MP3\",\"rate\":\"44\",\"channel\":2}", 1000);
        ByteBuffer mp3 = stop();
        assertTrue(mp3.capacity() > 1000);
        int frame = 0;
        // Scans for an MPEG frame sync: 0xFF, then a byte whose top three bits are set.
        while ((mp3.get(frame) & 0xff) != 0xff || (mp3.get(frame + 1) & 0xe0) != 0xe0) {
            frame++;
        }
        assertTrue(frame < 200);

        host.answers.clear();
        record("{\"format\":\"pcm\",\"rate\":8,\"encode\":8}", 1000);
        ByteBuffer pcm = stop();
        assertFalse(new String(pcm.array(), 0, 4).equals("RIFF"));
        // About one second: more than 8000 and fewer than 32000 bytes, with no RIFF header.
        assertTrue(pcm.capacity() > 8000 * 2 / 2 && pcm.capacity() < 8000 * 2 * 2);

        host.answers.clear();
        record("{\"format\":\"aac\",\"rate\":12345,\"encode\":16}", 700);
        // The aac request with an odd rate is expected to come back as a stereo 16000 Hz 16-bit
        // WAV.
        assertWav(stop(), 2, 16000, 16);

        host.answers.clear();
        record("{\"channel\":1}", 700);
        // With no format given, a WAV at 16000 Hz is written.
        assertWav(stop(), 1, 16000, 16);
    }

    @Test
    public void updateTimeTicksEachSecondWhileRecording() throws Exception {
        grant();
        record("{\"format\":\"wav\"}", 0);
        host.call("RecordAudio.updateTime");
        host.waitFor(2300);
        // Ticks at 0 and 1 s fit within 2300 ms; a pause stops the ticks and resume carries on
        // from 2.
        assertEquals(List.of(0, 1), host.answers("RecordAudio.updateTime"));
        host.call("RecordAudio.pause");
        host.waitFor(1500);
        assertEquals(2, host.answers("RecordAudio.updateTime").size());
        host.call("RecordAudio.resume");
        host.waitFor(1300);
        assertEquals(List.of(0, 1, 2), host.answers("RecordAudio.updateTime"));
    }

    @Test
    public void phoneCallPausesAndHangUpResumes() throws Exception {
        grant();
        record("{\"format\":\"wav\"}", 300);
        // Ringing alone does not pause; only OFFHOOK pauses, and IDLE resumes.
        host.phoneState("RINGING");
        assertEquals(RecordHelper.RecordState.RECORDING, RecordManager.getInstance().getState());
        host.phoneState("OFFHOOK");
        assertEquals(RecordHelper.RecordState.PAUSE, RecordManager.getInstance().getState());
        host.phoneState("IDLE");
        assertEquals(RecordHelper.RecordState.RECORDING, RecordManager.getInstance().getState());
        List<Object> answers = host.answers("RecordAudio.start");
        // The resume answer comes right after the pause answer.
        assertEquals(answers.indexOf(PAUSED) + 1, answers.indexOf(RESUMED));
    }

    @Test
    public void setStreamVolumeSetsTheMediaVolume() throws Exception {
        // The value 5 reaches the music stream's volume.
        host.call("RecordAudio.setStreamVolume", 5);
        AudioManager audio = (AudioManager) host.application.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void deleteCacheRemovesFilesAndKeepsFolders() throws Exception {
        File folder = new File(RecordAudio.getDiskCachePath(host.activity), "RecordAudio");
        new File(folder, "kept").mkdirs();
        File old = new File(folder, "old.wav");
        Files.write(old.toPath(), new byte[10]);
        host.call("RecordAudio.deleteCache");
        // Deletion may happen off the calling thread, so the test waits for the file to go;
        // folders stay.
        assertTrue(host.waitUntil(() -> !old.exists(), 2000));
        assertTrue(new File(folder, "kept").isDirectory());
    }

    /** A microphone that can be busy; its minimum buffer is whole frames, as on a device. */
    @Implements(AudioRecord.class)
    public static class ProbedMicrophone {
        /**
         * When set, native_start fails, as it would with the microphone in use.
         */
        static boolean busy;
        static int started;
        static int released;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // A tenth of a second of 16-bit frames: 16000 Hz mono gives 1600 * 1 * 2 = 3200 bytes.
            return sampleRate / 10 * channelCount * 2;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            started++;
            // -1 stands for a failed start here; 0 for success.
            return busy ? -1 : 0;
        }

        @Implementation
        protected void native_release() {
            released++;
        }
    }

    @Test
    @Config(shadows = ProbedMicrophone.class)
    public void probesTellWhetherMicrophoneAndCameraWork() {
        ProbedMicrophone.busy = false;
        assertTrue(CheckAudioPermission.isAudioCanUse());
        assertTrue(CheckAudioPermission.isVoicePermission());
        assertTrue(CheckAudioPermission.isCameraCanUse());
        ProbedMicrophone.busy = true;
        assertFalse(CheckAudioPermission.isAudioCanUse());
        assertFalse(CheckAudioPermission.isVoicePermission());
        // Every probe that started a recorder also released it, busy or not.
        assertEquals(ProbedMicrophone.started, ProbedMicrophone.released);
    }
}
