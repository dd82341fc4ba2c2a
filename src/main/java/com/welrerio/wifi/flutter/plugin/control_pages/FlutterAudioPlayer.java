/*
 * Plays one local or content-provider audio track for the Flutter music page and pushes playback
 * events back to Dart. Dart drives a MediaPlayer through the ZGLedWifiMusicApi calls registered on
 * attach. setDataSource must run first, because play, pause, seekTo and getCurrentPosition use the
 * player it creates. Once registered, the position is polled every 500 ms on the handler, and
 * waveform levels come from a Visualizer tied to the player's audio session; both are sent through
 * the outbound music api. Play, pause and release also switch the connection's music mode, and
 * lifecycle callbacks start MusicService when the screen stops mid-playback and stop it again.
 */
package com.welrerio.wifi.flutter.plugin.control_pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.JsonObject;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Model.MusicLoader;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicApiSetup;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.Result;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.ZGCompletionData;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.ZGLedWifiMusicApi;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.ZGMediaDataSource;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.ZGMusicPosition;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.ZGPlatformMusicsResponse;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.ZGSetDataResult;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.ZGVisualizerValue;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.ZGWifiFlutterMusicApi;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.ArrayList;

public class FlutterAudioPlayer implements FlutterPlugin, ZGLedWifiMusicApi, DefaultLifecycleObserver {
    private static final String TAG = "FlutterAudioPlayer";
    /**
     * Set only after a successful prepare, so the completion callback reports the URL of the track
     * that is actually loaded.
     */
    private ZGMediaDataSource mDataSource;
    /**
     * Outbound channel to Dart, created on attach; every position, waveform and completion event
     * is pushed through it.
     */
    private ZGWifiFlutterMusicApi mFlutterMusicApi;

    private MediaPlayer mMediaPlayer;
    private Visualizer mVisualizer;

    /**
     * Once set by registerPositionListener it stays true, because nothing in this class clears it.
     */
    private boolean isRegisterPosition = false;//是否注册了位置监听
    /**
     * Set only in registerVisualizerListener and never cleared. It decides whether play rebuilds
     * the Visualizer and whether pause and setDataSource tear it down.
     */
    private boolean isRegisterVisualizer = false;//是否注册了可视化声音监听

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 4) {
                if (mMediaPlayer == null) {
                    return;
                }
                // The reply from Dart is ignored; each update is sent without waiting for an
                // answer.
                mFlutterMusicApi.onMusicPositionUpdate(createPositionResponse(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration()), reply -> {
                });
                sendEmptyMessageDelayed(4, 500);
            }
        }
    };

    private void sendPositionImmediate() {
        // Pending messages are removed first so that only one polling chain exists; without this,
        // each call would start another 500 ms loop.
        mHandler.removeMessages(4);
        mHandler.sendEmptyMessage(4);
    }

    /**
     * 创建当前已播放进度和总进度结果对象
     *
     * @param position 当前已播放进度
     * @param duration 总进度
     */
    private static ZGMusicPosition createPositionResponse(long position, long duration) {
        ZGMusicPosition response = new ZGMusicPosition();
        response.setPosition(position);
        response.setDuration(duration);
        return response;
    }

    /**
     * 创建设置数据源返回结果对象
     *
     * @param isSuccess 是否设置成功
     */
    private static ZGSetDataResult createSetDataResult(boolean isSuccess) {
        ZGSetDataResult response = new ZGSetDataResult();
        response.setIsSuccess(isSuccess);
        return response;
    }

    /**
     * 创建音乐文件波纹信息结果对象
     */
    private static ZGVisualizerValue createVisualizerValue(int value) {
        ZGVisualizerValue visualizerValue = new ZGVisualizerValue();
        visualizerValue.setValue((long) value);
        return visualizerValue;
    }

    /**
     * 释放音频波纹
     */
    private synchronized void releaseVisualizer() {
        if (mVisualizer != null) {
            // The capture listener is detached before release, so no further captures are
            // delivered during teardown.
            mVisualizer.setDataCaptureListener(null, Visualizer.getMaxCaptureRate() / 2, false, false);
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    @Override
    public ZGMusicPosition getCurrentPosition() {
        // Answered synchronously; both values are in milliseconds, as MediaPlayer reports them.
        return createPositionResponse(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
    }

    @Override
    public void getMusics(Result<ZGPlatformMusicsResponse> result) {
        ArrayList<Music> musics = MusicLoader.getMusics(App.getInstance());
        ArrayList<String> musicJson = new ArrayList<>();
        for (Music m : musics) {
            // Tracks with zero duration are skipped, so the list sent to Dart can be shorter than
            // the one MusicLoader returned. Each kept track becomes its own JSON string.
            if (m.getTime() == 0) {
                continue;
            }
            JsonObject object = new JsonObject();
            object.addProperty("singer", m.getSinger());
            object.addProperty("url", m.getUrl());
            object.addProperty("name", m.getName());
            object.addProperty("duration", m.getTime());
            musicJson.add(object.toString());
        }
        ZGPlatformMusicsResponse response = new ZGPlatformMusicsResponse();
        response.setMusicsJson(musicJson);
        result.success(response);
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        mFlutterMusicApi = new ZGWifiFlutterMusicApi(flutterPluginBinding.getBinaryMessenger());
        // Registers this object as the handler for Dart's music calls on the same messenger the
        // outbound api uses.
        ZGMusicApiSetup.setUpMusicApi(flutterPluginBinding.getBinaryMessenger(), this);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Stops the background service that onStop may have started.
        App.getInstance().stopService(new Intent(App.getInstance(), com.welrerio.wifi.Record.MusicService.class));
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        release();
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // When the screen becomes visible again, the service started in onStop is stopped.
        App.getInstance().stopService(new Intent(App.getInstance(), com.welrerio.wifi.Record.MusicService.class));
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        // A hand-off to MusicService happens only if a track is currently playing; the intent is
        // tagged with the INTENT_START_FLUTTER flag.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                Intent intent = new Intent(App.getInstance(), com.welrerio.wifi.Record.MusicService.class);
                intent.putExtra("INTENT_FLAG_KEY", "INTENT_START_FLUTTER");
                App.getInstance().startService(intent);
            }
        }
    }

    @Override
    public void pause() {
        // The visualizer is released on pause, and play rebuilds it through
        // registerVisualizerListener.
        if (isRegisterVisualizer) {
            releaseVisualizer();
        }
        // The connection's music mode is turned off even when nothing was playing.
        ConnectionManager.getCurrent().changeMusicMode(false);
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            if (isRegisterPosition) {
                // Stops the polling chain, so no position updates are sent while paused.
                mHandler.removeMessages(4);
            }
        }
    }

    @Override
    public void play() {
        ConnectionManager.getCurrent().changeMusicMode(true);
        if (isRegisterVisualizer) {
            // A new Visualizer is built on the current audio session, because pause and
            // setDataSource release the old one.
            registerVisualizerListener();
            mVisualizer.setEnabled(true);
        }
        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
        if (isRegisterPosition) {
            // Sends the position at once and restarts the 500 ms loop.
            sendPositionImmediate();
        }
    }

    @Override
    public void registerOnCompletionListener() {
        // When a track ends, polling stops, a position of 0 with the full duration is pushed, and
        // then onCompletion reports the URL of the finished track.
        mMediaPlayer.setOnCompletionListener(mp -> {
            ZGCompletionData data = new ZGCompletionData();
            data.setUrl(mDataSource.getUrl());
            if (isRegisterPosition) {
                mHandler.removeMessages(4);
                mFlutterMusicApi.onMusicPositionUpdate(createPositionResponse(0, mMediaPlayer.getDuration()), reply -> {
                });
            }
            mFlutterMusicApi.onCompletion(data, reply -> {
            });
        });
    }

    @Override
    public void registerPositionListener() {
        isRegisterPosition = true;
        // If this is registered while paused or before setDataSource, polling starts on the next
        // play or seekTo.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            sendPositionImmediate();
        }
    }

    @Override
    public synchronized void registerVisualizerListener() {
        // Any previous Visualizer is released first, so only one is bound to the session.
        releaseVisualizer();
        mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
        // getCaptureSizeRange returns the minimum and maximum sizes; index 1 picks the largest.
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // Capture runs at half the maximum rate and delivers only waveform data, with no FFT.
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            int lastValue = -1;

            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                // The level comes from the first two waveform bytes: their squares are summed,
                // masked to 0..255 and scaled to 0..100. Example: bytes 10 and 5 give 100+25=125,
                // and 125/255*100 truncates to 49.
                int imediate = (bytes[0] * bytes[0] + bytes[1] * bytes[1]) & 255;
                int value = (int) (imediate / 255.0F * 100.0F);
                // skip changes that are too small to forward
                if (Math.abs(value - lastValue) < 10)
                    return;
                Log.i(TAG, "onWaveFormDataCapture: " + value);
                // lastValue starts at -1, so the first level forwarded must be at least 9; after
                // that, a level must differ by 10 or more from the last one sent.
                lastValue = value;
                mFlutterMusicApi.onVisualizerChange(createVisualizerValue(value), reply -> {
                });
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int i) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        // The flag is set only after the Visualizer has been built and is listening.
        isRegisterVisualizer = true;
    }

    @Override
    public void release() {
        // Cancelling every handler message ends position polling before the player is freed.
        mHandler.removeCallbacksAndMessages(null);
        releaseVisualizer();

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Music mode is reset after releasing, matching the off state that pause sets.
        ConnectionManager.getCurrent().changeMusicMode(false);
    }

    @Override
    public void seekTo(ZGMusicPosition position) {
        // The position is converted to int milliseconds through its string form; a value above
        // Integer.MAX_VALUE throws NumberFormatException.
        mMediaPlayer.seekTo(Integer.parseInt(position.getPosition().toString()));
        if (isRegisterPosition) {
            sendPositionImmediate();
        }
    }

    @Override
    public void setDataSource(ZGMediaDataSource data, Result<ZGSetDataResult> result) {
        // The player is created on first use and reset for later tracks; reset returns it to the
        // idle state that setDataSource requires.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        } else {
            if (isRegisterVisualizer) {
                releaseVisualizer();
            }
            mMediaPlayer.reset();
        }
        try {
            Uri uri = Uri.parse(data.getUrl());
            // content URIs are opened through the ContentResolver and passed as a file descriptor;
            // other URLs, such as file paths, go straight to MediaPlayer.
            if (uri.getScheme() != null && uri.getScheme().equals("content")) {
                ParcelFileDescriptor descriptor = App.getInstance().getContentResolver().openFileDescriptor(Uri.parse(data.getUrl()), "r");
                try {
                    mMediaPlayer.setDataSource(descriptor.getFileDescriptor());
                } finally {
                    // The descriptor is closed as soon as setDataSource returns, because
                    // MediaPlayer does not need it open after that.
                    descriptor.close();
                }
            } else {
                mMediaPlayer.setDataSource(data.getUrl());
            }

            // prepare blocks until the source is ready, and only after it succeeds is mDataSource
            // updated.
            mMediaPlayer.prepare();
            mDataSource = data;
            result.success(createSetDataResult(true));
        } catch (Exception e) {
            e.printStackTrace();
            result.success(createSetDataResult(false));
        }
    }
}
