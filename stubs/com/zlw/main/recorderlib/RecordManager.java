// Replaces the recorder library's manager: records from android.media.AudioRecord on its own
// thread into a new WAV, PCM or MP3 file (MP3 encoded by jump3r) and reports to the listeners on
// the main looper.
package com.zlw.main.recorderlib;

import android.app.Application;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper.RecordState;
import com.zlw.main.recorderlib.recorder.RecordService;
import com.zlw.main.recorderlib.recorder.listener.RecordFftDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

public class RecordManager {
    private static final RecordManager INSTANCE = new RecordManager();

    private Application application;
    private RecordConfig config = new RecordConfig();
    private volatile RecordState state = RecordState.IDLE;
    private RecordStateListener stateListener;
    private RecordSoundSizeListener soundSizeListener;
    private RecordResultListener resultListener;
    private RecordFftDataListener fftDataListener;

    public static RecordManager getInstance() {
        return INSTANCE;
    }

    /**
     * showLog is ignored here, while the library uses it to turn its own logging on or off.
     */
    public void init(Application application, boolean showLog) {
        this.application = application;
    }

    public void changeFormat(RecordConfig.RecordFormat format) {
        config.setFormat(format);
    }

    public RecordConfig getRecordConfig() {
        return config;
    }

    public void changeRecordConfig(RecordConfig config) {
        this.config = config;
    }

    public void changeRecordDir(String recordDir) {
        config.setRecordDir(recordDir);
    }

    public void setRecordStateListener(RecordStateListener listener) {
        stateListener = listener;
    }

    public void setRecordSoundSizeListener(RecordSoundSizeListener listener) {
        soundSizeListener = listener;
    }

    public void setRecordResultListener(RecordResultListener listener) {
        resultListener = listener;
    }

    /**
     * The FFT listener is only stored here and never called, while the library hands it FFT data
     * of the audio during recording.
     */
    public void setRecordFftDataListener(RecordFftDataListener listener) {
        fftDataListener = listener;
    }

    public RecordState getState() {
        return state;
    }

    public void start() {
        if (state != RecordState.IDLE) {
            return;
        }
        RecordConfig recordConfig = config;
        File file = new File(recordConfig.getRecordDir(), String.format(Locale.US,
                "record_%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL", new Date()) + recordConfig.getFormat().getExtension());
        setState(RecordState.RECORDING);
        RecordService.showNotification(application);
        new Thread(() -> record(recordConfig, file), "RecordManager").start();
    }

    public void pause() {
        if (state == RecordState.RECORDING) {
            setState(RecordState.PAUSE);
        }
    }

    public void resume() {
        if (state == RecordState.PAUSE) {
            setState(RecordState.RECORDING);
        }
    }

    public void stop() {
        if (state == RecordState.RECORDING || state == RecordState.PAUSE) {
            setState(RecordState.STOP);
        }
    }

    private void setState(RecordState newState) {
        state = newState;
        post(() -> {
            if (stateListener != null) {
                stateListener.onStateChange(newState);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void record(RecordConfig recordConfig, File file) {
        int rate = recordConfig.getSampleRate();
        int channels = recordConfig.getChannelCount();
        int bits = recordConfig.getBitsPerSample();
        RecordConfig.RecordFormat format = recordConfig.getFormat();
        AudioRecord audioRecord = null;
        LameEncoder mp3 = null;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            int bufferSize = rate / 10 * channels * bits / 8;
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                    recordConfig.getChannelConfig(), recordConfig.getEncodingConfig(), bufferSize);
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IOException("AudioRecord did not start");
            }
            if (format == RecordConfig.RecordFormat.WAV) {
                out.write(new byte[44]);
            } else if (format == RecordConfig.RecordFormat.MP3) {
                mp3 = new LameEncoder(new javax.sound.sampled.AudioFormat(rate, 16, channels, true, false));
            }
            byte[] buffer = new byte[bufferSize];
            byte[] encoded = new byte[bufferSize * 4 + 7200];
            while (state != RecordState.STOP) {
                if (state == RecordState.PAUSE) {
                    Thread.sleep(10);
                    continue;
                }
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    throw new IOException("AudioRecord read error " + read);
                }
                byte[] pcm16 = bits == 8 ? to16Bit(buffer, read) : buffer;
                int pcm16Length = bits == 8 ? read * 2 : read;
                if (mp3 != null) {
                    out.write(encoded, 0, mp3.encodeBuffer(pcm16, 0, pcm16Length, encoded));
                } else {
                    out.write(buffer, 0, read);
                }
                int soundSize = level(pcm16, pcm16Length);
                post(() -> {
                    if (soundSizeListener != null) {
                        soundSizeListener.onSoundSize(soundSize);
                    }
                });
            }
            if (mp3 != null) {
                out.write(encoded, 0, mp3.encodeFinish(encoded));
            }
            out.flush();
            if (format == RecordConfig.RecordFormat.WAV) {
                writeWavHeader(file, rate, channels, bits);
            }
        } catch (Exception e) {
            state = RecordState.IDLE;
            post(() -> {
                if (stateListener != null) {
                    stateListener.onError(e.toString());
                }
            });
            return;
        } finally {
            if (mp3 != null) {
                mp3.close();
            }
            if (audioRecord != null) {
                audioRecord.release();
            }
            RecordService.hideNotification(application);
        }
        state = RecordState.IDLE;
        post(() -> {
            if (stateListener != null) {
                stateListener.onStateChange(RecordState.FINISH);
            }
            if (resultListener != null) {
                resultListener.onResult(file);
            }
        });
    }

    /** Android's 8-bit PCM is unsigned; the encoder and the level take signed 16-bit. */
    private static byte[] to16Bit(byte[] buffer, int length) {
        byte[] pcm16 = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            pcm16[i * 2 + 1] = (byte) ((buffer[i] & 0xff) - 128);
        }
        return pcm16;
    }

    /** The buffer's RMS level in dB of 16-bit full scale steps, 0 for silence. */
    private static int level(byte[] pcm16, int length) {
        double sum = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            int sample = (short) ((pcm16[i] & 0xff) | (pcm16[i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = Math.sqrt(sum / Math.max(1, length / 2));
        return rms > 1 ? (int) (20 * Math.log10(rms)) : 0;
    }

    private static void writeWavHeader(File file, int rate, int channels, int bits) throws IOException {
        int dataLength = (int) (file.length() - 44);
        int blockAlign = channels * bits / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * blockAlign)
                .putShort((short) blockAlign).putShort((short) bits)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.write(header.array());
        }
    }
}
