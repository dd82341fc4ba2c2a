/*
 * Drives the audio player plugin through its pigeon channels under Robolectric, sending calls as
 * Dart would and recording what the host pushes back. Before each test, all generated plugins are
 * registered on a fresh FlutterEngine and DartSide talks to its executor. ShadowMediaPlayer is
 * told that SONG lasts 180000 ms, so setDataSource can load it. CapturingVisualizer lets a test
 * feed waveforms into the visualizer the plugin listens on, and MediaProvider stands in for the
 * media store with a cursor the test picks. Timed pushes such as position updates arrive only
 * while the main looper is idled.
 */
package com.welrerio.welrerio_audio_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.welrerio.testing.DartSide;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Every Visualizer created in these tests is backed by CapturingVisualizer instead of the stock
 * shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WelrerioAudioPlayerPluginTest.CapturingVisualizer.class)
public class WelrerioAudioPlayerPluginTest {
    /**
     * Host calls go to API plus a method name; PUSH plus a method name are the channels the host
     * sends to Dart, which tests record with dart.listen.
     */
    private static final String API = "dev.flutter.pigeon.LedWifiMusicApi.";
    private static final String PUSH = "dev.flutter.pigeon.WifiFlutterMusicApi.";
    private static final String SONG = "/sdcard/Music/song.mp3";

    private DartSide dart;
    private Context context;

    /** The device's visualizer: fixed capture limits, and the last one made is kept for a test. */
    @Implements(Visualizer.class)
    public static class CapturingVisualizer extends ShadowVisualizer {
        /**
         * Static, so it outlives a single test; it is set only once the plugin registers a capture
         * listener, which means after play in visualizerSendsOnlyLevelChanges.
         */
        static CapturingVisualizer last;

        @Implementation
        protected static int[] getCaptureSizeRange() {
            // Reported as the supported capture sizes: 128 to 1024 samples.
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }

        @Override
        protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform, boolean fft) {
            // The instance is recorded before delegating, so a test can drive captures on exactly
            // the visualizer the plugin attached its listener to.
            last = this;
            return super.setDataCaptureListener(listener, rate, waveform, fft);
        }
    }

    /** The media store: answers every query with the cursor a test sets. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static and shared with the test; it stays set after the test that set it, and query
         * hands it out as is, even when null.
         */
        static Cursor cursor;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The same cursor is returned whatever the uri, projection, selection or sort order,
            // so any filtering of rows is left to the plugin.
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FlutterEngine engine = new FlutterEngine(context);
        // Registers every generated plugin, the audio player included, so their channel handlers
        // sit on this engine's messenger.
        GeneratedPluginRegistrant.registerWith(engine);
        dart = new DartSide(engine.getDartExecutor());
        // Without this media info the shadow player cannot prepare SONG; the 0 is the preparation
        // delay, so preparing finishes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    /**
     * Unwraps the reply's "result" entry; a reply without one yields null here.
     */
    private Map<String, Object> result(String method, Object message) {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) dart.call(API + method, message).get("result");
        return result;
    }

    @Test
    public void listsTheMediaStoreAndPlaysATrack() {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME});
        cursor.addRow(new Object[]{"Song", "<unknown>", "Album", 1000L, 180000L, 7L, "song.mp3"});
        // Duration 0: the assertion below expects only the first row, so this track is left out of
        // the list.
        cursor.addRow(new Object[]{"Empty", "Someone", "Album", 10L, 0L, 8L, "empty.mp3"});
        MediaProvider.cursor = cursor;
        // Registered under MediaStore.AUTHORITY, so the plugin's media store queries reach
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        assertEquals(Collections.singletonList("{\"singer\":\"Unknown Artist\",\"url\":\"content://media/external/audio/media/7\","
                        + "\"name\":\"Song\",\"duration\":180000}"),
                result("getMusics", null).get("musicsJson"));

        // The listeners are attached before registration and play, so no push is missed.
        List<Object> states = dart.listen(PUSH + "onPlayerStateChanged");
        List<Object> positions = dart.listen(PUSH + "onMusicPositionUpdate");
        dart.call(API + "registerStateChangedListener", null);
        dart.call(API + "registerPositionListener", null);
        assertEquals(true, result("setDataSource", Map.of("url", SONG, "enableFft", false)).get("isSuccess"));

        dart.call(API + "play", null);
        // Advances 1200 ms of main-looper time; at least two position pushes are expected, and the
        // first carries the 180000 ms duration from the shadow's media info.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(positions.size() >= 2);
        assertEquals(180000L, ((Map<?, ?>) positions.get(0)).get("duration"));

        dart.call(API + "seekTo", Map.of("position", 60000));
        // Idling lets the seek finish before the position is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000L, result("getCurrentPosition", null).get("position"));
        dart.call(API + "pause", null);
        dart.call(API + "release", null);
        // Over setDataSource, play, seek, pause and release, exactly three state pushes arrive,
        // with audioState 0, 1 and 3 in that order and an empty url each time.
        assertEquals(List.of(Map.of("audioState", 0, "url", ""), Map.of("audioState", 1, "url", ""),
                Map.of("audioState", 3, "url", "")), states);
    }

    @Test
    public void visualizerSendsOnlyLevelChanges() {
        List<Object> levels = dart.listen(PUSH + "onVisualizerChange");
        dart.call(API + "registerVisualizerListener", null);
        result("setDataSource", Map.of("url", SONG, "enableFft", false));
        dart.call(API + "play", null);

        byte[][] waves = {{8, 8}, {8, 8}, {5, 5}};  // levels 50, 50, 19
        // For each wave, the source is replaced first and then one capture is triggered, so every
        // capture reads that wave.
        for (byte[] wave : waves) {
            CapturingVisualizer.last.setSource(new ShadowVisualizer.VisualizerSource() {
                @Override
                public int getWaveForm(byte[] waveform) {
                    System.arraycopy(wave, 0, waveform, 0, wave.length);
                    return Visualizer.SUCCESS;
                }
            });
            CapturingVisualizer.last.triggerDataCapture();
        }
        // The second 50 is not pushed, so three captures yield two pushes.
        assertEquals(List.of(Map.of("value", 50L), Map.of("value", 19L)), levels);
    }

    @Test
    public void failedCallsAnswerAsTheDartSideExpects() {
        // Nothing is loaded yet: the player call comes back as an error.
        @SuppressWarnings("unchecked")
        Map<String, Object> error = (Map<String, Object>) dart.call(API + "play", null).get("error");
        // The error code is the simple name of the exception the call threw.
        assertEquals("NullPointerException", error.get("code"));
        // A source that cannot be loaded is a plain failure, not an error.
        assertEquals(false, result("setDataSource", Map.of("url", "/sdcard/missing.mp3", "enableFft", false)).get("isSuccess"));
        // No media store: no tracks.
        assertEquals(Collections.emptyList(), result("getMusics", null).get("musicsJson"));
        // A call whose argument is not a map gets a reply with no "result" entry.
        assertFalse(dart.call(API + "seekTo", "not a map").containsKey("result"));
    }
}
