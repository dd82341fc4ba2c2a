/*
 * Drives the music and microphone tabs of the colour screen against controllers on the LAN fixture
 * and checks what each controller ends up showing or storing. The phone is built from Robolectric
 * shadows: PhoneTracks serves two tracks, PlatformVisualizer supplies a capture-size range, a
 * waveform source stands in for the playing audio and an AudioRecord source for the microphone.
 * `phone` must run before the screen opens, so that the tracks, permissions and saved palette are
 * in place. Results are read back from the device's state bytes 6 to 8 and from its mic state.
 */
package com.welrerio.wifi.COMM;

import static com.welrerio.wifi.COMM.LanFixture.colourScreen;
import static com.welrerio.wifi.COMM.LanFixture.idleUntil;
import static com.welrerio.wifi.COMM.LanFixture.isConnected;
import static com.welrerio.wifi.COMM.LanFixture.ready;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.PIX01.blev2.R;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.FragmentMusic2;
import com.welrerio.wifi.FragmentNewMic;
import com.welrerio.wifi.MicFragment;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;
import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;
import com.welrerio.wifi.Record.MusicService;
import com.welrerio.wifi.Record.RecordService;
import com.welrerio.wifi.ServerEndpoints;
import com.welrerio.wifi.WebService.NewHttp.ApiManager;
import com.welrerio.wifi.database.DeviceManager;

import cloudserver.CloudServer;

import devicestandin.LedControllerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The music and microphone tabs of the colour screen, on controllers of the LAN device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTabsTest.PlatformVisualizer.class)
public class SoundTabsTest {
    /**
     * Each test gets a new LanFixture for its controllers and connection manager.
     */
    @Rule
    public final LanFixture lan = new LanFixture();

    /**
     * Robolectric's Visualizer with the capture size range a phone reports, which its native
     * method leaves null.
     */
    @Implements(Visualizer.class)
    public static class PlatformVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // A fixed range of 128 to 1024 for any caller, in place of the null the native method
            // leaves.
            return new int[]{128, 1024};
        }
    }

    /** The phone's media store with two tracks, each an empty file. */
    public static class PhoneTracks extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri, projection, selection and order and returns the same two rows each
            // time: ids 1 and 2, titles "Alpha" and "Beta", durations 60 s and 90 s.
            MatrixCursor tracks = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION});
            tracks.addRow(new Object[]{1L, "Alpha", "<unknown>", 60000L});
            tracks.addRow(new Object[]{2L, "Beta", "Band", 90000L});
            return tracks;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Each open makes a new empty temporary file, so any track uri yields readable but
                // empty audio.
                return ParcelFileDescriptor.open(File.createTempFile("track", ".mp3"), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider is read-only: insert gives null, and delete and update change nothing
            // and report 0 rows.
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

    private static ConnectionManager connect(String mac) throws Exception {
        // Uses the manager that startLoading created, so lan.startLoading must be called first. It
        // waits up to 10 s until the MAC is ready.
        ConnectionManager manager = ConnectionManager.getCurrent();
        idleUntil(() -> ready(manager, mac), 10000);
        return manager;
    }

    /** Selects the tab with the given title and gives its page. */
    private static <T extends Fragment> T tab(ActivityController<ActivityTabForRGB> controller, int title, Class<T> page) throws InterruptedException {
        ActivityTabForRGB screen = controller.get();
        TabLayout tabs = screen.findViewById(R.id.a_command_tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tabs are matched by their shown title text against the string resource, so a changed
            // title breaks the lookup.
            if (screen.getString(title).equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
                // idleUntil is given a condition that is already true and no timeout, so the
                // fragment search below only follows it.
                idleUntil(() -> true, 0);
                for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
                    // If a matching tab has no fragment of the wanted class, the search goes on
                    // through the other tabs and then fails with the AssertionError below.
                    if (page.isInstance(fragment)) {
                        return page.cast(fragment);
                    }
                }
            }
        }
        throw new AssertionError("no tab " + screen.getString(title));
    }

    private static void pick(int text) {
        // Works on the most recent popup window, so it must be called straight after the click
        // that opens the picker.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.pop_list_picker_listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (RuntimeEnvironment.getApplication().getString(text).equals(((ListValueItem) list.getAdapter().getItem(i)).name)) {
                // A click on the entry whose name equals the resource string; a missing entry
                // fails with an AssertionError instead.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    private static String name(View music) {
        return ((TextView) music.findViewById(R.id.tvMusicName)).getText().toString();
    }

    private static int[] colour(LedControllerStandIn device) {
        byte[] state = device.getState();
        // Masks state bytes 6, 7 and 8 to the range 0 to 255, giving red, green and blue.
        return new int[]{state[6] & 0xFF, state[7] & 0xFF, state[8] & 0xFF};
    }

    /**
     * Feeds the playing track's waveform to the music tab until the device shows the colour. The
     * beat's level is the squared magnitude of the first sample pair, which alternates between
     * (sample, 3) and (sample + 1, 4), as only a change of 10 or more is followed: 10 gives 109
     * and 137.
     */
    private static void playUntil(Fragment music, LedControllerStandIn device, int sample, int... rgb) throws InterruptedException {
        // A one-element array, so the lambda can advance the round counter between polls.
        int[] round = {0};
        idleUntil(() -> {
            // The visualizer is found afresh in each round, through the private fields
            // "musicPlayer" and "visualizer".
            Visualizer visualizer = ReflectionHelpers.getField(ReflectionHelpers.getField(music, "musicPlayer"), "visualizer");
            // Step alternates 0, 1, 0 and so on. With sample 12 the first pair gives 12² + 3² =
            // 153 and the next 13² + 4² = 185, a change of 32.
            int step = round[0]++ % 2;
            shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
                @Override
                public int getWaveForm(byte[] waveform) {
                    waveform[0] = (byte) (sample + step);
                    waveform[1] = (byte) (3 + step);
                    return Visualizer.SUCCESS;
                }
            });
            // The captured waveform is handed to the tab, and the round ends as soon as the
            // device's three colour bytes equal rgb. Polling gives up after 5 s.
            shadowOf(visualizer).triggerDataCapture();
            return Arrays.equals(rgb, colour(device));
        }, 5000);
    }

    /** The phone's tracks, player and permissions, and the palette the user kept: blue alone. */
    private static void phone(ConnectionManager manager) {
        // Registers PhoneTracks under MediaStore.AUTHORITY, so queries of the media store reach
        // the two fake tracks.
        Robolectric.setupContentProvider(PhoneTracks.class, MediaStore.AUTHORITY);
        // Every media source reports a 60 s duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The palette is stored as JSON under a key that ends in the manager's user id, so it must
        // be written after connecting and before the screen reads it.
        AppSettings.getInstance().putString("SAVE_MUSICCOLOR_LIST" + manager.getUserUniId(), new Gson().toJson(List.of(new MusicColor(0, 0, 255))));
    }

    /** The phone's two tracks added from the music tab, which plays the first at once. */
    private static void addTracks(View music) throws InterruptedException {
        music.findViewById(R.id.btn_add_music).performClick();
        pick(R.string.str_music_select_local);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView tracks = picker.findViewById(R.id.dialog_local_music_picker_listView);
        // Both tracks are ticked in the picker before confirming, so the list holds Alpha then
        // Beta.
        tracks.performItemClick(null, 0, 0);
        tracks.performItemClick(null, 1, 1);
        picker.findViewById(R.id.dialog_local_music_picker_btnConfirm).performClick();
        // The play button's selected state serves as the sign that playback began; the wait gives
        // up after 2 s.
        idleUntil(() -> music.findViewById(R.id.btn_music_state).isSelected(), 2000);
    }

    @Test
    public void aPhoneTrackPlaysAndLightsTheControllerInTheChosenModeWithThePaletteColours() throws Exception {
        LedControllerStandIn lamp = lan.device("127.0.0.100", "AABBCC000100", 0x04, 9, 5577);
        lan.startLoading("127.0.0.100", null);
        ConnectionManager manager = connect("AABBCC000100");
        phone(manager);
        ActivityController<ActivityTabForRGB> screen = colourScreen(0x04, "AABBCC000100");
        FragmentMusic2 page = tab(screen, R.string.tab_name_music, FragmentMusic2.class);
        View music = page.getView();
        addTracks(music);
        assertEquals("Alpha", name(music));

        // Strobe: each beat takes a palette colour at full brightness
        music.findViewById(R.id.btnMusicMode).performClick();
        pick(R.string.txt_Strobe);
        // Byte 4 of the mic state becomes 3 once Strobe is chosen.
        idleUntil(() -> lamp.getMicState(true)[4] == 3, 2000);
        // Sample 12 gives beat levels of 153 and 185. Strobe lights the one palette colour, blue,
        // at full brightness.
        playUntil(page, lamp, 12, 0, 0, 255);

        // the palette's colour changed to red on the wheel (hue 0 at its right edge)
        RecyclerView palette = music.findViewById(R.id.recyclerView);
        palette.layout(0, 0, 1000, 1000);
        palette.getChildAt(0).findViewById(R.id.imageView).performClick();
        View editor = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View wheel = editor.findViewById(R.id.pop_mode_seletor_rgb_hSVColorWheel1);
        wheel.layout(0, 0, 200, 200);
        // On the 200 by 200 wheel, the point (199, 100) lies at the middle of the right edge,
        // which is hue 0.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 199, 100, 0));
        editor.findViewById(R.id.pop_mode_seletor_rgb_btnConfirm).performClick();
        // The same beat now gives the edited palette colour, red.
        playUntil(page, lamp, 12, 255, 0, 0);

        music.findViewById(R.id.btn_music_next).performClick();
        idleUntil(() -> "Beta".equals(name(music)), 2000);
        assertTrue(music.findViewById(R.id.btn_music_state).isSelected());
        // the play list: a tap on a track plays it
        music.findViewById(R.id.btn_music_list).performClick();
        idleUntil(() -> true, 0);
        // The play list is the latest dialog, and a layout gives its rows size, so row 0 exists as
        // a child view to click.
        RecyclerView list = ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.recyclerView);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        idleUntil(() -> "Alpha".equals(name(music)), 2000);
        assertTrue(music.findViewById(R.id.btn_music_state).isSelected());

        // The first click pauses, which the next line checks, and the second plays again, so the
        // screen is left while music plays.
        music.findViewById(R.id.btn_music_state).performClick();
        assertFalse(music.findViewById(R.id.btn_music_state).isSelected());
        music.findViewById(R.id.btn_music_state).performClick();
        // leaving the screen while it plays hands the music to the background service
        screen.pause().stop();
        // Stopping the screen must have started MusicService with the "INTENT_START_APP_CONTROL"
        // flag.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MusicService.class.getName(), service.getComponent().getClassName());
        assertEquals("INTENT_START_APP_CONTROL", service.getStringExtra("INTENT_FLAG_KEY"));
        screen.destroy();
    }

    @Test
    public void withStoredTracksButNoneLastPlayedThePreviousButtonPlaysTheLastTrack() throws Exception {
        lan.device("127.0.0.101", "AABBCC000101", 0x04, 9, 5577);
        lan.startLoading("127.0.0.101", null);
        ConnectionManager manager = connect("AABBCC000101");
        phone(manager);
        // the phone's two tracks as the picker stored them, with no track saved as last played
        List<Music> stored = new ArrayList<>();
        for (String[] track : new String[][]{{"1", "Alpha"}, {"2", "Beta"}}) {
            Music music = new Music();
            music.setName(track[1]);
            // Each url is the media store's audio uri with the track id appended, so it resolves
            // through PhoneTracks.
            music.setUrl(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(track[0])).toString());
            music.setSourceFrom(Music.SourceFrom.PHONE);
            stored.add(music);
        }
        // The list goes under the "MusicUser=" key for this user, and no last-played track is
        // stored.
        AppSettings.getInstance().putString("MusicUser=" + manager.getUserUniId(), new Gson().toJson(stored));
        ActivityController<ActivityTabForRGB> screen = colourScreen(0x04, "AABBCC000101");
        View music = tab(screen, R.string.tab_name_music, FragmentMusic2.class).getView();
        // Waits until the control root is visible, showing that the stored list was loaded.
        idleUntil(() -> music.findViewById(R.id.control_root).getVisibility() == View.VISIBLE, 2000);

        // from no current track, 'previous' wraps to the last one and plays it
        music.findViewById(R.id.btn_music_previous).performClick();
        idleUntil(() -> "Beta".equals(name(music)), 2000);
        idleUntil(() -> music.findViewById(R.id.btn_music_state).isSelected(), 2000);
        screen.pause().stop().destroy();
    }

    @Test
    public void withAControllerOutOfReachTheStyleSetsHowTheBeatDimsThePaletteColour() throws Exception {
        LedControllerStandIn lamp = lan.device("127.0.0.103", "AABBCC000103", 0x04, 9, 5577);
        // The second controller is connected first and then closed, so it is on the screen but out
        // of reach.
        LedControllerStandIn gone = lan.device("127.0.0.104", "AABBCC000104", 0x04, 9, 5577);
        lan.startLoading("127.0.0.103", null);
        connect("AABBCC000104");
        ConnectionManager manager = connect("AABBCC000103");
        gone.close();
        idleUntil(() -> !isConnected(manager, "AABBCC000104"), 10000);
        phone(manager);
        // The screen opens for both MACs, and only the reachable lamp is checked.
        ActivityController<ActivityTabForRGB> screen = colourScreen(0x04, "AABBCC000103", "AABBCC000104");
        FragmentMusic2 page = tab(screen, R.string.tab_name_music, FragmentMusic2.class);
        View music = page.getView();
        addTracks(music);

        // rock leaves out the soft beats and lights the middle ones at 30 of 255
        music.findViewById(R.id.btnMusicStyle).performClick();
        pick(R.string.music_rock);
        // Sample 10 gives beat levels of 109 and 137. Under rock the blue palette colour then
        // shows at 30.
        playUntil(page, lamp, 10, 0, 0, 30);
        screen.pause().stop().destroy();
    }

    /**
     * The phone's microphone hearing a steady tone of the given amplitude, in frames of 20 ms, for
     * a screen that binds RecordService; the service is given back to stop it.
     */
    private static RecordService microphone(Context screen, int amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Each read fills the requested span with the same amplitude and takes 20 ms,
                // giving a steady tone.
                Arrays.fill(buffer, offset, offset + size, (short) amplitude);
                SystemClock.sleep(20);
                return size;
            }
        });
        Intent intent = new Intent(screen, RecordService.class);
        RecordService service = Robolectric.setupService(RecordService.class);
        // Binding the intent from the screen yields this service's binder, so the screen talks to
        // the service created here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(screen, RecordService.class), service.onBind(intent));
        return service;
    }

    @Test
    public void theMiniControllersMicTakesSensitivityModeAndPaletteAndThePhoneMicLightsItInstead() throws Exception {
        // the screen asks the cloud whether the firmware is current
        CloudServer cloud = new CloudServer();
        cloud.start();
        String appBaseUrl = ServerEndpoints.appBaseUrl;
        // The old base URL is kept so that the finally block can restore it. clearInstance drops
        // the API client so that the next one uses the local server.
        ServerEndpoints.appBaseUrl = cloud.getBaseUrl();
        ApiManager.getInstance().clearInstance();
        // the controller as its setup stored it, firmware 0A (protocol version 2)
        DeviceInfo stored = new DeviceInfo();
        stored.setMacAddress("AABBCC000105");
        stored.setLedVersionNum(10);
        stored.setFirmwareVersion("08_0A");
        // Device type 0x08 and firmware "08_0A" are saved before loading, as the setup would have
        // stored them.
        DeviceManager.saveDevice(DeviceFactory.createDevice(0x08, stored), RuntimeEnvironment.getApplication(), true);
        LedControllerStandIn mini = lan.device("127.0.0.105", "AABBCC000105", 0x08, 10, 5577);
        lan.startLoading("127.0.0.105", null);
        connect("AABBCC000105");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<ActivityTabForRGB> screen = colourScreen(0x08, "AABBCC000105");
        RecordService service = null;
        try {
            View mic = tab(screen, R.string.tab_name_mic, MicFragment.class).getView();
            SeekBar sensitivity = mic.findViewById(R.id.f_mic_seekBarCorrection);
            // the device's own setting is read first: sensitivity 0
            idleUntil(() -> sensitivity.getProgress() == 0, 5000);

            mic.findViewById(R.id.ll_device_mic).performClick();
            mic.findViewById(R.id.iv_play).performClick();
            sensitivity.setProgress(60);
            // setProgress does not call the touch callbacks, so onStopTrackingTouch is invoked by
            // hand to send the value.
            shadowOf(sensitivity).getOnSeekBarChangeListener().onStopTrackingTouch(sensitivity);
            // Mic state byte 2 at 1 marks the device's own mic as on, and byte 3 carries the
            // sensitivity 60. The next line shows the value is also saved locally.
            idleUntil(() -> mini.getMicState(true)[2] == 1 && mini.getMicState(true)[3] == 60, 5000);
            assertEquals(60, AppSettings.getInstance().getInt("MicphoneCorrection", -1));

            mic.findViewById(R.id.button_music_mode).performClick();
            pick(R.string.txt_Strobe);
            idleUntil(() -> mini.getMicState(true)[4] == 3, 5000);

            // a palette of one colour: the bar's hue 359 - 119, blue
            mic.findViewById(R.id.color_board).performClick();
            View colours = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            ((SeekBar) colours.findViewById(R.id.sb_color)).setProgress(119);
            RecyclerView swatches = colours.findViewById(R.id.recyclerView);
            swatches.layout(0, 0, 1000, 1000);
            swatches.getChildAt(0).findViewById(R.id.imageView).performClick();
            colours.findViewById(R.id.pop_mode_seletor_rgb_btnConfirm).performClick();
            byte[] blue = {0, 0, (byte) 255};
            // Mic state bytes 5 to 7 must hold the palette colour, 0, 0, 255.
            idleUntil(() -> Arrays.equals(blue, Arrays.copyOfRange(mini.getMicState(true), 5, 8)), 5000);

            // the phone's microphone instead: the device's is switched off, each loud beat sends
            // the palette colour
            service = microphone(screen.get(), 16384);
            mic.findViewById(R.id.ll_app_mic).performClick();
            // Switching to the phone mic turns byte 2 to 0, and the colour bytes then carry blue.
            idleUntil(() -> mini.getMicState(true)[2] == 0 && Arrays.equals(new int[]{0, 0, 255}, colour(mini)), 5000);
        } finally {
            screen.pause().stop().destroy();
            // service stays null if the test fails before microphone runs.
            if (service != null) {
                service.onDestroy();
            }
            cloud.stop();
            ServerEndpoints.appBaseUrl = appBaseUrl;
            ApiManager.getInstance().clearInstance();
        }
    }

    @Test
    public void thePhoneMicLightsAColourControllerAsLoudAsItHearsTimesTheSensitivity() throws Exception {
        LedControllerStandIn lamp = lan.device("127.0.0.106", "AABBCC000106", 0x04, 9, 5577);
        lan.startLoading("127.0.0.106", null);
        connect("AABBCC000106");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<ActivityTabForRGB> screen = colourScreen(0x04, "AABBCC000106");
        View mic = tab(screen, R.string.tab_name_mic, FragmentNewMic.class).getView();
        // -12 dBFS is 0.8 of the 60 dB scale: 204 of 255 at sensitivity 45
        RecordService service = microphone(screen.get(), 8231);
        try {
            mic.findViewById(R.id.f_new_mic_ivPlay).performClick();
            // A tolerance of one allows for rounding of 204.
            idleUntil(() -> Math.abs(brightest(lamp) - 204) <= 1, 5000);
            SeekBar sensitivity = mic.findViewById(R.id.f_new_mic_sbSensitivity);
            // Doubling the sensitivity from 45 to 90 would give twice 204, and the lamp is
            // expected to stop at 255.
            sensitivity.setProgress(90);
            idleUntil(() -> brightest(lamp) == 255, 5000);
        } finally {
            screen.pause().stop().destroy();
            service.onDestroy();
        }
    }

    private static int brightest(LedControllerStandIn device) {
        // The brightest of the three colour bytes, so the check does not depend on which channel
        // is lit.
        return Arrays.stream(colour(device)).max().getAsInt();
    }
}
