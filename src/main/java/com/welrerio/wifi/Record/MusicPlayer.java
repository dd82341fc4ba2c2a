/*
 * Plays one audio track with MediaPlayer and turns its loudness into light colors sent through the
 * hosting activity. setMusic loads a track from a content URI or a path or URL and starts a 500 ms
 * progress timer. play attaches a Visualizer to the player's audio session, and its waveform
 * callbacks compute a level, map it to a color by style or mode, and pass that color to
 * applyColor. Progress and integer state changes go to a single PlaybackCallback. pause releases
 * the visualizer and play rebuilds it; stop releases the player as well.
 */
package com.welrerio.wifi.Record;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.welrerio.wifi.ActivityTabBase;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Model.MusicStyle;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;
import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;
import com.welrerio.wifi.viewmodel.MusicViewModel;

import common.util.color.ColorMath;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class MusicPlayer {
    private Visualizer visualizer;
    private ActivityTabBase activity;
    private Music music;
    private MediaPlayer mediaPlayer;
    private Disposable progressDisposable;
    private PlaybackCallback listener;

    private MusicViewModel controller;
    /**
     * Last value passed to notifyState: 0 stopped, 1 playing, 2 paused, 3 load failed, 4 reset for
     * a new track, 5 playback completed.
     */
    private int state;
    /**
     * RGB palette for modes 1 to 3, filled by setColors; when it is null or empty, those modes
     * ignore every level.
     */
    private int[] colors;
    /**
     * Previous accepted waveform level, 0 to 255.
     */
    private int lastLevel = 0;
    private boolean modeBased;

    private boolean visualizeEnabled = true;

    private int mode;

    public MusicPlayer(ActivityTabBase activity, MusicViewModel controller, Music music, boolean modeBased) {
        this.activity = activity;
        // Left null so that setMusic's same-URL check cannot skip the first load.
        this.music = null;
        this.controller = controller;
        this.modeBased = modeBased;
        // The player must exist before setMusic, which resets and loads it.
        createPlayer();
        if (music != null) {
            setMusic(music);
        }
    }

    public MusicPlayer(ActivityTabBase activity, MusicViewModel controller, boolean modeBased) {
        this(activity, controller, null, modeBased);
    }

    private void notifyProgress(int position, int duration) {
        if (listener != null) {
            listener.onProgress(position, duration);
        }
    }

    private void notifyState(int state) {
        this.state = state;
        if (listener != null) {
            listener.onState(state);
        }
    }

    private void startProgressTimer() {
        // Only one interval subscription is kept, so later loads through setMusic leave the
        // running timer in place.
        if (progressDisposable != null) return;
        // Ticks every 500 ms on the main thread, where tickProgress reads the player's position
        // and duration.
        progressDisposable = Observable.interval(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::tickProgress);
    }

    private byte computeLevel(byte[] bytes) {
        // Null or too-short captures count as silence; for example, bytes 10 and 5 give 100 + 25 =
        // 125.
        if (bytes == null || bytes.length <= 2) return 0;
        int channel = 1;
        int[] sum = new int[channel];
        // Squared magnitude of the first sample pair, truncated to a byte
        for (int c = 0; c < channel; c++) {
            int index = c * 2;
            sum[c] = bytes[index] * bytes[index] + bytes[index + 1] * bytes[index + 1];
        }
        return (byte) sum[0];
    }

    private void applyColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // The color is sent only if none of red, green or blue equals any of 221, 204, 187, 153,
        // 136 or 86, so (221, 0, 0) is dropped.
        if (r != 221 && g != 221 && b != 221 && r != 204 && g != 204 && b != 204
                && r != 187 && g != 187 && b != 187 && r != 153 && g != 153 && b != 153
                && r != 136 && g != 136 && b != 136 && r != 86 && g!= 86 & b != 86) {
            if (activity != null ) {
                // With every device connected, the full color goes out with a delay argument of
                // 20; otherwise Color.rgb rebuilds it with alpha forced to 255.
                if (activity.isAllConnected()) {
                    activity.sendDelayOn(color, 20);
                } else {
                    activity.sendDelay(Color.rgb(r, g, b));
                }
            }
        }
    }

    private void createPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this::onPlaybackCompleted);
    }

    private void startVisualizer() {
        // Bound to this player's audio session and uses the largest supported capture size.
        visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                // While visualizing is disabled, captures are ignored and lastLevel is left
                // unchanged.
                if (!visualizeEnabled) return;

                byte level = computeLevel(bytes);
                // Masking undoes the byte sign: a sum of 200 stored as -56 becomes 200 again.
                int i = level & 0xFF;
                // Changes below 10 are skipped without updating lastLevel, so after 120 a level of
                // 125 is skipped and 131 is applied.
                if (Math.abs(lastLevel - i) < 10) return;
                lastLevel = i;
                if (modeBased) {
                    applyModeLevel(i);
                } else {
                    applyStyleLevel(i);
                }
            }
            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes,int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
    }

    private void onPlaybackCompleted(MediaPlayer mediaPlayer) {
        notifyState(5);
    }

    private void tickProgress(Long x) {
        notifyProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
    }

    private void applyStyleLevel(int level) {
        MusicStyle s = controller.musicStyle.getValue();
        float fraction;
        if (s == MusicStyle.ROCK) {
            // Below 100 gives 0, 100 to 149 gives 30/255 (about 0.12), and 150 or more stays
            // linear, so 200 gives about 0.78.
            fraction = (float) (level < 100 ? 0 : (level < 150 ? 30 : level)) / (float) 0xFF;
        } else if (s == MusicStyle.CLASSICAL) {
            float a = (float) level / 0xFF;
            // Brightness stays within 0.2 to 0.8: level 0 gives 0.2 and level 255 gives 0.8.
            fraction = (0.6f * a) + 0.2f;
        } else {
            fraction = (float) level / 0xFF;
        }
        applyColor(ColorMath.applyBrightness(controller.playStatus.getValue(), fraction));
    }

    private void applyModeLevel(int level) {
        // Same gate as the rock style: 120 becomes 30 and 200 stays 200.
        level = level < 100 ? 0 : (level < 150 ? 30 : level);
        float fraction = (float) level / 0xFF;
        int displayColor;
        if (mode >= 1 && mode <= 3 && (colors == null || colors.length == 0)) {
            return;
        }
        if (mode == 3) {
            // After the gate the fraction is 0, about 0.12, or at least 150/255, so only raw
            // levels of 150 or more pass this test.
            if (!(fraction >= 0.4f)) {
                return;
            }
            // Mode 3 sends a random palette color without brightness scaling, while modes 2 and 1
            // dim it by the fraction.
            displayColor = colors[(new Random()).nextInt(colors.length)];
        } else if (mode == 2) {
            if (!(fraction >= 0.4f)) {
                return;
            }
            displayColor = ColorMath.applyBrightness(colors[(new Random()).nextInt(colors.length)], fraction);
        } else if (mode == 1) {
            if (!(fraction >= 0.4f)) {
                return;
            }
            displayColor = ColorMath.applyBrightness(colors[(new Random()).nextInt(colors.length)], fraction);
        } else {
            displayColor = ColorMath.applyBrightness(controller.playStatus.getValue(), fraction);
            Log.i("Music", "       " + fraction);
        }
        applyColor(displayColor);

    }

    public void play() {
        if (visualizer == null) {
            // Created lazily because pause releases it.
            startVisualizer();
        }
        visualizer.setEnabled(true);
        mediaPlayer.start();
        // State 1 is reported only if start actually left the player playing.
        if (mediaPlayer.isPlaying()) {
            notifyState(1);
        }
    }

    public int getState() {
        return state;
    }

    public void pause() {
        mediaPlayer.pause();
        if (visualizer != null) {
            // Detaches the capture listener before releasing; the next play builds a new
            // visualizer.
            visualizer.setDataCaptureListener(null, Visualizer.getMaxCaptureRate() / 2, false, false);
            visualizer.release();
            visualizer = null;
        }
        if (!mediaPlayer.isPlaying()) {
            notifyState(2);
        }

    }

    public void stop() {
        notifyState(0);
        if (progressDisposable != null && !progressDisposable.isDisposed()) {
            progressDisposable.dispose();
        }
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }

        // After this the player field is null, so this object can no longer play, pause, seek or
        // load.
        mediaPlayer.release();
        mediaPlayer = null;
    }

    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    public void setColors( List<MusicColor> colors) {
        // Copies each MusicColor's RGB value in list order.
        this.colors = new int[colors.size()];
        for (int ic = 0; ic < colors.size(); ic++) {
            this.colors[ic] = colors.get(ic).getRGB();
        }
    }


    public void setVisualizeEnabled(boolean visualizeEnabled) {
        this.visualizeEnabled = visualizeEnabled;
    }


    public void setMusic(Music music) {


        // Reloading the URL that is already current does nothing, so playback is not restarted.
        if (this.music != null && music != null && this.music.getUrl().equals(music.getUrl())) return;
        this.music = music;
        if (visualizer != null) {
            visualizer.setEnabled(true);
        }
        // Reset clears the previous source before state 4 is reported; a null track stops here
        // with nothing loaded.
        mediaPlayer.reset();
        notifyState(4);
        if (music == null) return;
        try {
            Uri uri = Uri.parse(music.getUrl());
            // content URIs are opened through the app's ContentResolver; any other string goes
            // straight to MediaPlayer.
            if (uri.getScheme() != null && uri.getScheme().equals("content")) {
                Context context = App.getInstance();
                ContentResolver resolver = context.getContentResolver();
                // Opened read-only, and try-with-resources closes the descriptor once
                // setDataSource has returned.
                try (ParcelFileDescriptor fileDescriptor =
                        resolver.openFileDescriptor(Uri.parse(music.getUrl()),"r")) {
                    mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor());
                }
            } else {
                mediaPlayer.setDataSource(music.getUrl());
            }
            // prepare is synchronous, so the duration is already known for the progress report
            // below.
            mediaPlayer.prepare();
            notifyProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            startProgressTimer();
        } catch (Exception e) {
            // On any load failure, the track is looked up again by name in the saved library.
            Music localMusic = com.welrerio.wifi.Model.MusicLibrary.findMusicByName(music.getName(), this.activity);
            ArrayList<Music> localList = com.welrerio.wifi.Model.MusicLibrary.getSavedMusicList();
            if (localMusic != null) {
                // A saved entry with the same URL fails the same way, so state 3 is reported.
                if ((localMusic.getUrl() != null) && (localMusic.getUrl().equals(music.getUrl()))) {
                    notifyState(3);
                } else {
                    // If the list accepts the replacement entry, the list and current track are
                    // pushed to the view model, and no state is notified on this path.
                    if (com.welrerio.wifi.Model.MusicLibrary.replaceMusic(localList, localMusic)) {
                        controller.setMusicList(localList, null);
                        controller.currentMusic.setValue(localMusic);

                    } else {
                        notifyState(3);
                    }
                }
            } else {
                // The track is not in the library, so it is removed from the view model and the
                // failure is reported.
                controller.removeMusic(music);
                notifyState(3);
            }
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setListener(PlaybackCallback listener) {
        this.listener = listener;
    }

    public interface PlaybackCallback {
        void onProgress(int position, int duration);
        void onState(int state);
    }
}
