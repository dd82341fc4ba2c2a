package com.welrerio.wifi.Record;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.PIX01.blev2.R;

/**
 * Keeps the app in the foreground while the Flutter microphone page records and the user has left
 * it. FlutterMicPlugin starts it when its screen stops during a recording and stops it when the
 * screen comes back or the engine goes away; the recording stays with the plugin, and the
 * notification leads back to the Flutter page, as MusicService's does for INTENT_START_FLUTTER.
 */
public class FlutterMicService extends Service {
    private static final int NOTIFICATION_ID = 1002;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, MusicService.buildNotification(this, intent, android.R.drawable.ic_btn_speak_now, R.string.flutter_mic_service_running));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
