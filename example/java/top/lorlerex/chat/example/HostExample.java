package top.lorlerex.chat.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the calls file named by -Dcalls, one line at a time, with the WAV file named by
 * -Dwav as the microphone (silence without one). See README for the calls file's format.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        String wav = System.getProperty("wav");
        // Set before the host exists, so every recorder the modules open reads from it; without
        // -Dwav the array is empty and each read gives silence.
        ShadowAudioRecord.setSourceProvider(new PacedMicrophone(wav == null ? new byte[0] : wavData(Files.readAllBytes(Paths.get(wav)))));
        UniHost host = new UniHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines and lines starting with # are skipped without being echoed.
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                host.run(line);
            }
        }
    }

    /** The samples after a WAV file's "data" chunk header. */
    public static byte[] wavData(byte[] wav) {
        // Starts at 12, past "RIFF", the size and "WAVE"; at + 8 <= length keeps the chunk id and
        // its 4-byte size inside the array.
        for (int at = 12; at + 8 <= wav.length; at++) {
            if (wav[at] == 'd' && wav[at + 1] == 'a' && wav[at + 2] == 't' && wav[at + 3] == 'a') {
                return java.util.Arrays.copyOfRange(wav, at + 8, wav.length);
            }
        }
        // With no data chunk found, the whole input is returned, header included.
        return wav;
    }
}
