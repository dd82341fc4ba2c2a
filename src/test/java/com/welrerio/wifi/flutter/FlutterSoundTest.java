/*
 * Robolectric tests for music playback and microphone levels reaching the main Flutter screen's
 * Dart side, and for the foreground services that start when the screen stops. Each test opens the
 * screen through FlutterScreensTest.mainScreen, listens on event channels, calls the plugin APIs,
 * and advances the main looper to let updates through. Stopping the screen starts a service whose
 * notification leads back to an activity, and starting the screen again stops that service. The
 * ShadowAudioRecord source is shared static state and is cleared after each test.
 */
package com.welrerio.wifi.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.welrerio.testing.DartSide;
import com.welrerio.wifi.ActivityTabForBulb;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Record.FlutterMicService;
import com.welrerio.wifi.Record.MusicService;
import com.welrerio.wifi.StartActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Music and the microphone of the Flutter pages on the main screen, and the services that keep
 * them going while the user is away.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterSoundTest {
    private static final String P = "dev.flutter.pigeon.";
    /**
     * The path is registered with ShadowMediaPlayer below, so no real file is read.
     */
    private static final String SONG = "/sdcard/Music/song.mp3";

    @After
    public void quiet() {
        // The audio source is static, so clearing it keeps the next test from reading this test's
        // samples.
        ShadowAudioRecord.clearSource();
    }

    /** The screen that a service's notification brings back. */
    private static String screenOf(Class<? extends Service> type, Intent start) {
        // Runs the service's create and a start command with flags 0 and start id 1, then follows
        // its last foreground notification's content intent to the activity it names. This throws
        // if the service never went to the foreground.
        Service service = Robolectric.buildService(type, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    private static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static List<String> stoppedServices() {
        List<String> stopped = new ArrayList<>();
        // Drains the stopped-service queue, so a test can find one class among any other services
        // that were stopped.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        return stopped;
    }

    @Test
    public void aTrackPlaysFromTheMusicPageAndTheServiceKeepsItWhileTheUserIsAway() {
        // The media info gives the track a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ActivityController<WelrerioBleFlutterActivity> screen = FlutterScreensTest.mainScreen();
        DartSide dart = new DartSide(screen.get().getFlutterEngine().getDartExecutor());
        // Both listeners are attached before playback starts so no update is missed.
        List<Object> positions = dart.listen(P + "ZGWifiFlutterMusicApi.onMusicPositionUpdate");
        List<Object> ends = dart.listen(P + "ZGWifiFlutterMusicApi.onCompletion");

        assertEquals(Map.of("isSuccess", true), dart.call(P + "ZGLedWifiMusicApi.setDataSource", Map.of("url", SONG)).get("result"));
        dart.call(P + "ZGLedWifiMusicApi.registerPositionListener", null);
        dart.call(P + "ZGLedWifiMusicApi.registerOnCompletionListener", null);
        dart.call(P + "ZGLedWifiMusicApi.play", null);
        // With a 3000 ms track, 1100 ms of looper time must give at least three position updates,
        // and the latest must report the duration as the long 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(3000L, ((Map<?, ?>) positions.get(positions.size() - 1)).get("duration"));
        assertTrue(positions.size() >= 3);

        // Stopping the screen while music plays must start MusicService with the Flutter flag, and
        // its notification must lead to StartActivity.
        screen.pause().stop();
        Intent service = nextService();
        assertEquals("INTENT_START_FLUTTER", service.getStringExtra("INTENT_FLAG_KEY"));
        assertEquals(StartActivity.class.getName(), screenOf(MusicService.class, service));
        // Starting the screen again must stop MusicService.
        screen.start();
        assertTrue(stoppedServices().contains(MusicService.class.getName()));

        // Another 3 s takes the track past its 3000 ms end (1100 + 3000 ms in all), so exactly one
        // completion carrying the url must arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of(Map.of("url", SONG)), ends);
        // The screen was only started, so it is resumed before the final pause.
        screen.resume().pause().stop().destroy();
    }

    @Test
    public void theMicrophonePageGetsLevelsUntilItStopsAndTheServiceKeepsItWhileTheUserIsAway() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Samples switch between 3000 and 300 with the parity of uptime, so the levels
                // vary. Each read sleeps 20 ms and fills the whole requested size.
                Arrays.fill(buffer, offset, offset + size, (short) (SystemClock.uptimeMillis() % 2 == 0 ? 3000 : 300));
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see that it was
                    // asked to stop.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        ActivityController<WelrerioBleFlutterActivity> screen = FlutterScreensTest.mainScreen();
        DartSide dart = new DartSide(screen.get().getFlutterEngine().getDartExecutor());
        List<Object> levels = dart.listen(P + "ZGWifiFlutterMicApi.onMicDataUpdate");
        dart.call(P + "ZGLedWifiMicApi.setSensitivityRate", Map.of("value", 90));
        dart.call(P + "ZGLedWifiMicApi.start", null);
        // The source paces reads with real sleeps, so the test waits up to 5 s of wall-clock time,
        // idling the main looper every 20 ms to deliver posted levels, until five arrive.
        long end = System.currentTimeMillis() + 5000;
        while (levels.size() < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(levels.size() >= 5);

        screen.pause().stop();
        assertEquals(StartActivity.class.getName(), screenOf(FlutterMicService.class, nextService()));
        screen.start();
        assertTrue(stoppedServices().contains(FlutterMicService.class.getName()));

        // After stop, the last level message must carry a light value of 0 as a long.
        dart.call(P + "ZGLedWifiMicApi.stop", null);
        assertEquals(0L, ((Map<?, ?>) levels.get(levels.size() - 1)).get("light"));
        screen.resume().pause().stop().destroy();
    }

    @Test
    public void musicLeftPlayingOnAControlTabBringsThatTabBack() {
        // With the app-control flag, the notification leads to a screen chosen from
        // App.musicDeviceType. Each screenOf call builds a new service from this same intent.
        Intent control = new Intent(RuntimeEnvironment.getApplication(), MusicService.class).putExtra("INTENT_FLAG_KEY", "INTENT_START_APP_CONTROL");
        App.getInstance().musicDeviceType = 1; // as the bulb screen's music tab sets it
        assertEquals(ActivityTabForBulb.class.getName(), screenOf(MusicService.class, control));
        App.getInstance().musicDeviceType = 2;
        assertEquals(ActivityTabForRGB.class.getName(), screenOf(MusicService.class, control));
        App.getInstance().musicDeviceType = 0; // another screen: the app as it was left
        assertEquals(StartActivity.class.getName(), screenOf(MusicService.class, control));
    }
}
