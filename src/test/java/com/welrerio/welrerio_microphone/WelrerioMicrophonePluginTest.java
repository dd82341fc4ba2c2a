/*
 * Drives the microphone plugin through its pigeon channels under Robolectric, with
 * ShadowAudioRecord fed a generated 1 kHz sine sampled at 44100 Hz. The tests listen on the state,
 * level and band channels, start capture, then pump the main looper until enough pushes arrive.
 * They also check what stop pushes and how bad input is answered. tearDown stops the microphone
 * and clears the source, so each test begins with neither running.
 */
package com.welrerio.welrerio_microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.welrerio.testing.DartSide;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WelrerioMicrophonePluginTest {
    private static final String API = "dev.flutter.pigeon.LedWifiMicApi.";
    private static final String PUSH = "dev.flutter.pigeon.WifiFlutterMicApi.";

    private DartSide dart;

    @Before
    public void setUp() {
        // The microphone: a 1 kHz tone, loud and quiet by turns, at the pace a real one delivers.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts reads across the whole test; reads % 4 < 2 makes reads 0 and 1 loud
            // (amplitude 20000) and reads 2 and 3 quiet (200), then the cycle repeats.
            int reads;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Byte reads reuse the short generator and write each sample low byte first, 2
                // bytes per sample.
                short[] samples = new short[size / 2];
                readInShortArray(samples, 0, samples.length, blocking);
                for (int i = 0; i < samples.length; i++) {
                    data[offset + 2 * i] = (byte) samples[i];
                    data[offset + 2 * i + 1] = (byte) (samples[i] >> 8);
                }
                return size;
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                SystemClock.sleep(5);
                double amplitude = reads++ % 4 < 2 ? 20000 : 200;
                for (int i = 0; i < size; i++) {
                    // The phase restarts at i = 0 on every read; at 44100 Hz one 1 kHz cycle spans
                    // 44.1 samples.
                    data[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * 1000 * i / 44100.0));
                }
                return size;
            }
        });
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        GeneratedPluginRegistrant.registerWith(engine);
        dart = new DartSide(engine.getDartExecutor());
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so capture never stays running into the next test.
        dart.call(API + "stop", null);
        ShadowAudioRecord.clearSource();
    }

    private static void waitFor(List<Object> messages, int count) {
        // Waits at most 10 s of wall-clock time, idling the main looper on each pass so pushes
        // posted there get delivered.
        long end = System.currentTimeMillis() + 10000;
        while (messages.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue("no mic data", messages.size() >= count);
    }

    @Test
    public void sendsLightLevelsAndBands() {
        List<Object> states = dart.listen(PUSH + "onMicStateChanged");
        List<Object> data = dart.listen(PUSH + "onMicDataUpdate");
        List<Object> bands = dart.listen(PUSH + "onMicIOSDataUpdate");
        dart.call(API + "setSensitivityRate", Map.of("value", 90));

        dart.call(API + "start", null);
        waitFor(data, 6);
        long loudest = 0;
        for (Object frame : data) {
            loudest = Math.max(loudest, (Long) ((Map<?, ?>) frame).get("light"));
        }
        // The loud reads are expected to drive the light level to its top, 100.
        assertEquals(100L, loudest);
        // Only the first data push is checked: its fft array holds 11025 bytes.
        assertEquals(11025, ((byte[]) ((Map<?, ?>) data.get(0)).get("fft")).length);

        dart.call(API + "startForOriginFft", null);
        waitFor(bands, 1);
        List<?> levels = (List<?>) ((Map<?, ?>) bands.get(0)).get("fft");
        // A band push carries a list of 20 levels.
        assertEquals(20, levels.size());

        dart.call(API + "stop", null);
        // Across these calls, three state pushes are expected: micState 0, 0, then 1.
        assertEquals(List.of(Map.of("micState", 0), Map.of("micState", 0), Map.of("micState", 1)), states);
        Map<?, ?> last = (Map<?, ?>) data.get(data.size() - 1);
        // After stop, the final data push has light 0 and an empty fft.
        assertEquals(0L, last.get("light"));
        assertEquals(0, ((byte[]) last.get("fft")).length);
    }

    @Test
    public void stopBeforeStartAndBadInputAnswerPlainly() {
        List<Object> states = dart.listen(PUSH + "onMicStateChanged");
        List<Object> data = dart.listen(PUSH + "onMicDataUpdate");

        // Stop before any start still answers with a result, pushes micState 1 once and sends one
        // data push.
        assertTrue(dart.call(API + "stop", null).containsKey("result"));
        assertEquals(List.of(Map.of("micState", 1)), states);
        assertEquals(1, data.size());

        @SuppressWarnings("unchecked")
        Map<String, Object> error = (Map<String, Object>) dart.call(API + "setSensitivityRate", List.of(90)).get("error");
        // A list where a map is expected comes back as an error coded ClassCastException.
        assertEquals("ClassCastException", error.get("code"));
    }
}
