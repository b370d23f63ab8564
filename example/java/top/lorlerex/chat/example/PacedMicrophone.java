/*
 * Gives Robolectric's shadow AudioRecord a microphone that replays one fixed PCM byte array and
 * then zeros, sleeping so that reads return no faster than the recorder's configured byte rate.
 * get gives each AudioRecord its own source, created on first request and kept in a weak map, so
 * each recorder has its own play position and start time. readInShortArray reads through
 * readInByteArray, so both read paths share that position and pacing.
 */
package top.lorlerex.chat.example;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The microphone under Robolectric: each AudioRecord plays the given PCM bytes from their start,
 * then silence, paced at the recorder's real byte rate.
 */
public class PacedMicrophone implements ShadowAudioRecord.AudioRecordSourceProvider {
    /**
     * Each recorder plays this from index 0; an empty array gives only silence.
     */
    private final byte[] pcm;
    /** Robolectric asks for the source at every read: each recorder keeps its own. */
    private final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());

    public PacedMicrophone(byte[] pcm) {
        this.pcm = pcm;
    }

    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
        // The synchronized map's computeIfAbsent holds its lock, so two threads asking at once
        // still get one source per recorder.
        return sources.computeIfAbsent(audioRecord, this::newSource);
    }

    private ShadowAudioRecord.AudioRecordSource newSource(AudioRecord audioRecord) {
        // Every encoding other than 8-bit PCM is counted as two bytes per sample.
        int sampleBytes = audioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
        // For example, 16000 Hz mono 16-bit gives 16000 * 1 * 2 / 1000 = 32 bytes per millisecond.
        double bytesPerMs = audioRecord.getSampleRate() * audioRecord.getChannelCount() * sampleBytes / 1000.0;
        long start = System.currentTimeMillis();
        return new ShadowAudioRecord.AudioRecordSource() {
            long played;

            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    audioData[offset + i] = played + i < pcm.length ? pcm[(int) (played + i)] : 0;
                }
                played += size;
                // The due time counts from the first creation, so pacing stays cumulative: after
                // 3200 bytes at 32 bytes/ms the read returns no earlier than start + 100 ms.
                long due = start + (long) (played / bytesPerMs);
                try {
                    Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }

            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                byte[] bytes = new byte[size * 2];
                readInByteArray(bytes, 0, bytes.length, isBlocking);
                // Pairs of bytes become little-endian 16-bit samples, so a size of n shorts
                // consumes 2n bytes of the stream.
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audioData, offset, size);
                return size;
            }
        };
    }
}
